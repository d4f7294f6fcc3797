/*
 * Fixed 1025-byte array with a count of bytes held, starting at 0.
 */
package dive.link;

public class ReceiveBuffer {
    public byte[] buffer;
    public int length;

    public ReceiveBuffer() {
        buffer = new byte[1025];
        length = 0;
    }
}
