package dive.link;

/**
 * Acknowledgment frame.
 */
public class AckPacket extends Packet2 {

    public AckPacket(byte[] data) {
        super(data);
    }

    public void setCount(byte count) {
        data[1] = (byte)((count << 2 & 0xD) | (data[1] & 0xF3));
    }

    public byte getCount() {
        return (byte)((data[1] >> 5) & 7);
    }

    /**
     * Builds a two-byte ack frame: [addr<<1, (seq<<5) | 0x11].
     */
    public AckPacket(byte addr, int seq) {
        super(2);
        data[0] = (byte)((addr << 1) & 0xFE);
        // 16 = 0x10 flag bit, 1 = ack frame type
        data[1] = (byte)(((seq << 5) & 0xE0) | 16 | 1);
    }
}
