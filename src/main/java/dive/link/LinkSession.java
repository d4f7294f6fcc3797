package dive.link;

import android.util.Log;

import java.util.Random;
import java.util.Vector;

/**
 * Manages a serial link session state machine.
 */
public class LinkSession {
    public int state = 0;

    public int retryCount = 0;
    public Link transport = null;
    public int timeout = 400;
    public Random random = null;
    public int sessionId;

    public byte peerAddress;
    public int rxSeq;
    public int rxExpectedSeq;

    public int txSeq;
    public int lastTxSeq;

    public boolean fastMode;
    public boolean peerBusy;

    public boolean pendingSend;
    public boolean pendingClose;
    public boolean pendingCloseValue;
    public int pendingLevel;
    public boolean awaitingAck;
    public Vector sendQueue;
    public byte[] lastSentBytes;

    public long connectDeadline;
    public long resendDeadline;
    public long nextSendTime;
    public boolean stateChangeRequested;

    public int connectAttempts;
    public int timeoutCount;
    public Vector readings;
    
    public int backoffCount;
    public Packet2 lastPacket;

    public int threshold;
    public boolean thresholdMet = true;

    public byte[] pairingKey;
    public byte powerLevel = 127;

    public SerialSettings rxSession = null;
    public SerialSettings txSession = null;

    public boolean busy = false;
    public LinkListener listener = null;

    /** Set to true by stop() to exit the run loop. */
    public volatile boolean stopped = false;

    public LinkSession(Link link, LinkListener listener, int timeoutMs) {
        this.transport = link;
        this.timeout = timeoutMs * 10;
        this.listener = listener;
        this.stateChangeRequested = false;
        this.random = new Random(System.currentTimeMillis());
        sendQueue = new Vector();
        txSession = new SerialSettings();
        rxSession = new SerialSettings();
    }

    public void requestRestart() {
        stateChangeRequested = true;
    }

    public final void handleConnecting() {
        if (!listener.isReady()) {
            state = 1;
        } else {
            sendQueue.removeAllElements();
            txSession.reset();
            txSession.merge(rxSession);
            ControlPacket ctrl = new ControlPacket(peerAddress, true);
            ctrl.setPeerKey(pairingKey);
            ctrl.setSessionId(sessionId);
            ctrl.setDataFlag();
            ctrl.setSettings(txSession);
            transport.send(ctrl.getBytes());

            transport.setRetries(rxSession.getCharTime());
            transport.allocate(txSession.getCharTime());
            transport.waitFor(txSession.getBaudRate());

            timeout = txSession.getPacketSize() * 10;
            fastMode = false;
            peerBusy = false;
            txSeq = 0;
            rxExpectedSeq = 0;
            lastTxSeq = 7;
            awaitingAck = false;
            lastSentBytes = null;
            setTimeout(20);
            state = 3;
        }
    }

    public final void handleHandshake() {
        if (pendingClose) {
            pendingClose = false;
            if (!peerBusy && !fastMode) {
                connectAttempts = 0;
                sendStatus(false);
                setTimeout(1);
                readings = new Vector();
                state = 5; // scanning
                return;
            }
        }
        if (!pendingSend || busy) {
            ReceiveBuffer rb = nextFrame();
            if (rb == null) {
                busy = false;
            } else {
                busy = true;
                byte[] data = rb.buffer;
                if (rb.length >= 13 && (data[1] & 3) == 3 && (data[0] & 1) == 1 && (data[1] & 239) == 47) {
                    if ((data[12] & 255) == 255) {
                        powerLevel = Byte.MAX_VALUE;
                    } else {
                        int newLevel = data[12] & 255;
                        int flag = data[11] & 3;
                        int maxLevel = 7;
                        if (flag == 0) {
                            maxLevel = 0;
                        } else if (flag == 1) {
                            maxLevel = 5;
                        }

                        if (newLevel <= powerLevel) {
                            threshold = random.nextInt() & 31;
                            int range = maxLevel - newLevel;
                            if (range != 0) {
                                threshold = threshold % range;
                            } else {
                                threshold = 0;
                            }
                            threshold += newLevel;
                            thresholdMet = false;
                        }

                        powerLevel = (byte) newLevel;
                        if (newLevel >= threshold && !thresholdMet) {
                            if ((data[11] & 4) == 4) {
                                sessionId = random.nextInt();
                            }

                            byte[] name = new byte[]{-126, 32, 0, 68, 105, 118, 101, 77, 97, 116, 101};
                            ConfigPacket cfg = new ConfigPacket(true, 11);
                            cfg.setSessionId(sessionId);
                            byte[] addr = new byte[4];
                            System.arraycopy(data, 3, addr, 0, 4);
                            cfg.setAddress(addr);
                            cfg.setLevelCount(maxLevel + 1);
                            cfg.setOptionFlag((data[11] & 4) == 4);
                            cfg.setLevel(data[12]);
                            cfg.setName(name);
                            transport.send(cfg.getBytes());
                            thresholdMet = true;
                        }
                    }
                } else if (rb.length >= 11 && (data[1] & 3) == 3 && (data[1] & 16) == 16 && (data[1] & 239) == 131) {
                    HandshakePacket hs = (HandshakePacket) Packet2.getInstance(rb);
                    pairingKey = hs.getPeerKey();
                    peerAddress = hs.getLevel();
                    if (sessionId == hs.getSessionId()) {
                        state = 2;
                        rxSession.reset();
                        hs.writeParams(rxSession);
                    }
                }
            }
        } else {
            pendingSend = false;
            sendQueue.removeAllElements();
            peerAddress = (byte) ((random.nextInt() & 255) % 126 + 1);
            txSession.reset();
            HandshakePacket hs = new HandshakePacket(txSession);
            hs.setPeerId(sessionId);
            hs.setSessionId(pendingLevel);
            hs.setLevel(peerAddress);
            hs.setCtrlFlag();
            transport.send(hs.getBytes());
            setTimeout(50);
            state = 6;
            busy = true;
        }
    }

    public final void handleConnected() {
        ReceiveBuffer rb = nextFrame();
        if (rb == null) {
            if (resendDeadline != 0L && System.currentTimeMillis() > resendDeadline) {
                Log.i("handleNrmp", String.format("F-timer expired cnt=%d", ++retryCount));
                sendKeepAlive();
                ++timeoutCount;
                armResendTimer();
            }
        } else {
            lastPacket = Packet2.getInstance(rb);
            if (peerAddress != lastPacket.getType()) {
                return;
            }

            if (lastPacket.isPrimary() && lastPacket.isUnflagged() && lastPacket.hasData()) {
                byte seq2 = ((DataPacket) lastPacket).getSeq2();
                if (isNewFrame(seq2, txSeq, awaitingAck, lastTxSeq)) {
                    sendDisconnect();
                    state = 9;
                    return;
                }

                resendDeadline = 0L;
                resendPending(seq2);

                if (!fastMode) {
                    byte ack = (byte) (rxSeq = ((DataPacket) lastPacket).getAck());
                    if (ack == rxExpectedSeq) {
                        rxExpectedSeq = (rxExpectedSeq + 1) % 8;
                        listener.onSend(lastPacket.getBytes());
                    }
                }

                backoffCount = 4;
                armNextSend();
                state = 7;
                return;
            } else if (lastPacket.isTypeAck() && lastPacket.isUnflagged() && lastPacket.hasData()
                    && isNewFrame(((AckPacket) lastPacket).getCount(), txSeq, awaitingAck, lastTxSeq)) {
                sendDisconnect();
                state = 9;
                return;
            } else if (lastPacket.isTypeAck() && lastPacket.isUnflagged() && lastPacket.getSeqBits() == 0) {
                resendDeadline = 0L;
                resendPending(((AckPacket) lastPacket).getCount());
                peerBusy = false;
                if (backoffCount > 0) {
                    --backoffCount;
                }
                armNextSend();
                state = 7;
                return;
            } else if (lastPacket.isTypeAck() && lastPacket.isUnflagged() && lastPacket.getSeqBits() == 1) {
                resendDeadline = 0L;
                resendPending(((AckPacket) lastPacket).getCount());
                peerBusy = true;
                if (backoffCount > 0) {
                    --backoffCount;
                }
                armNextSend();
                state = 7;
                return;
            } else if (lastPacket.isTypeAck() && lastPacket.isUnflagged()
                    && (lastPacket.getSeqBits() == 2 || lastPacket.getSeqBits() == 3)) {
                resendDeadline = 0L;
                resendPending(((AckPacket) lastPacket).getCount());
                if (backoffCount > 0) {
                    --backoffCount;
                }
                armNextSend();
                state = 7;
                return;
            } else if (lastPacket.isTypeControl() && lastPacket.hasData() && lastPacket.getCommandRaw() == 67) {
                state = 9;
                sendDisconnect();
                timeoutCount = 0;
                armResendTimer();
                return;
            } else if (lastPacket.isTypeControl() && lastPacket.hasData() && (lastPacket.getCommandRaw() & 255) == 135) {
                state = 9;
                sendDisconnect();
                timeoutCount = 0;
                armResendTimer();
                return;
            } else if (lastPacket.isUnflagged() && lastPacket.hasData()) {
                sendKeepAlive();
                return;
            } else {
                if (lastPacket.hasFlag() && (lastPacket.isTypeAck() || lastPacket.isPrimary())) {
                    transport.waitFor('\u2580');
                    transport.setRetries(11);
                    transport.allocate(11);
                    timeout = 400;
                    listener.onDisconnect();
                    Log.i("handleNrmp", "disconnect2");
                    state = 1;
                }
            }
        }
    }

    public final void handleSyncing() {
        if (stateChangeRequested) {
            state = 4;
            stateChangeRequested = false;
        }

        ReceiveBuffer rb = nextFrame();
        if (rb == null) {
            if (System.currentTimeMillis() > connectDeadline) {
                powerLevel = Byte.MAX_VALUE;
                listener.onDisconnect();
                Log.i("handleNrmp", "disconnect5");
                transport.waitFor('\u2580');
                transport.setRetries(11);
                transport.allocate(11);
                timeout = 400;
                state = 1;
            }
        } else {
            lastPacket = Packet2.getInstance(rb);
            if (peerAddress != lastPacket.getType()) {
                return;
            }
            if (lastPacket.isPrimary() && lastPacket.hasFlag() && lastPacket.hasAck()
                    && isNewFrame(((DataPacket) lastPacket).getSeq2(), txSeq, awaitingAck, lastTxSeq)) {
                sendClose();
                state = 4;
            } else if (lastPacket.isPrimary() && lastPacket.hasFlag() && lastPacket.hasAck()) {
                if (!fastMode) {
                    byte ack = (byte) (rxSeq = ((DataPacket) lastPacket).getAck());
                    if (ack == rxExpectedSeq) {
                        rxExpectedSeq = (rxExpectedSeq + 1) % 8;
                        listener.onSend(lastPacket.getBytes());
                        sendNextFrame(((DataPacket) lastPacket).getSeq2());
                    } else {
                        sendNak();
                    }
                } else {
                    sendNextFrame(((AckPacket) lastPacket).getCount());
                }
                setTimeout(timeout);
            } else if (lastPacket.isTypeAck() && lastPacket.hasFlag() && lastPacket.hasAck()
                    && isNewFrame(((AckPacket) lastPacket).getCount(), txSeq, awaitingAck, lastTxSeq)) {
                sendClose();
                state = 4;
            } else if (lastPacket.isTypeAck() && lastPacket.hasFlag() && lastPacket.getSeq() == 0) {
                peerBusy = false;
                sendNextFrame(((AckPacket) lastPacket).getCount());
                setTimeout(timeout);
            } else if (lastPacket.isTypeAck() && lastPacket.hasFlag() && lastPacket.getSeq() == 1) {
                peerBusy = true;
                sendNextFrame(((AckPacket) lastPacket).getCount());
                setTimeout(timeout);
            } else if (lastPacket.isTypeAck() && lastPacket.hasFlag()
                    && (lastPacket.getSeq() == 2 || lastPacket.getSeq() == 3)) {
                sendNextFrame(((AckPacket) lastPacket).getCount());
                setTimeout(timeout);
            } else if (lastPacket.isTypeControl() && lastPacket.hasAck() && lastPacket.getCommand() == -125) {
                sendClose();
                state = 4;
            } else if (lastPacket.isTypeControl() && lastPacket.hasAck() && lastPacket.getCommand() == 67) {
                ControlPacket ctrl = new ControlPacket(peerAddress, false);
                ctrl.setDataFlag();
                ctrl.setSessionId(sessionId);
                ctrl.setPeerKey(pairingKey);
                transport.send(ctrl.getBytes());
                transport.waitFor(9600);
                transport.setRetries(11);
                transport.allocate(11);
                timeout = 400;
                powerLevel = Byte.MAX_VALUE;
                state = 1;
                listener.onDisconnect();
                Log.i("handleNrmp", "disconnect6");
            } else {
                if (lastPacket.hasFlag() && lastPacket.hasAck()) {
                    sendNak();
                }
            }
        }
    }

    public final void resetSession() {
        sessionId = random.nextInt();
        powerLevel = Byte.MAX_VALUE;
        state = 1;
        busy = false;
    }

    public final void handleDisconnecting() {
        ReceiveBuffer rb = nextFrame();
        if (rb == null) {
            if (resendDeadline != 0L && System.currentTimeMillis() > resendDeadline) {
                sendDisconnect();
                ++timeoutCount;
                armResendTimer();
            }
        } else {
            lastPacket = Packet2.getInstance(rb);
            if (peerAddress != lastPacket.getType()) {
                return;
            }
            if (lastPacket.isTypeControl() && lastPacket.isUnflagged() && lastPacket.hasData()
                    && lastPacket.getCommandRaw() == 99) {
                Log.i("handleNrmp", "disconnect4");
                transport.waitFor('\u2580');
                transport.setRetries(11);
                transport.allocate(11);
                timeout = 400;
                listener.onDisconnect();
                state = 1;
            }
        }
    }

    public final void handleScanning() {
        ReceiveBuffer rb = nextFrame();
        if (rb == null) {
            if (System.currentTimeMillis() > connectDeadline) {
                if (connectAttempts < 5) {
                    ++connectAttempts;
                    sendStatus(false);
                    setTimeout(1);
                } else {
                    sendStatus(true);
                    state = 1;
                    listener.onReceive(readings);
                }
            }
        } else {
            lastPacket = Packet2.getInstance(rb);
            if (lastPacket.getType() != Byte.MAX_VALUE) {
                return;
            }

            if (lastPacket.isTypeControl() && lastPacket.isUnflagged() && (lastPacket.getCommandRaw() & 255) == 175) {
                ConfigPacket cfg = (ConfigPacket) lastPacket;
                if (cfg.getSessionId() == sessionId) {
                    Reading ah = new Reading(cfg.getAddress(), cfg.getName());
                    readings.addElement(ah);
                }
            }

            if (System.currentTimeMillis() > connectDeadline) {
                if (connectAttempts < 5) {
                    ++connectAttempts;
                    sendStatus(false);
                    setTimeout(1);
                } else {
                    sendStatus(true);
                    state = 1;
                    listener.onReceive(readings);
                }
            }
        }
    }

    public final void handleClosing() {
        ReceiveBuffer rb = nextFrame();
        if (rb == null) {
            if (System.currentTimeMillis() > connectDeadline) {
                powerLevel = Byte.MAX_VALUE;
                listener.onDisconnect();
                Log.i("handleNrmp", "disconnect7");
                transport.waitFor(9600);
                transport.setRetries(11);
                transport.allocate(11);
                timeout = 400;
                state = 1;
            }
        } else {
            lastPacket = Packet2.getInstance(rb);
            if (peerAddress != lastPacket.getType()) {
                return;
            }
            if (lastPacket.isTypeControl() && lastPacket.hasAck() && lastPacket.getCommand() == 67) {
                ControlPacket ctrl = new ControlPacket(peerAddress, false);
                ctrl.setDataFlag();
                ctrl.setSessionId(sessionId);
                ctrl.setPeerKey(pairingKey);
                transport.send(ctrl.getBytes());
                transport.waitFor(9600);
                transport.setRetries(11);
                transport.allocate(11);
                timeout = 400;
                powerLevel = Byte.MAX_VALUE;
                state = 1;
                listener.onDisconnect();
                Log.i("handleNrmp", "disconnect8");
            } else {
                if (lastPacket.hasFlag() && lastPacket.hasAck()) {
                    sendClose();
                }
            }
        }
    }

    public final void handleSessionStart() {
        ReceiveBuffer rb = nextFrame();
        if (rb == null) {
            if (System.currentTimeMillis() > connectDeadline) {
                listener.onDisconnect();
                Log.i("handleNrmp", "disconnect9");
                transport.waitFor(9600);
                transport.setRetries(11);
                transport.allocate(11);
                timeout = 400;
                state = 1;
            }
        } else {
            lastPacket = Packet2.getInstance(rb);
            if (lastPacket.getType() != peerAddress) {
                return;
            }

            if (lastPacket.isTypeControl() && lastPacket.isUnflagged() && (lastPacket.getCommandRaw() & 255) == 99) {
                ControlPacket ctrl = (ControlPacket) lastPacket;
                if (ctrl.getSessionId() == sessionId) {
                    peerBusy = false;
                    fastMode = false;
                    txSeq = 0;
                    lastTxSeq = 0;
                    rxExpectedSeq = 0;
                    awaitingAck = false;
                    rxSession.reset();
                    ctrl.writeParams(rxSession);
                    txSession.reset();
                    txSession.merge(rxSession);
                    transport.setRetries(rxSession.getCharTime());
                    transport.allocate(txSession.getCharTime());
                    transport.waitFor(txSession.getBaudRate());
                    timeout = txSession.getPacketSize() * 10;
                    AckPacket ack = new AckPacket(peerAddress, 0);
                    ack.setCount((byte) 0);
                    ack.setFlag();
                    ack.setCtrlFlag();
                    transport.send(ack.getBytes());
                    listener.onConnect();
                    timeoutCount = 0;
                    retryCount = 0;
                    armResendTimer();
                    state = 8;
                }
            }

            if (state == 6 && System.currentTimeMillis() > connectDeadline) {
                listener.onDisconnect();
                Log.i("handleNrmp", "disconnect10");
                transport.waitFor(9600);
                transport.setRetries(11);
                transport.allocate(11);
                timeout = 400;
                state = 1;
            }
        }
    }

    public final void handleSending() {
        if (stateChangeRequested) {
            stateChangeRequested = false;
            nextSendTime = 0L;
            sendDisconnect();
            armResendTimer();
            state = 9;
        } else {
            if (System.currentTimeMillis() > nextSendTime) {
                if (!peerBusy) {
                    if (sendQueue.size() != 0) {
                        lastSentBytes = (byte[]) sendQueue.firstElement();
                        sendQueue.removeElement(lastSentBytes);
                        sendDataPacket(txSeq, rxExpectedSeq, lastSentBytes);
                        backoffCount = 4;
                        awaitingAck = true;
                        lastTxSeq = txSeq;
                        txSeq = (txSeq + 1) % 8;
                    } else {
                        sendKeepAlive();
                    }
                } else {
                    sendKeepAlive();
                }

                armResendTimer();
                state = 8;
            }

            // Short sleep to avoid busy-spinning fully
            try {
                Thread.sleep(10);
            } catch (Exception ex) {
                // ignore
            }
        }
    }

    public void runLoop() {
        state = 0;
        while (!stopped) {
            switch (state) {
                case 0:
                    resetSession();
                    break;
                case 1:
                    handleHandshake();
                    break;
                case 2:
                    handleConnecting();
                    break;
                case 3:
                    handleSyncing();
                    break;
                case 4:
                    handleClosing();
                    break;
                case 5:
                    handleScanning();
                    break;
                case 6:
                    handleSessionStart();
                    break;
                case 7:
                    handleSending();
                    break;
                case 8:
                    handleConnected();
                    break;
                case 9:
                    handleDisconnecting();
                    break;
            }
        }
    }

    public final void sendKeepAlive() {
        AckPacket ack = new AckPacket(peerAddress, rxExpectedSeq);
        ack.setCtrlFlag();
        ack.setFlag();
        ack.setCount(fastMode ? (byte) 1 : (byte) 0);
        transport.send(ack.getBytes());
    }

    public final void sendNak() {
        AckPacket ack = new AckPacket(peerAddress, rxExpectedSeq);
        ack.setDataFlag();
        ack.setCount(fastMode ? (byte) 1 : (byte) 0);
        transport.send(ack.getBytes());
    }

    public final void sendDisconnect() {
        Packet2 pkt = new DisconnectPacket(peerAddress);
        pkt.setCtrlFlag();
        transport.send(pkt.getBytes());
    }

    public final void sendClose() {
        Packet2 pkt = new ClosePacket(peerAddress);
        pkt.setDataFlag();
        transport.send(pkt.getBytes());
    }

    public final void armResendTimer() {
        resendDeadline = System.currentTimeMillis() + 500L;
    }

    public final void armNextSend() {
        if (backoffCount > 0) {
            nextSendTime = System.currentTimeMillis();
        } else {
            nextSendTime = System.currentTimeMillis() + 450L;
        }
    }

    public void stop() {
        stopped = true;
    }

    public boolean scheduleLevel(int level) {
        if (busy || fastMode || peerBusy) {
            return false;
        } else {
            pendingSend = true;
            pendingLevel = level;
            return true;
        }
    }

    public boolean scheduleClose(boolean busyFlag) {
        if (busy || fastMode || peerBusy) {
            return false;
        } else {
            pendingClose = true;
            pendingCloseValue = busyFlag;
            return true;
        }
    }

    public void enqueue(byte[] data) {
        sendQueue.addElement(data);
    }

    public final void sendDataPacket(int seq, int ack, byte[] payload) {
        DataPacket pkt = new DataPacket(payload);
        pkt.setPeerAddress(peerAddress);
        pkt.setHeader(ack, seq);
        if (payload != null) {
            pkt.setPayload(payload);
        }
        pkt.setFlag();
        pkt.setCtrlFlag();
        transport.send(pkt.getBytes());
    }

    public final void resendPending(int seq) {
        if (seq == lastTxSeq && awaitingAck) {
            sendQueue.insertElementAt(lastSentBytes, 0);
            awaitingAck = false;
        }
    }

    public final void sendRaw(int seq, int ack, byte[] payload) {
        DataPacket pkt = new DataPacket(payload);
        pkt.setPeerAddress(peerAddress);
        pkt.setHeader(ack, seq);
        if (payload != null) {
            pkt.setPayload(payload);
        }
        transport.send(pkt.getBytes());
    }

    public final void sendStatus(boolean lastPage) {
        byte[] name = new byte[]{-126, 32, 0, 68, 105, 118, 101, 77, 97, 116, 101};
        ConfigPacket cfg;
        if (lastPage) {
            cfg = new ConfigPacket(false, 11);
        } else {
            cfg = new ConfigPacket(false, 0);
        }
        cfg.setSessionId(sessionId);
        cfg.setTarget(-1);
        cfg.setLevelCount(6);
        cfg.setCtrlFlag();
        if (lastPage) {
            cfg.setLevel(255);
            cfg.setOptionFlag(false);
            cfg.setName(name);
        } else {
            cfg.setLevel(connectAttempts);
            cfg.setOptionFlag(pendingCloseValue);
        }
        transport.send(cfg.getBytes());
    }

    public final void sendNextFrame(int ack) {
        if (!peerBusy) {
            if (ack == lastTxSeq) {
                sendRaw(lastTxSeq, rxExpectedSeq, lastSentBytes);
                awaitingAck = false;
            } else if (sendQueue.size() != 0 && ack == txSeq) {
                lastSentBytes = (byte[]) sendQueue.firstElement();
                sendQueue.removeElement(lastSentBytes);
                sendRaw(txSeq, rxExpectedSeq, lastSentBytes);
                awaitingAck = true;
                lastTxSeq = txSeq;
                txSeq = (txSeq + 1) % 8;
            } else {
                sendNak();
            }
        } else {
            sendNak();
        }
    }

    public final void setTimeout(int tenths) {
        connectDeadline = System.currentTimeMillis() + tenths * 100;
    }

    public final boolean isNewFrame(int seq, int next, boolean awaiting, int last) {
        return seq != next && (!awaiting || seq != last);
    }

    /** Returns the next received frame, or null if none is available or it is too short. */
    private ReceiveBuffer nextFrame() {
        ReceiveBuffer rb = transport.getInBuffer();
        if (rb != null && (rb.buffer == null || rb.length < 2 || rb.length > rb.buffer.length)) {
            return null;
        }
        return rb;
    }
}
