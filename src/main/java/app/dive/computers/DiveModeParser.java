/*
 * Downloads dive logs from a dive computer over a serial port, or from a saved dump file in test
 * mode, and turns each dive into a DiveRecord added to dives. Every read is a 7-byte command built
 * by buildCommand and sent by sendWithRetry, which handles pacing, the echoed command, retries and
 * the XOR checksum; readMemory splits reads into 120-byte chunks and copies them into data at the
 * same addresses. downloadDives must first call readModel and read the 410-byte header, because
 * the serial number, the newest-dive pointers and the model code drive all later parsing. After
 * that it follows each dive's back pointer through the ring buffer and hands each dive's span to
 * parseDive, directly or through checkDiveDate.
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

/**
 * Most fields are shared scratch state for one download; parseDive and checkDiveDate read the
 * model code and the bytes that downloadDives and readMemory have already placed in data.
 */
public class DiveModeParser extends DiveComputerBase {
    /**
     * When true, downloadDives reads the rest of memory on a live link and parses every dive in
     * the chain; when false it stops at the first dive not newer than the caller's timestamp.
     */
    public static boolean fullScan;
    /**
     * Reused by every buildCommand call, so each new command overwrites the previous one.
     */
    public byte[] cmdBuffer = new byte[7];
    /**
     * Reset before the dive walk and incremented by parseDive once a dive's date has been read,
     * even if its samples are later rejected.
     */
    public int diveCount = 0;
    public boolean fastLink = true;
    public int firmware = 0;
    public boolean pressureFound = false;
    /**
     * 264 bytes holds the largest exchange readMemory makes: a 7-byte echoed command plus a
     * 127-byte reply for a 120-byte chunk is 134 bytes.
     */
    public byte[] recvBuffer = new byte[264];
    /**
     * Set by parseDive from each dive's header, then used by the ascent events of that dive.
     */
    public int sampleInterval = 10;
    public int serial = 0;
    /**
     * Running total of bytes read during an incremental download; it drives the progress bar
     * there.
     */
    public int bytesRead = 0;
    public byte model = 0;
    /**
     * Scratch date that checkDiveDate fills in and turns into a timestamp.
     */
    public DateTime dateTime = new DateTime();
    /**
     * Passed to readDumpFile when test mode reads memory from the dump.
     */
    public int seed = 4;
    /**
     * sendPacket keeps at least 200 ms between the start times of two packets.
     */
    public long lastSendTime = 0L;

    public DiveModeParser(SerialDriver port) {
        super(port);
        setComputerName("Suunto D4, D6, D9");
    }

    @Override
    public boolean isTestMode() {
        return super.isTestMode();
    }

    /**
     * Sends a 4-byte query whose last byte is the XOR of the first three (15^0^0 = 15) and expects
     * an 8-byte reply; once sendWithRetry has removed the echo, byte 3 holds the model code.
     */
    public byte readModel() {
        byte[] command = {15, 0, 0, 15};
        // firmware is cleared here and nothing in the live path sets it again, so the live log
        // shows fw=0x0.
        this.firmware = 0;
        sendWithRetry(command, 4, this.recvBuffer, 8);
        return this.recvBuffer[3];
    }

    /**
     * Packs a memory read request: three fixed bytes, the address high byte first, the byte count,
     * then the XOR of the six bytes before it. Example: address 400 (0x0190) and count 120 (0x78)
     * give bytes 3 and 4 as 0x01 and 0x90, and a checksum of 5^3^0x01^0x90^0x78 = 0xEF.
     */
    public byte[] buildCommand(int addr, byte count) {
        this.cmdBuffer[0] = 5;
        this.cmdBuffer[1] = 0;
        this.cmdBuffer[2] = 3;
        this.cmdBuffer[3] = (byte) ((addr >> 8) & 255);
        this.cmdBuffer[4] = (byte) (addr & 255);
        this.cmdBuffer[5] = count;
        // sendWithRetry checks replies against this same XOR rule.
        this.cmdBuffer[6] = xorChecksum(this.cmdBuffer, 0, 6, (byte) 0);
        return this.cmdBuffer;
    }

    @Override
    public void setAborted(boolean value) {
        this.fastLink = value;
    }

    @Override
    public int downloadDives(int latestDiveTimeStamp) {
        this.pressureFound = false;
        int address;
        int lastBlock;
        if (isTestMode()) {
            openDumpFile("suunto_Dxi_V5.1_200728153840.bin");
            // The first four dump bytes hold the model in byte 0 and a firmware word in bytes 1
            // and 2.
            readDumpFile(this.recvBuffer, 0, 4);
            this.model = this.recvBuffer[0];
            this.firmware = readUInt16(this.recvBuffer, 1);
            this.firmware >>= 8;
            address = 0;
            lastBlock = 1;
            // Reads the header in 120-byte blocks at 0, 120, 240 and 360, so address ends at 480,
            // past the 410-byte header. lastBlock keeps the size of the last read, and a zero from
            // a failed read ends the loop.
            while (address < getHeaderSize() && lastBlock > 0 && !this.port.isFinished()) {
                lastBlock = readMemory(address, this.data, getBlockSize());
                address += getBlockSize();
            }
        } else {
            // DTR is dropped here and raised again at the end. The 1 s pause comes before the
            // flush, so bytes that arrive during the wait are discarded before the first command.
            this.port.setReadTimeout(600);
            this.port.setDtr(false);
            pause(1000);
            this.port.flush();
            this.model = readModel();
            // Writes the four reply bytes starting at the model code, the same four bytes test
            // mode reads back from the start of a dump.
            writeDump(this.recvBuffer, 3, 4);
            log("m=%d fw=0x%X\r\n", Byte.valueOf(this.model), Integer.valueOf(this.firmware));
            address = 0;
            lastBlock = 1;
            while (address < getHeaderSize() && lastBlock > 0 && !this.port.isFinished()) {
                lastBlock = readMemory(address, this.data, getBlockSize());
                address += getBlockSize();
            }
        }
        // The serial number is stored high byte first, unlike the 16-bit ring pointers below,
        // which are stored low byte first.
        int serialOffset = getSerialOffset();
        this.serial = ((this.data[serialOffset] & 255) << 24) + ((this.data[serialOffset + 1] & 255) << 16) + ((this.data[serialOffset + 2] & 255) << 8) + (this.data[serialOffset + 3] & 255);
        // formatDate prints each serial byte as a decimal group, so the name becomes digits only.
        this.computerName = String.valueOf(formatDate(this.serial));
        this.port.getLogger().setMessage(" (" + getModelName(this.model, this.serial) + ")");
        if (!isTestMode() && fullScan) {
            // Continues from address 480, where the header loop stopped, up to the end of memory.
            // The last block is shortened: from 32760 only 6 bytes are read, to reach 32766.
            while (address < getMemorySize() && lastBlock > 0 && !this.port.isFinished()) {
                int bytesToRead = getMemorySize() - address >= getBlockSize() ? getBlockSize() : getMemorySize() - address;
                lastBlock = readMemory(address, this.data, bytesToRead);
                this.port.getLogger().setProgress((address * 100) / getMemorySize());
                writeDump(this.data, address, lastBlock);
                address += getBlockSize();
            }
        }
        // Stays 9500 unless one of the failure branches below replaces it.
        int result = 9500;
        if (lastBlock > 0) {
            // Header bytes 400-401 give the start address of the newest dive and bytes 404-405
            // give its end, both stored low byte first.
            int current = ((this.data[401] & 255) << 8) + (this.data[400] & 255);
            byte header403 = this.data[403];
            byte header402 = this.data[402];
            int end = ((this.data[405] & 255) << 8) + (this.data[404] & 255);
            byte header407 = this.data[407];
            byte header406 = this.data[406];
            // Any dive pointer at or above this size, or at zero, ends the walk.
            int endS = getMemorySize();
            this.port.getLogger().setProgress(0);
            this.bytesRead = 0;
            this.diveCount = 0;
            if (fullScan) {
                int dataIncomplete = 0;
                // Walks from the newest dive to older ones. Each dive's first two bytes point to
                // the dive before it, so the start of one dive becomes the end of the next dive
                // parsed.
                while (current < endS && current > 0 && (isTestMode() || !this.port.isFinished())) {
                    // A dive whose start lies above its end wraps around the ring, which runs from
                    // the header end to the memory end. Example: current 32000 and end 600 give
                    // 32766 + 600 - 410 = 32956, a 956-byte span that parseDive maps back into
                    // memory through wrapIndex.
                    int parseEnd = current > end ? (getMemorySize() + end) - getHeaderSize() : end;
                    logTagged("su1", "s-e 0x%X 0x%X", Integer.valueOf(current), Integer.valueOf(end));
                    parseDive(current, parseEnd);
                    // Adds the dive's length, counting the wrapped part when there is one, so
                    // progress grows with the bytes parsed.
                    dataIncomplete = current > end ? dataIncomplete + (((getMemorySize() - current) + end) - getHeaderSize()) : dataIncomplete + (end - current);
                    this.port.getLogger().setProgress((dataIncomplete * 100) / getMemorySize());
                    int nextDivePointer = wrapIndex(((this.data[wrapIndex(current + 1)] & 255) << 8) + (this.data[wrapIndex(current)] & 255));
                    // A dive that points to itself is the oldest in the chain.
                    if (current == nextDivePointer) {
                        break;
                    }
                    // When the older dive starts above the current one, its end is written as an
                    // unwrapped address past the memory end, so the next pass sees a span that
                    // needs no wrap test.
                    end = current < nextDivePointer ? (getMemorySize() + current) - getHeaderSize() : current;
                    current = nextDivePointer;
                }
            } else {
                int segmentEnd = end;
                while (true) {
                    // In incremental mode only data the walk needs is read, so each dive's bytes
                    // are fetched before they are parsed.
                    if (current >= endS || current <= 0 || (!isTestMode() && this.port.isFinished())) {
                        result = 9509;
                        break;
                    }
                    Log.i("suunto", String.format("start=%X end=%X", Integer.valueOf(current), Integer.valueOf(segmentEnd)));
                    // For a wrapped dive the first read runs only to the end of memory; the part
                    // after the header is read next.
                    int lastEnd = current > segmentEnd ? getMemorySize() : segmentEnd;
                    log(format("s-e 0x%X 0x%X le=0x%X\r\n", Integer.valueOf(current), Integer.valueOf(segmentEnd), Integer.valueOf(lastEnd)));
                    int readSize = 1;
                    int blockAddress = current;
                    // A zero-length read ends this loop. The walk still carries on to the date
                    // check with what has been read so far.
                    while (blockAddress < lastEnd && readSize > 0 && (this.port == null || !this.port.isFinished())) {
                        int blockBytes = lastEnd - blockAddress >= getBlockSize() ? getBlockSize() : lastEnd - blockAddress;
                        readSize = readMemory(blockAddress, this.data, blockBytes);
                        this.bytesRead += readSize;
                        this.port.getLogger().setProgress((this.bytesRead * 100) / getMemorySize());
                        blockAddress += getBlockSize();
                    }
                    // the dive wraps around the end of the ring buffer: read its continuation after the header
                    if (current > segmentEnd) {
                        int wrapAddress = getHeaderSize();
                        int wrapReadSize = 1;
                        while (wrapAddress < segmentEnd && wrapReadSize > 0 && (this.port == null || !this.port.isFinished())) {
                            int wrapBytes = segmentEnd - wrapAddress >= getBlockSize() ? getBlockSize() : segmentEnd - wrapAddress;
                            wrapReadSize = readMemory(wrapAddress, this.data, wrapBytes);
                            this.bytesRead += wrapReadSize;
                            this.port.getLogger().setProgress((this.bytesRead * 100) / getMemorySize());
                            wrapAddress += getBlockSize();
                        }
                        // Unwrapped end, in the same form as the fullScan branch, so checkDiveDate
                        // and parseDive see one continuous span.
                        lastEnd = (getMemorySize() + segmentEnd) - getHeaderSize();
                        log(format("wa s-e 0x%X 0x%X le=0x%X\r\n", Integer.valueOf(current), Integer.valueOf(segmentEnd), Integer.valueOf(lastEnd)));
                    }
                    // -1 means the dive is not newer than latestDiveTimeStamp, or its end is too
                    // small to hold a date. Dives are visited newest first, so every dive after
                    // this one is older as well.
                    if (checkDiveDate(current, lastEnd, latestDiveTimeStamp) == -1) {
                        log("noM st=%d ed=%d sec=%d\r\n", Integer.valueOf(current), Integer.valueOf(lastEnd), Integer.valueOf(latestDiveTimeStamp));
                        break;
                    }
                    // Reads the 16-bit back pointer stored low byte first in the dive's first two
                    // bytes.
                    int nextDivePointer = wrapIndex(((this.data[wrapIndex(current + 1)] & 255) << 8) + (this.data[wrapIndex(current)] & 255));
                    if (current == nextDivePointer) {
                        log("st=%d prv=%d\r\n", Integer.valueOf(current), Integer.valueOf(nextDivePointer));
                        break;
                    } else if (nextDivePointer < end && end < current) {
                        log("st=%d endOfLatest=%d end=%d\r\n", Integer.valueOf(nextDivePointer), Integer.valueOf(end), Integer.valueOf(current));
                        break;
                    } else {
                        // The dive just handled starts where the older dive ends.
                        segmentEnd = current;
                        current = nextDivePointer;
                    }
                }
                // While the log window is open, memory is read again in full so that the dump
                // written below holds every byte and not only the dives that were read.
                if (port.getLogger().isShowing() && !this.port.isFinished()) {
                    int dumpAddress = 0;
                    while (dumpAddress < getMemorySize() && !this.port.isFinished()) {
                        int dumpBytes = getMemorySize() - dumpAddress >= getBlockSize() ? getBlockSize() : getMemorySize() - dumpAddress;
                        readMemory(dumpAddress, this.data, dumpBytes);
                        this.port.getLogger().setProgress((dumpAddress * 100) / getMemorySize());
                        dumpAddress += getBlockSize();
                    }
                }
                // In incremental mode the whole data array is written, including regions that were
                // never read.
                writeDump(this.data, 0, getMemorySize());
            }
        } else {
            result = 9509;
        }
        logTagged("su", "size=%d", Integer.valueOf(dives.size()));
        if (!isTestMode()) {
            this.port.setDtr(true);
        } else {
            closeDumpFile();
        }
        return result;
    }

    @Override
    public boolean isAborted() {
        return this.pressureFound;
    }

    /**
     * Collects up to size bytes from the port. Any read that returns data resets the timeout
     * count; an empty read adds to it and waits 15 ms. The loop ends once size bytes have arrived,
     * after more than getRetryLimit consecutive empty reads (9 with the limit of 8), or when the
     * port reports finished. The result can be shorter than size, and callers compare it against
     * the length they need.
     */
    public int readBytes(byte[] outBuf, int size) {
        int readSize;
        int nTimeouts = 0;
        int totalSize = 0;
        do {
            readSize = this.port.readBytes(this.readBuffer, this.readBuffer.length);
            if (readSize > 0) {
                for (int i = 0; i < readSize; i++) {
                    outBuf[totalSize + i] = this.readBuffer[i];
                }
                totalSize += readSize;
                nTimeouts = 0;
            } else if (readSize == 0) {
                nTimeouts++;
                pause(15);
            }
            if (this.port.isFinished()) {
                break;
            }
        } while (totalSize < size && nTimeouts <= getRetryLimit());
        return totalSize;
    }

    /**
     * Polls in 25 ms steps until 200 ms have passed since the last packet started. It then sets
     * the break line to usesEcho() during the write and 8 ms after it, and sets it back to the
     * opposite value.
     */
    public void sendPacket(byte[] data, int size) {
        while (System.currentTimeMillis() < this.lastSendTime + 200) {
            pause(25);
        }
        this.lastSendTime = System.currentTimeMillis();
        this.port.setBreak(usesEcho());
        this.port.writeBytes(data, size);
        pause(8);
        this.port.setBreak(!usesEcho());
    }

    /**
     * Prints the four bytes of a 32-bit value, highest first, as decimal groups; the last three
     * groups are padded to two digits. Example: bytes 0x12, 0x34, 0x05, 0x06 give "18520506".
     */
    public final String formatDate(int date) {
        return format("%d%02d%02d%02d", Integer.valueOf((date >> 24) & 255), Integer.valueOf((date >> 16) & 255), Integer.valueOf((date >> 8) & 255), Integer.valueOf(date & 255));
    }

    public boolean isInteractive() {
        return false;
    }

    @Override
    public int getInterfaceCode() {
        return 9510;
    }

    @Override
    public int getProgressMax() {
        return this.fastLink ? 1 : 0;
    }

    @Override
    public int getProgress() {
        return 0;
    }

    /**
     * Reads only the dive's date to decide whether the dive is new enough. If it is, the dive is
     * parsed and parseDive's result is returned; -1 tells downloadDives to stop. The offset groups
     * by model code match those in parseDive.
     */
    public final int checkDiveDate(int st, int ed, int latestDiveTimeStamp) {
        int offset;
        if (this.model == 21 || this.model == 28) {
            offset = 27;
        } else if (this.model == 25 || this.model == 26 || this.model == 27 || this.model == 29 || this.model == 30 || this.model == 32) {
            offset = 23;
        } else {
            offset = 21;
        }
        log("nstD st=%d ed=%d offset=%d sec=%d\r\n", Integer.valueOf(st), Integer.valueOf(ed), Integer.valueOf(offset), Integer.valueOf(latestDiveTimeStamp));
        // ed is an address, so this test only rejects ends that lie near the bottom of memory.
        if (ed < offset + 7) {
            return -1;
        }
        // Two date layouts: these models store the year low byte first at the offset, followed by
        // month, day, hour and minute. The other layout stores hour and minute first and puts the
        // year at +3 and +4, the month at +5 and the day at +6. Model 21 shares offset 27 with
        // model 28 but uses the second layout.
        if (this.model == 25 || this.model == 26 || this.model == 27 || this.model == 28 || this.model == 29 || this.model == 30 || this.model == 32) {
            this.dateTime.year = (this.data[wrapIndex(st + offset)] & 255) + ((this.data[wrapIndex((st + offset) + 1)] & 255) << 8);
            this.dateTime.month = this.data[wrapIndex((st + offset) + 2)] & 255;
            this.dateTime.dayOfMonth = this.data[wrapIndex((st + offset) + 3)] & 255;
            this.dateTime.hour = this.data[wrapIndex((st + offset) + 4)] & 255;
            this.dateTime.minute = this.data[wrapIndex((st + offset) + 5)] & 255;
            this.dateTime.second = 0;
        } else {
            this.dateTime.year = (this.data[wrapIndex((st + offset) + 3)] & 255) + ((this.data[wrapIndex((st + offset) + 4)] & 255) << 8);
            this.dateTime.month = this.data[wrapIndex((st + offset) + 5)] & 255;
            this.dateTime.dayOfMonth = this.data[wrapIndex((st + offset) + 6)] & 255;
            this.dateTime.hour = this.data[wrapIndex((st + offset) + 0)] & 255;
            this.dateTime.minute = this.data[wrapIndex((st + offset) + 1)] & 255;
            this.dateTime.second = 0;
        }
        log("%d-%02d-%02d %02d:%02d\r\n", Integer.valueOf(this.dateTime.year), Integer.valueOf(this.dateTime.month), Integer.valueOf(this.dateTime.dayOfMonth), Integer.valueOf(this.dateTime.hour), Integer.valueOf(this.dateTime.minute));
        // A timestamp of 0 accepts every dive. Otherwise a dive stamped at or before the caller's
        // newest known dive stops the walk.
        if (TimeUtil.toTimestamp(this.dateTime) <= latestDiveTimeStamp && latestDiveTimeStamp != 0) {
            return -1;
        }
        return parseDive(st, ed);
    }

    /**
     * XORs size bytes starting at index i into the seed. Used both to build commands and to check
     * replies.
     */
    public byte xorChecksum(byte[] data, int i, int size, byte seed) {
        byte b = seed;
        for (int k = 0; k < size; k++) {
            b ^= data[i + k];
        }
        return b;
    }

    @Override
    public int getHeaderSize() {
        // The ring of dive data starts at this address; wrapped spans resume here after the memory
        // end.
        return 410;
    }

    /**
     * readBytes ends after this many consecutive empty reads plus one.
     */
    public int getRetryLimit() {
        return 8;
    }

    /**
     * Known model codes format their label with the serial number printed by formatDate. An
     * unknown code falls back to the raw model code and the serial as plain integers.
     */
    @Override
    public String getModelName(int modelCode, int dID) {
        String pattern;
        switch (modelCode) {
            case 16:
                pattern = "Vyper2 %s";
                break;
            case 17:
                pattern = "Cobra2 %s";
                break;
            case 18:
                pattern = "D4 %s";
                break;
            case 19:
                pattern = "Vyper Air %s";
                break;
            case 20:
                pattern = "Cobra3 %s";
                break;
            case 21:
                pattern = "HelO2 %s";
                break;
            case 25:
                pattern = "D4i %s";
                break;
            case 26:
                pattern = "D6i %s";
                break;
            case 28:
                pattern = "DX %s";
                break;
            case 29:
                pattern = "Vyper Novo %s";
                break;
            case 30:
                pattern = "Zoop Novo %s";
                break;
            case 32:
                pattern = "D4f %s";
                break;
            case 14:
                pattern = "D9 %s";
                break;
            case 15:
                pattern = "D6 %s";
                break;
            case 27:
                pattern = "D9tx %s";
                break;
            default:
                return format("Model %d, %d", Integer.valueOf(modelCode), Integer.valueOf(dID));
        }
        return format("Suunto " + pattern, formatDate(dID));
    }

    /**
     * The serial number takes header bytes 35 to 38.
     */
    public int getSerialOffset() {
        return 35;
    }

    /**
     * When true, the port returns each command before the reply, so sendWithRetry reads and strips
     * the echo, and sendPacket holds the break line set during writes.
     */
    public boolean usesEcho() {
        return true;
    }

    /**
     * Parses one dive spanning dp to ep, which may be unwrapped addresses past the memory end, so
     * every byte is read through wrapIndex. It returns -22 on malformed data. On success it adds
     * the dive to dives and returns the position where sample parsing stopped.
     */
    public final int parseDive(int dp, int ep) {
        int eventOffset;
        int entOffset;
        DiveRecord d = new DiveRecord();
        d.computer = getModelName(this.model, this.serial);
        // The 32-bit value at dp+5 is stored low byte first. Two specific values change the
        // layouts below for some models.
        int device = ((this.data[wrapIndex(dp + 5)] & 255) << 0) + ((this.data[wrapIndex(dp + 6)] & 255) << 8) + ((this.data[wrapIndex(dp + 7)] & 255) << 16) + ((this.data[wrapIndex(dp + 8)] & 255) << 24);
        if (this.model == 21 || this.model == 28) {
            eventOffset = 27;
        } else if (this.model == 25 || this.model == 26 || this.model == 27 || this.model == 29 || this.model == 30 || this.model == 32) {
            eventOffset = 23;
        } else {
            eventOffset = 21;
        }
        // eventOffset first holds the date offset and is reused further down for the sample
        // configuration table and for event parsing.
        if (ep < eventOffset + 7) {
            return -22;
        }
        if (this.model == 25 || this.model == 26 || this.model == 27 || this.model == 28 || this.model == 29 || this.model == 30 || this.model == 32) {
            d.year = (this.data[wrapIndex(dp + eventOffset)] & 255) + ((this.data[wrapIndex((dp + eventOffset) + 1)] & 255) << 8);
            // Months are stored from 1 and kept here from 0, which is why the log line adds 1
            // back.
            d.month = (this.data[wrapIndex((dp + eventOffset) + 2)] & 255) - 1;
            d.day = this.data[wrapIndex((dp + eventOffset) + 3)] & 255;
            d.hour = this.data[wrapIndex((dp + eventOffset) + 4)] & 255;
            d.minute = this.data[wrapIndex((dp + eventOffset) + 5)] & 255;
        } else {
            d.year = (this.data[wrapIndex((dp + eventOffset) + 3)] & 255) + ((this.data[wrapIndex((dp + eventOffset) + 4)] & 255) << 8);
            d.month = (this.data[wrapIndex((dp + eventOffset) + 5)] & 255) - 1;
            d.day = this.data[wrapIndex((dp + eventOffset) + 6)] & 255;
            d.hour = this.data[wrapIndex((dp + eventOffset) + 0)] & 255;
            d.minute = this.data[wrapIndex((dp + eventOffset) + 1)] & 255;
        }
        this.diveCount++;
        logTagged("su", "gd(%d) %d-%02d-%02d %02d:%02d", Integer.valueOf(this.diveCount), Integer.valueOf(d.year), Integer.valueOf(d.month + 1), Integer.valueOf(d.day), Integer.valueOf(d.hour), Integer.valueOf(d.minute));
        if (this.model == 28) {
            // Surface interval is hours times 60 plus minutes, read as signed bytes. Example: 1
            // and 30 give 90.
            d.surfaceInt = (float) this.data[wrapIndex((dp + eventOffset) + 8)];
            d.surfaceInt = (d.surfaceInt * 60.0f) + ((float) this.data[wrapIndex((dp + eventOffset) + 9)]);
        } else if (this.model == 21) {
            d.surfaceInt = (float) this.data[wrapIndex((dp + eventOffset) + 10)];
            d.surfaceInt = (d.surfaceInt * 60.0f) + ((float) this.data[wrapIndex((dp + eventOffset) + 11)]);
        } else {
            d.surfaceInt = (float) this.data[wrapIndex(dp + 31)];
            d.surfaceInt = (d.surfaceInt * 60.0f) + ((float) this.data[wrapIndex(dp + 31 + 1)]);
        }
        // tankTableOffset is where the gas table starts. Each gas entry takes 6 bytes, and
        // entOffset counts the entries before the sample configuration, which begins at
        // tankTableOffset + entOffset * 6. Example: model 25 with an ordinary device gives 99 + 6
        // = 105.
        int tankTableOffset = 0;
        int tankOffset = 0;
        if (this.model == 21) {
            tankTableOffset = 88;
            tankOffset = 35;
            entOffset = 8;
        } else if (this.model == 25 || this.model == 30 || this.model == 32) {
            tankTableOffset = 99;
            tankOffset = 33;
            if (device == 410140770) {
                tankTableOffset = 107;
            }
            entOffset = 1;
        } else if (this.model == 26 || this.model == 29) {
            tankTableOffset = 99;
            tankOffset = 33;
            if (device == 410140770) {
                tankTableOffset = 107;
            }
            if (device == 410140770 || device == 410108003) {
                entOffset = 3;
            } else {
                entOffset = 2;
            }
        } else if (this.model == 27) {
            tankTableOffset = 139;
            tankOffset = 33;
            entOffset = 8;
        } else if (this.model == 28) {
            // The value 37 is replaced at once by one of the two branches below.
            tankTableOffset = 37;
            if (device == 412237922) {
                tankTableOffset = 199;
            } else {
                tankTableOffset = 197;
            }
            tankOffset = 37;
            entOffset = 11;
        } else {
            tankTableOffset = 37;
            tankOffset = 29;
            entOffset = 3;
        }
        // The byte at tankOffset selects the starting gas: 0 means air at 21% oxygen, and 3 also
        // marks the dive as a freedive.
        int tankId = this.data[wrapIndex(dp + tankOffset)] & 255;
        // The first tank is added both to the dive and to the shared tankList, and count is its
        // 1-based position.
        clearTanks();
        TankInfo tank = new TankLabelFormatter();
        d.tanks.add(tank);
        tankList.add(tank);
        tank.count = d.tanks.size();
        if (tankId == 0) {
            tank.oxygenPercent2 = 21.0f;
        } else if (this.model == 21 || this.model == 25 || this.model == 26 || this.model == 27 || this.model == 28 || this.model == 29 || this.model == 30 || this.model == 32) {
            // Layouts with helium keep oxygen at entry byte 1 and helium at byte 2. The older
            // layout has oxygen only, at byte 0.
            tank.oxygenPercent2 = (float) (this.data[wrapIndex(dp + tankTableOffset + 0 + 1)] & 255);
            tank.heliumPercent = (float) (this.data[wrapIndex(dp + tankTableOffset + 0 + 2)] & 255);
        } else {
            tank.oxygenPercent2 = (float) (this.data[wrapIndex(dp + tankTableOffset + 0 + 0)] & 255);
        }
        if (tankId == 3) {
            d.diveType = DiveRecord.FREEDIVE;
        }
        // Models 18 and the newer codes store a count that is divided by 60 below. For model 21
        // and the default case it is multiplied by 60 first, so the stored value passes through
        // unchanged. Example: 2700 gives 45.0 for model 18 and 2700 otherwise.
        if (this.model == 18) {
            d.duration = (float) (((this.data[wrapIndex(dp + 15 + 1)] & 255) << 8) + (this.data[wrapIndex(dp + 15)] & 255));
        } else if (this.model == 25 || this.model == 26 || this.model == 27 || this.model == 28 || this.model == 29 || this.model == 30 || this.model == 32) {
            d.duration = (float) (((this.data[wrapIndex(dp + 17 + 1)] & 255) << 8) + (this.data[wrapIndex(dp + 17)] & 255));
        } else if (this.model == 21) {
            d.duration = (float) (((this.data[wrapIndex(dp + 17 + 1)] & 255) << 8) + (this.data[wrapIndex(dp + 17)] & 255));
            d.duration *= 60.0f;
        } else {
            d.duration = (float) (((this.data[wrapIndex(dp + 15 + 1)] & 255) << 8) + (this.data[wrapIndex(dp + 15)] & 255));
            d.duration *= 60.0f;
        }
        d.duration /= 60.0f;
        // Stored low byte first in hundredths. Example: 1234 gives 12.34.
        d.maxDepth = (float) (((this.data[wrapIndex(dp + 13 + 1)] & 255) << 8) + (this.data[wrapIndex(dp + 13)] & 255));
        d.maxDepth /= 100.0f;
        if (this.model == 18) {
            eventOffset = 63;
        } else if (this.model == 21 || this.model == 25 || this.model == 26 || this.model == 27 || this.model == 28 || this.model == 29 || this.model == 30 || this.model == 32) {
            eventOffset = tankTableOffset + (entOffset * 6);
        } else {
            eventOffset = 62;
        }
        if (eventOffset + 1 > ep) {
            return -22;
        }
        int tableStart = eventOffset + dp;
        // The first byte of the configuration is the number of sample channels, from 0 to 3, each
        // described by a 3-byte entry two bytes further on.
        int suuntoLogMode = this.data[wrapIndex(tableStart)] & 255;
        if (suuntoLogMode > 3) {
            return -22;
        }
        int[] specified = {1, 2, 4, 5, 10, 50, 100, 1000};
        SampleSpec[] mode = {new SampleSpec(), new SampleSpec(), new SampleSpec()};
        int specStart = tableStart + 2;
        for (int i = 0; i < suuntoLogMode; i++) {
            int entry = specStart + i * 3;
            mode[i].type = this.data[wrapIndex(entry + 0)] & 255;
            mode[i].interval = this.data[wrapIndex(entry + 1)] & 255;
            // Bits 2 to 4 of the third byte select the divisor. Example: 0x0C gives (12 & 31) >> 2
            // = 3, so the divisor is 5.
            mode[i].divisor = specified[(this.data[wrapIndex(entry + 2)] & 31) >> 2];
            // Type 100 is depth and 104 is pressure, both 2 bytes; 116 is a 1-byte signed
            // temperature. Any other type rejects the whole dive.
            switch (mode[i].type) {
                case 100:
                case 104:
                    mode[i].size = 2;
                    break;
                case 116:
                    mode[i].size = 1;
                    break;
                default:
                    return -22;
            }
        }
        int next = specStart + (suuntoLogMode * 3);
        if (next + 5 > ep) {
            return -22;
        }
        // on model 21 a block not starting with 1,0,0 is followed by 12 more bytes
        byte[] marker = {1, 0, 0};
        // Model 21 skips 12 more bytes when the block does not start with the marker.
        if (this.model == 21 && (this.data[wrapIndex(next)] != marker[0] || this.data[wrapIndex(next + 1)] != marker[1] || this.data[wrapIndex(next + 2)] != marker[2])) {
            next += 12;
        }
        // Samples begin 5 bytes after the configuration; bytes 3 and 4 of those 5 give the sample
        // count at which the first event block appears.
        int position = next + 5;
        if (position > ep) {
            return -22;
        }
        int intervalOffset;
        if (this.model == 21 || this.model == 25 || this.model == 26 || this.model == 27 || this.model == 29 || this.model == 30 || this.model == 32) {
            intervalOffset = 34;
        } else if (this.model == 28) {
            intervalOffset = 38;
        } else {
            intervalOffset = 28;
        }
        int interval = this.data[wrapIndex(dp + intervalOffset)] & 255;
        // A zero interval is rejected before it reaches the ascent calculation, which divides by
        // sampleInterval.
        if (interval == 0) {
            return -22;
        }
        this.sampleInterval = interval;
        d.profileInterval = interval;
        int nextEvent = ((this.data[wrapIndex(next + 3 + 1)] & 255) << 8) + ((this.data[wrapIndex(next + 3)] & 255) << 0);
        // Each reading holds its last value between the samples that carry it. -1 means not yet
        // read, and no samples are added until depth has been read.
        double depth = -1.0d;
        double pressure = -1.0d;
        double temp = -1.0d;
        float mintemp = 99.0f;
        int ascentCounter = 0;
        int tankIndex = 0;
        int splogAlarm = 0;
        int sampleCounter = 0;
        float minPressure = 999.0f;
        float maxPressure = 0.0f;
        while (position < ep) {
            for (int spec = 0; spec < suuntoLogMode; spec++) {
                // A channel is read only on samples whose counter is a multiple of its interval.
                // Example: depth at interval 1 and temperature at interval 3 means temperature
                // bytes appear only at samples 0, 3, 6 and so on.
                if (mode[spec].interval != 0 && sampleCounter % mode[spec].interval == 0) {
                    if (mode[spec].size + position > ep) {
                        return -22;
                    }
                    switch (mode[spec].type) {
                        case 100:
                            depth = ((double) (((this.data[wrapIndex(position + 1)] & 255) << 8) + (this.data[wrapIndex(position)] & 255))) / ((double) mode[spec].divisor);
                            break;
                        case 104:
                            pressure = (double) (((this.data[wrapIndex(position + 1)] & 255) << 8) + (this.data[wrapIndex(position)] & 255));
                            // 65535 means no pressure reading. It is left out of the min and max
                            // and recorded as 0 in the sample.
                            if (pressure != 65535.0d) {
                                pressure /= (double) mode[spec].divisor;
                                if (pressure < minPressure) {
                                    minPressure = (float) pressure;
                                }
                                if (pressure > maxPressure) {
                                    maxPressure = (float) pressure;
                                }
                            }
                            break;
                        case 116:
                            temp = ((double) this.data[wrapIndex(position)]) / ((double) mode[spec].divisor);
                            if (temp < mintemp) {
                                mintemp = (float) temp;
                            }
                            if (temp > d.tempSurface) {
                                d.tempSurface = (float) temp;
                            }
                            break;
                        default:
                            return -22;
                    }
                    position += mode[spec].size;
                }
            }
            sampleCounter++;
            int alarm;
            // Event blocks follow the sample whose count matches nextEvent. Events are read one by
            // one until a type 1 event, which links to the next block.
            if (sampleCounter == nextEvent) {
                alarm = 0;
                int eventType;
                do {
                    if (position >= ep) {
                        break;
                    }
                    eventOffset = position + 1;
                    eventType = this.data[wrapIndex(position)] & 255;
                    switch (eventType) {
                        case 1: {
                            position = eventOffset + 4;
                            if (position > ep) {
                                return -22;
                            }
                            int dData = ((this.data[wrapIndex(eventOffset + 1)] & 255) << 8) + (this.data[wrapIndex(eventOffset)] & 255);
                            int dNext = ((this.data[wrapIndex(eventOffset + 3)] & 255) << 8) + (this.data[wrapIndex(eventOffset + 2)] & 255);
                            // The type 1 event must repeat the sample count it was found at. Its
                            // second word is added to give the count of the next block.
                            if (nextEvent != dData) {
                                return -22;
                            }
                            nextEvent += dNext;
                            break;
                        }
                        case 2: {
                            position = eventOffset + 2;
                            if (position > ep) {
                                return -22;
                            }
                            byte dSpeed = this.data[wrapIndex(eventOffset + 0)];
                            byte dPPO2 = this.data[wrapIndex(eventOffset + 1)];
                            break;
                        }
                        case 3: {
                            position = eventOffset + 2;
                            if (position > ep) {
                                return -22;
                            }
                            int dType = this.data[wrapIndex(eventOffset + 0)] & 255;
                            byte dFlags = this.data[wrapIndex(eventOffset + 1)];
                            switch (dType & 127) {
                                case 0:
                                case 1:
                                case 2: {
                                    int highBit = dType & 128;
                                    break;
                                }
                                case 3:
                                    // The high bit clears the flag, and a clear high bit sets it;
                                    // the flag is sent with every later sample's deco entry.
                                    splogAlarm = (dType & 128) == 0 ? 1 : 0;
                                    break;
                                case 4:
                                case 5:
                                case 6:
                                case 9:
                                case 13:
                                case 14:
                                case 17:
                                case 18:
                                    // These codes flag only the current sample as an alarm, since
                                    // alarm is reset for every sample.
                                    alarm = 1;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        case 4: {
                            position = eventOffset + 4;
                            if (position > ep) {
                                return -22;
                            }
                            byte dDuration = this.data[wrapIndex(eventOffset + 0)];
                            int dTime = this.data[wrapIndex(eventOffset + 1)] & 255;
                            byte dMinutes = this.data[wrapIndex(eventOffset + 3)];
                            byte dDepth = this.data[wrapIndex(eventOffset + 2)];
                            // Rounds dTime to whole sample intervals and adds one; the sample
                            // where the countdown reaches zero is marked. Example: interval 10 and
                            // dTime 25 give (5 + 25) / 10 + 1 = 4. The countdown goes to 3 on this
                            // sample and reaches zero three samples later, which is then marked.
                            ascentCounter = ((this.sampleInterval / 2) + dTime) / this.sampleInterval;
                            ascentCounter++;
                            break;
                        }
                        case 5: {
                            position = eventOffset + 2;
                            if (position > ep) {
                                return -22;
                            }
                            int dTank = this.data[wrapIndex(eventOffset + 0)] & 255;
                            byte dChange = this.data[wrapIndex(eventOffset + 1)];
                            // Switches to the tank with this oxygen value and 0 helium, adding a
                            // new tank when findTank returns a negative index.
                            tankIndex = findTank(d, dTank, 0);
                            if (tankIndex < 0) {
                                TankInfo tank2 = new TankLabelFormatter();
                                d.tanks.add(tank2);
                                tankList.add(tank2);
                                tank2.count = d.tanks.size();
                                tank2.oxygenPercent2 = (float) dTank;
                                tank2.heliumPercent = 0.0f;
                                tankIndex = d.tanks.size() - 1;
                            }
                            break;
                        }
                        case 6: {
                            int dSkipSamples = 5;
                            // These models, and model 26 with one particular device value, use
                            // 5-byte gas change events; all others use 4 bytes.
                            if (!(this.model == 28 || this.model == 29 || (this.model == 26 && device == 410140770))) {
                                dSkipSamples = 4;
                            }
                            position = eventOffset + dSkipSamples;
                            if (position > ep) {
                                return -22;
                            }
                            byte dDuration = this.data[wrapIndex(eventOffset + 0)];
                            int helium = this.data[wrapIndex(eventOffset + 1)] & 255;
                            int oxygen = this.data[wrapIndex(eventOffset + 2)] & 255;
                            if (!(this.model == 28 || this.model == 29 || (this.model == 26 && device == 410140770))) {
                                byte dLast = this.data[wrapIndex(eventOffset + 3)];
                            } else {
                                byte dLast = this.data[wrapIndex(eventOffset + 4)];
                            }
                            tankIndex = findTank(d, oxygen, helium);
                            if (tankIndex < 0) {
                                TankInfo tank3 = new TankLabelFormatter();
                                d.tanks.add(tank3);
                                tankList.add(tank3);
                                tank3.count = d.tanks.size();
                                tank3.oxygenPercent2 = (float) oxygen;
                                tank3.heliumPercent = (float) helium;
                                tankIndex = d.tanks.size() - 1;
                            }
                            break;
                        }
                        default:
                            // An unknown event type consumes only its type byte.
                            position = eventOffset;
                            break;
                    }
                } while (eventType != 1);
            } else {
                alarm = 0;
            }
            if (depth >= 0.0d) {
                if (pressure < 0.0d || pressure == 65535.0d) {
                    pressure = 0.0d;
                }
                boolean ascend = false;
                if (ascentCounter > 0) {
                    ascentCounter--;
                    if (ascentCounter == 0) {
                        ascend = true;
                    }
                }
                // Samples are added only once a depth reading exists; depth and temperature are
                // scaled by 10 and pressure likewise.
                addSample(10.0d * depth, false, alarm, ascend ? 99 : 0);
                addSample(temp * 10.0d, 10.0d * pressure, tankIndex);
                addDecoSample(0, 0, splogAlarm != 0 ? 3 : 0);
            }
        }
        d.avgDepth = averageDepth();
        // 99 is the starting value, and the temperature is kept only if at least one reading came
        // in.
        if (mintemp != 99.0f) {
            d.tempBottom = mintemp;
        }
        if (maxPressure != 0.0f) {
            // Start and end pressures come from the highest and lowest valid readings and go on
            // the first tank only.
            this.pressureFound = true;
            tank.startPressure = maxPressure;
        }
        if (minPressure != 999.0f) {
            this.pressureFound = true;
            tank.endPressure = minPressure;
        }
        d.profile = buildProfile();
        d.profile2 = buildProfile2();
        d.profile4 = buildProfile4();
        finishDive(d);
        dives.add(d);
        return position;
    }

    /**
     * Sends cmd and waits for a reply of numberOfBytes bytes, plus size bytes of echo when
     * usesEcho holds. An attempt succeeds when the full length arrives and its first byte matches
     * cmd[0]; with echo that byte is the echoed command. There are at most 16 attempts, 50 ms
     * apart. It returns numberOfBytes when the checksum holds and 0 otherwise.
     */
    public int sendWithRetry(byte[] cmd, int size, byte[] reply, int numberOfBytes) {
        int repliesToRead;
        int retries = 0;
        boolean success = false;
        int resultSize = 0;
        if (usesEcho()) {
            repliesToRead = size + numberOfBytes;
        } else {
            repliesToRead = numberOfBytes;
        }
        do {
            this.port.flush();
            sendPacket(cmd, size);
            // Cleared so that a reply left over from an earlier attempt cannot pass the first-byte
            // test.
            reply[0] = 0;
            resultSize = readBytes(reply, repliesToRead);
            if (cmd.length >= 6) {
                log("c=%02X%02X%02X%02X%02X%02X, cs=%d, ts=%d, rl=%d, t=%d\r\n", Byte.valueOf(cmd[0]), Byte.valueOf(cmd[1]), Byte.valueOf(cmd[2]), Byte.valueOf(cmd[3]), Byte.valueOf(cmd[4]), Byte.valueOf(cmd[5]), Integer.valueOf(size), Integer.valueOf(repliesToRead), Integer.valueOf(resultSize), Integer.valueOf(retries));
            } else if (cmd.length >= 4) {
                log("c=%02X%02X%02X%02X, cs=%d, ts=%d, rl=%d, t=%d\r\n", Byte.valueOf(cmd[0]), Byte.valueOf(cmd[1]), Byte.valueOf(cmd[2]), Byte.valueOf(cmd[3]), Integer.valueOf(size), Integer.valueOf(repliesToRead), Integer.valueOf(resultSize), Integer.valueOf(retries));
            }
            if (resultSize != repliesToRead || reply[0] != cmd[0]) {
                retries++;
                pause(50);
            } else {
                success = true;
            }
        } while (!this.port.isFinished() && !success && retries <= 15);
        if (resultSize != repliesToRead) {
            return 0;
        }
        if (reply[0] != cmd[0]) {
            log("ERR a(0)=%02X c(0)=%02X\r\n", Byte.valueOf(reply[0]), Byte.valueOf(cmd[0]));
            return 0;
        }
        if (usesEcho()) {
            // Moves the reply over the echo, so callers see reply data from index 0.
            copyBytes(reply, size, reply, 0, resultSize - size);
        }
        byte replyByte1 = reply[1];
        byte replyByte2 = reply[2];
        // The last reply byte must equal the XOR of all the bytes before it.
        byte c = reply[numberOfBytes - 1];
        byte ct = xorChecksum(reply, 0, numberOfBytes - 1, (byte) 0);
        log("  crc=%02X, ccrc=%02X\r\n", Byte.valueOf(c), Byte.valueOf(ct));
        if (c != ct) {
            return 0;
        }
        return numberOfBytes;
    }

    @Override
    public String getFilePrefix() {
        return "suunto_Dx_";
    }

    /**
     * Reads len bytes from memory at addr into data at the same offsets. It returns the byte count
     * read, which can be larger than requested, or 0 once any chunk fails.
     */
    public int readMemory(int addr, byte[] data2, int len) {
        if (isTestMode()) {
            return readDumpFile(data2, addr, len, this.seed);
        }
        int readSize = 0;
        // the device answers at least 6 bytes: move the start back to read a full packet
        if (len < 6 && addr >= 6 - len) {
            addr -= 6 - len;
            len = 6;
        }
        while (readSize < len && !this.port.isFinished()) {
            int chunk = len - readSize > getBlockSize() ? getBlockSize() : len - readSize;
            // A reply for chunk bytes is chunk + 7 long: 6 header bytes, the data, and the
            // checksum at the end.
            int ret = sendWithRetry(buildCommand(addr, (byte) chunk), 7, this.recvBuffer, chunk + 7);
            if (ret == 0) {
                readSize = 0;
                break;
            }
            // Copying stops at the memory end, so no byte is written past the last memory address
            // in data.
            for (int i = 0; i < ret - 7 && addr + readSize + i < getMemorySize(); i++) {
                this.data[addr + readSize + i] = this.recvBuffer[i + 6];
            }
            readSize += chunk;
            addr += chunk;
        }
        log("rdM l=%d\r\n", Integer.valueOf(readSize));
        return readSize;
    }

    /**
     * Largest chunk per read command. The header, dive and dump loops all step by this size.
     */
    public int getBlockSize() {
        return 120;
    }

    @Override
    public int getMemorySize() {
        // The ring of dive data runs from getHeaderSize up to this address.
        return 32766;
    }

    public boolean supportsSampling() {
        return true;
    }

    public boolean hasMemoryDump() {
        return true;
    }

    @Override
    public int getBaudRate() {
        return 9600;
    }

    @Override
    public int getPreparationMessageId() {
        return R.string.dlg_preparehwostc2n;
    }

    /**
     * Describes one sample channel from a dive's configuration. type selects depth, pressure or
     * temperature; size is its byte count per reading; interval is how many samples pass between
     * readings; divisor scales the raw value.
     */
    public class SampleSpec {
        public int type;
        public int size;
        public int interval;
        public int divisor;

        public SampleSpec() {
        }
    }
}
