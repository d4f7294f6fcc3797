/*
 * Drives a USB bridge that carries payloads in plain bulk transfers. tryOpen opens the first
 * matching ID, records it in productId and calls openDevice, which probes the chip, resets it and
 * sets 9600 baud. send prefixes each payload with three header bytes (a sequence byte, zero and
 * flags). setBaudRate sends a two-packet rate command and also updates flags for later sends.
 * getInBuffer drops the first three received bytes and copies the rest into outBytes without a
 * checksum; when it stops reading depends on whether probeDevice marked the link connected.
 */
package device.transport;

import android.util.Log;

import app.dive.computers.DiveComputerInterface;
import app.dive.computers.ProgressView;
import dive.link.Link;
import dive.link.ReceiveBuffer;

/**
  * IrDA Bridge device link.
  *
  */
public class IrdaBridgePort extends Link {

    /**
     * Tried in order by tryOpen; probeDevice rejects the last three unless the chip check passes.
     */
    public static final String[] supportedIds = { "066F:4210","066F:4310", "0E55:110A", "10C4:EA60",
            "0403:87D0", "0403:6001"};
    public String productId;
    public ProgressView listener = null;
    public DiveComputerInterface state = null;
    /**
     * Rate code last chosen by setBaudRate; 0x02 is also the code it uses for 9600.
     */
    public byte baudCode = 0x02;
    /**
     * First header byte of the next send: 50 after openDevice, 0 after any send.
     */
    public byte sequence2 = 50;
    public byte[] rxBuffer = new byte[1024];
    /**
     * Third header byte of each send; setBaudRate sets it to 0x04 at 115200 and to 0 for other
     * accepted rates.
     */
    public byte flags = 0;
    /**
     * Result of the chip check in probeDevice; it changes how getInBuffer decides a frame is
     * complete.
     */
    public boolean connected = false;
    public boolean stopped = false;
    public UsbDevice2 channel;

    public IrdaBridgePort(UsbDevice2 ch) {
        this.channel = ch;
    }

    public void setListener(ProgressView sa) { listener = sa; }

    @Override
    public boolean isReady() { return (stopped && (!channel.isDeviceGone())); }

    @Override
    public ReceiveBuffer getInBuffer() {
        writeOffset = 0;
        readOffset = 0;
        // Starting at -3 makes the first three received bytes only advance the count, so they
        // never reach outBytes.
        frameLength = -3;
        // Counts down on every empty read, each of which also sleeps 5 ms.
        int t0 = 8;
        do {
            if(readOffset >= writeOffset) {
                readOffset = 0;
                try {
                    int n = readBytes(rxBuffer, rxBuffer.length);
                    if (n > 0)
                        writeOffset = n;
                    else {
                        writeOffset = 0;
                        try { Thread.sleep(5); } catch (Exception ex) {}
                    }
                } catch (Exception ex) {
                    writeOffset = 0;
                    System.out.println("Exception: " + ex.toString());
                }
            }
            if(writeOffset > 0) {
                byte b = rxBuffer[readOffset++];
                // the first three bytes are skipped
                if(frameLength >= 0) outBytes[frameLength] = b;
                frameLength++;
                if (frameLength > 1024) {
                    frameLength = 0;
                    Log.i("rF", "GARBAGE" );
                    return null;
                }
            } else {
                t0--;
                if(t0 <= 0) {
                    Log.i("rF", "TIMEOUT" );
                    return null;
                }
            }
        } while ((!connected) && (writeOffset > 0) && (!stopped) || (connected && (t0 > 2) && ((frameLength <= 0) || (writeOffset > 0)) && (!stopped)));
        if(frameLength <= 0) {
            Log.i("rF", "NULL" );
            return null;
        }
        // The length counts the bytes stored after the three skipped ones; no checksum is tested
        // or removed.
        inBuffer.length = frameLength;
        return inBuffer;
    }

    @Override
    public void disconnect() {
        stopped = true;
    }

    @Override
    public boolean hasData() {
        return stopped || (channel.isDeviceGone());
    }

    public final int probeDevice(int serialNumber) {
        // productId must already be set by tryOpen, since it is compared right after the chip
        // check.
        connected = BaseDriver.isFusionChip(channel);
        if((!connected) && (productId.equals("10C4:EA60") || productId.equals("0403:87D0") ||
                productId.equals("0403:6001")))
            return 9509;
        // checkEepromChanged runs only for a connected chip and a non-negative serialNumber; a
        // true result gives 9508.
        if(connected && (serialNumber >= 0) && BaseDriver.checkEepromChanged(channel, serialNumber))
            return 9508;
        return 9500;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Follows the same open sequence as the other ports, but the result comes from openDevice, so
     * 9508 or 9509 from probeDevice can be returned; any exception gives 9501.
     */
    public int tryOpen(int baud, int parityMode, int presetIdx) {
        int rc = 9501;
        // connected is cleared so that after a failed open getInBuffer uses the unconnected mode.
        stopped = false; connected = false; boolean opened = false;

        try {
            int result = 9509;
            int i;
            for(i = 0; i < supportedIds.length; i++) {
                opened = channel.openByDescriptor(supportedIds[i]);
                if(!opened) continue;
                opened &= channel.attachListener(state);
                if(!opened) result = -1;
                else {
                    productId = supportedIds[i];
                    listener.appendLine("IrDABridge");
                    listener.show();
                }
                break;
            }
            if(opened) {
                if(!channel.resetPort(0))
                    return 9509;
                result = openDevice(baud, parityMode, presetIdx);
            }
            rc = result;
        }
        catch(NoSuchMethodError e) { }
        catch(NoClassDefFoundError e) { }
        catch(Exception e) { }
        return rc;
    }

    public final void resetDevice() {
        byte[] ldData = new byte[12];
        // Class-type IN request 0x06 reading 12 bytes, followed by one bulk read that discards
        // whatever the device has queued.
        channel.controlTransfer(0x00A1, 0x0006, 0x0000, 0x0000, ldData, 12, 500);
        readBytes(rxBuffer, rxBuffer.length);
    }

    @Override
    public void send(byte[] rxBuffer) {
        // Header layout is sequence2, 0, flags, then the payload. After openDevice and
        // waitFor(115200), the first send starts 0x32 0x00 0x04.
        byte data[] = new byte[rxBuffer.length + 3];
        int i,ptr = 0;
        data[ptr++] = sequence2;
        data[ptr++] = (byte) 0;
        data[ptr++] = flags;
        for(i = 0; i < rxBuffer.length; i++) {
            data[ptr++] = rxBuffer[i];
        }
        writeAll(data, ptr);
        // Only the first send after openDevice carries 50.
        sequence2 = (byte) 0;
    }

    public final void setBaudRate(int baud) {
        int m = 0x30;
        if (channel == null) return;
        // Rates outside 2400 to 115200 are ignored and leave flags unchanged; unlisted in-range
        // rates such as 9600 use code 0x02.
        if ((baud < 2400) || (baud > 115200))
            return;
        flags = 0;
        switch(baud) {
            case 2400:
                baudCode = 0x01;
                break;
            case 19200:
                baudCode = 0x03;
                break;
            case 38400:
                baudCode = 0x04;
                break;
            case 57600:
                baudCode = 0x05;
                break;
            case 115200:
                baudCode = 0x06;
                m = 0x70;
                flags = 0x04;
                break;
            default:
                baudCode = 0x02;
                break;
        }
        Log.i("irBR", String.format("br=%d", baud));
        byte[] data = new byte[3];
        data[0] = (byte) baudCode;
        data[1] = (byte)0x00; data[2] = (byte)0x00;
        writeAll(data, 3);
        // The second packet repeats the code with the bits of m set: 9600 sends {0x02,0,0} then
        // {0x32,0,0}, and 115200 sends {0x06,0,0} then {0x76,0,0}.
        data[0] = (byte)(baudCode | m);
        data[1] = (byte)0x00; data[2] = (byte)0x00;
        writeAll(data, 3);
    }

    public int readBytes(byte[]ibuff, int length) {
        if (channel == null) return -1;
        return channel.bulkRead(ibuff, length, 100);
    }

    public final int openDevice(int baud, int parityMode, int presetIdx) {
        sequence2 = 50;
        // presetIdx is passed as the serial number, so a negative value skips the change check.
        int rc = probeDevice(presetIdx);
        if(rc == 9500) {
            resetDevice();
            setBaudRate(9600);
        }
        return rc;
    }

    public boolean writeAll(byte[] buf, int count) {
        if(channel == null) return false;
        int n = channel.bulkWrite(buf, count, 100);
        return n == count;
    }

    @Override
    public void connect() {
        // connected is cleared before release, so later reads use the unconnected mode.
        connected = false;
        channel.release();
        listener.dismiss();
    }

    @Override
    public boolean waitFor(int baud) {
        setBaudRate(baud);
        return true;
    }
}
