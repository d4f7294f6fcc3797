package dive.link;

/**
 * Binds a service to the dispatcher: the service's frames go out on its access point.
 */
public class HandlerAdapter implements Transport {
    public LinkDispatcher dispatcher;
    public FrameHandler handler;
    public byte lsap;
    /** Access point of the peer this service talks to (1: the dive computer's data service). */
    public byte peerLsap = 1;

    public HandlerAdapter(LinkDispatcher dispatcher, FrameHandler handler) {
        this.dispatcher = dispatcher;
        this.handler = handler;
        handler.setTransport(this);
    }

    @Override
    public void writeByte(byte data) {
        sendFrame(new byte[] { data });
    }

    @Override
    public void sendFrame(byte[] data) {
        dispatcher.sendData(this, data);
    }

    @Override
    public void setTimeout(int timeout) {
        dispatcher.session.setTimeout(timeout);
    }

    @Override
    public void reset() {
        dispatcher.disconnect(this);
    }

    @Override
    public boolean processFrame(byte[] data) {
        return dispatcher.sendData(this, data);
    }
}
