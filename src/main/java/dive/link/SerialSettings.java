/*
 * Keeps link parameters as bit masks, fills them from identifier/length/value triples and turns
 * each mask into a concrete setting. The constructor calls reset for defaults, parse overwrites
 * fields per identifier, and merge narrows the baud and size masks to the bits another instance
 * also has. Each getter takes the highest set bit and falls back to a default when none is set.
 */
package dive.link;

public class SerialSettings {
    public static final int IRDA_BAUD_115200    = 0x20;
    public static final int IRDA_BAUD_57600     = 0x10;
    public static final int IRDA_BAUD_38400     = 0x08;
    public static final int IRDA_BAUD_19200     = 0x04;
    public static final int IRDA_BAUD_9600      = 0x02;
    public static final int IRDA_BAUD_2400      = 0x01;
    /**
     * Lies above the byte range, so parse can set it only from the extra value byte.
     */
    public static final int IRDA_BAUD_4000000   = 0x100;
           
    public int baudMask;
    public byte parityFlags;
    public byte dataFlags;
    public byte timingFlags;
    public byte flowFlags;
    public byte sizeFlags;
    
    public SerialSettings() {
        reset();
    }
    
    // parameters are read as identifier, length and value bytes
    public void parse(byte[] data, int offset, int size) {
        // size is an end index, not a count from offset; with offset 5 and size 11 the triples at
        // 5 and 8 are read.
        int end = Math.min(size, data.length);
        for (; offset + 2 < end; offset += 3) {
            byte type = data[offset];
            // Identifiers not listed are skipped as three bytes, whatever their length byte says.
            switch (type) {
                case 1:
                    // The first value byte replaces the whole mask.
                    baudMask = data[offset + 2] & 0xFF;
                    //a second value byte may enable the highest rate
                    if (data[offset + 1] == 2) {
                        if (offset + 3 < end && (data[offset + 3] & 0x01) != 0) {
                            baudMask |= IRDA_BAUD_4000000;
                        }
                        offset++;
                    }
                    break;
                case 8:
                    sizeFlags = data[offset + 2];
                    break;
                case (byte) 0x82:
                    parityFlags = data[offset + 2];
                    break;
                case (byte) 0x83:
                    dataFlags = data[offset + 2];
                    break;
                case (byte) 0x84: {
                    //value is read but not kept
                    byte unusedValue = data[offset + 2];
                    break;
                }
                case (byte) 0x85:
                    timingFlags = data[offset + 2];
                    break;
                case (byte) 0x86:
                    flowFlags = data[offset + 2];
                    break;
            }
        }
    }
    
    public int getBaudRate() {
        // The fastest rate whose bit is set wins; the default mask 0x3E gives 115200 and an empty
        // mask gives 9600.
        if ((baudMask & IRDA_BAUD_4000000) != 0) {
            return 4000000;
        }
        if ((baudMask & IRDA_BAUD_115200) != 0) {
            return 115200;
        }
        if ((baudMask & IRDA_BAUD_57600) != 0) {
            return 57600;
        }
        if ((baudMask & IRDA_BAUD_38400) != 0) {
            return 38400;
        }
        if ((baudMask & IRDA_BAUD_19200) != 0) {
            return 19200;
        }
        if ((baudMask & IRDA_BAUD_9600) != 0) {
            return 9600;
        }
        if ((baudMask & IRDA_BAUD_2400) != 0) {
            return 2400;
        }
        return 9600;
    }
    
    public int getCharTime() {
        int minTime = 0;
        if ((timingFlags & 0x80) != 0) {
            minTime = 0;
        }
        else if ((timingFlags & 0x40) != 0) {
            minTime = 1;
        }
        else if ((timingFlags & 0x20) != 0) {
            minTime = 2;
        }
        else if ((timingFlags & 0x10) != 0) {
            minTime = 3;
        }
        else if ((timingFlags & 0x08) != 0) {
            minTime = 5;
        }
        else if ((timingFlags & 0x04) != 0) {
            minTime = 12;
        }
        else if ((timingFlags & 0x02) != 0) {
            minTime = 24;
        }
        else if ((timingFlags & 0x01) != 0) {
            minTime = 48;
        }
        else {
            return 11;
        }
        
        // The rate is capped at 115200 and the ratio scales the count down; flag 0x02 (24) at 9600
        // gives 24 / 12 = 2, and flag 0x10 (3) at 9600 truncates to 0.
        return minTime / (115200 / Math.min(getBaudRate(), 115200));
    }
    
    public byte getTimingFlags() {
        return timingFlags;
    }
    
    public byte getDataFlags() {
        return dataFlags;
    }
    
    public byte getSizeFlags() {
        return sizeFlags;
    }
    
    public int getPacketSize() {
        // The highest set bit picks the size; the default 0x07 gives 12.
        if ((sizeFlags & 0x80) != 0) {
            return 40;
        }
        else if ((sizeFlags & 0x40) != 0) {
            return 30;
        }
        else if ((sizeFlags & 0x20) != 0) {
            return 25;
        }
        else if ((sizeFlags & 0x10) != 0) {
            return 20;
        }
        else if ((sizeFlags & 0x08) != 0) {
            return 16;
        }
        else if ((sizeFlags & 0x04) != 0) {
            return 12;
        }
        else if ((sizeFlags & 0x02) != 0) {
            return 8;
        }
        else if ((sizeFlags & 0x01) != 0) {
            return 3;
        }
        else {
            //use max
            return 40;
        }        
    }
    
    public byte getParityFlags() {
        return parityFlags;
    }
    
    public byte getFlowFlags() {
        return flowFlags;
    }
    
    public void reset() {
        // Mask 0x3E leaves out 2400 and 4000000; timing 0x80 makes getCharTime return 0.
        baudMask = (IRDA_BAUD_115200 
                | IRDA_BAUD_57600
                | IRDA_BAUD_38400
                | IRDA_BAUD_19200
                | IRDA_BAUD_9600);
        parityFlags = 0x01;
        dataFlags = 0x07;
        timingFlags = (byte)0x80;
        flowFlags = 0x01;
        sizeFlags = 0x07;
    }
    
    public void merge(SerialSettings other) {
        // Only the baud and size masks are combined; the other fields keep this instance's values.
        baudMask &= other.getBaudMask();
        sizeFlags &= other.getSizeFlags();
        // With no size bit in common, -1 sets every bit, so getPacketSize returns 40.
        if (sizeFlags == 0) {
            sizeFlags = -1;
        }
        
    }
    
    public int getBaudMask() {
        return baudMask;
    }
}
