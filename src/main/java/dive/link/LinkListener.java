package dive.link;

import java.util.Vector;

public interface LinkListener {
    boolean isReady();
    void onSend(byte[] data);
    void onReceive(Vector samples);
    void onConnect();
    void onDisconnect();
}
