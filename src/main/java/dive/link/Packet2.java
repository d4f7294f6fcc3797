package dive.link;

/**
 * Base class for all link protocol packets.
 * Wraps a byte array and provides common flag/header accessors.
 */
public class Packet2 {

    public byte[] data;

    public Packet2(byte[] bytes) {
        data = bytes;
    }

    public Packet2(int length) {
        data = new byte[length];
    }

    /**
     * Copies the received bytes and creates the matching packet subclass.
     */
    public static Packet2 getInstance(ReceiveBuffer rb) {
        int len = rb.length;
        byte[] copy = new byte[len];
        System.arraycopy(rb.buffer, 0, copy, 0, len);
        return parse(copy);
    }

    /**
     * Determine which Packet2 subclass to instantiate based on the second byte:
     *   (data[1] & 3) == 3 -> control frame
     *     -> (data[1]&0xEF)==0x2F -> ConfigPacket
     *     -> (data[1]&0xEF)==0x83 -> HandshakePacket
     *     -> (data[1]&0xEF)==0xAF -> ConfigPacket
     *     -> (data[1]&0xEF)==0x63 -> ControlPacket
     *   (data[1] & 3) == 1 -> AckPacket
     *   (data[1] & 1) == 0 -> DataPacket
     *   else -> base Packet2
     */
    public static Packet2 parse(byte[] data) {
        if ((data[1] & 3) == 3) {
            if ((data[1] & 0xEF) == 0x2F) return new ConfigPacket(data);
            if ((data[1] & 0xEF) == 0x83) return new HandshakePacket(data);
            if ((data[1] & 0xEF) == 0xAF) return new ConfigPacket(data);
            if ((data[1] & 0xEF) == 0x63) return new ControlPacket(data);
        }
        if ((data[1] & 3) == 1) return new AckPacket(data);
        if ((data[1] & 0x01) == 0) return new DataPacket(data);
        return new Packet2(data);
    }

    public byte[] getBytes() { return data; }

    /** Bit 0 of byte 0 set = flagged packet */
    public boolean hasFlag() { return (data[0] & 0x01) == 1; }

    /** Bit 4 of byte 1 set = has data, not ack-only */
    public boolean hasData() { return (data[1] & 0x10) == 0x10; }

    /** Bit 0 of byte 1 clear = primary/sequenced packet */
    public boolean isPrimary() { return (data[1] & 0x01) == 0x00; }

    /** Bit 4 of byte 1 set = has ack */
    public boolean hasAck() { return (data[1] & 0x10) == 0x10; }

    /** Bit 0 of byte 0 clear = unflagged */
    public boolean isUnflagged() { return (data[0] & 0x01) == 0x00; }

    /** Low 2 bits of byte 1 == 01 = ack-only packet */
    public boolean isTypeAck() { return (data[1] & 0x03) == 1; }

    /** Low 2 bits of byte 1 == 11 = control packet */
    public boolean isTypeControl() { return (data[1] & 0x03) == 3; }

    public void setFlag() { data[0] |= 0x01; }
    public void setDataFlag() { data[1] |= 0x10; }
    public void setCtrlFlag() { data[1] |= 0x10; }

    /** Returns bits 2-3 of byte 1. */
    public byte getSeq() {
        return (byte)((data[1] & 0x0C) >>> 2);
    }

    /** Returns bits 2-3 of byte 1. */
    public byte getSeqBits() {
        return (byte)((data[1] & 0x0C) >>> 2);
    }

    /** Returns byte 1 with bit 4 cleared (command byte). */
    public byte getCommand() {
        return (byte)(data[1] & 0xEF);
    }

    /** Returns byte 1 with bit 4 cleared (command byte). */
    public byte getCommandRaw() {
        return (byte)(data[1] & 0xEF);
    }

    public byte getType() {
        return (byte)((data[0] >>> 1) & 0x7F);
    }
}
