/*
 * Reads and writes fields of a frame array: the header's low six bits are the command, bit 0x40
 * marks a reply and 0x80 the last frame, byte 1 is a length or status, and bytes 2 and 3 are a
 * big-endian count. The byte-array constructor keeps the caller's array, so setters change it.
 */
package dive.link;

public class Packet {
    public byte[] data;
    
    public Packet(int size) {
        data = new byte[size];
        data[0] = 0x00;
    }
    
    public Packet(byte[] packetData) {
        //save the original data.
        data = packetData;
    }

    public void setCommand(byte command) {
        data[0] = (byte)((data[0] & 0xC0) | command);
    }
    
    public String getFirstString() {
        int length = data[1] & 0xFF;
        return new String(data, 2, length);
    }
    
    public String getSecondString() {
        // E.g. data[1] = 3 puts the second length at index 5 and its text from index 6.
        int offset = 3 + (data[1] & 0xFF);
        int length = data[offset - 1] & 0xFF;
        
        return new String(data, offset, length);
    }
    
    public byte[] getData() {
        return data;
    }

    public byte getCommand() {
        return (byte)(data[0] & 0x3F);
    }
    
    public byte getFirstLength() {
        return data[1];
    }
    
    public int getCount() {
        return ((data[2] & 0xFF) << 8) + (data[3] & 0xFF);
    }
    
    public boolean isReply() {
        return (data[0] & 0x40) == 0x40;
    }
    
    public void markLast() {
        data[0] |= (byte)0x80;
    }
}
