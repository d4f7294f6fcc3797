package dive.link;

/**
 * A device found by discovery: its 4-byte link address and its discovery info.
 */
public class Reading {
    public byte[] address;
    public byte[] name;

    public Reading(byte[] address, byte[] name) {
        this.address = address;
        this.name = name;
    }

    /** The address as hex text, a key that tells devices apart. */
    public String getAddress() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < address.length; i++) {
            sb.append(String.format("%02X", address[i] & 0xFF));
        }
        return sb.toString();
    }

    /** Bytes handed to the link to connect to this device (its address). */
    public byte[] getFrame() {
        byte[] frame = new byte[address.length];
        System.arraycopy(address, 0, frame, 0, address.length);
        return frame;
    }
}
