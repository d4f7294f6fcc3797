/*
 * Shared serial transfer code for devices that either stream their whole memory after one command
 * or answer block requests framed by '{' and '}'. downloadVerified keeps the bytes after the first
 * '}' in data. It accepts the image only if a CRC over its first 32000 bytes matches the two bytes
 * stored after them. readBlocks sends a request from buildRequest, retries until a reply frame's
 * CRC matches, and unpacks the reply into the caller's array. Both CRCs use the table the
 * constructor builds, so crcStep needs initCrcTable to have run first.
 */
package app.dive.computers;

import app.alvezo.TimeUtil;

import com.brilalix.divemateusb.R;

import device.transport.SerialDriver;

public abstract class CressiBaseProtocol extends DiveComputerBase {
    
    /**
     * Static, so shared by every instance. A failing readBlocks sends its request up to 21 times.
     */
    public static int maxAttempts = 20;
    /**
     * Allows up to 11 port reads per request attempt.
     */
    public static int maxReads = 10;
    /**
     * When set, 14 more bytes are expected in a reply frame.
     */
    public boolean hasHeader = false;
    public byte[] frameBuffer = new byte[270];
    public byte[] requestBuffer = new byte[14];
    /**
     * CR LF is written after each accepted frame in the dump.
     */
    public byte[] lineEnd = { 0x0d, 0x0a };
    public short[] crcTable = null;

    public CressiBaseProtocol (SerialDriver port) {
        super(port);
        initCrcTable();
    }

    public boolean downloadVerified () {
        
        int offset = 0;
        int total_read = 0;
        boolean start_header_found = false;
        int l = getReadLength ();
        int progress = -1;
        int ts = TimeUtil.currentLocalTimestamp ();
        log("g32.s t=%d t(tx)=%d t(a)=%d\r\n",ts,getPacketSize (),3);
        port.flush ();
        port.writeBytes(new byte[] {'{','1','2','3','D','B','A','}'}, 8);
        int n = 0;
        while (true) {
            n = port.readBytes(readBuffer, readBuffer.length);
            if (n > 0) {
                for (int i=0;i<n;i++) {
                    if ((start_header_found == true) || (getHeaderSkip () == 0)) { // store only after the header end marker, unless no header is skipped
                        if (total_read < l)
                            data[total_read++] = readBuffer[i];
                    }
                    if (readBuffer [i] == '}')
                        start_header_found = true;
                }
            }
            // Reading stops when data is full, the port reports finished, or the timestamp passes
            // start + getPacketSize() + 3.
            int tc = TimeUtil.currentLocalTimestamp ();
            int p = total_read * 100 / getMemorySize ();
            if (p != progress) {
                progress = p;
                port.getLogger().setProgress(progress);
                log("g32 t=%d eoh=%d l=%d (last: cnt=%d)\r\n", tc, start_header_found?1:0, total_read, n);
            }
            if ((total_read >= l) || ((ts + getPacketSize () + 3) < tc))
                break;
            if (port.isFinished())
                break;
        }
        
        boolean success = false;

        // The received CRC is built from byte 32000 as the high byte and byte 32002 as the low
        // byte, so 0x12 and 0x34 give 0x1234. Adding 256 turns a negative signed byte into 0 to
        // 255.
        short cc = crc16 (data, 0, 32000);
        short sc = byteAt (data, 32000);
        sc = (short) (sc < 0 ? sc + 256 : sc);
        sc = (short) (sc << 8);
        short sc1 = byteAt (data, 32002);
        sc1 = (short) (sc1 < 0 ? sc1 + 256 : sc1);
        sc |= sc1;
        
        success = ((cc == sc) && (total_read >= l)); 

        log("g32 l=%d crc_c=0x%04X crc_r=0x%04X\r\n", total_read, cc, sc);

        // The image is dumped in 256-byte chunks only when it passed the check.
        if (success) {
            while (offset < total_read) {
                writeDump(data, offset, Math.min(256, total_read - offset));
                offset += 256;
            }
        }        
        return success;
    }
    
    /**
     * Builds an MSB-first CRC table for the 0x1021 polynomial. Each entry is the CRC of byte i
     * shifted into the high half, starting from 0.
     */
    public final void initCrcTable() {
        if (crcTable == null) {
            crcTable = new short[256];
            for (short i = 0; i < 256; i++) {
                short c = (short) (i << 8);
                short crc = 0;
                for (short j = 0; j < 8; j++) {
                    crc = (short) (((short) (crc ^ c) & 0x8000) != 0 ? ((short) (crc << 1)) ^ 0x1021 : crc << 1);
                    c = (short) (c << 1);
                }
                crcTable[i] = crc;
            }
        }
    }
    
    public int getReadLength () {
        return getMemorySize() + 4;
    }

    // the image holds the 4 checksum characters read after the memory
    @Override
    public int getMaxBufferSize () {
        return getReadLength ();
    }
    
    /**
     * Stores one byte per requested block into wdata starting at baddr and returns how many were
     * stored, or -1 when no valid frame arrived.
     */
    public int readBlocks (int tx, int baddr, byte[] wdata, int blockCount) {
        int startPattern = tx;

        int bytesRead = 0;
        int frameOffset = 0;
        int frameIndex = 0;
        int frameHead = 0;
        int frameData = 0;
        int readCount = 0;
        int n = 0;
        
        buildRequest(requestBuffer, startPattern, blockCount);
        int attempt = 0;
        short crcData = 0;
        short crcFrame = 0;
        do {
            port.flush();
            port.writeBytes(requestBuffer, requestBuffer.length);
            attempt++;
            frameIndex = 0;
            readCount = 0;
            do {
                n = port.readBytes(readBuffer, readBuffer.length);
                // Reads of 100 bytes or more are handled like an empty read: the bytes are dropped
                // and the loop pauses.
                if (n > 0 && n < 100) {
                    for (int j=0; j<n && frameIndex < frameBuffer.length;j++) {
                        frameBuffer[frameIndex++] = readBuffer [j];
                    }
                } else {
                    pause (8); // no data available
                }
                readCount++;
            } while ((n >= 0) && (frameIndex < ((hasHeader) ? 14 : 0) + (blockCount * 2) + 2 + 4)
                    && (readCount <= maxReads) && !port.isFinished()); // until the expected frame length is received

            // frameData is where frameCrc starts, assuming the frame ends with blockCount*2 data
            // bytes, the CRC characters and the closing marker.
            frameHead = blockCount * 2;
            frameData = frameIndex - (frameHead + 2 + 4);
            crcFrame = 0;
            try {
                crcFrame = frameCrc(frameBuffer, frameData, frameIndex);
                // The CRC characters sit 5 and 3 bytes before the frame end. A short frame that
                // throws here forces another attempt.
                crcData = byteAt (frameBuffer, frameIndex - 5);
                crcData = (short) (crcData < 0 ? crcData + 256 : crcData);
                crcData <<= 8;
            } catch (Exception e) {
                crcData = 1;
                continue;
            }
            try {
                crcData |= byteAt (frameBuffer, frameIndex - 3) & 0xFF;
            } catch (Exception e) {
            }
        } while (((frameIndex <= 14) || (crcFrame != crcData)) && (attempt <= maxAttempts) && !port.isFinished());
        if ((crcData == crcFrame) && (frameIndex > 14) && !port.isFinished()) {
            writeDump(frameBuffer, 0, frameIndex);
            writeDump(lineEnd, 0, lineEnd.length);
            // Data bytes are taken from every second position starting at frameIndex -
            // (blockCount*2+4) - 1. For blockCount 2 and frameIndex 20 that reads bytes 11 and 13.
            frameHead += 4;
            frameOffset = frameIndex - frameHead - 1;
            for (; bytesRead < frameIndex && bytesRead < blockCount; bytesRead++) {
                wdata[bytesRead + baddr] = byteAt (frameBuffer, bytesRead * 2 + frameOffset);
            }
        } else {
            log("%04X unsupported\n", tx);
            bytesRead = -1;
        }
        return bytesRead;
    }
    
    /**
     * Table-driven update: the high byte of crc, XORed with the input byte, selects the entry that
     * is XORed into the shifted crc.
     */
    public short crcStep(short crc, char data) {
        data &= 0xff;
        crc = (short) ((crc << 8) ^ crcTable[(short) ((crc >> 8) ^ data) & 0xff]);
        return crc;
    }

    /**
     * Returns 0 unless the frame starts with '{'. Otherwise the CRC starts at 0xFFFF and covers
     * the bytes after '{' until the byte four ahead is '}'. For a 14-byte request that is bytes 1
     * to 8.
     */
    public final short frameCrc (byte[] frame, int offset, int length) {
        if (offset < 0) {
            offset = 0;
        }
        if (frame[offset + 0x00] != 0x7b) {
            return 0;
        }
        short crc = -1;
        offset++;
        while (!(frame[offset + 0x00 + 4] == 0x7d || offset >= length)) {
            crc = crcStep(crc, (char) frame[offset + 0x00]);
            offset++;
        }
        return crc;
    }

    /**
     * length is treated as an end index, not a count.
     */
    public final short crc16(byte[] data, int offset, int length) {
        if (offset < 0) {
            offset = 0;
        }
        short crc = -1;
        while (offset < length) {
            crc = crcStep(crc, (char) data[offset]);
            offset++;
        }
        return crc;
    }

    /**
     * Bytes 9 to 12 are zeroed first so the whole buffer is set. The CRC stops before them, then
     * they are overwritten with the CRC of the address and count fields.
     */
    public void buildRequest(byte[] frameData, int address, int count) {
        frameData[0] = 0x7b;
        writeHexByte(((address >> 8) & 0xff), frameData, 1);
        writeHexByte((address & 0xff), frameData, 3);
        writeHexByte(((count >> 8) & 0xff), frameData, 5);
        writeHexByte((count & 0xff), frameData, 7);
        writeHexByte(0x00, frameData, 9);
        writeHexByte(0x00, frameData, 11);
        frameData[13] = 0x7d;
        short crc = frameCrc(frameData, 0, frameData.length);
        writeHexByte(((crc >> 8) & 0xff), frameData, 9);
        writeHexByte((crc & 0xff), frameData, 11);
    }

    public abstract int getPacketSize ();
    
    /**
     * downloadVerified only compares this value with 0. Any nonzero value drops the bytes up to
     * the first '}'.
     */
    public int getHeaderSkip () { return 7;}
    
    public boolean hasChecksum () {
        return true;
    }

    @Override
    public int getPreparationMessageId () { return  R.string.dlg_prepare_cressi; }
}
