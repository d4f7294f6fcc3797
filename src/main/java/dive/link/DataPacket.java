package dive.link;

/**
 * Sequenced data frame.
 *
 * Field layout:
 *   data[0]: bits 1-7 = peer address, bit 0 clear
 *   data[1]: bits 5-7 = seq2
 *   data[1]: bit 4 = flag
 *   data[1]: bits 1-3 = ack
 *   data[1]: bit 0 = 0 (primary/sequenced packet)
 *   data[2..N]: payload bytes (applied by setPayload)
 */
public class DataPacket extends Packet2 {

    public DataPacket(byte[] data) {
        super(data);
    }

    /**
     * Sets the peer address into data[0] bits 1-7, bit 0 clear.
     */
    public void setPeerAddress(byte addr) {
        data[0] = (byte) ((addr << 1) & 0xFE);
    }

    /** Returns bits 5-7 of byte 1. */
    public byte getSeq2() {
        return (byte) ((data[1] >> 5) & 7);
    }

    /** Returns bits 1-3 of byte 1. */
    public byte getAck() {
        return (byte) ((data[1] >> 1) & 7);
    }

    /**
     * Copies the payload from index 2 on into the frame; ignored if the
     * payload is longer than the frame.
     */
    public void setPayload(byte[] payload) {
        if (payload.length > data.length) return;
        System.arraycopy(payload, 2, data, 2, payload.length - 2);
    }

    /**
     * Sets byte 1: the first value goes to bits 5-7, the second to bits 1-3.
     */
    public void setHeader(int ack, int seq) {
        // 16 = 0x10 = bit 4 set
        data[1] = (byte)((ack << 5 & 0xE0) | 16 | (seq << 1 & 0xE));
    }
}
