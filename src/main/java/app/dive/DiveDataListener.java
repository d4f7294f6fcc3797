package app.dive;

/**
 * Callback and lookup interface for dive samples and events, using int values and indices
 * throughout.
 */
public interface DiveDataListener {
    public void onSample(int time, int depth, int temperature);    
    public void onEvent(int time, int type, int value, int cylinder);    
    
    public int getTempAt(int n);
    public int getDepthAt(int n);

    public int lookupCode(int id); 
    
    public int getValueAt(int n);
    public int getStatus(int n);
    
    public void setMode(int mode);
}
