/*
 * Downloads dives from a dive computer on interface code 9513 using carriage-return-terminated
 * packets whose payload is 6-bit ASCII. downloadDives sends an info request, reads and decodes an
 * index packet into headerBuffer, and hands it to downloadRecords. downloadRecords requests each
 * dive newer than the given timestamp by number and passes the decoded packet to parseDive.
 * parseDive turns the dive header, four gas entries and four-byte samples into a DiveRecord on the
 * shared DiveComputerBase.dives list. readPacket fills a buffer from the port or a dump file, and
 * updateProgress maps percentages into sub-ranges set by setProgressRange.
 */
package app.dive.computers;

import android.util.Log;

import app.dive.DiveRecord;
import app.dive.TankInfo;
import device.transport.SerialDriver;

import app.alvezo.DateTime;
import app.alvezo.TimeUtil;

import com.brilalix.divemateusb.R;

public class TusaSolarLinkDownloader extends DiveComputerBase {
    /**
     * progressStart and progressEnd bound the range onto which updateProgress maps 0-100.
     */
    public int progressStart;
    public int progressEnd;
    /**
     * Last progress value sent to the logger, so a repeated value is not resent.
     */
    public int progressValue;
    /**
     * 0 by default; set to 1 when index entries are 8 bytes long, which changes the model label
     * and skips 8 extra bytes of each dive packet.
     */
    public int modelVariant = 0;
    /**
     * Holds the index packet; readPacket reports overflow if the packet does not fit in its 400
     * bytes.
     */
    public byte[] headerBuffer = new byte[400];

    public TusaSolarLinkDownloader(SerialDriver s) {
        super(s);
        s.setReadTimeout(600);
        // readBuffer receives each raw chunk that readPacket then copies into the target buffer.
        this.readBuffer = new byte[1024];
        setComputerName("Tusa DC Solar Link");
    }

    @Override
    public int getInterfaceCode() {
        return 9513;
    }

    @Override
    public int getPreparationMessageId() {
        return R.string.dlg_preparebluetoothle;
    }

    @Override
    public int getBaudRate() {
        return 115200;
    }

    @Override
    public int getMemorySize() {
        return 10000;
    }

    public boolean requiresHandshake() {
        return false;
    }

    public int getFlags() {
        return 0;
    }

    public int getProtocolVariant() {
        return 0;
    }

    @Override
    public String getFilePrefix() {
        return "tusa_";
    }

    public boolean supportsDownload() {
        return true;
    }

    @Override
    public boolean isBusy() {
        return false;
    }

    @Override
    public String getModelName(int appVersionId, int serialNumber) {
        int variant = this.modelVariant;
        if (variant != 0) {
            if (variant != 1) {
                return format("%s %s", getDeviceName(), this.computerName);
            }
            return format("Scubapro Z1 %s", this.computerName);
        }
        return format("Tusa DC Solar Link %s", this.computerName);
    }

    /**
     * Stored by setAborted; getProgressMax reports 1 when it is true and 0 when false.
     */
    public boolean enabled = true;
    /**
     * Scratch timestamp shared by downloadRecords and parseDive; each index entry or dive
     * overwrites it.
     */
    public DateTime timestamp = new DateTime();

    @Override
    public boolean isTestMode() {
        return super.isTestMode();
    }

    @Override
    public void setAborted(boolean value) {
        this.enabled = value;
    }

    @Override
    public int getProgressMax() {
        return this.enabled ? 1 : 0;
    }

    /**
     * Walks the decoded index at buffer[ofs]: the first byte is the record count, and each entry
     * starts with year offset, month, day, hour and minute. Entries newer than ts, or all entries
     * while the logger is showing, are downloaded by their 1-based number. Always returns 0.
     */
    public int downloadRecords(byte[] buffer, int ofs, int length, int ts) {
        int start = ofs + 1;
        int nRecords = buffer[ofs] & 255;
        int nDigit = 5;
        // longer index entries identify the Z1 variant
        if (nRecords > 0 && length / nRecords >= 8) {
            this.modelVariant = 1;
            nDigit = 8;
        }
        port.getLogger().setMessage((CharSequence) (" (" + getModelName(0, 0)));
        int nCount = 0;
        for (int recPos = start; recPos < start + length && nCount < nRecords && !port.isFinished(); recPos += nDigit) {
            this.timestamp.year = (buffer[recPos] & 255) + 2000;
            this.timestamp.month = buffer[recPos + 1] & 255;
            this.timestamp.dayOfMonth = buffer[recPos + 2] & 255;
            this.timestamp.hour = buffer[recPos + 3] & 255;
            this.timestamp.minute = buffer[recPos + 4] & 255;
            this.timestamp.second = 0;
            int nCount2 = nCount + 1;
            if (TimeUtil.toTimestamp(this.timestamp) > ts || port.getLogger().isShowing()) {
                // Downloaded dives share progress 10 to 100 evenly: with 4 records the second
                // spans 32 to 55.
                setProgressRange(((nCount2 - 1) * 90) / nRecords + 10, 10 + ((nCount2 * 90) / nRecords));
                if (!isTestMode()) {
                    int offs = nCount2;
                    // The bytes are 'l', '0', '1', CR and three zeros; writeHexByte writes the
                    // 1-based record number into cmdBuf at index 1 before all 7 bytes are sent.
                    byte[] cmdBuf = {108, 48, 49, 13, 0, 0, 0};
                    writeHexByte(offs, cmdBuf, 1);
                    port.writeBytes(cmdBuf, cmdBuf.length);
                }
                // In test mode no command is sent, and the next packet comes from the dump file.
                int length2 = readPacket(this.data, 0);
                if (length2 > 0) {
                    log("DLen6b=%d %02X %02X %02X\r\n", new Object[]{Integer.valueOf(length2), Byte.valueOf(this.data[5]), Byte.valueOf(this.data[6]), Byte.valueOf(this.data[7])});
                    writeDump(this.data, 0, length2);
                    int length3 = decodeBlock(this.data, 0, length2);
                    log("DLen8b=%d %02X %02X %02X\r\n", new Object[]{Integer.valueOf(length3), Byte.valueOf(this.data[5]), Byte.valueOf(this.data[6]), Byte.valueOf(this.data[7])});
                    // Decoded dive data starts after the 5-byte packet header; variant 1 has 8
                    // more bytes before the dive, so the start moves to 13 and the length shrinks
                    // by 8.
                    int startPos = 5;
                    int nRecLen = length3;
                    if (this.modelVariant == 1) {
                        startPos = 5 + 8;
                        nRecLen -= 8;
                    }
                    parseDive(this.data, startPos, nRecLen);
                }
                nCount = nCount2;
            } else {
                nCount = nCount2;
            }
        }
        return 0;
    }

    @Override
    public int downloadDives(int ts) {
        // Resets the dump offset that test-mode readPacket logs.
        this.offsetCounter = 0;
        if (isTestMode()) {
            openDumpFile("tusa_V5.4_201120124254.bin");
            this.computerName = "x-x";
            this.progressValue = 0;
            setProgressRange(0, 1);
            updateProgress(100);
        } else {
            try {
                // The computer name is the second hyphen-separated part of the port name; a name
                // without a hyphen throws, and the previous computerName stays.
                this.computerName = port.getName2().split("[-]")[1];
            } catch (Exception ignored) {
            }
            this.progressValue = 0;
            setProgressRange(0, 1);
            // With range 0 to 1, updateProgress(100) shows 1 at once.
            updateProgress(100);
            // Byte 1 is written and followed by a 100 pause before the index request, 'i' plus CR
            // and three zeros; byte 2 is written the same way after the download.
            byte[] requestBuf = {1};
            port.writeBytes(requestBuf, 268435456);
            pause(100);
            byte[] cmdInfo = {105, 13, 0, 0, 0};
            port.writeBytes(cmdInfo, cmdInfo.length);
        }
        // The index packet maps to progress 1 to 10, and the dives to 10 to 100.
        setProgressRange(1, 10);
        int result = 9509;
        int length = readPacket(this.headerBuffer, 0);
        if (length > 0) {
            log("ILen6b=%d %02X %02X %02X\r\n", new Object[]{Integer.valueOf(length), Byte.valueOf(this.headerBuffer[5]), Byte.valueOf(this.headerBuffer[6]), Byte.valueOf(this.headerBuffer[7])});
            writeDump(this.headerBuffer, 0, length);
            int length2 = decodeBlock(this.headerBuffer, 0, length);
            log("ILen8b=%d %02X %02X %02X\r\n", new Object[]{Integer.valueOf(length2), Byte.valueOf(this.headerBuffer[5]), Byte.valueOf(this.headerBuffer[6]), Byte.valueOf(this.headerBuffer[7])});
            // ofs 5 skips the packet header, so the count byte is the first decoded byte.
            downloadRecords(this.headerBuffer, 5, length2, ts);
            // 9500 once an index packet is read, even if no dive follows; 9509 when none arrives.
            result = 9500;
        }
        if (isTestMode()) {
            closeDumpFile();
        } else {
            byte[] requestBuf2 = {2};
            port.writeBytes(requestBuf2, 268435456);
            pause(100);
        }
        return result;
    }

    /**
     * Decodes one dive starting at ofs. The header bytes come from the data argument, but depths
     * and samples are read through this.data, so the caller passes this.data. Returns 0.
     */
    public final int parseDive(byte[] data, int ofs, int length) {
        DiveRecord d = new DiveRecord();
        d.computer = getModelName(0, 0);
        int cp = ofs;
        this.timestamp.year = (data[cp] & 255) + 2000;
        // Fields are masked to their valid bits: month 4 bits, day and hour 5 bits, minute 6 bits;
        // the month becomes zero-based in the record.
        this.timestamp.month = data[cp + 1] & 15;
        this.timestamp.dayOfMonth = data[cp + 2] & 31;
        this.timestamp.hour = data[cp + 3] & 31;
        this.timestamp.minute = data[cp + 4] & 63;
        this.timestamp.second = 0;
        int endPos = ofs + length;
        int durationPos = cp + 5;
        Log.i("tusa", format("##: %04d-%02d-%02d %d:%02d\r\n", Integer.valueOf(this.timestamp.year), Integer.valueOf(this.timestamp.month), Integer.valueOf(this.timestamp.dayOfMonth), Integer.valueOf(this.timestamp.hour), Integer.valueOf(this.timestamp.minute)));
        d.year = this.timestamp.year;
        d.month = this.timestamp.month - 1;
        d.day = this.timestamp.dayOfMonth;
        d.hour = this.timestamp.hour;
        d.minute = this.timestamp.minute;
        d.second = 0;
        // Duration is the first byte times 60 plus the second, e.g. 1 and 30 give 90.
        d.duration = ((data[durationPos] & 255) * 60.0f) + (data[durationPos + 1] & 255);
        int flagsPos = durationPos + 2;
        byte flag1 = data[flagsPos];
        byte flag2 = data[flagsPos];
        // Maximum and average depth are 16-bit values in tenths, e.g. 305 becomes 30.5.
        d.maxDepth = readUInt16(this.data, flagsPos + 2);
        d.maxDepth /= 10.0f;
        // Takes bit 1 of the first byte as bit 8 above the second byte, then adds 56 and divides
        // by 10: e.g. 0x02 and 0x10 give 256 + 16 + 56 = 328, so 32.8.
        d.tempBottom = (256 & (data[flagsPos + 4] << 7)) + (data[flagsPos + 4 + 1] & 255);
        d.tempBottom += 56.0f;
        d.tempBottom /= 10.0f;
        d.avgDepth = readUInt16(this.data, flagsPos + 6);
        d.avgDepth /= 10.0f;
        d.profileInterval = data[flagsPos + 6 + 2] & 255;
        // Two bytes after the interval are skipped, then four gas bytes follow with one oxygen
        // percent per tank numbered 1 to 4, and two more bytes precede the samples.
        int cp4 = flagsPos + 8 + 1;
        int cp5 = cp4 + 1;
        byte digints1 = data[cp4];
        int gasPos = cp5 + 1;
        byte digints2 = data[cp5];
        for (int i = 0; i < 4; i++) {
            TankInfo t = new TankInfo();
            d.tanks.add(t);
            t.count = i + 1;
            t.oxygenPercent2 = this.data[gasPos] & 255;
            gasPos++;
        }
        int samplesStart = gasPos + 2;
        resetProfile();
        // Starts at -3000 and keeps the last valid reading, so every sample is passed a
        // temperature value.
        float temperature = -3000.0f;
        int samplePos = samplesStart;
        // each sample is four bytes: depth and gas word, then temperature
        while (samplePos < endPos - 3 && (isTestMode() || !port.isFinished())) {
            int value = readUInt16(this.data, samplePos);
            // Bits 10-11 hold the gas: 1 to 3 become tank index 0 to 2, and 0 stays 0.
            int gasId = (value >> 10) & 3;
            if (gasId > 0) {
                gasId--;
            }
            int depth;
            // The first sample uses only the low 8 bits for depth, forces gas 0 and reads no
            // temperature; later samples use 10 depth bits.
            if (samplePos == samplesStart) {
                depth = value & 255;
                gasId = 0;
            } else {
                depth = value & 1023;
            }
            if (samplePos != samplesStart) {
                // Bit 13 of the word becomes bit 8 above the third sample byte. Readings of 0 or 1
                // are skipped; others get 56 added, e.g. 200 becomes 256 in tenths, and lower
                // tempBottom when colder.
                int temp2 = (256 & (value >> 5)) + (this.data[samplePos + 2] & 255);
                if (temp2 > 1) {
                    temperature = temp2 + 56;
                    if (temperature < d.tempBottom * 10.0f) {
                        d.tempBottom = temperature / 10.0f;
                    }
                }
            }
            // Only samples whose high byte is not 0x50 are logged.
            if ((value & 65280) != 20480) {
                Log.i("tusa", format("##: value=%04X gasID=%d off=%3d dep=%4d temp=%.3f\r\n", Integer.valueOf(value), Integer.valueOf(gasId), Integer.valueOf(samplePos), Integer.valueOf(depth), Float.valueOf(temperature)));
            }
            addSample((double) depth, 0);
            addSample(temperature, 0.0d, gasId);
            if (gasId < d.tanks.size()) {
                this.tankList.add(d.tanks.get(gasId));
            }
            samplePos += 4;
        }
        DiveComputerBase.dives.add(d);
        // finishDive runs after the record is already in dives and before the profile is built
        // from the collected samples.
        finishDive(d);
        d.profile = buildProfile();
        d.profile2 = buildProfile2();
        return 0;
    }

    public int offsetCounter = 0;

    /**
     * Reads one packet into buffer at ofs and returns its length, 0 on timeout or overflow, or a
     * negative value from the dump in test mode.
     */
    public int readPacket(byte[] buffer, int ofs) {
        if (isTestMode()) {
            int length = readDumpFile(buffer, ofs, 5);
            if (length < 0) {
                return length;
            }
            this.offsetCounter += length;
            // parseHexByte at offsets 1 and 3 gives the payload length as high then low byte.
            int payloadLength = (parseHexByte(buffer, ofs + 1) << 8) | parseHexByte(buffer, ofs + 3);
            // A zero length reads up to 1000 further bytes and returns -1.
            if (payloadLength == 0) {
                readDumpFile(buffer, ofs, 1000);
                return -1;
            }
            int dataLength = payloadLength + 5;
            // The encoded size is ceil(payload / 3) groups of 4, plus 5 header bytes, rounded up
            // to a multiple of 4; e.g. 100 bytes give 34 * 4 + 5 = 141, rounded to 144.
            int ilen = (((payloadLength + 2) / 3) * 3) / 3;
            int ilen2 = ilen * 4;
            int length2 = ilen2 + 5;
            int length3 = (length2 + 3) >> 2;
            int olen = length3 << 2;
            Log.i("tusa", format("## offComp=%X\r\n", Integer.valueOf(this.offsetCounter)));
            this.offsetCounter += readDumpFile(buffer, ofs + 5, olen - 5);
            Log.i("tusa", format("## Decomp: off=%X len=%X\r\n", Integer.valueOf(this.offsetCounter), Integer.valueOf(dataLength)));
            // The dump also holds payload + 5 bytes after the packet, which are read into data
            // from index 7000.
            this.offsetCounter += readDumpFile(this.data, 7000, dataLength);
            return olen;
        }
        int pos = 0;
        int packetLength = 0;
        boolean done = false;
        boolean overflow = false;
        boolean timedOut;
        int ts = TimeUtil.currentLocalTimestamp();
        // read until a carriage return ends the packet or nothing arrives for a while
        do {
            int bytes = this.port.readBytes(this.readBuffer, this.readBuffer.length);
            if (bytes > 0) {
                ts = TimeUtil.currentLocalTimestamp();
                for (int i = 0; i < bytes; i++) {
                    // Stops rather than writing past the end of buffer.
                    if (pos + ofs >= buffer.length) {
                        overflow = true;
                        break;
                    }
                    buffer[pos + ofs] = this.readBuffer[i];
                    pos++;
                    if (pos >= 5) {
                        if (packetLength == 0) {
                            int payloadLength = (parseHexByte(buffer, ofs + 1) << 8) | parseHexByte(buffer, ofs + 3);
                            // Expected length is the encoded payload rounded up to a multiple of
                            // 4, plus 8; e.g. payload 100 gives 402 / 3 = 134, rounded to 136,
                            // plus 8 = 144. It is used only for progress.
                            packetLength = ((((((payloadLength * 4) + 2) / 3) + 3) >> 2) << 2) + 8;
                        } else {
                            updateProgress((pos * 100) / packetLength);
                        }
                    }
                    if (this.readBuffer[i] == 13) {
                        done = true;
                        break;
                    }
                }
            }
            // Times out when the current timestamp is more than 12 past the last received bytes.
            timedOut = TimeUtil.currentLocalTimestamp() > ts + 12;
        } while (!done && !overflow && !timedOut && !this.port.isFinished());
        // If the port finishes first, the bytes read so far are returned.
        return (timedOut || overflow) ? 0 : pos;
    }

    public final void updateProgress(int value) {
        // Maps value 0-100 into the current range, e.g. range 32-55 and value 50 give 43, and
        // sends it only when it changed.
        int k = this.progressStart + (((this.progressEnd - this.progressStart) * value) / 100);
        if (k != this.progressValue) {
            this.progressValue = k;
            port.getLogger().setProgress(this.progressValue);
        }
    }

    public final void setProgressRange(int start, int end) {
        this.progressStart = start;
        this.progressEnd = end;
    }

    // Decodes the 6-bit ASCII payload in place, four characters into three bytes.
    public int decodeBlock(byte[] buffer, int start, int length) {
        // ilen, from the packet header, is the decoded byte count and the return value.
        int ilen = (parseHexByte(buffer, start + 1) << 8) | parseHexByte(buffer, start + 3);
        int cp = start + 5;
        // end stops before the last byte, which for a live packet is the terminating carriage
        // return.
        int end = (start + length) - 1;
        for (int i = cp; i < end; i++) {
            // Each character has 32 subtracted and is masked to 6 bits, e.g. '!' becomes 1.
            buffer[i] = (byte) (buffer[i] - 32);
            buffer[i] = (byte) (buffer[i] & 63);
        }
        int inPos = cp;
        int outPos = 0;
        while (outPos < ilen && inPos < end) {
            int a = buffer[inPos] & 63;
            int b = buffer[inPos + 1] & 63;
            int c = buffer[inPos + 2] & 60;
            // Four 6-bit values a, b, c, d pack into 24 bits, written as three bytes from cp
            // forward. Output trails input, so unread characters are not overwritten. For example,
            // 1, 0, 0, 0 gives 0x04 0x00 0x00.
            int value = (a << 10) | (b << 4) | (c >> 2);
            int cp4 = outPos + 1;
            buffer[cp + outPos] = (byte) ((value >> 8) & 255);
            int cp5 = cp4 + 1;
            buffer[cp + cp4] = (byte) (value & 255);
            buffer[cp + cp5] = (byte) (((buffer[inPos + 2] & 3) << 6) | buffer[inPos + 3]);
            outPos = cp5 + 1;
            inPos += 4;
        }
        return ilen;
    }
}
