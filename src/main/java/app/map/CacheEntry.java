/*
 * One cache slot holding an object, its key, a use stamp and an in-use flag.
 */
package app.map;

public class CacheEntry {
	public Object drawable;
	public int lastUsed;
	public StringBuilder key;
	public boolean inUse;


	public CacheEntry() {
		drawable = null;
		lastUsed = 0;
		key = new StringBuilder(72);
		inUse = true;
	}
}
