/*
 * Byte and frame output, timeout and reset operations that the handlers reach through transport.
 */
package dive.link;

public interface Transport {

    void writeByte(byte data);

    public void sendFrame(byte[] data);
    
    public void setTimeout(int timeout);
    
    public void reset();
    
    public boolean processFrame(byte[] data);
    
}
