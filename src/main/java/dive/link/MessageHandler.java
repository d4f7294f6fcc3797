package dive.link;

/**
 * Base of the services registered with DeviceThread; transport sends their frames.
 */
public abstract class MessageHandler implements FrameHandler {
    public Transport transport = null;

    @Override
    public void setTransport(Transport transport) {
        this.transport = transport;
    }

    @Override
    public void receive(byte[] data) {
    }

    @Override
    public void send(byte[] data) {
    }

    @Override
    public void abort(byte[] data) {
    }

    @Override
    public void clear() {
    }
}
