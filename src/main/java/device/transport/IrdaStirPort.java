/*
 * Drives a USB infrared adapter over bulk transfers. tryOpen opens the first matching ID and sends
 * one of two vendor init tables, chosen by productId. send builds a frame of a four-byte header
 * (0x55 0xAA and a length), a 0xFF preamble, a 0xC0 start marker, the escaped payload and
 * complemented checksum, and a 0xC1 end marker, then polls a status register. getInBuffer runs a
 * byte-level state machine in phase that finds the start marker, unescapes the body, stops at 0xC1
 * and then validates the checksum with parser. phase, frameLength and stopped persist between
 * calls, so the order of sends and reads matters.
 */
package device.transport;

import app.dive.computers.DiveComputerInterface;
import app.dive.computers.ProgressView;
import dive.link.Link;
import dive.link.ReceiveBuffer;

/**
    IrDA USB Bridge (STiR 4200 and compatibility) device link
  */
public class IrdaStirPort extends Link {

    /**
     * Tried in order by tryOpen; the second ID selects alternateInit.
     */
    public static final String[] supportedIds = { "066F:4200","1685:0200","0DF8:0001"};
    // pairs of (index, value) for the vendor control requests sent on open
    public static final byte[] defaultInit = {
            0x03,0x01, 0x03,0x00, 0x04,0x07, 0x03,0x58, 0x02,0x77, 0x03,0x40, 0x01,0x22, 0x03,(byte)0xC0,
            0x03,0x40, 0x03,0x06 };
    public static final byte[] alternateInit = {
            0x08,0x15, 0x04,0x02, 0x02,0x77, 0x01,0x2A, 0x03,(byte)0x80, 0x03,0x00, 0x04,0x07, 0x03,0x40 };

    /**
     * Static, so the table chosen by the latest sendInitCommands call is shared by every instance.
     */
    public static byte[] activeInit = alternateInit;

    public ProgressView listener = null;
    public DiveComputerInterface state = null;

    public String productId = "";
    /**
     * Holds received chunks, and send also reuses it to build outgoing frames, overwriting what
     * was read.
     */
    public byte[] rxBuffer = new byte[256];
    /**
     * Status bytes polled after send; while bit 4 of the first byte is set the poll continues.
     */
    public byte[] pollBuffer = new byte[3];
    public boolean stopped = false;
    public UsbDevice2 channel;

    public IrdaStirPort(UsbDevice2 ch) {
        this.channel = ch;
    }

    public void setListener(ProgressView p) { listener = p; }

    @Override
    public boolean isReady() { return (stopped && (!channel.isDeviceGone())); }

    @Override
    public ReceiveBuffer getInBuffer() {
        // phase and frameLength are not reset here. phase carries over from the previous call, which
        // sets it to 1 after each frame.
        writeOffset = 0;
        readOffset = 0;
        // Ten empty reads end the call with null. phase and frameLength keep their values, so the
        // next call continues the partial frame state.
        int idle = 0;
        boolean readEof = false;
        do {
            if(stopped) break;
            if(readOffset >= writeOffset) {
                readOffset = 0;
                try {
                    int n = readBytes(rxBuffer, rxBuffer.length);
                    if(n > 0)
                        writeOffset = n;
                    else
                        writeOffset = 0;
                } catch (Exception ex) {
                    writeOffset = 0;
                    System.out.println("Exception: " + ex.toString());
                }
            }
            if(writeOffset > 0) {
                byte b = rxBuffer[readOffset++];
                // Phase 1 is the marker search: 0xC0 moves to phase 2, 0xFF to phase 3, and other
                // bytes are skipped.
                if((phase == 1) && (b == (byte)0xC0)) {
                    phase = 2;
                    continue;
                }
                if((phase == 1) && (b == (byte)0xFF)) {
                    phase = 3;
                    continue;
                }
                // After the 0xFF preamble only 0xC0 starts the frame; further 0xFF or other bytes
                // keep phase 3.
                if((phase == 3) && (b == (byte)0xC0)) {
                    frameLength = 0; phase = 4;
                    continue;
                }
                // Repeated 0xC0 bytes keep phase 2; the first other byte starts the frame and is
                // stored as its first data byte.
                if((phase == 2) && (b != (byte)0xC0)) {
                    frameLength = 0; phase = 4;
                    // fall-through
                }
                // Phase 4 stores bytes until 0xC1, and a stray 0xC0 here is kept as data.
                if(phase == 4) {
                    if(b == (byte)0xC1)
                        readEof = true;
                    else if(b == 0x7D)
                        phase = 5;
                    else
                        outBytes[frameLength++] = b;
                } else if(phase == 5) {
                    // A doubled 0x7D discards the frame and returns to the marker search.
                    // Otherwise the byte is unescaped; for example, 0x7D 0xE1 gives 0xC1.
                    if(b == 0x7D) {
                        frameLength = 0; phase = 1;
                    } else {
                        outBytes[frameLength++] = (byte)((int)b ^ 0x20);
                        phase = 4;
                    }
                }
                // More than 1024 data bytes drops the frame and restarts the marker search.
                if(frameLength > 1024) {
                    frameLength = 0; phase = 1;
                    return null;
                }
            } else {
                idle++;
                if(idle >= 10) return null;
            }
        } while (!readEof);
        // A pending stop request is consumed here. The break on stopped leaves readEof false, so
        // that call returns null.
        stopped = false;
        phase = 1;
        if(!readEof) return null;
        parser.reset();
        parser.update(outBytes, frameLength);
        if(!parser.isValid()) {
            return null;
        }
        // The last two data bytes are excluded from the reported length.
        inBuffer.length = frameLength - 2;
        return inBuffer;
    }

    @Override
    public void disconnect() {
        stopped = true;
    }

    @Override
    public boolean hasData() {
        return stopped || channel.isDeviceGone();
    }

    /**
     * Returns 9501 on any exception, 9509 when no ID opens or the reset fails, -1 when attaching
     * fails, and 9500 after the init table is sent.
     */
    public int tryOpen(int baud, int parityMode, int presetIdx) {
        int rc = 9501;
        stopped = false; boolean opened = false;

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
                    listener.appendLine("STiR4200");
                    listener.show();
                }
                break;
            }
            if(opened) {
                if(!channel.resetPort(0))
                    return 9509;
                sendInitCommands(baud, parityMode);
                result = 9500;
            }
            rc = result;
        }
        catch(NoSuchMethodError e) { }
        catch(NoClassDefFoundError e) { }
        catch(Exception e) { }
        return rc;
    }

    public final boolean writeAll(byte[] buf, int count) {
        if(channel == null) return false;
        int n = channel.bulkWrite(buf, count, 100);
        return n == count;
    }

    public final void setBaudRate(int baud) {
        if (channel == null) return;
        // The divisor is 1152000 / baud - 1, so 9600 gives 119 and 115200 gives 9; rates outside
        // that range are ignored.
        if ((baud >= 9600) && (baud <= 115200))
            channel.controlTransfer(0x40, 0x03, (1152000 / baud) - 1, 0x0002, null, 0, 0);
    }

    @Override
    public void send(byte[] buf) {
        // 4 header bytes, then the 0xFF preamble and the 0xC0 start marker
        int idx = 4;
        // retries bytes of 0xFF precede the start marker; with retries 0 there is no preamble.
        for(int i = 0; i < retries; i++)
            rxBuffer[idx + i] = (byte)0xFF;
        idx += retries;
        rxBuffer[idx++] = (byte) 0xC0;
        for(int i = 0; i < buf.length; i++) {
            byte x = buf[i];
            if((x == (byte)0xC0) || (x == (byte)0xC1) || (x == 0x7D)) {
                rxBuffer[idx++] = 0x7D;
                rxBuffer[idx++] = (byte)((int)x ^ 0x20);
            } else
                rxBuffer[idx++] = x;
        }
        // Checksum over the unescaped payload, complemented and sent low byte first with the same
        // escaping.
        parser.reset();
        parser.update(buf, buf.length);
        int s = parser.getChecksum() ^ 0xFFFF;
        byte x = (byte)((s >> 0) & 0xFF);
        if((x == (byte)0xC0) || (x == (byte)0xC1) || (x == 0x7D)) {
            rxBuffer[idx++] = 0x7D;
            rxBuffer[idx++] = (byte)((int)x ^ 0x20);
        } else
            rxBuffer[idx++] = x;
        x = (byte)((s >> 8) & 0xFF);
        if((x == (byte)0xC0) || (x == (byte)0xC1) || (x == 0x7D)) {
            rxBuffer[idx++] = 0x7D;
            rxBuffer[idx++] = (byte)((int)x ^ 0x20);
        } else
            rxBuffer[idx++] = x;
        rxBuffer[idx++] = (byte) 0xC1;
        // The length header counts every byte after the four header bytes. With retries 2, payload
        // {0x01} and no escaped checksum byte, the body is FF FF C0 01, two checksum bytes and C1,
        // so the header reads 55 AA 07 00 and 11 bytes are written.
        idx -= 4;
        try {
            rxBuffer[0] = 0x55;
            rxBuffer[1] = (byte)0xAA;
            rxBuffer[2] = (byte)((idx >> 0) & 0xFF);
            rxBuffer[3] = (byte)((idx >> 8) & 0xFF);
            writeAll(rxBuffer, idx + 4);
            int step = 1000;
            do {
                // Polls up to 1000 times until bit 4 of the first status byte clears or a stop is
                // requested.
                channel.controlTransfer(0xC0, 0x01, 0x0000, 0x0005, pollBuffer, 3, 1000);
                step--;
            } while (((pollBuffer[0] & 0x10) != 0) && (step > 0) && (!stopped));
        } catch (Exception ex) {
            System.out.println("Exception: " + ex.toString());
        }
        // A stop request raised during the poll is cleared before send returns.
        stopped = false;
    }

    @Override
    public boolean waitFor(int baud) {
        setBaudRate(baud);
        return true;
    }

    public int readBytes(byte[] ibuff, int length) {
        if (channel == null) return -1;
        return channel.bulkRead(ibuff, length, 100);
    }

    public final void sendInitCommands(int baudRate, int parityMode) {
        if(productId.equals("1685:0200"))
            activeInit = alternateInit;
        else
            activeInit = defaultInit;
        // Pairs go out as value then index, masked with 0xFF so that a byte such as (byte)0xC0 is
        // sent as 0xC0 rather than a negative int.
        for(int i = 0; i < activeInit.length; i+=2)
            channel.controlTransfer(0x40, 0x03, activeInit[i+1] & 0xFF, activeInit[i] & 0xFF, null, 0, 0);
    }

    @Override
    public void connect() {
        // Releases the channel and closes the progress view; listener must be set.
        channel.release();
        listener.dismiss();
    }

}
