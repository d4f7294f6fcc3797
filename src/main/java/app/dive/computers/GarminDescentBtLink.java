/*
 * Talks to the dive computer over a serial transport using framed messages. Each frame carries a
 * 16-bit length at bytes 2-3 and an opcode at bytes 4-5, and ends with a CRC16 and a zero
 * terminator; zero bytes in between are stuffed. getMtpDataType drives the session: runSteps
 * answers the device's requests and walks a fixed step list until the device reports the size of
 * the directory file, which is then read into fileBuffer. Each 16-byte directory entry of type 4
 * is then fetched by downloadFile into data and passed to decodeDive. Outgoing messages are built
 * in the shared requestBuffer and sent through sendEncrypted, and incoming frames are unstuffed by
 * readFrame or readFile.
 */
package app.dive.computers;

import app.alvezo.TimeUtil;
import com.brilalix.divemateusb.R;
import device.transport.SerialDriver;
import util.crc.Crc16;

// Download from a Garmin Descent Mk1 over Bluetooth.

public class GarminDescentBtLink extends GarminDescentReader {

    /**
     * The fixed messages below are written byte for byte by port.writeBytes, never through
     * sendEncrypted, so no CRC or stuffing is added to them at send time.
     */
    public static final byte INIT_HANDSHAKE[] = {
            0x00, 0x02, 0x35, 0x05, (byte) 0x88, 0x13, (byte) 0xa0, 0x13, 0x02, 0x70, 0x05, (byte) 0xff, (byte) 0xff, 0x39, 0x30, 0x01, 0x03, (byte) 0xd2, (byte) 0xf, 0x24, 0x40,
            0x0a, 0x4d, 0x6f, 0x74, 0x6f, 0x20, 0x47, 0x20, 0x28, 0x35, 0x29, 0x08, 0x6d, 0x6f, 0x74, 0x6f, 0x72, 0x6f, 0x6c, 0x61, 0x0a,
            0x4d, 0x6f, 0x74, 0x6f, 0x20, 0x47, 0x20, 0x28, 0x35, 0x29, 0x01, (byte) 0xd8, (byte) 0xeb, 0x00
    };

    public static final byte SYNC_REQUEST[] = {0, 2, 7, 6, -113, 19, 3, -55, 26, 0};
    public static final byte STATUS_REQUEST[] = {0, 2, 6, 5, -89, 19, 59, 117, 0};

    public static final byte PROTOCOL_REQUEST[] = {0, 2, 9, 5, -90, 19, 8, 1, 3, 21, -49, 0};
    public static final byte DEVICE_INFO_REQUEST[] = {0, 2, 19, 3, -118, 19, 1, 1, 1, 1, 1, 2, 1, 1, 1, 1, 1, 1, 3, -11, 65, 0};
    public static final byte ACK_MESSAGE[] = {0, 2, 9, 5, -120, 19, -70, 19, 3, 81, 78, 0};
    public static final byte PAIR_KEY_MESSAGE[] = {0, 2, 28, 14, -70, 19, 10, -7, -1, -33, -1, -1, -1, -2, -52, -33, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 3, -93, -122, 0};
    public static final byte DATA_REQUEST_ONE[] = {0, 2, 15, 5, -120, 19, -78, 19, 2, 5, 7, 1, 2, 3, 4, -86, -45, 0};
    public static final byte DATA_REQUEST_TWO[] = {0, 2, 13, 5, -120, 19, -106, 19, 7, -128, 2, 44, 1, -35, 25, 0};

    /**
     * Ordered steps consumed by runSteps. A CommandStep waits for a frame with its opcode before
     * sending, while an ExpectStep is sent as soon as its turn comes.
     */
    public MessageStep[] steps;

    public Crc16 crc;

    /**
     * 64 bytes. The largest built message needs 31: a 28-byte body, 2 CRC bytes and the
     * terminator.
     */
    public byte requestBuffer[];  // to build up the messages

    /**
     * Shared by readFrame and readFile. readFrame rejects any frame longer than this buffer.
     */
    public byte receiveBuffer[]; // to receive the message
    /**
     * Holds the directory file. runSteps rejects any reported size larger than this buffer.
     */
    public byte fileBuffer[];

    public GarminDescentBtLink(SerialDriver serialDriver) {
        super(serialDriver);

        // Message sequence of the protocol: opcode and the payload sent for it
        CommandStep st0 = new CommandStep(5024, INIT_HANDSHAKE);
        // A null payload (st5) makes the step only consume the frame. The actual reply to opcode
        // 5043 comes from runSteps' per-opcode handling.
        CommandStep st1 = new CommandStep(5050, ACK_MESSAGE);
        // For ExpectSteps with opcode 5050 or 5030, runSteps sends sendKeepAlive or
        // sendBaudRate(256) instead of the stored payload.
        ExpectStep st2 = new ExpectStep(5050, PAIR_KEY_MESSAGE);
        ExpectStep st3 = new ExpectStep(5031, STATUS_REQUEST);
        ExpectStep st4 = new ExpectStep(5030, PROTOCOL_REQUEST);

        CommandStep st5 = new CommandStep(5043, null);
        ExpectStep st6 = new ExpectStep(5007, SYNC_REQUEST);
        ExpectStep st7 = new ExpectStep(5002, DEVICE_INFO_REQUEST);

        CommandStep st8 = new CommandStep(5044, null);
        ExpectStep st9 = new ExpectStep(5007, SYNC_REQUEST);
        ExpectStep st10 = new ExpectStep(5002, DEVICE_INFO_REQUEST);

        // Eight steps. Once runSteps' index passes st7, steps[state] throws and the exception is
        // swallowed, leaving only the per-opcode replies active.
        steps = new MessageStep[]{st0, st1, st2, st3, st4, st5, st6, st7};

        crc = new Crc16();
        requestBuffer = new byte[64];
        receiveBuffer = new byte[8000];
        fileBuffer = new byte[8000];

        setComputerName("GarminDescentMk1BT");
    }




    /**
     * Pairs an opcode with the bytes to send. runSteps tells the two subclasses apart only by
     * instanceof, and they add no behaviour of their own.
     */
    public class MessageStep {
        public int opcode;
        public byte payload[];

        public MessageStep(int opcode, byte payload[]) {
            this.opcode = opcode;
            this.payload = payload;
        }
    }

    public class CommandStep extends MessageStep {

        public CommandStep(int opcode, byte[] payload) {
            super(opcode, payload);
        }
    }

    public class ExpectStep extends MessageStep {

        public ExpectStep(int opcode, byte[] payload) {
            super(opcode, payload);
        }
    }


    @Override
    public int getMtpDataType()  {
        // runSteps returns the directory size in bytes, -1 on a bad size reply, or 0 if the loop
        // ends without one. Only a positive size leads to the per-dive downloads.
        int success = runSteps(steps);

        if (success > 0) {
            String hex = "";
            int hexEnd = Math.min(success+13+3, fileBuffer.length);
            for (int i = 0; i < hexEnd; i++) {
                hex+=DiveComputerBase.format("%02x ", fileBuffer[i]);
            }

            int dl =0;

            // the directory holds 16 byte entries
            for (int i = 0; i + 16 <= success; i+=16) {
                // Only whole 16-byte entries are read: with success 40, the entries at 0 and 16
                // are read and the last 8 bytes are ignored. Bytes 0-1 give the tag passed to
                // downloadFile and byte 3 gives the entry type.
                int tag = DiveComputerBase.readUInt16(fileBuffer,i+0);
                int objectType = fileBuffer[i+3]&0xff;
                long timestamp = DiveComputerBase.readUInt32(fileBuffer, i+12) + 631065600 - 315532800;
                TimeUtil.splitTimestamp((int) timestamp);
                // Tag 0 is skipped, because downloadFile treats 0 as the directory and would read
                // into fileBuffer while this loop is still reading from it.
                if (tag>0 && objectType==4) {
                    dl = downloadFile(tag);
                    if (dl>0) {
                        decodeDive(data, 0, dl);
                    }
                }
            }
        }

        // Returns one code when a directory size arrived and another otherwise.
        return (success > 0) ? 9500 : 9509;
    }

    @Override
    public int getInterfaceCode() {
        return 9515;
    }

    @Override
    public int getPreparationMessageId()
    {
        return R.string.dlg_prepare_garminbt;
    }


    /**
     * The number of empty reads in a row that readRaw tolerates; the count resets whenever data
     * arrives.
     */
    public int getMaxReadRetries() {
        return 25;
    }


    // Reads frames until a file size arrives or the timeout ends; answers the
    // device's requests and walks through the given message steps
    public int runSteps(MessageStep[] steps) {
        int success = 0;

        int state = 0;
        // The deadline is 20 units of TimeUtil's local timestamp ahead. The loop runs past it
        // while frames still arrive, and stops as soon as success becomes non-zero.
        long systemTime = TimeUtil.currentLocalTimestamp() + 20;
        int bytes;
        do {
            bytes = readFrame(receiveBuffer);
            // The opcode is read even when readFrame failed. Every branch below also requires
            // bytes >= 8, so stale buffer contents are not acted on.
            int op = DiveComputerBase.readUInt16(receiveBuffer, 4);

            // These device requests are answered on every frame, whatever the step index.
            if (bytes >= 8 && op == 5036)  {
                int pageNumber = DiveComputerBase.readUInt16( receiveBuffer, 6);
                sendSelectPage(pageNumber);
            } else if (bytes >= 8 && (op == 5043 || op == 5044))  {
                int pageNumber = DiveComputerBase.readUInt16( receiveBuffer, 6);
                sendFilePageRequest(op, pageNumber);
            } else if (bytes >= 8 && (op == 5042))  {
                byte[] message_b = DATA_REQUEST_ONE;
                port.writeBytes(message_b, message_b.length);
            } else if (bytes >= 8 && (op == 5014))  {
                byte[] message_b = DATA_REQUEST_TWO;
                port.writeBytes(message_b, message_b.length);
            } else if (bytes >= 8 && (op == 5000) && DiveComputerBase.readUInt16( receiveBuffer, 6) == 5002 )  {
                if (bytes == 12) {
                    success = -1;
                } else if (bytes == 17) {
                    success = DiveComputerBase.readUInt32( receiveBuffer, 10);
                    writeDump(receiveBuffer,10,4);
                    log(DiveComputerBase.format("File(0x%x) size=%d\n", 0, success), new Object[0]);
                    // A size that is negative or larger than fileBuffer gives -1, which ends the
                    // loop as a failure. A size of 0 leaves success at 0, so the loop keeps going.
                    if (success < 0 || success > fileBuffer.length) {
                        success = -1;
                    } else {
                        readFile(fileBuffer, 0,success,false);
                        writeDump(fileBuffer, 0,success);
                    }
                }
            }

            try {
                // A CommandStep advances only when a frame with its opcode arrives. Otherwise
                // continue skips state++ and goes straight to the loop test.
                if ((steps[state] instanceof CommandStep) && (bytes >= 8) && (op == steps[state].opcode)) {
                    if (steps[state].payload != null)
                        port.writeBytes(steps[state].payload, steps[state].payload.length);
                } else {
                    if (!(steps[state] instanceof ExpectStep))
                        continue;
                    // An ExpectStep is sent without waiting for any frame, so consecutive
                    // ExpectSteps go out one per pass, even on passes that read nothing.
                    if (steps[state].opcode == 5030 )
                        sendBaudRate(256);
                    else
                    if (steps[state].opcode == 5050 )
                        sendKeepAlive();
                    else
                      port.writeBytes(steps[state].payload, steps[state].payload.length);
                }
                state++;
            } catch (Exception e) {
                // Ignore errors
            }
        } while ((bytes > 0 || systemTime > TimeUtil.currentLocalTimestamp()) && success == 0);
    return success;
    }


    /**
     * Builds a 17-byte 5000 reply (0x88 0x13, low byte first) that echoes the device's opcode at
     * bytes 6-7 and carries only the page's low byte at byte 9. Twenty bytes are cleared because
     * sendEncrypted appends the CRC and terminator at bytes 17-19.
     */
    public void sendFilePageRequest(int opcode, int pageNumber) {

        for (int i = 0; i < 20; i++)
            requestBuffer[i] = 0;

        requestBuffer[2] = (byte) 0x11;
        requestBuffer[3] = (byte) 0x00;
        requestBuffer[4] = (byte) 0x88;
        requestBuffer[5] = (byte) 0x13;

        requestBuffer[6] = (byte) (opcode & 0xff);
        requestBuffer[7] = (byte) ((opcode>>8) & 0xff);

        requestBuffer[9] = (byte) (pageNumber & 0xff);

        sendEncrypted(requestBuffer, 17, 0);
    }


    /**
     * Builds the 28-byte message with opcode 0x13ba (5050) and a fixed body at bytes 6-15. Bytes
     * 16-27 stay zero, and bytes 28-30 receive the CRC and terminator.
     */
    public void sendKeepAlive() {

        for (int i = 0; i < 31; i++)
            requestBuffer[i] = 0;

        requestBuffer[2] = (byte) 0x1c;
        requestBuffer[3] = (byte) 0x00;
        requestBuffer[4] = (byte) 0xba;
        requestBuffer[5] = (byte) 0x13;

        requestBuffer[6] = (byte) 0x0a;
        requestBuffer[7] = (byte) 0xf9;
        requestBuffer[8] = (byte) 0xff;
        requestBuffer[9] = (byte) 0xdf;
        requestBuffer[10] = (byte) 0xff;
        requestBuffer[11] = (byte) 0xff;
        requestBuffer[12] = (byte) 0xff;
        requestBuffer[13] = (byte) 0xfe;
        requestBuffer[14] = (byte) 0xcc;
        requestBuffer[15] = (byte) 0xdf;

        sendEncrypted(requestBuffer, 28, 0);
    }

    // appends crc and terminator, stuffs the zero bytes and sends the message
    public boolean sendEncrypted(byte[] message, int bytes, int debug) {

        // The CRC covers bytes 0 to bytes-1 before stuffing and is appended low byte first,
        // followed by a zero terminator, so the caller's buffer needs room for bytes + 3.
        crc.reset();
        crc.update(message, 0, bytes);
        long crcval = crc.getValue();

        message[bytes++] = (byte)(crcval & 0xFFL);
        message[bytes++] = (byte)( (crcval >> 8) & 0xFFL );
        message[bytes++] = (byte)0;

        // Stuffing runs after the CRC is in place, so a zero inside the CRC is replaced too. bytes
        // now equals body length + 3, and that many bytes go to the port.
        encodeStuffing(message, bytes);

        String hex = "";
        for (int i = 0; i < bytes; i++) {
            hex += DiveComputerBase.format("%02x ", message[i]);
        }
        log("send en-msg " + hex + "\n", new Object[0]);

        port.writeBytes(message, bytes);
        return true;

    }

    // each stuffed byte holds the distance to the next one; restore them to zero
    public void decryptMessage(byte message[], int bytes) {
        String hex="";

        for (int i = 0; i < bytes; i++) {
            hex+=DiveComputerBase.format("%02x ", message[i]);
        }


        log("en-rcvd msg " + hex + "\n", new Object[0]);

        // Follows the chain from byte 1, where each stuffed byte gives the distance to the next.
        // Example: 00 02 05 02 07 00 restores to 00 00 05 00 07 00, because byte 1 points to byte
        // 3 and byte 3 points to byte 5. With a short length, only that prefix is restored.
        int nextm=1;
        for (int i = 1; i < bytes; i++) {
            if (i == nextm) {
                nextm += message[i]&0xff;
                message[i] = 0;
            }
        }

        hex="";
        for (int i = 0; i < bytes; i++) {
            hex+=DiveComputerBase.format("%02x ", message[i]);
        }

        log("de-rcvd msg " + hex + "\n", new Object[0]);
    }

    // replace each zero byte by the distance to the next one
    public void encodeStuffing(byte message[], int bytes) {
        // Scans backward from bytes-2 with nextm starting at the terminator, so each zero in
        // positions 1..bytes-2 receives the distance to the following zero. Byte 0 and the
        // terminator stay zero. With bytes 6, 00 00 05 00 07 00 becomes 00 02 05 02 07 00.
        int nextm=bytes-1;
        for (int i = bytes-2; i >= 1; i--) {
            if (message[i] == 0) {
                message[i] = (byte) (nextm-i);
                nextm=i;
            }
        }

    }

    public int downloadFile(int dive) {
        // Requests file tag dive, then reads frames for at least 10 timestamp units and for as
        // long as frames keep arriving. A size reply does not stop the loop; the size from the
        // last valid reply is returned, or 0 if there was none.
        sendDiveSelect(dive);
        long systemTime = TimeUtil.currentLocalTimestamp() + 10;
        int ex = 0, bytes;

        do {
            bytes = readFrame(receiveBuffer);
            int op = DiveComputerBase.readUInt16(receiveBuffer, 4);

            if (bytes >= 8 && (op == 5000) && DiveComputerBase.readUInt16( receiveBuffer, 6) == 5002 )  {

                if (bytes == 17) {
                    ex = DiveComputerBase.readUInt32( receiveBuffer, 10);
                    writeDump(receiveBuffer,10,4);
                    log(DiveComputerBase.format("File(0x%x) size=%d\n", dive, ex), new Object[0]);
                    // Tag 0 reads into fileBuffer and any other tag into data, with progress shown
                    // only for the latter.
                    byte[] buf = dive==0?fileBuffer:data;
                    if (ex < 0 || ex > buf.length) {
                        ex = 0;
                    } else {
                        readFile(buf, 0,ex,dive>0);
                        writeDump(buf, 0,ex);
                    }

                }
            }

        } while (bytes > 0 || systemTime > TimeUtil.currentLocalTimestamp());
    return  ex;
    }

    /**
     * Builds a 12-byte 5000 reply to opcode 0x13ac (5036) carrying the page's low byte at byte 10.
     * Fifteen bytes are cleared to leave room for the CRC and terminator.
     */
    public void sendSelectPage(int page) {

        for (int i = 0; i < 15; i++)
            requestBuffer[i] = 0;
        requestBuffer[2] = (byte) 12;
        requestBuffer[3] = (byte) 0;

        requestBuffer[4] = (byte) 0x88;
        requestBuffer[5] = (byte) 0x13;
        requestBuffer[6] = (byte) 0xac;
        requestBuffer[7] = (byte) 0x13;
        requestBuffer[10] = (byte)(page & 0xFF);

        sendEncrypted(requestBuffer, 12, 0);
    }

    /**
     * Builds a 9-byte message with opcode 0x13a6 (5030) and the low 24 bits of baudr at bytes 6-8.
     * runSteps passes 256, which is sent as 00 01 00.
     */
    public void sendBaudRate(int baudr) {

        for (int i = 0; i < 12; i++)
            requestBuffer[i] = 0;
        requestBuffer[2] = (byte)9;
        requestBuffer[3] = (byte)0;

        requestBuffer[4] = (byte) 0xa6;
        requestBuffer[5] = (byte) 0x13;
        requestBuffer[6] = (byte) (baudr & 0xff);
        requestBuffer[7] = (byte) ((baudr>>8) & 0xFF);
        requestBuffer[8] = (byte) ((baudr>>16) & 0xFF);

        sendEncrypted(requestBuffer, 9, 0);
    }

    /**
     * Builds a 14-byte 5000 reply to opcode 0x138c (5004) with timeval as 32 bits, low byte first,
     * at bytes 10-13. readFile passes the running byte count, for example 502 and then 1004.
     */
    public void sendTimestamp(int timeval) {

        for (int i = 0; i < 17; i++)
            requestBuffer[i] = 0;
        requestBuffer[2] = (byte)14;
        requestBuffer[3] = (byte)0;

        requestBuffer[4] = (byte) 0x88;
        requestBuffer[5] = (byte) 0x13;
        requestBuffer[6] = (byte) 0x8c;
        requestBuffer[7] = (byte) 0x13;
        requestBuffer[10] = (byte)(timeval & 0xFF);
        requestBuffer[11] = (byte)((timeval>>8) & 0xFF);
        requestBuffer[12] = (byte)((timeval>>16) & 0xFF);
        requestBuffer[13] = (byte)((timeval>>24) & 0xFF);

        sendEncrypted(requestBuffer, 14, 0);
    }

    /**
     * Builds a 19-byte message with opcode 0x138a (5002) and the 16-bit tag at bytes 6-7.
     * downloadFile handles the 5000/5002 size reply that follows.
     */
    public void sendDiveSelect(int dive) {
        for (int i = 0; i < 22; i++)
            requestBuffer[i] = 0;
        requestBuffer[2] = (byte)19;
        requestBuffer[3] = (byte)0;

        requestBuffer[4] = (byte) 0x8A;
        requestBuffer[5] = (byte) 0x13;

        requestBuffer[6] = (byte)(dive & 0xFF);
        requestBuffer[7] = (byte)((dive>>8) & 0xFF);

        requestBuffer[12] = 0;

        sendEncrypted(requestBuffer, 19, 0);
    }




    //
    // reads nRead bytes from the serial link into buffer at offset
    public int readRaw(byte buffer[],  int offset, int nRead) {
        // Loops until nRead bytes are in, the port reports finished, or more than
        // getMaxReadRetries() reads in a row return nothing. Each read is capped at the bytes
        // still missing, so bytes belonging to the next frame are not taken. The count actually
        // read is returned, and callers compare it with nRead.
        int timeout=0;
        int l=0;
        int n;
        n = readBuffer.length;
        do {
            n = port.readBytes(readBuffer, Math.min(nRead-l, readBuffer.length));
            if (n > 0) {
                for (int i = 0; i < n; i++)
                    buffer[l + offset + i] = readBuffer[i];
                l += n;
                timeout=0;
            } else if (n<=0) {
                timeout++;
                // Pauses 15 between empty reads, unless usesMtpTransfer() is set.
                if (!usesMtpTransfer())
                   pause(15);
            }
        } while (!port.isFinished() && l < nRead && timeout <= getMaxReadRetries());
        log("rDat il=%d, l=%d, tr=%d %02X%02X%02X\r\n", nRead, l, timeout, buffer[0], buffer[1], buffer[2]);
        return  l;
    }


    public int readFile(byte buffer[],  int offset, int ltr, boolean setProgress) {
        // Each chunk arrives as a frame of nBlock+16 bytes: a 13-byte header, the data, then the
        // CRC and terminator. For ltr 1200 the chunks are 502, 502 and 196 bytes.
        int nBlock=502;
        int res;

        int nRecv=0;
        int nPack=0;

        // Returns 0 without reading when the file would not fit at offset.
        if (offset < 0 || ltr > buffer.length - offset) return nRecv;

        for (int nRead = 0; nRead < ltr; nRead+=nBlock) {
            if (ltr-nRead < nBlock) nBlock=ltr-nRead;

            res = readRaw(receiveBuffer, 0, nBlock+16);
            // A short read stops the transfer, and the caller gets only the bytes copied so far.
            if (res != nBlock+16) return  nRecv;

            int op = DiveComputerBase.readUInt16(receiveBuffer, 4);
            int count = 5;
            // skip up to 5 messages that are not file data
            while (op!=5004 && count > 0) {
                // Only the first 4 bytes are unstuffed, which is enough to read the length of a
                // frame that is not file data.
                decryptMessage(receiveBuffer, 4);
                int bytes = DiveComputerBase.readUInt16(receiveBuffer, 2) + 3;

                log(DiveComputerBase.format("ignore msg(%d) l=%d\n", op, bytes), new Object[0]);

                if (bytes > nBlock+16) return nRecv;

                // The bytes read past the unwanted frame belong to the next one. They are moved to
                // the front, and readRaw tops the buffer up to nBlock+16 again.
                int left = (nBlock+16)-bytes;
                DiveComputerBase.copyBytes(receiveBuffer, bytes,receiveBuffer,0,left);
                res = readRaw(receiveBuffer, left, bytes);
                op = DiveComputerBase.readUInt16(receiveBuffer, 4);
                count--;
            }

            decryptMessage(receiveBuffer, nBlock+16);

            DiveComputerBase.copyBytes(receiveBuffer, 13,buffer,nRecv+offset,nBlock);

            nRecv+=nBlock;
            if (setProgress)
                port.getLogger().setProgress((nRecv * 100) / ltr);

            // Each chunk is answered with the running byte count before the next chunk is read.
            sendTimestamp(nRecv);
        }
        return  nRecv;
    }

    public int readFrame(byte buffer[]) {
        int length        = readRaw(buffer, 0, 4);
        int packet_length = -1;

        // The still-stuffed byte 1 shows whether byte 3 was zero. If it is above 2, the first zero
        // lies past byte 3 and bytes 2-3 form a real 16-bit length; otherwise only byte 2 is used.
        if (length==4) {
            if ((buffer[1]&0xff)>2)
                packet_length = DiveComputerBase.readUInt16( buffer, 2);
            else
                packet_length = buffer[2]&0xff;
            // The length field excludes the CRC and terminator. For example, 12 gives a 15-byte
            // frame, of which 11 bytes remain after the header.
            packet_length+= 3;
            if (packet_length > buffer.length) {
                log(DiveComputerBase.format("msg error len=%d\n", packet_length), new Object[0]);
                return -1;
            }
            int bytes = packet_length - 4;

            length = readRaw(buffer, 4, bytes);
            if (length != bytes) {
                log(DiveComputerBase.format("msg error len=%d\n", length), new Object[0]);
                return -1;
            }

            decryptMessage(buffer, packet_length);
        }
        // A short header also returns -1, since packet_length starts at that value.
        return packet_length;
    }


}
