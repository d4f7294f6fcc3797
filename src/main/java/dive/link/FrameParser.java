package dive.link;

/**
 * IrDA SIR frame check sequence: CRC-16/CCITT, reflected, initial value 0xFFFF. Run over a frame
 * and its received FCS, a good frame leaves 0xF0B8; the sender sends the complement of the value,
 * low byte first.
 */
public class FrameParser {
    public static final int[] TABLE = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            int c = i;
            for (int k = 0; k < 8; k++) {
                c = (c & 1) != 0 ? (c >>> 1) ^ 0x8408 : c >>> 1;
            }
            TABLE[i] = c;
        }
    }

    public int fcs = 0xFFFF;

    public void reset() {
        fcs = 0xFFFF;
    }

    public void update(byte[] data, int length) {
        for (int i = 0; i < length; i++) {
            fcs = (fcs >>> 8) ^ TABLE[(fcs ^ data[i]) & 0xFF];
        }
    }

    public boolean isValid() {
        return fcs == 0xF0B8;
    }

    public int getChecksum() {
        return fcs;
    }
}
