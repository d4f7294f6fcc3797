package dive.link;

/**
 * A service bound to one link service access point.
 */
public interface FrameHandler {
    void setTransport(Transport transport);

    void receive(byte[] data);

    void send(byte[] data);

    void abort(byte[] data);

    void clear();
}
