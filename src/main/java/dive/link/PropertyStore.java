/*
 * Two-level lookup of named tables, each mapping keys to values. setValue ignores unknown tables,
 * and getValue returns null for a missing table or key; createTable replaces any table of the same
 * name, dropping its entries.
 */
package dive.link;

import java.util.Hashtable;

public class PropertyStore {
    public Hashtable tables = new Hashtable();
    
    public void createTable(String name) {
        Hashtable table = new Hashtable();
        tables.put(name, table);
    }
    
    public Hashtable getTable(String key) {
        return (Hashtable)tables.get(key);
    }
    
    public void setValue(String table, String key, Object value) {
        Hashtable theTable = getTable(table);
        if (theTable == null) {
            return;
        }
        
        theTable.put(key, value);
    }
    
    public Object getValue(String table, String key) {
        Hashtable theTable = getTable(table);
        if (theTable == null) {
            return null;
        }
        
        return theTable.get(key);
    }
}
