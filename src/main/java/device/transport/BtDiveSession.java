/*
 * Bluetooth variant of the dive session, where replies arrive as a stream of packets, each led by
 * one length byte. readBytes strips those length bytes and joins the payloads, so readOffset is 0
 * and replies start at index 0. readDiveData appends straight into the log buffer at the running
 * total. sendCommand sends only the length byte plus the command bytes, without padding. readModel
 * first waits for the Bluetooth link before sending the model command.
 */
package device.transport;

public class BtDiveSession extends DiveSession {
    /**
     * Receive chunk for each transport read; its size caps how much one read can return.
     */
    public byte[] buffer = new byte[128];

    public BtDiveSession(SerialDriver transport) {
        super(transport);
    }

    @Override
    public int readOffset() {
        return 0;
    }

    @Override
    public int readDiveData(int bytesTotal) {
        return readBytes(log.data, bytesTotal, 2);
    }

    @Override
    public boolean sendCommand(byte[] cmd, int start , int len) {
        // Example: start 1, len 1 on modelCommand sends two bytes, [1, 0x10].
        commandBuffer[0] = (byte)len;
        for (int i=0; i<len; i++)
            commandBuffer[i + 1] = cmd[i + start];

        return transport.writeBytes(commandBuffer, len + 1);
    }

    @Override
    public int readModel() {
        int tmpModel = -1;

        // wait for bluetooth connection
        int timeout = 50;
        // Polls every 50 ms for up to 1500/50 = 30 tries, about 1.5 s, until the connection
        // reports a non-empty name.
        for (int retry = 0; ((BluetoothLEConnection)transport).getName2().equals("") && retry < 1500/timeout; retry++) {
            try {
                Thread.sleep(timeout);
            } catch (Exception ex) {
            }
        }
        try {
            // A fixed 800 ms pause after the wait, before the first command goes out.
            Thread.sleep(800);
        } catch (Exception ex) { }

        sendCommand(modelCommand, 1, 1);
        if (readBytes(responseBuffer, 0, 2)>0)
            tmpModel = responseBuffer[readOffset()] & 0xFF;
        return tmpModel;
    }

    @Override
    public int readBytes(byte[] out, int offset, int dataLength) {

        int retry = 0;
        int bytesTotal = 0;
        int j = 0;
        // packetLen sums the payload lengths announced so far; packetIxEnd is the stream index
        // where the next length byte is expected.
        int packetLen = 0;
        int ix = 0;
        int packetIxEnd = 0;
        if (getListener() != null)
            getListener().showToast(String.format("+btRdDive: cnt=%d, off=%08X\r\n", 0, offset));
        do {
            int size = transport.readBytes(buffer, buffer.length);
            if (getListener() != null)
                getListener().showToast(String.format(" btRdDive: cnt=%d, off=%08X\r\n", size, offset + bytesTotal));

            if (size > 0) {
                for (int i = 0; i>=0 && i<size; i++) {
                    if (ix == packetIxEnd) {
                        int c = buffer[i] & 0xFF;
                        // Example: length byte 5 adds 5 to packetLen, and the next header comes 6
                        // bytes on. A byte above 19 is taken as a full 19-byte payload, so the
                        // next header comes 20 bytes on.
                        if (c <= 19) {
                            packetLen += c;
                            packetIxEnd += (1 + c);
                        } else {
                            packetLen += 19;
                            packetIxEnd += 20;
                        }
                        if (getListener() != null)
                            getListener().showToast(String.format(" btRdDive: idx=%d, soi=%d pktS=%d d=[%02X]]\r\n", ix, packetIxEnd, packetLen, buffer[i] & 0xFF));
                    } else if (bytesTotal + offset < out.length) {
                        out[bytesTotal + offset] = buffer[i];
                        bytesTotal++;
                    }
                    ix++;
                }
                // Any data resets the retry count; only negative read results count toward the
                // limit of 1000.
                retry = 0;
            }
            if (size < 0) retry++;

            if (transport.isFinished()) break;
        } while ((bytesTotal < dataLength - 1 || bytesTotal < packetLen) && (retry < 1000) && (bytesTotal + offset < out.length));

        if (getListener() != null)
            getListener().showToast(String.format("-btRdDive: len=%d\r\n", bytesTotal));
        return bytesTotal;
    }
}
