/*
 * Downloads a dive computer's memory over a SerialDriver using framed requests and replies.
 * readInto runs a fixed sequence: a model query, two 32-bit values, a clock value computed by
 * syncClock, a size query and then the bulk download. Each request goes out through sendCommand,
 * and each reply is collected and checksum-checked by readBlocks. The buffers sendBuf, recvBuf and
 * chunkBuf are reused across calls, and the results stay in fields that the PortReader getters
 * return.
 */
package device.transport;

import app.dive.computers.DiveComputerBase;
import app.dive.computers.ProgressView;
import app.alvezo.DateTime;
import app.alvezo.TimeUtil;

public class LogDownloader implements PortReader {

    /**
     * Number of negative transport reads readBlocks allows before it gives up on a reply.
     */
    public static int MAX_ERRORS = 10;

    public static int HEADER_OFFSET = 1;
    public static int BLOCK_HEADER_LEN = 4;
    public static int FRAME_EXTRA = 1;
    public static int TRAILER_LEN = 1;
    /**
     * Each block has its own 4-byte length, one skipped byte and a 1-byte checksum, so with ofs 0
     * it carries 128 data bytes.
     */
    public static int BLOCK_SIZE = 134;


    public int dataLength = 0, lastDiveTime = 0, currentTime = 0;

    public DiveComputerBase device;
    public SerialDriver transport;

    /**
     * Byte 0 of each command array is not sent, because every call to sendCommand passes ofs 1.
     */
    public byte[] cmdInfo = new  byte[] { 0, 0x10 };
    public byte[] cmdCount = new byte[] { 0, 0x14 };
    public byte[] cmdHeader = new byte[] { 0, 0x1a };
    /**
     * syncClock fills bytes 2 to 5 of both arrays little-endian; the other bytes stay fixed.
     */
    public byte[] timeSyncA = new byte[] { 0, (byte) 0xc6, 0, 0, 0, 0, 0x10, 0x27, 0, 0 };
    public byte[] timeSyncB = new byte[] { 0, (byte) 0xc4, 0, 0, 0, 0, 0x10, 0x27, 0, 0 };

    /**
     * sendCommand fills sendBuf from index 7 onward, so a payload can be at most 255 bytes.
     */
    public byte[] sendBuf = new byte[267]; public byte[] recvBuf = new byte[1024];

    public byte[] chunkBuf = new byte[268];

    public int remaining = 0, bytesRead = 0, model = 0;

    /**
     * These return the values readInto collected, not port settings.
     */
    @Override
    public boolean isReady() { return false; }
    @Override
    public int getTimeout() { return bytesRead; }
    @Override
    public int getBaudRate() { return model; }
    @Override
    public int getDataBits() { return dataLength; }
    @Override
    public int getStopBits() { return lastDiveTime; }
    @Override
    public int getParity() { return currentTime; }

    public int syncTime;


    /**
     * The 7-byte preamble is written once here; sendCommand never touches indexes 0 to 6.
     */
    public LogDownloader(SerialDriver transport) {
        this.transport = transport;

        // fixed frame preamble
        sendBuf[0] = (byte) 0xff;
        sendBuf[1] = (byte) 0xff;
        sendBuf[2] = (byte) 0xff;
        sendBuf[3] = (byte) 0xa6;
        sendBuf[4] = (byte) 0x59;
        sendBuf[5] = (byte) 0xbd;
        sendBuf[6] = (byte) 0xc2;

        DateTime dt = new DateTime();
        dt.year = 2000;
        dt.month = 1;
        dt.dayOfMonth = 1;
        dt.second = 0;
        dt.minute = 0;
        dt.hour = 0;
    }

    public ProgressView progress() { return transport.getLogger(); }

    /**
     * Each step stores its value only when readBlocks returns the expected byte count, so a failed
     * step leaves the earlier value in place (dataLength is reset to 0 first). ofs 0xd and 21
     * equal the 13- and 21-byte frames that sendCommand writes for 1- and 9-byte commands.
     */
    @Override
    public int readInto(DiveComputerBase device, byte[] data, int timestamp) {
        int n, blocks, r;
        byte[] sendcmd;

        this.device = device;
        syncTime = timestamp;
        TimeUtil.currentLocalTimestamp();
        n = 0;

        dataLength = 0;
        sendcmd = cmdInfo;
        sendCommand(sendcmd, 1, 1);
        if (1 == readBlocks(recvBuf, 0xd, 0, recvBuf, 1)) {
            model = (recvBuf[0] & 0xff);
            progress().setMessage(String.format(" (%s)", device.getModelName(model, 0)));
        }

        sendcmd = cmdCount;
        sendCommand(sendcmd, 1, 1);
        if (4 == readBlocks(recvBuf, 0xd, 0, recvBuf, 4)) {
            // Assembled little-endian: reply bytes 10 00 00 00 give 16.
            dataLength = recvBuf[3] & 0xff;
            dataLength = (dataLength << 8) + (recvBuf[2] & 0xff);
            dataLength = (dataLength << 8) + (recvBuf[1] & 0xff);
            dataLength = (dataLength << 8) + (recvBuf[0] & 0xff);
        }

        sendcmd = cmdHeader;
        sendCommand(sendcmd, 1, 1);
        if (4 == readBlocks(recvBuf, 0xd, 0, recvBuf, 4)) {
            lastDiveTime = recvBuf[3] & 0xff;
            lastDiveTime = (lastDiveTime << 8) + (recvBuf[2] & 0xff);
            lastDiveTime = (lastDiveTime << 8) + (recvBuf[1] & 0xff);
            lastDiveTime = (lastDiveTime << 8) + (recvBuf[0] & 0xff);
            currentTime  = TimeUtil.currentLocalTimestamp();
            // syncClock needs model, lastDiveTime and currentTime from the steps above, and it
            // must run before timeSyncA is sent.
            syncClock(syncTime);
        }

        sendcmd = timeSyncA;
        sendCommand(sendcmd, 1, 9);
        if (4 == readBlocks(recvBuf, 21, 0, recvBuf, 4)) {
            remaining = recvBuf[3] & 0xff;
            remaining = (remaining << 8) + (recvBuf[2] & 0xff);
            remaining = (remaining << 8) + (recvBuf[1] & 0xff);
            remaining = (remaining << 8) + (recvBuf[0] & 0xff);
            // The extra 4 is subtracted again in the loop's end test; a reported size of
            // 0xFFFFFFFC wraps remaining to 0, and the method returns 0.
            remaining = remaining + 4;
            if (0 == remaining) return 0;
            device.allocateData(remaining);
        }

        if (device.data != null) {
            sendcmd = timeSyncB;
            sendCommand(sendcmd, 1, 9);

            // the first answer only carries the length field, data follows afterwards
            boolean first = false;
            // first stays false until a reply yields exactly 4 bytes. Those bytes are copied to
            // device.data at 0 without advancing n, so later data overwrites them, and from then
            // on replies are read with ofs 0.
            n = 0;
            while (true) {
                blocks = readBlocks(recvBuf, (first ? 0 : 0x15), n, device.data, 0xff);
                if ((first) && (blocks > 0)) n += blocks;
                // Percentage of the device buffer; device.getDataSize must not be zero here.
                if (remaining > 0) progress().setProgress(100 * n / device.getDataSize());
                if (!first && (blocks == 4)) first = true;
                // Stops on a failed or empty reply, on reaching the reported size, or when the
                // transport reports it is finished.
                if ((blocks <= 0) || (n >= remaining - 4) || (transport.isFinished())) break;
            }
            // 9500 after a download attempt and 9509 when no data buffer was allocated; bytesRead
            // records how far the download got.
            r = 9500;
        } else r = 9509;

        bytesRead = n;
        return r;
    }


    /**
     * The frame is the preamble, len as 4 little-endian bytes, len bytes of cmd starting at ofs,
     * and an XOR of the length and payload bytes. For example, cmdInfo with ofs 1 and len 1 gives
     * 01 00 00 00 10 with checksum 0x11, and 13 bytes are written.
     */
    public boolean sendCommand(byte[] cmd, int ofs, int len) {
        int i;

        sendBuf[7] = (byte) (len & 0xff);
        sendBuf[8] = (byte) ((len >> 8) & 0xff);
        sendBuf[9] = (byte) ((len >> 16) & 0xff);
        sendBuf[10] = (byte) ((len >> 24) & 0xff);
        for (i = 0; i < len; i++) {
            sendBuf[11+i] = cmd[ofs+i];
        }
        sendBuf[11+len] = xorChecksum(sendBuf, 7, 4 + len);
        return transport.writeBytes(sendBuf, 11 + len + 1);
    }

    /**
     * A ts of 0 or less sends 0. For models 0x10, 0x14, 0x18 and 0x1c the value is lastDiveTime
     * minus twice (currentTime - ts), so lastDiveTime 1000000 with a difference of 3600 gives
     * 992800. Other models get twice ts minus a fixed constant, so ts 100 above it gives 200.
     */
    public void syncClock(int ts) {
        int st;

        st = 0;
        if (ts > 0) {
            switch (model) {
                case 0x10: case 0x14: case 0x18: case 0x1c:
                    st = lastDiveTime - (2 * (currentTime - ts));
                    break;
                default:
                    st = (ts - 631152000) * 2;
                    break;
            }
        }
        timeSyncA[2] = timeSyncB[2] = (byte) (st & 0xff);
        timeSyncA[3] = timeSyncB[3] = (byte) ((st >> 8) & 0xff);
        timeSyncA[4] = timeSyncB[4] = (byte) ((st >> 16) & 0xff);
        timeSyncA[5] = timeSyncB[5] = (byte) ((st >> 24) & 0xff);
    }

    /**
     * After the length field arrives, bufsize becomes length + ofs + hdr + 5. Returns the number
     * of body bytes copied into data at nbits, or -1 when too few bytes arrived, the checksum
     * failed or the transport finished.
     */
    public int readBlocks(byte[] buf, int ofs, int nbits, byte[] data, int dataLen) {
        boolean init;
        int hdr, bufsize, n, err, result, pos, blocksize, frame;
        byte xcsum, crc;

        // no header offset byte when the answer starts at position 0
        hdr = HEADER_OFFSET;
        if (ofs == 0) hdr = 0;
        // expected frame size until the length field has been received
        bufsize = dataLen + (ofs + (BLOCK_HEADER_LEN + hdr + FRAME_EXTRA));
        result = -1;
        n = 0;
        init = false;
        err = 0;
        do {
            // Reads of zero bytes sleep 8 ms and do not count as errors; only negative reads
            // count, up to MAX_ERRORS.
            int i = transport.readBytes(chunkBuf, Math.min(chunkBuf.length, buf.length - n));
            if (i > buf.length - n) i = buf.length - n;
            if (i > 0) {
                for (int j = 0; j < i; j++) {
                    buf[n + j] = chunkBuf[j];
                }
                n += i;
                frame = ofs + hdr;
                if ((n >= frame + BLOCK_HEADER_LEN) && (!init)) {
                    // little-endian length field
                    bufsize = ((((((buf[frame + 3] & 0xff) << 8) + (buf[frame + 2] & 0xff)) << 8) + (buf[frame + 1] & 0xff)) << 8) + (buf[frame] & 0xff);
                    bufsize = bufsize + (ofs + (BLOCK_HEADER_LEN + hdr + FRAME_EXTRA));
                    init = true;
                }
            } else {

                try { Thread.sleep(8l); } catch (Exception e) {}

            }
            if (i < 0) err++;
        } while ((!transport.isFinished()) && (n < bufsize) && (n < buf.length) && (err <= MAX_ERRORS));
        frame = ofs + hdr;
        if (n >= BLOCK_HEADER_LEN + frame + TRAILER_LEN + FRAME_EXTRA) {
            crc = 1;
            try {
                // Example: ofs 13 and length 2 give bufsize 21; bytes 14 to 19 are XORed and
                // compared with byte 20, then the body byte buf[19] is copied, skipping buf[18].
                xcsum = xorChecksum(buf, frame, n - ofs - hdr - 1);
                try { crc = buf[n - 1]; } catch (Exception e) {}
            } catch (Exception e) { xcsum = 0; }
            if ((!transport.isFinished()) && (xcsum == crc)) {
                pos = 0;
                result = 0;
                do {
                    // Replies longer than BLOCK_SIZE are split into 134-byte blocks; with ofs 0,
                    // 300 bytes yield 128 + 128 + 26 data bytes. A block that would overrun buf or
                    // data ends the copy early.
                    if (n >= BLOCK_SIZE) blocksize = BLOCK_SIZE - (BLOCK_HEADER_LEN + frame + TRAILER_LEN + FRAME_EXTRA);
                    else blocksize = n - (ofs + (BLOCK_HEADER_LEN + hdr + TRAILER_LEN + FRAME_EXTRA));
                    int src = pos + ofs + hdr + BLOCK_HEADER_LEN + TRAILER_LEN;
                    if (blocksize < 0 || nbits < 0 || src + blocksize > buf.length || nbits + blocksize > data.length) break;
                    System.arraycopy(buf, src, data, nbits, blocksize);
                    result += blocksize;
                    nbits += blocksize;
                    pos += BLOCK_SIZE;
                    n -= BLOCK_SIZE;
                } while ((n > 0) && !transport.isFinished());
                return result;
            }
        }
        return result;
    }

    /**
     * XOR of len bytes starting at offset; it returns 0 when len is 0.
     */
    public final byte xorChecksum(byte[] buf, int offset, int len) {
        int x;
        byte r;

        r = 0;
        for (x = offset; x < offset + len; x++) {
            r = (byte) (r ^ buf[x]);
        }
        return r;
    }

}
