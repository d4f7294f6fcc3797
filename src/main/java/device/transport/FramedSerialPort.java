/*
 * Drives a USB serial device through UsbDevice2. tryOpen opens the first matching ID, resets the
 * port and sends the fixed vendor control sequence; after that, waitFor and setBaudRate change the
 * line speed. send wraps a payload in a byte-stuffed frame: a two-byte length header, a run of
 * 0xC0 bytes, the escaped payload, an escaped checksum and a 0xC1 terminator. It then polls a
 * status register until a status bit clears. getInBuffer reads raw chunks, undoes the 0x7D escapes
 * into outBytes and returns inBuffer once the parser accepts the bytes. The stopped flag, set by
 * disconnect, ends pending reads and status polls.
 */
package device.transport;

import android.util.Log;

import app.dive.computers.DiveComputerInterface;
import app.dive.computers.ProgressView;
import dive.link.Link;
import dive.link.ReceiveBuffer;

/**
 * Serial/USB device link (FramedSerialPort)
 *
 */
public class FramedSerialPort extends Link {

    /**
     * USB IDs tried in order by tryOpen; the first that opens is used.
     */
    public static final String[] supportedIds = { "9710:7780"};

    // pairs of (index, value) for the vendor control requests sent on open
    public static final int[] initCommands = {
            0x0000,0xD722,
            0x0004,0x0000,
            0x0000,0xD620,
            0x0002,0x0905,
            0x0002,0x0904,
            0x0002,0x0900,
            0x0002,0x0908,
            0x0000,0x5620,
    };

    public DiveComputerInterface state = null;
    public ProgressView listener = null;

    /**
     * Holds one outgoing frame built by send; the length header, preamble, escaped payload,
     * checksum and terminator together must fit in 256 bytes.
     */
    public byte[] txBuffer = new byte[256];

    /**
     * setBaudRate replaces bits 5 to 7 of this value with a rate code. At 9600 the result is
     * 0x5620, the same as the last value in initCommands.
     */
    public int baudSetting = 0x5620;

    /**
     * Raw chunk from the last bulk read; getInBuffer consumes it between readOffset and
     * writeOffset.
     */
    public byte[] rxBuffer = new byte[256];
    /**
     * Receives the status bytes polled after each send; while bit 0 of the first byte is set the
     * poll continues.
     */
    public byte[] pollBuffer = new byte[3];
    /**
     * Set by disconnect and cleared by tryOpen; while set, getInBuffer stops reading and send
     * stops polling.
     */
    public boolean stopped = false;
    public UsbDevice2 channel;

    public FramedSerialPort(UsbDevice2 ch) {
        this.channel = ch;
    }

    public void setListener(ProgressView p) { listener = p; }

    @Override
    public boolean isReady() { return stopped && (!channel.isDeviceGone()); }

    @Override
    public ReceiveBuffer getInBuffer() {
        // Every call starts a new frame. Offsets and frameLength are cleared and phase is set to 4,
        // so no start-marker search is done here.
        writeOffset = 0; readOffset = 0; frameLength = 0; phase = 4;
        // Counts passes that find no buffered data, each following a read that returned nothing or
        // threw, so three such reads of up to 100 ms each end the call.
        int idle = 0;
        int b;
        boolean readEof = false;
        // Set when 0x7D is the last byte of a chunk, so that the first byte of the next chunk is
        // unescaped.
        boolean escaped = false;
        do {
            if(stopped) break;
            if(readOffset >= writeOffset) {
                readOffset = 0;
                // stop early once the collected bytes already form a valid frame
                if(frameLength > 30) {
                    // The check runs only once the current chunk is used up, so a frame of more
                    // than 30 bytes that arrives in one read is tested before another read waits
                    // up to 100 ms.
                    parser.reset();
                    parser.update(outBytes, frameLength);
                    if (parser.isValid()) {
                        break;
                    }
                }
                try {
                    int n = readBytes(rxBuffer, rxBuffer.length);
                    if(n > 0)
                        writeOffset = n;
                    else {
                        writeOffset = 0;
                        // A negative count ends the outer loop after this pass; zero only counts
                        // toward the idle limit.
                        if(n < 0) readEof = true;
                    }
                } catch (Exception ex) {
                    // A failed read is treated like an empty one and counts toward the idle limit.
                    writeOffset = 0;
                    System.out.println("Exception: " + ex.toString());
                }
            }
            if(writeOffset > 0) {
                b = rxBuffer[readOffset++];
                if(escaped) {
                    b = (b ^ 0x20) & 0xFF;
                    escaped = false;
                } else if(b == 0x7D) {
                    if(readOffset >= writeOffset) {
                        escaped = true;
                        continue;
                    }
                    // An escape pair inside one chunk is decoded at once: 0x7D 0x5D becomes 0x7D
                    // and 0x7D 0xE0 becomes 0xC0.
                    b = ((int)rxBuffer[readOffset++] ^ 0x20) & 0xFF;
                }
                outBytes[frameLength++] = (byte)b;
                // More than 1024 decoded bytes drops the data and resets phase to 1.
                if(frameLength > 1024) {
                    frameLength = 0; phase = 1;
                    Log.i("rF", "GARBAGE" );
                    return null;
                }
            } else {
                idle++;
                if(idle >= 3) {
                    Log.i("rF", "TIMEOUT" );
                    return null;
                }
            }
        } while (!readEof);
        // Reached on end of input or a stop; an empty frame yields null without a checksum test.
        if(frameLength == 0) return null;
        parser.reset();
        parser.update(outBytes, frameLength);
        if(!parser.isValid()) {
            Log.i("rF", String.format("CHKSUM ERROR chk=0x%04X, o=%d", parser.getChecksum(), frameLength));
            return null;
        }
        // The reported length leaves out the last two bytes of the frame.
        inBuffer.length = frameLength - 2;
        return inBuffer;
    }

    @Override
    public void disconnect() { stopped = true; }

    @Override
    public boolean hasData() { return stopped || (channel.isDeviceGone()); }

    /**
     * Returns 9501 if anything throws (including a null listener once an ID opens), 9509 when no
     * ID opens or the port reset fails, -1 when attaching fails, and 9500 after the init commands
     * are sent.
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
                    listener.appendLine("7780");
                    listener.show();
                }
                // The loop stops at the first ID that opens, whether or not attaching succeeds.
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

    /**
     * True only when a single bulk write with a 100 ms timeout sends all count bytes.
     */
    public final boolean writeAll(byte[] buf, int count) {
        if(channel == null) return false;
        int n = channel.bulkWrite(buf, count, 100);
        return n == count;
    }

    /**
     * Only rates from 9600 to 115200 pass the range check, and an unlisted rate such as 9600 gets
     * code 0x20. For 19200 the value is 0x5600 | 0x40 = 0x5640, sent first with bit 15 set and
     * then without it.
     */
    public final void setBaudRate(int baud) {
        if (channel == null) return;
        if ((baud < 9600) || (baud > 115200)) return;
        int r = baudSetting; r &= (~0xE0);
        switch(baud) {
            case 2400: r |= 0x00; break;
            case 19200: r |= 0x40; break;
            case 38400: r |= 0x60; break;
            case 57600: r |= 0x80; break;
            case 115200: r |= 0xA0; break;
            case 576000: r |= 0xC0; break;
            case 1152000: r |= 0xE0; break;
            default: r |= 0x20; break;
        }
        channel.controlTransfer(0x40, 0x0E, r | 0x8000, 0, null, 0, 0);
        channel.controlTransfer(0x40, 0x0E, r, 0, null, 0, 0);
    }

    @Override
    public void send(byte[] buf) {
        // The preamble has retries bytes of 0xC0, or two when retries is 0, placed after the
        // two-byte length header; the payload starts right after it.
        int idx = retries == 0 ? 2 : retries;
        idx += 2;
        int ctr = retries == 0 ? 2 : retries;
        for(int i = 0; i < ctr; i++)
            txBuffer[2 + i] = (byte)0xC0;
        // escape frame delimiters and the escape byte itself
        for(int i = 0; i < buf.length; i++) {
            byte x = buf[i];
            if((x == (byte)0xC0) || (x == (byte)0xC1) || (x == 0x7D)) {
                txBuffer[idx++] = 0x7D;
                txBuffer[idx++] = (byte)((int)x ^ 0x20);
            } else
                txBuffer[idx++] = x;
        }
        // The checksum covers the unescaped payload only. Its 16-bit complement is sent low byte
        // first, each byte escaped like the payload.
        parser.reset();
        parser.update(buf, buf.length);
        int s = parser.getChecksum() ^ 0xFFFF;
        byte x = (byte)((s >> 0) & 0xFF);
        if((x == (byte)0xC0) || (x == (byte)0xC1) || (x == 0x7D)) {
            txBuffer[idx++] = 0x7D;
            txBuffer[idx++] = (byte)((int)x ^ 0x20);
        } else
            txBuffer[idx++] = x;
        x = (byte)((s >> 8) & 0xFF);
        if((x == (byte)0xC0) || (x == (byte)0xC1) || (x == 0x7D)) {
            txBuffer[idx++] = 0x7D;
            txBuffer[idx++] = (byte)((int)x ^ 0x20);
        } else
            txBuffer[idx++] = x;
        txBuffer[idx++] = (byte)0xC1;

        try {
            // The header holds the total frame length including itself. With retries 0 and payload
            // {0x01, 0x7D}, the frame is the header, C0 C0, 01, 7D 5D, two checksum bytes and C1,
            // so idx is 10 when neither checksum byte needs escaping.
            txBuffer[0] = (byte)((idx >> 0) & 0xFF);
            txBuffer[1] = (byte)((idx >> 8) & 0xFF);
            writeAll(txBuffer, idx);
            int step = 1000;
            do {
                // Polls up to 1000 times. The loop ends when bit 0 of the first status byte
                // clears, when a stop is requested, or after the last try, which is logged.
                channel.controlTransfer(0xC0, 0x0F, 0x0000, 0x0007, pollBuffer, 2, 1000);
                step--;
            } while (((pollBuffer[0] & 0x01) != 0) && (step > 0) && (!stopped));
            if(step == 0)
                Log.i("wF", "timeout");
        } catch (Exception ex) {
            System.out.println("Exception: " + ex.toString());
        }
    }

    @Override
    public boolean waitFor(int baud) {
        // Always reports success, even when setBaudRate ignores the rate.
        setBaudRate(baud);
        return true;
    }

    /**
     * length is the byte count passed to bulkRead. With no channel this returns -1, which
     * getInBuffer treats as end of input.
     */
    public int readBytes(byte[] ibuff, int length) {
        if (channel == null) return -1;
        return channel.bulkRead(ibuff, length, 100);
    }

    public void sendInitCommands(int baudRate, int parityMode) {
        // Each pair is sent in array order, with the second entry as value and the first as index.
        for(int i = 0; i < initCommands.length; i+=2)
            channel.controlTransfer(0x40, 0x0E, initCommands[i+1], initCommands[i], null, 0, 0);
    }

    @Override
    public void connect() {
        // Releases the channel and closes the progress view; listener must have been set.
        channel.release();
        listener.dismiss();
    }

}
