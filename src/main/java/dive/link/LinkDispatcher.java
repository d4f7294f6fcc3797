package dive.link;

import java.util.Vector;

/**
 * Runs the link session and the service layer above it: discovery and connection for the client
 * that DeviceThread.send starts, service connect/disconnect frames, and the routing of data frames
 * to the registered services by access point.
 *
 * Service frames travel in the data frames of the session behind the two link header bytes:
 *   [2] destination access point (bit 7 set: control frame), [3] source access point,
 *   control frames: [4] opcode (0x01 connect, 0x81 connect confirm, 0x02 disconnect), [5] 0.
 */
public class LinkDispatcher implements LinkListener {
    public Link link;
    public HandlerRegistry registry;
    public LinkSession session;

    public OutgoingFrame pending = null;
    public HandlerAdapter pendingAdapter = null;
    public boolean connected = false;

    public LinkDispatcher(Link link, HandlerRegistry registry) {
        this.link = link;
        this.registry = registry;
        session = new LinkSession(link, this, 40);
    }

    /** Thread body: runs the session until stop(). */
    public void dispatch() {
        session.runLoop();
    }

    public void stop() {
        session.stop();
    }

    /** Waits (up to 2 s) until the queued frames are sent. */
    public void flush() {
        for (int i = 0; i < 20 && connected && session.sendQueue.size() > 0; i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Starts (or retries) a session for the client: without a link, device discovery; with one,
     * the client is pinged.
     */
    public boolean send(OutgoingFrame frame) {
        pending = frame;
        pendingAdapter = registry.find(frame);
        if (!connected) {
            return session.scheduleClose(false);
        }
        frame.sendPing();
        return true;
    }

    /**
     * Frames of a service. Without a link the frame is a found device's address (Reading.getFrame)
     * and opens the link to it.
     */
    public boolean sendData(HandlerAdapter adapter, byte[] data) {
        if (!connected) {
            if (data == null || data.length != 4) {
                return false;
            }
            int address = ((data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16) | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
            return session.scheduleLevel(address);
        }
        int n = data == null ? 0 : data.length;
        byte[] frame = new byte[4 + n];
        frame[2] = (byte) (adapter.peerLsap & 0x7F);
        frame[3] = (byte) (adapter.lsap & 0x7F);
        if (n > 0) {
            System.arraycopy(data, 0, frame, 4, n);
        }
        session.enqueue(frame);
        return true;
    }

    /** Closes the service connection and the link. */
    public void disconnect(HandlerAdapter adapter) {
        if (connected) {
            sendControl(adapter.peerLsap, adapter.lsap, 0x02);
            flush();
        }
        session.requestRestart();
    }

    public void sendControl(int dlsap, int slsap, int opcode) {
        byte[] frame = new byte[opcode == 0x01 ? 7 : 6];
        frame[2] = (byte) (0x80 | (dlsap & 0x7F));
        frame[3] = (byte) (slsap & 0x7F);
        frame[4] = (byte) opcode;
        frame[5] = 0;
        if (opcode == 0x01) {
            // initial credit of the transport layer
            frame[6] = 0x01;
        }
        session.enqueue(frame);
    }

    @Override
    public boolean isReady() {
        return pending != null;
    }

    /** Data frame received on the link. */
    @Override
    public void onSend(byte[] data) {
        if (data == null || data.length < 4) {
            return;
        }
        int dlsap = data[2] & 0x7F;
        int slsap = data[3] & 0x7F;
        HandlerAdapter adapter = registry.get(dlsap);
        if ((data[2] & 0x80) != 0) {
            if (data.length < 5) {
                return;
            }
            int opcode = data[4] & 0xFF;
            byte[] payload = copy(data, 6);
            if (opcode == 0x01) {
                if (adapter != null) {
                    adapter.peerLsap = (byte) slsap;
                    sendControl(slsap, dlsap, 0x81);
                }
            } else if (opcode == 0x81) {
                if (adapter != null && adapter == pendingAdapter && pending != null) {
                    pending.onStarted(payload);
                }
            } else if (opcode == 0x02) {
                if (adapter != null && adapter == pendingAdapter && pending != null) {
                    pending.markDone();
                } else if (adapter != null) {
                    adapter.handler.clear();
                }
            }
            return;
        }
        if (adapter == null) {
            return;
        }
        byte[] payload = copy(data, 4);
        if (adapter == pendingAdapter && pending != null) {
            pending.onData(payload);
        } else {
            adapter.handler.receive(payload);
        }
    }

    /** Discovery finished. */
    @Override
    public void onReceive(Vector samples) {
        if (pending != null && samples != null && samples.size() > 0) {
            pending.onDevicesFound(samples);
        }
    }

    /** Link opened: connect the client's service. */
    @Override
    public void onConnect() {
        connected = true;
        if (pendingAdapter != null) {
            sendControl(pendingAdapter.peerLsap, pendingAdapter.lsap, 0x01);
        }
    }

    @Override
    public void onDisconnect() {
        connected = false;
        if (pending != null) {
            pending.markDone();
        }
    }

    public static byte[] copy(byte[] data, int from) {
        int n = Math.max(0, data.length - from);
        byte[] out = new byte[n];
        System.arraycopy(data, Math.min(from, data.length), out, 0, n);
        return out;
    }
}
