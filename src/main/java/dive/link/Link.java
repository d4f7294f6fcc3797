/*
 * Holds per-link state: a shared byte buffer, read and write offsets, phase, retry count, a
 * FrameParser and a ReceiveBuffer. connect, disconnect, send, isReady, getInBuffer, hasData and
 * waitFor each throw NullPointerException here, and setRetries is the only method that changes a
 * field after construction.
 */
package dive.link;

public class Link {
    public byte[] outBytes;
    public int writeOffset;
    public int readOffset;
    public int phase;
    public FrameParser parser = null;
    public int retries = 11;
    public ReceiveBuffer inBuffer; 
    public int frameLength;
    
    public Link() {
        parser = new FrameParser();
        inBuffer = new ReceiveBuffer();   
        // outBytes is the same array as inBuffer.buffer, so writes through one show in the other.
        outBytes = inBuffer.buffer;
        frameLength = 0;
        phase = 1;
    }
    
    public void allocate(int size) {
        byte[] data = new byte[size + 2];
    }

    public void connect() {
        throw new NullPointerException();
    }
    
    public void disconnect() {
        throw new NullPointerException();
    }
    
    public void send(byte[] data) {
        throw new NullPointerException();
    }

    public boolean isReady() {
        throw new NullPointerException();
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    public ReceiveBuffer getInBuffer() {
        throw new NullPointerException();
    }

    public boolean hasData() {
        throw new NullPointerException();
    }

    public boolean waitFor(int milli) {
        throw new NullPointerException();
    }    
}
