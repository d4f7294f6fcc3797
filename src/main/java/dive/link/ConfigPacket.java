package dive.link;

/**
 * Discovery frame (XID): command 0x2F, response 0xAF.
 *
 * Layout:
 *   [0]     0xFF command / 0xFE response (broadcast address)
 *   [1]     0x2F / 0xAF
 *   [2]     format id 0x01
 *   [3-6]   sender address (session id, big-endian)
 *   [7-10]  addressee (target)
 *   [11]    bits 0-1 slot count code (1, 6, 8, 16 slots), bit 2 new-address flag
 *   [12]    slot number (255 = final)
 *   [13]    version 0
 *   [14-]   discovery info (device name)
 */
public class ConfigPacket extends Packet2 {

    public ConfigPacket(byte[] data) {
        super(data);
    }

    public ConfigPacket(boolean response, int nameLength) {
        super(14 + nameLength);
        data[0] = (byte) (response ? 0xFE : 0xFF);
        data[1] = (byte) (response ? 0xAF : 0x2F);
        data[2] = 0x01;
    }

    public void setSessionId(int id) {
        data[3] = (byte) (id >> 24 & 0xFF);
        data[4] = (byte) (id >> 16 & 0xFF);
        data[5] = (byte) (id >> 8 & 0xFF);
        data[6] = (byte) (id & 0xFF);
    }

    /** The id the frame is addressed to (bytes 7-10). */
    public int getSessionId() {
        return (data[7] << 24) & 0xFF000000
                | (data[8] << 16) & 0xFF0000
                | (data[9] << 8) & 0xFF00
                | data[10] & 0xFF;
    }

    public void setTarget(int id) {
        data[7] = (byte) (id >> 24 & 0xFF);
        data[8] = (byte) (id >> 16 & 0xFF);
        data[9] = (byte) (id >> 8 & 0xFF);
        data[10] = (byte) (id & 0xFF);
    }

    public void setAddress(byte[] address) {
        System.arraycopy(address, 0, data, 7, 4);
    }

    /** The sender's address (bytes 3-6). */
    public byte[] getAddress() {
        byte[] a = new byte[4];
        System.arraycopy(data, 3, a, 0, 4);
        return a;
    }

    /** Slot count 1, 6, 8 or 16. */
    public void setLevelCount(int count) {
        int code = count <= 1 ? 0 : count <= 6 ? 1 : count <= 8 ? 2 : 3;
        data[11] = (byte) ((data[11] & 0xFC) | code);
    }

    public void setOptionFlag(boolean flag) {
        data[11] = (byte) (flag ? (data[11] | 0x04) : (data[11] & 0xFB));
    }

    public void setLevel(int slot) {
        data[12] = (byte) slot;
    }

    public void setName(byte[] name) {
        System.arraycopy(name, 0, data, 14, Math.min(name.length, data.length - 14));
    }

    public byte[] getName() {
        int n = Math.max(0, data.length - 14);
        byte[] name = new byte[n];
        System.arraycopy(data, 14, name, 0, n);
        return name;
    }
}
