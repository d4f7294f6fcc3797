package dive.link;

/**
 * Handshake frame.
 *
 * Layout:
 *   [0]     0xFF
 *   [1]     0x83
 *   [2-5]   peerId (big-endian)
 *   [6-9]   sessionId (big-endian)
 *   [10]    level: (level<<1)&0xFE
 *   [11-32] link settings as tag, length, value entries
 *           (only when built with settings)
 */
public class HandshakePacket extends Packet2 {

    public HandshakePacket(byte[] data) {
        super(data);
    }

    /**
     * Sets bytes 6-9 = sessionId big-endian.
     */
    public void setSessionId(int sessionId) {
        data[6] = (byte)(sessionId >> 24 & 0xFF);
        data[7] = (byte)(sessionId >> 16 & 0xFF);
        data[8] = (byte)(sessionId >> 8 & 0xFF);
        data[9] = (byte)(sessionId & 0xFF);
    }

    /**
     * Sets bytes 2-5 = peerId big-endian.
     */
    public void setPeerId(int peerId) {
        data[2] = (byte)(peerId >> 24 & 0xFF);
        data[3] = (byte)(peerId >> 16 & 0xFF);
        data[4] = (byte)(peerId >> 8 & 0xFF);
        data[5] = (byte)(peerId & 0xFF);
    }

    /**
     * Returns level from data[10] >>> 1 & 0x7F.
     */
    public byte getLevel() {
        return (byte)((data[10] >>> 1) & 0x7F);
    }

    /**
     * Sets level at data[10] = (level << 1) & 0xFE.
     */
    public void setLevel(byte level) {
        data[10] = (byte)((level << 1) & 0xFE);
    }

    /**
     * Builds a handshake frame; with settings it is 33 bytes long and
     * carries the link settings, without them 10 bytes.
     */
    public HandshakePacket(SerialSettings txSession) {
        super((txSession != null ? 23 : 0) + 10);
        data[0] = (byte)0xFF;
        data[1] = (byte)0x83;
        if (txSession != null) {
            data[11] = 1;
            data[12] = 2;   // length = 2
            data[13] = (byte)(txSession.getBaudMask() & 0xFF);
            data[14] = (byte)(txSession.getBaudMask() >> 8 & 0xFF);
            data[15] = (byte)0x82;
            data[16] = 1;
            data[17] = txSession.getParityFlags();
            data[18] = (byte)0x83;
            data[19] = 1;
            data[20] = txSession.getDataFlags();
            data[21] = (byte)0x84;
            data[22] = 1;
            data[23] = 1;
            data[24] = (byte)0x85;
            data[25] = 1;
            data[26] = txSession.getTimingFlags();
            data[27] = (byte)0x86;
            data[28] = 1;
            data[29] = txSession.getFlowFlags();
            data[30] = (byte)0x08;
            data[31] = 1;
            data[32] = txSession.getSizeFlags();
        }
    }

    /**
     * Parse incoming settings from bytes 11+ into SerialSettings.
     */
    public void writeParams(SerialSettings session) {
        session.parse(data, 11, data.length);
    }

    /**
     * Returns the 4-byte peer key at bytes 2..5.
     */
    public byte[] getPeerKey() {
        byte[] addr = new byte[4];
        System.arraycopy(data, 2, addr, 0, 4);
        return addr;
    }

    /**
     * Returns the session ID (4 bytes big-endian from bytes 6..9).
     */
    public int getSessionId() {
        return (data[6] << 24) & 0xFF000000
                | (data[7] << 16) & 0xFF0000
                | (data[8] << 8) & 0xFF00
                | data[9] & 0xFF;
    }
}
