package dive.link;

/**
 * Two-byte disconnect frame: [addr<<1 | 1, 0x43].
 */
public class DisconnectPacket extends Packet2 {
    public DisconnectPacket(byte addr) {
        super(2);
        data[0] = (byte)((addr << 1 & 0xFE) | 0x01);
        data[1] = (byte)0x43;
    }
}
