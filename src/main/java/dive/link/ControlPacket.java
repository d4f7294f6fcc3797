package dive.link;

/**
 * Unnumbered acknowledgement frame (UA, 0x63).
 *
 * Layout:
 *   [0]     address: (addr<<1), bit 0 clear (response)
 *   [1]     0x63
 *   [2-5]   own session id (big-endian)
 *   [6-9]   peer key: the address of the side the frame answers
 *   [10-31] link settings as tag, length, value entries (only when built with settings)
 */
public class ControlPacket extends Packet2 {

    public ControlPacket(byte[] data) {
        super(data);
    }

    public ControlPacket(byte addr, boolean withSettings) {
        super(withSettings ? 32 : 10);
        data[0] = (byte) ((addr << 1) & 0xFE);
        data[1] = (byte) 0x63;
    }

    public void setPeerKey(byte[] key) {
        if (key != null) {
            System.arraycopy(key, 0, data, 6, Math.min(4, key.length));
        }
    }

    /** Sets bytes 2-5, the sender's id. */
    public void setSessionId(int sessionId) {
        data[2] = (byte) (sessionId >> 24 & 0xFF);
        data[3] = (byte) (sessionId >> 16 & 0xFF);
        data[4] = (byte) (sessionId >> 8 & 0xFF);
        data[5] = (byte) (sessionId & 0xFF);
    }

    /** Returns bytes 6-9, the id the frame is addressed to. */
    public int getSessionId() {
        return (data[6] << 24) & 0xFF000000
                | (data[7] << 16) & 0xFF0000
                | (data[8] << 8) & 0xFF00
                | data[9] & 0xFF;
    }

    public void setSettings(SerialSettings s) {
        if (data.length < 32) {
            return;
        }
        data[10] = 1;
        data[11] = 2;
        data[12] = (byte) (s.getBaudMask() & 0xFF);
        data[13] = (byte) (s.getBaudMask() >> 8 & 0xFF);
        data[14] = (byte) 0x82;
        data[15] = 1;
        data[16] = s.getParityFlags();
        data[17] = (byte) 0x83;
        data[18] = 1;
        data[19] = s.getDataFlags();
        data[20] = (byte) 0x84;
        data[21] = 1;
        data[22] = 1;
        data[23] = (byte) 0x85;
        data[24] = 1;
        data[25] = s.getTimingFlags();
        data[26] = (byte) 0x86;
        data[27] = 1;
        data[28] = s.getFlowFlags();
        data[29] = (byte) 0x08;
        data[30] = 1;
        data[31] = s.getSizeFlags();
    }

    public void writeParams(SerialSettings s) {
        s.parse(data, 10, data.length);
    }
}
