package dive.link;

import java.util.Vector;

/**
 * A client of the link that DeviceThread.send starts: it is told about found devices, the opened
 * connection, received data and the end of the session.
 */
public interface OutgoingFrame {
    void onDevicesFound(Vector devices);

    void onStarted(byte[] data);

    void onData(byte[] data);

    void sendPing();

    void markDone();
}
