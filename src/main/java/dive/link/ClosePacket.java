package dive.link;

/**
 * Two-byte close frame: [addr<<1, 0x43].
 */
public class ClosePacket extends Packet2 {
    public ClosePacket(byte addr) {
        super(2);
        data[0] = (byte)((addr << 1) & 0xFE);
        data[1] = (byte)0x43;
    }
}
