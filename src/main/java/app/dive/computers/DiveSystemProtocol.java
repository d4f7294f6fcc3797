/*
 * Downloads dive logs from DiveSystem iDive and iX3M computers over a serial link and turns them
 * into DiveRecord entries. sendPacket frames a request with a 0x55 start byte, a length byte and a
 * CRC, receivePacket reassembles and checks the reply, and sendCommand wraps both with resends,
 * echo checks and ACK/NAK handling. downloadDives probes device info to choose one of three
 * command sets, then scans the log list newest first to find new dives. It then fetches each
 * header and its sample blocks oldest first and hands them to parseDive. The rxTmp buffer and the
 * diveId, sampleMultiplier, model and serialNumber fields carry state between these steps, so
 * parseDive relies on values set by downloadDives.
 */
package app.dive.computers;

import android.util.Log;

import app.dive.DiveRecord;
import app.dive.TankInfo;
import app.dive.TankLabelFormatter;
import device.transport.SerialDriver;
import app.alvezo.DateTime;
import app.alvezo.TimeUtil;

import com.brilalix.divemateusb.R;

import java.util.ArrayList;

/**
 * DiveSystem iDive / iX3M serial protocol.
 */
public class DiveSystemProtocol extends DiveComputerBase {

    ////////////////////////////////////////////////////////////////////////////
    // Command codes (first payload byte of a request)
    ////////////////////////////////////////////////////////////////////////////
    private static final int READ_DEVICEINFO = 0x10;
    private static final int READ_LOGINFO    = 0x98;
    private static final int READ_LOGDATA    = 0xA0;
    private static final int READ_SAMPLES    = 0xA8;
    private static final int READ_DEVICEINFO2 = 0x11;
    private static final int READ_LOGINFO2   = 0x78;
    private static final int READ_LOGDATA2   = 0x79;
    private static final int READ_SAMPLES2   = 0x7A;

    // {command, reply length}; rows are selected by diveId (0, 4 or 8) plus an offset
    public static final int[][] COMMAND_TABLE = {
        {READ_DEVICEINFO,  0x0A},   //  0 devInfo_1
        {READ_LOGINFO,     0x04},   //  1 logInfo_1
        {READ_LOGDATA,     0x32},   //  2 logData_1
        {READ_SAMPLES,     0x2A},   //  3 samples_1
        {READ_DEVICEINFO2, 0x1A},   //  4 devInfo_2
        {READ_LOGINFO2,    0x04},   //  5 logInfo_2
        {READ_LOGDATA2,    0x36},   //  6 logData_2
        {READ_SAMPLES2,    0x36},   //  7 samples_2
        {READ_DEVICEINFO2, 0x1A},   //  8 devInfo_3
        {READ_LOGINFO2,    0x04},   //  9 logInfo_3
        {READ_LOGDATA2,    0x36},   // 10 logData_3
        {READ_SAMPLES2,    0x40},   // 11 samples_3
    };
    // samples read per request
    public int            sampleMultiplier= 1;

    // try the second device-info command first
    public boolean alternativeProtocol = false;

    /**
     * Holds the outgoing frame and then the incoming reply; 259 bytes fits the largest frame
     * sendPacket builds: 0x55, the length byte, 255 payload bytes and two CRC bytes.
     */
    public byte[] rxTmp = new byte[259];

    // base row of COMMAND_TABLE: 0, 4 or 8
    public int            diveId          = 0;

    ////////////////////////////////////////////////////////////////////////////
    public int model = 0;
    /**
     * Read from device info bytes 2..5; downloadDives divides it by 10000000 to choose between the
     * second and third command sets.
     */
    public int firmwareCode = 0;
    /**
     * Read from device info bytes 6..9 and shown through formatSerial and getModelName.
     */
    public int serialNumber = 0;

    ////////////////////////////////////////////////////////////////////////////
    // UTC offsets in seconds, indexed by header byte 48 >> 1
    ////////////////////////////////////////////////////////////////////////////
    public final int[] utcOffsets = {
        -43200, -39600, -36000, -34200, -32400, -28800, -25200, -21600, -18000, -16200, -14400,
        -12600, -10800, -7200, -3600, 0, 3600, 7200, 10800, 12600, 14400, 16200, 18000, 19800, 20700, 21600, 23400,
        25200, 28800, 31500, 32400, 34200, 35100, 36000, 37800, 39600, 41400, 43200, 45900, 46800, 49500, 50400
    };

    /**
     * Written by setAborted and read back by getProgressMax.
     */
    public boolean profileEnabled = true;

    /**
     * Cleared at the start of downloadDives and set by parseDive once any third-set sample carries
     * a positive tank pressure; isAborted returns it.
     */
    public boolean pressValid = false;

    // device epoch (2008-01-01 00:00:00)
    public int timeOffset;

    /**
     * Decimal text of the serial, used both as computerName and inside the model names.
     */
    public final String formatSerial(int serial) {
        return format("%d", serial);
    }

    ////////////////////////////////////////////////////////////////////////////
    // Packet transport
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Build and send a command packet.
     * Packet layout: {0x55}{len}{cmd payload}{crc_hi}{crc_lo}
     * CRC covers {0x55}{len}{cmd payload}, excluding the two CRC bytes.
     */
    public int sendPacket(byte[] status, int sta_len) {
        // Stays -1 when the payload length is outside 1..255, because the length must fit the
        // single length byte.
        int size = -1;
        if (sta_len >= 1 && sta_len <= 0xFF) {
            rxTmp[0] = 0x55;
            rxTmp[1] = (byte) sta_len;

            for (int i = 0; i < sta_len; i++)
                rxTmp[i + 2] = status[i];

            // The CRC input includes the start and length bytes, e.g. a 2-byte command gives a
            // 4-byte CRC input and a 6-byte frame.
            int crc = crc16Ccitt(rxTmp, 0, sta_len + 2);

            rxTmp[sta_len + 2] = (byte) ((crc >> 8) & 0xFF);  // hi byte
            rxTmp[sta_len + 3] = (byte) (crc & 0xFF);         // lo byte

            size = sta_len + 4;  // 0x55 + len + payload + crc(2)
            boolean r = this.port.writeBytes(rxTmp, size);
            // A failed write only becomes -1 when the port also reports an abort; otherwise the
            // frame size is returned.
            if (this.port.isAborted() && !r) size = -1;
        }
        return size;
    }

    /**
     * Read one reply packet, check its CRC and move the payload to sta_index.
     * Returns the payload length or -2.
     */
    public int receivePacket(byte[] status, int sta_index, int sta_len) {
        // Clearing the first byte keeps a 0x55 left over from an earlier reply from passing the
        // start-byte check.
        status[sta_index + 0] = 0;
        int r_len = -1;
        int rlen = 0;
        int retry = 0;
        boolean rv = false;
        int crc = -1;
        do {
            int readed = this.port.readBytes(readBuffer, readBuffer.length);
            if (readed > 0) {
                // Clamps each chunk so bytes past the end of status are dropped rather than
                // written out of range.
                int room = status.length - (sta_index + rlen);
                if (readed > room)
                    readed = room;
                copyBytes(readBuffer, 0, status, sta_index + rlen, readed);
                rlen += readed;
                retry = 0;
            } else {
                // Only consecutive empty reads count, since any data resets retry; the loop gives
                // up after 51 empty reads in a row.
                retry++;
                log("rd(%d) len=%d/%d pLen=%d\r\n", retry, rlen, sta_len, r_len);
                pause(20);
            }
            rv = this.port.isFinished();
            // Once two bytes are in, the second gives the payload length; a frame is complete at
            // length + 4 bytes, e.g. 55 03 10 00 06 plus two CRC bytes is 7.
            if (rlen >= 2 && r_len < 0) {
                if ((status[sta_index + 0] & 0xFF) != 0x55) {
                    log("errSt(0x%X) len=%d/%d\r\n", status[sta_index + 0] & 0xFF, rlen, sta_len);
                    rv = true;
                } else
                    r_len = status[sta_index + 1] & 0xFF;  // unsigned
            }
        } while (!rv && (rlen < (r_len + 4) || r_len < 0) && retry <= 50);

        // If the start byte is wrong or the length is below 2, r_crc stays 0 while crc stays -1,
        // so the mismatch check returns -2.
        int r_crc = 0;
        if (status[sta_index] == 0x55 && r_len >= 2) {
            r_crc = readUInt16(status, sta_index + r_len + 2);
            crc = crc16Ccitt(status, sta_index, r_len + 2);
        }
        if (r_crc != crc) {
            log("rd len=%d pLen=%d, crc_r=%d crc_c=%d\r\n", rlen, r_len, r_crc, crc);
            return -2;
        }
        // Shifts the payload down over the start and length bytes so callers find it at sta_index;
        // the CRC bytes are left behind it.
        copyBytes(status, sta_index + 2, status, sta_index, r_len);
        return r_len;
    }

    // returns data length OR negative error code:
    //   -2 = no reply after all retries
    //   -3 = echo mismatch (status[0] != command echo)
    //   -4 = unknown final byte (neither 0x06 ACK nor 0x15 NAK)
    //   -5 = NAK packet length != 3
    //   -8 = response data length != requested length (as vs l)
    //   -(700 + reason) = NAK still returned after 10 attempts
    public final int sendCommand(final byte[] inCmd, final int inCmdLen,
                            final byte[] outResp, final int outRespOfs, final int outRespLen) {
        // One budget of 8 failed send/receive attempts is shared by all NAK rounds of this call; a
        // NAK does not refill it.
        int retry = 8;
        int r = 0;
        int errCnt = 0;
        while (!this.port.isFinished()) {
            // send and read until a reply arrives or the retries are used up
            while (true) {
                this.port.flush();
                log("send(%d) cmd[0]=0x%X\n", retry, inCmd[0]);
                if (sendPacket(inCmd, inCmdLen) < 0) {
                    retry--;
                    log("ERR send(%d) cmd[0]=0x%X\n", retry, inCmd[0]);
                    pause(100);
                } else {
                    // The reply always lands at the start of rxTmp, overwriting the frame that was
                    // just sent.
                    r = receivePacket(rxTmp, 0, outRespLen + 6);
                    if (r > 0)
                        break;
                    retry--;
                    log("retr(%d) cmd[0]=0x%X\n", retry, inCmd[0]);
                    pause(100);
                }
                if (this.port.isFinished() || retry <= 0)
                    break;
            }
            if (retry == 0)
                return -2;

            // Validate response echo — rxTmp[0] must match command byte sent.
            if (rxTmp[0] != inCmd[0])
                return -3;

            // ACK path (0x06)
            if (rxTmp[r - 1] == 0x06)
                break;

            // NAK path (0x15): [cmd][reason][0x15]
            if (rxTmp[r - 1] != 0x15)
                return -4;  // unknown final byte: neither 0x06 ACK nor 0x15 NAK
            if (r != 3)
                return -5;
            int err = rxTmp[1] & 0xFF;
            // The post-increment makes the tenth NAK final: errCnt is 9 when it arrives, so reason
            // 88 becomes -788, the value downloadDives checks for.
            if (errCnt++ >= 9) {
                err += 700;
                return -err;
            }
            log("try again err=0x%X len=%d cmd[0]=0x%X\n", err, r, inCmd[0]);
            pause(50);
        }

        // An ACK reply is [cmd echo][data][0x06], so the data is two bytes shorter than the
        // payload; e.g. a 4-byte log info needs r = 6.
        int dataLen = r - 2;
        if (outRespLen != dataLen) {
            log("err -8: as=%d l=%d\n", outRespLen, r);
            return -8;
        }
        // Starting at index 1 skips the echo byte, and dataLen leaves out the trailing ACK.
        copyBytes(rxTmp, 1, outResp, outRespOfs, dataLen);
        log("transfer(%d) len=%d cmd[0]=0x%X\n", outRespOfs, dataLen, inCmd[0]);
        return dataLen;
    }

    // device info for the given COMMAND_TABLE row, or null if the reply is too short
    public final byte[] readDeviceInfo(int tableIndex) {
        // Sends the table command with a fixed 0xED second byte. sendCommand returns -8 unless the
        // reply matches the table length exactly, so a success yields 10 or 26 bytes, and any
        // negative error code yields null.
        byte[] cmdData = new byte[2];
        cmdData[0] = (byte) COMMAND_TABLE[tableIndex][0];
        cmdData[1] = (byte) 0xED;
        int len = COMMAND_TABLE[tableIndex][1];
        byte[] info = new byte[len];
        return sendCommand(cmdData, 2, info, 0, len) < 5 ? null : info;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Public interface
    ////////////////////////////////////////////////////////////////////////////

    @Override public int getBaudRate()                   { return 115200; }
    public int getMaxBaudRate()                { return 400000; }
    public boolean requiresPin()               { return false; }
    @Override public String  getFilePrefix()             { return "DiveSystem_"; }
    @Override public boolean isSupported()       { return false; }
    public boolean supportsProfile()           { return true; }
    /**
     * Depends on the port's abort flag, not on any field of this class.
     */
    @Override public boolean needsPreparation()               { return !this.port.isAborted(); }
    public int     getSampleCount()            { return 0; }
    public int     getTankCount()              { return 0; }
    @Override public int     getPreparationMessageId()          { return R.string.dlg_preparehwostc2n; }

    /**
     * Returns pressValid, so after a download it reports whether any parsed sample carried a tank
     * pressure.
     */
    @Override
    public boolean isAborted() { return this.pressValid; }

    public DiveSystemProtocol(SerialDriver port, boolean alternativeProtocol) {
        super(port);
        setComputerName("DiveSystem");
        this.alternativeProtocol = alternativeProtocol;

        // Computes timeOffset once so that header timestamps, which count seconds from the device
        // epoch, can be moved onto TimeUtil's timestamp scale.
        DateTime dt = new DateTime();
        dt.year = 2008;
        dt.month = 0;
        dt.dayOfMonth = 1;
        dt.hour = 0;
        dt.minute = 0;
        dt.second = 0;
        this.timeOffset = TimeUtil.toTimestamp(dt);
    }

    /**
     * One progress unit when profiles are enabled, none otherwise.
     */
    @Override
    public int getProgressMax() { return this.profileEnabled ? 1 : 0; }

    @Override
    public void setAborted(boolean enabled) {
        // The flag given here is what getProgressMax reads back.
        this.profileEnabled = enabled;
    }

    @Override
    public int downloadDives(final int inPreviousDiveTimestamp) {
        // Reset so that what isAborted reports comes only from dives parsed in this call.
        this.pressValid = false;
        // Sized for the largest log-data reply, 0x36 bytes, so one buffer serves all three command
        // sets.
        byte[] sta = new byte[0x36];
        // In test mode the device is not contacted and dives are read from a dump file in the
        // branch below.
        boolean linkOpen = isTestMode();
        // result code, 9500 once the dive list was read
        int status = 9509;

        if (!linkOpen) {
            this.port.setReadTimeout(1000);
            pause(300);
            this.port.flush();
            this.diveId = 0;
            byte[] devInfo;
            // With alternativeProtocol, row 4 is tried first and row 0 is the fallback; otherwise
            // row 0 goes first and diveId becomes 4 whenever it fails, even if row 4 then fails
            // too.
            if (this.alternativeProtocol) {
                devInfo = readDeviceInfo(4);
                if (devInfo != null)
                    this.diveId = 4;
                else
                    devInfo = readDeviceInfo(0);
            } else {
                devInfo = readDeviceInfo(0);
                if (devInfo == null) {
                    devInfo = readDeviceInfo(4);
                    this.diveId = 4;
                }
            }
            if (devInfo != null) {
                // Device info layout: model in bytes 0..1, firmware code in 2..5, serial in 6..9;
                // a 10-byte first-set reply ends exactly at the serial.
                this.model = readUInt16(devInfo, 0);
                this.firmwareCode = readUInt32(devInfo, 2);
                this.computerName = formatSerial(this.serialNumber = readUInt32(devInfo, 6));
            }

            // firmware 4 and later: third command set, three samples per request
            if (this.diveId >= 4) {
                // Integer division keeps the leading digits, e.g. a code of 41000000 gives 4 and
                // selects the third set with three samples per request.
                if (this.firmwareCode / 10000000 >= 4) {
                    this.diveId = 8;
                    this.sampleMultiplier = 3;
                } else {
                    this.diveId = 4;
                    this.sampleMultiplier = 1;
                }
            }
            log("m=%d s=%d f=%d r=%d\n", this.model, this.serialNumber, this.firmwareCode, 0);

            // read iterator
            byte[] cmdData = new byte[2];
            cmdData[0] = (byte) COMMAND_TABLE[this.diveId + 1][0];   // logInfo
            // The log-info request is [cmd][0x8D]; its 4-byte reply holds the first and last log
            // numbers.
            cmdData[1] = (byte) 0x8D;
            int logInfoLen = COMMAND_TABLE[this.diveId + 1][1];
            byte[] logInfo = new byte[logInfoLen];
            int len = sendCommand(cmdData, 2, logInfo, 0, logInfoLen);
            int firstLog = readUInt16(logInfo, 0);
            int lastLog = readUInt16(logInfo, 2);
            log("first=%d last=%d r=%d\n", firstLog, lastLog, len);
            // sendCommand returns -(700 + reason) after ten NAKs, so -788 means reason 88.
            if (len == -788) {
                status = 9500;  // NAK reason 88 counts as success
            }
            // No logs are scanned unless device info gave a model; e.g. first 3 and last 7 give
            // five logs, requested as 7, 6, 5, 4, 3.
            int numLogs = this.model > 0 ? lastLog - firstLog + 1 : 0;
            ArrayList<Integer> pack = new ArrayList<Integer>();
            int found = 0;
            // newest first, until a dive already downloaded is reached
            for (int i = 0; i < numLogs && !this.port.isFinished(); i++) {
                int num = lastLog - i;

                byte[] logCmd = new byte[3];
                logCmd[0] = (byte) COMMAND_TABLE[this.diveId + 2][0];  // logData
                // Log numbers go out low byte first.
                logCmd[1] = (byte) (num & 0xFF);
                logCmd[2] = (byte) ((num >> 8) & 0xFF);
                len = sendCommand(logCmd, 3, sta, 0, COMMAND_TABLE[this.diveId + 2][1]);
                log("check D%d: r=%d\n", num, len);
                if (len >= 0) {
                    // The start time at header bytes 7..10 counts seconds from the device epoch;
                    // it is shifted by timeOffset and by the zone from byte 48, e.g. byte 48 = 32
                    // gives index 16 and +3600 s, while an index of 42 or more adds nothing.
                    // parseDive repeats this.
                    int diveTS = readUInt32(sta, 7);
                    diveTS += this.timeOffset;
                    int utc_index = sta[48] & 0xff;
                    utc_index = utc_index >> 1;
                    if (utc_index < this.utcOffsets.length) {
                        diveTS += this.utcOffsets[utc_index];
                    }

                    // Compares at whole-minute precision, e.g. 1000 s becomes 960 s; the scan
                    // stops at the first dive at or before the given timestamp, and 0 turns the
                    // check off.
                    int min = (diveTS / 60) * 60;
                    if (min <= inPreviousDiveTimestamp && inPreviousDiveTimestamp != 0) {
                        log("older: %d <= %d(LB)\n", min, inPreviousDiveTimestamp);
                        status = 9500;
                        break;
                    }
                    // A log whose read failed is skipped rather than ending the scan; status
                    // becomes 9500 once any header is read.
                    pack.add(num);
                    found++;
                    status = 9500;
                }
            }

            log("num=%d\n", found);
            // download oldest first; a failed log read is repeated
            int i = 0;
            while (i < pack.size() && !this.port.isFinished()) {

                // read dive
                int k = pack.get(pack.size() - 1 - i);
                byte[] logCmd = new byte[3];
                logCmd[0] = (byte) COMMAND_TABLE[this.diveId + 2][0];  // READ_LOGDATA / READ_LOGDATA2
                logCmd[1] = (byte) (k & 0xFF);
                logCmd[2] = (byte) ((k >> 8) & 0xFF);
                len = sendCommand(logCmd, 3, sta, 0, COMMAND_TABLE[this.diveId + 2][1]);
                // Header bytes 1..2 give the number of samples.
                int s = readUInt16(sta, 1);
                log("D%d: sam=%d mulsam=%d r=%d\n", k, s, this.sampleMultiplier, len);
                writeDump(sta, 0, COMMAND_TABLE[this.diveId + 2][1]);

                // show some progress
                if (found > 0) {
                    this.port.getLogger().setProgress((i * 100) / found);
                }

                // Leaving i unchanged here requests the same log again on the next pass; only
                // isFinished ends that.
                if (len < 0)
                    continue;

                // download dive samples when data is OK
                int o = 0;
                // Each request returns sampleMultiplier samples, e.g. 3 x 0x40 = 192 bytes in the
                // third set; the loop stops before a chunk would overflow data.
                int chunk = this.sampleMultiplier * COMMAND_TABLE[this.diveId + 3][1];
                for (int j = 0; j < s && len >= 0 && !this.port.isFinished()
                        && o + chunk <= this.data.length; j += this.sampleMultiplier) {
                    // Sample numbers are 1-based; with s = 10 and three per request, requests
                    // start at 1, 4, 7 and 10, so the last one reads past the dive's own samples.
                    int ss = j + 1;

                    byte[] samCmd = new byte[3];
                    samCmd[0] = (byte) COMMAND_TABLE[this.diveId + 3][0];  // READ_SAMPLES / READ_SAMPLES2
                    samCmd[1] = (byte) (ss & 0xFF);
                    samCmd[2] = (byte) ((ss >> 8) & 0xFF);
                    // A failed request still advances o, but its negative len ends the loop.
                    len = sendCommand(samCmd, 3, this.data, o, this.sampleMultiplier * COMMAND_TABLE[this.diveId + 3][1]);
                    if (len < 0)
                        log("Error sam rc=%d\n", len);
                    o += this.sampleMultiplier * COMMAND_TABLE[this.diveId + 3][1];
                    if (found > 0) {
                        // Each dive's share of progress is spread over its samples, e.g. i = 1, j
                        // = 5, s = 10, found = 4 gives (100 + 50) / 4 = 37 percent.
                        this.port.getLogger().setProgress((i * 100 + ((j * 100) / s)) / found);
                    }
                }

                try {
                    int sampleSize = COMMAND_TABLE[this.diveId + 3][1];
                    // Only the dive's own s samples are parsed, capped at the whole samples that
                    // fit in data, e.g. s = 10 with 0x40-byte samples gives 640 bytes although 768
                    // were read.
                    int ls = Math.min(s * sampleSize, (this.data.length / sampleSize) * sampleSize);
                    log("gD s=%d\n", ls);
                    writeDump(this.data, 0, ls);
                    // parseDive runs only if the last sample request succeeded; an exception it
                    // throws is logged and the next dive follows.
                    if (len >= 0)
                        this.parseDive(sta, this.data, ls);
                } catch (Exception e) {
                    log(e.getMessage());
                }
                i++;
            }
            return status;
        }

        // read the dives from the loaded file instead of the device
        openDumpFile("DiveSystem_V4.17b11_200506111556.bin");
        try {
            // Sets the model and serial that getModelName uses for dives read from the dump, which
            // holds third-set log headers each followed by their samples.
            this.model = 35;
            this.serialNumber = 3339;
            while (true) {
                this.diveId = 8;
                this.sampleMultiplier = 3;
                int len = readDumpFile(sta, 0, COMMAND_TABLE[8 + 2][1]);
                if (len > 0) {
                    int sam = readUInt16(sta, 1);
                    if (sam > 0) {
                        // Reads sam samples of 0x40 bytes each directly after the header.
                        int samLen = readDumpFile(this.data, 0, COMMAND_TABLE[this.diveId + 3][1] * sam);
                        this.parseDive(sta, this.data, samLen);
                    }
                    // len is positive here, so the loop always continues; it ends only when a
                    // header read returns nothing or an exception is thrown.
                    if (len > 0 || sam == 0) {
                        status = 9500;
                        continue;
                    }
                    status = 9500;
                }
                closeDumpFile();
                break;
            }
        } catch (Exception ex) {
            // end of the file data
        }
        this.model = 0;
        return status;
    }

    @Override
    public String getModelName(int m, int s) {
        // Codes 11 and 0x44 keep this default name; codes not listed, including 0 to 2, reach the
        // default branch and show the raw numbers. E.g. m = 0x25, s = 1234 gives "iX3M Reb 1234".
        String name = "iDive Deep %s";
        switch (m) {
            case 3:  name = "iDive Pro %s"; break;
            case 4:  name = "iDive DAN %s"; break;
            case 5:  name = "iDive Tech %s"; break;
            case 6:  name = "iDive Reb %s"; break;
            case 7:  name = "iDive Stealth %s"; break;
            case 8:  name = "iDive Free %s"; break;
            case 9:  name = "iDive Easy %s"; break;
            case 10: name = "iX3M %s"; break;
            case 11: break;
            case 0x1000: name = "Jack %s"; break;
            case 0x1002: name = "Guru %s"; break;
            case 0x21: name = "iX3M Pro %s"; break;
            case 0x22: name = "iX3M Easy %s"; break;
            case 0x23: name = "iX3M Deep %s"; break;
            case 0x24: name = "iX3M Tec %s"; break;
            case 0x25: name = "iX3M Reb %s"; break;
            case 0x26: name = "iX3M Fancy %s"; break;
            case 0x31: name = "iX3M Pro Fancy %s"; break;
            case 0x32: name = "iX3M Pro Easy %s"; break;
            case 0x33: name = "iX3M Pro Pro %s"; break;
            case 0x34: name = "iX3M Pro Deep %s"; break;
            case 0x35: name = "iX3M Pro Tec %s"; break;
            case 0x36: name = "iX3M Pro Reb %s"; break;
            case 0x40: name = "iDive Free %s"; break;
            case 0x41: name = "iDive Fancy %s"; break;
            case 0x42: name = "iDive Easy %s"; break;
            case 0x43: name = "iDive Pro %s"; break;
            case 0x44: break;
            case 0x45: name = "iDive Tec %s"; break;
            case 0x46: name = "iDive Reb %s"; break;
            case 0x50: name = "iDive Color Free %s"; break;
            case 0x51: name = "iDive Color Fancy %s"; break;
            case 0x52: name = "iDive Color Easy %s"; break;
            case 0x53: name = "iDive Color Pro %s"; break;
            case 0x54: name = "iDive Color Deep %s"; break;
            case 0x55: name = "iDive Color Tec %s"; break;
            case 0x56: name = "iDive Color Reb %s"; break;
            default: return format("Model %d, %d", m, s);
        }
        return format(name, formatSerial(s));
    }

    /**
     * Builds one DiveRecord from a log header and samLen bytes of samples, using the current
     * diveId for sample size and field layout, and appends it to dives; it always returns 0.
     */
    public int parseDive(final byte[] hdr, final byte[] sam, final int samLen) {
        DiveRecord dd = new DiveRecord();
        dd.computer = getModelName(this.model, this.serialNumber);
        int firetime = readUInt32(hdr, 7);
        firetime += this.timeOffset;

        int utc_index = hdr[48] & 0xff;
        utc_index = utc_index >> 1;
        if (utc_index < this.utcOffsets.length) {
            firetime += this.utcOffsets[utc_index];
        }
        DateTime dt = TimeUtil.splitTimestamp(firetime);
        dd.year = dt.year;
        dd.month = dt.month - 1;  // Java month is 0-based (0=January)
        dd.day = dt.dayOfMonth;
        dd.hour = dt.hour;
        dd.minute = dt.minute;

        {
            // A 32-bit count of seconds at header bytes 13..16; a value above the signed range
            // reads negative and is clamped to 0, otherwise it becomes minutes.
            int s = readUInt32(hdr, 13);
            dd.surfaceInt = (float) s;
            if (dd.surfaceInt < 0)
                dd.surfaceInt = 0;
            else
                dd.surfaceInt /= 60;
        }

        // O2% at sam[10]
        TankInfo tank = new TankLabelFormatter();
        dd.tanks.add(tank);
        // The first tank takes its O2 from the first sample; start 0 and end 999 let the max and
        // min updates below take the first real reading.
        tank.oxygenPercent2 = sam[10] & 0xFF;
        tank.startPressure = 0.0f;
        tank.endPressure = 999.0f;

        if (dt.month == 10 && dt.year == 2019 && dt.dayOfMonth == 6)
            dt.second = 0;

        // parse depth printSamples

        resetProfile();

        // Each sample record is as long as the set's sample reply, e.g. 0x40 bytes in the third
        // set.
        int siz = COMMAND_TABLE[this.diveId + 3][1];
        boolean tempLow = false;
        // Starts above any real reading so the first sample lowers it; tempLow then records that a
        // minimum exists.
        float tlow = 99.0f;
        int currentTankId = -1;
        int prevO2 = 0, prevHe = 0;
        short currentPressure = 0;
        short firstTankPressure = 0;
        short lastSecondTankPressure = 0;

        for (int i = 0; i < samLen; i += siz) {
            // Dive length: available at every sample offset.
            dd.duration = (float) readUInt32(sam, i + 2);

            // The first record's elapsed seconds become profileInterval; the last record's value
            // stays in duration and is turned into minutes after the loop.
            if (dd.profileInterval == 0)
                dd.profileInterval = (int) dd.duration;
            // Only the low 8 bits of the 16-bit field at 0x12 are compared; a value of 4 marks a
            // freedive.
            if ((readUInt16(sam, i + 0x12) & 0xFF) == 4)
                dd.diveType = DiveRecord.FREEDIVE;

            // Depth is stored in tenths, e.g. 235 becomes 23.5.
            double tdepth = readUInt16(sam, i + 6);
            tdepth /= 10.0;
            if (dd.maxDepth < tdepth)
                dd.maxDepth = (float) tdepth;

            // The cast makes temperature signed, e.g. 0xFFEC reads as -20 and becomes -2.0;
            // tempSurface keeps the highest value seen.
            double ttemp = (short) readUInt16(sam, i + 8);
            ttemp /= 10.0;
            if (ttemp < tlow) {
                tlow = (float) ttemp;
                tempLow = true;
            }
            if (ttemp > dd.tempSurface)
                dd.tempSurface = (float) ttemp;

            // tank number and pressure are only sent with the third command set
            short secondTankPressure;
            if (this.diveId == 8) {
                // The low nibble is a zero-based tank number, and a tank is selected only when
                // bits 0x80 and 0x40 are both clear; the pressure byte at 49 is read unsigned, 0
                // to 255.
                int statusByte = sam[i + 47];
                int tankNumber = (statusByte & 0x0F) + 1;  // 1-based
                int tankFlags = statusByte & 0xF0;
                secondTankPressure = (short) (sam[i + 49] & 0xFF);
                if ((tankFlags & 0x80) == 0 && (tankFlags & 0x40) == 0) {
                    boolean known = false;
                    // Tanks are matched by count; a new one takes this sample's mix and becomes
                    // currentTankId, so the mix check below finds no change for it.
                    for (int k = 0; k < dd.tanks.size(); k++) {
                        TankInfo t = dd.tanks.get(k);
                        if (tankNumber == t.count) {
                            tankList.add(t);
                            tank = t;
                            known = true;
                            break;
                        }
                    }
                    if (!known) {
                        tank = new TankLabelFormatter();
                        tank.count = tankNumber;
                        prevO2 = sam[i + 10] & 0xFF;
                        prevHe = sam[i + 11] & 0xFF;
                        tank.oxygenPercent2 = prevO2;
                        tank.heliumPercent = prevHe;
                        tank.startPressure = 0.0f;
                        tank.endPressure = 999.0f;
                        currentTankId = dd.tanks.size();
                        dd.tanks.add(tank);
                        tankList.add(tank);
                    }
                }

                // A positive reading widens the tank's pressure range; secondTankPressure keeps it
                // only while currentTankId is 1, otherwise it repeats the previous record's value
                // and the reading goes to currentPressure.
                if (secondTankPressure > 0) {
                    this.pressValid = true;
                    float tankPres = secondTankPressure;
                    if (tankPres < tank.endPressure)
                        tank.endPressure = tankPres;
                    if (tankPres > tank.startPressure)
                        tank.startPressure = tankPres;
                    if (currentTankId == 0) {
                        firstTankPressure = secondTankPressure;
                    }
                    if (currentTankId == 1) {
                        currentPressure = secondTankPressure;
                    } else {
                        currentPressure = secondTankPressure;
                        secondTankPressure = lastSecondTankPressure;
                    }
                } else {
                    currentPressure = secondTankPressure;
                    secondTankPressure = lastSecondTankPressure;
                }
            } else {
                secondTankPressure = lastSecondTankPressure;
            }

            // Tag tank switches by O2/He mix.
            int tankId = currentTankId;
            // A change of O2 or He selects the first tank with that exact mix; if none matches,
            // the previous tank id stays, and -1 becomes 0.
            if (prevO2 != (sam[i + 10] & 0xFF) || prevHe != (sam[i + 11] & 0xFF)) {
                prevO2 = sam[i + 10] & 0xFF;
                prevHe = sam[i + 11] & 0xFF;
                for (int ti = 0; ti < dd.tanks.size(); ti++) {
                    TankInfo e = dd.tanks.get(ti);
                    if (e.oxygenPercent2 == prevO2 && e.heliumPercent == prevHe) {
                        tankId = ti;
                        tankList.add(e);
                        break;
                    }
                }
            }
            if (tankId < 0)
                tankId = 0;

            int sampLdt;
            int ndtime;
            int ldt;
            // The third set has three 16-bit fields at 21, 23 and 25 with 0x7FFF as the empty
            // marker for the last; the other sets have two, at 21 and 23, with 0xFFFF as the
            // marker.
            if (this.diveId == 8) {
                sampLdt = readUInt16(sam, i + 21);
                ndtime  = readUInt16(sam, i + 23) / 60;
                ldt     = readUInt16(sam, i + 25);
                if (ldt == 0x7FFF) ldt = -1;
            } else {
                sampLdt = readUInt16(sam, i + 21);
                ndtime  = 0;
                ldt     = readUInt16(sam, i + 23);
                if (ldt == 0xFFFF) ldt = -1;
            }
            // The field at 21 is divided by 10 and ldt by 60, e.g. 600 gives 10; when ldt is empty
            // all four deco values are zeroed.
            int pir2 = sampLdt / 10;
            boolean sampledCeil;
            int sampledCeilAdd;
            if (ldt != -1) {
                sampledCeilAdd = ldt / 60;
                sampledCeil = pir2 > 0;
            } else {
                sampledCeil = false;
                pir2 = 0;
                sampledCeilAdd = 0;
                ndtime = 0;
            }

            if (currentPressure > 300) {
                Log.i("idive", format("CHNG off=0x%X, %d%%/%d%%, id=%d", i, prevO2, prevHe, tankId));
            }
            // Values go back to tenths for the profile builders; ndtime is used only in the third
            // set, and the other sets repeat sampledCeilAdd in its place.
            addSample(tdepth * 10.0, sampledCeil, 0);
            addSample(ttemp * 10.0, currentPressure * 10.0f, tankId);
            addPressureSample(firstTankPressure * 10.0f, secondTankPressure * 10.0f, 0);
            addDecoSample(sampledCeilAdd, this.diveId == 8 ? ndtime : sampledCeilAdd, pir2);
            // Carried to the next record, so sets without pressure keep repeating the last value.
            lastSecondTankPressure = secondTankPressure;
            currentTankId = tankId;
        }

        // Seconds to minutes.
        dd.duration /= 60;

        // The profiles come from the samples added since resetProfile, so each call covers one
        // dive.
        dd.profile = buildProfile();
        dd.profile2 = buildProfile2();
        dd.profile3 = buildProfile3();
        dd.profile4 = buildProfile4();
        dd.avgDepth = averageDepth();

        // tempBottom is set only when some sample read below 99.
        if (tempLow)
            dd.tempBottom = tlow;

        finishDive(dd);
        dives.add(dd);
        return 0;
    }
}
