/*
 * Drives a serial dive computer through the OceanicProtocol base and turns its memory image into
 * DiveRecords. getIdentLength sends the start command and then reads and checksums two
 * identification pages. readMemory fetches 16-byte blocks, each carrying its own checksum byte.
 * Both rely on readResponse, which gathers chunks until enough bytes arrive or the retry limit
 * runs out. parseDive decodes the BCD header, the 16-byte trailer and the 8-byte profile records
 * from the data array, converting feet, Fahrenheit and psi into metric units. In test mode, dump
 * files or the firmware image replace the serial port.
 */
package app.dive.computers;

import app.dive.DiveRecord;
import app.dive.TankInfo;
import app.dive.TankLabelFormatter;
import device.transport.SerialDriver;

public class OceanicVtProDriver extends OceanicProtocol {
    public OceanicVtProDriver(SerialDriver serialDriver) {
        super(serialDriver);
        setComputerName("OCEANIC Versa Pro, Pro Plus 2, VT Pro, AERIS Atmos 2, Atmos ai, Elite, SHERWOOD Wisdom");
    }

    @Override
    public int getParity() {
        return 0;
    }

    @Override
    public int getBaudRate() {
        return 9600;
    }

    @Override
    public int getRetryLimit() {
        return 25;
    }

    @Override
    public int getIdentLength() {
        // In test mode the identification comes from a dump file, or is empty when com is 2.
        if (isTestMode()) {
            if (com == 2) {
                return 0;
            }
            if (com == 1) {
                return readDumpFile(this.memoryBuffer, 1, 16) + 1;
            }
            return readDumpFile(this.memoryBuffer, 1, 16, -1) + 1;
        }
        sendStartCommand();
        byte[] command = this.commandBuffer;
        command[0] = -120;
        command[1] = 0;
        // Any failed length, checksum or marker check below ends the ident read with 0.
        int length = readPacketsWithRetry(command, 2, this.memoryBuffer, 9, 1);
        if (length != 9) {
            log("    gV l=%d/%d err1\r\n", Integer.valueOf(length), Integer.valueOf(9));
            return 0;
        }
        // The ninth response byte must equal the nibble checksum of bytes 1 to 8.
        if (this.memoryBuffer[9] != checksum(this.memoryBuffer, 1, 8, (byte) 0)) {
            log("    gV l=%d err2 crc\r\n", Integer.valueOf(length));
            return 0;
        }
        byte[] ident = new byte[17];
        // the identification is read in two pages of eight bytes
        for (int page = 0; page < 2; page++) {
            byte[] pageCommand = this.commandBuffer;
            pageCommand[0] = 114;
            pageCommand[1] = 3;
            // Page 0 requests offset 0 and page 1 requests offset 16.
            int pageOffset = page * 16;
            pageCommand[2] = (byte) pageOffset;
            pageCommand[3] = 0;
            int read = readPacketsWithRetry(pageCommand, 4, this.memoryBuffer, 10, 1);
            if (read != 10) {
                log("    gV l=%d/%d err3\r\n", Integer.valueOf(read), Integer.valueOf(10));
                return 0;
            }
            if (this.memoryBuffer[9] != checksum(this.memoryBuffer, 1, 8, (byte) 0)) {
                log("    gV l=%d err4 crc\r\n", Integer.valueOf(read));
                return 0;
            }
            // Besides the checksum, each page reply must end with the marker byte 81.
            if (this.memoryBuffer[10] != 81) {
                log("    gV l=%d err5\r\n", Integer.valueOf(read));
                return 0;
            }
            // Bytes 1 to 8 of each reply go to ident positions 1 and 9, so ident[0] stays 0 and
            // positions 1 to 16 hold the two pages.
            DiveComputerBase.copyBytes(this.memoryBuffer, 1, ident, pageOffset / 2 + 1, 8);
        }
        // The assembled 17 bytes replace the start of memoryBuffer, where the caller reads them.
        DiveComputerBase.copyBytes(ident, 0, this.memoryBuffer, 0, 17);
        return 17;
    }

    @Override
    public int readMemory(int address, byte[] buffer, int offset, int size) {
        if (isTestMode()) {
            if (com == 2) {
                DiveComputerBase.copyBytes(this.firmImage, address, buffer, offset, size);
                return size;
            }
            if (com == 1) {
                return readDumpFile(buffer, offset, size);
            }
            return readDumpFile(buffer, offset, size, 0);
        }
        if (isTestMode()) {
            try {
                return readDumpFile(buffer, offset, size);
            } catch (Exception ignored) {
            }
        }
        log("rmem2 off=%X, s=%X\r\n", Integer.valueOf(offset), Integer.valueOf(size));
        // The device addresses memory in 16-byte blocks, so an unaligned address or size reads
        // nothing.
        if (address % 16 != 0 || size % 16 != 0) {
            return 0;
        }
        byte[] command = this.commandBuffer;
        command[0] = 52;
        command[1] = 0;
        command[2] = 0;
        command[3] = 0;
        command[4] = 0;
        command[5] = 0;
        int done = 0;
        while (done < size && !this.port.isFinished()) {
            // at most four blocks of 16 bytes per request
            int blocks = (size - done) / 16;
            if (blocks > 4) {
                blocks = 4;
            }
            // Block numbers go out big-endian as an inclusive range; address 0x100 with four
            // blocks requests blocks 16 to 19.
            int firstBlock = address / 16;
            int lastBlock = firstBlock + blocks - 1;
            command[1] = (byte) ((firstBlock >> 8) & 255);
            command[2] = (byte) (firstBlock & 255);
            command[3] = (byte) ((lastBlock >> 8) & 255);
            command[4] = (byte) (lastBlock & 255);
            // Each block returns 16 data bytes followed by one checksum byte.
            int expected = blocks * 17;
            int read = readPacketsWithRetry(command, 6, this.memoryBuffer, expected, 1);
            log("  rmem2 a=%X, o=%X, n=%d, rd=%d\r\n", Integer.valueOf(address), Integer.valueOf(offset),
                    Integer.valueOf(done), Integer.valueOf(read));
            // A short reply or a bad block checksum returns 0, even when earlier blocks were
            // already copied into buffer.
            if (read != expected) {
                return 0;
            }
            int blockIndex = 0;
            int blockStart = 0;
            while (blockIndex < blocks) {
                int checksumIndex = blockStart + 17;
                byte blockChecksum = this.memoryBuffer[checksumIndex];
                int dataStart = blockStart + 1;
                // For block k the data starts at k * 17 + 1 and its checksum sits at k * 17 + 17.
                if (blockChecksum != checksumSum(this.memoryBuffer, dataStart, 16, (byte) 0)) {
                    log("    rmem2 l=%d err1 crc\r\n", Integer.valueOf(read));
                    return 0;
                }
                DiveComputerBase.copyBytes(this.memoryBuffer, dataStart, buffer, offset, 16);
                writeDump(buffer, offset, 16);
                done += 16;
                offset += 16;
                address += 16;
                blockIndex++;
                blockStart = checksumIndex;
            }
        }
        // If the port finishes early, fewer than size bytes are returned.
        return done;
    }

    /**
     * Parses data[start, start + size) into a new DiveRecord appended to
     * DiveComputerBase.dives, and raises maxDataLength to the highest end seen. The return value
     * is always 0. A minute gap in a fixed-interval profile drops the dive.
     */
    @Override
    public int parseDive(int start, int size) {
        log("gD: st=%X, s=%X\r\n", Integer.valueOf(start), Integer.valueOf(size));
        int end = start + size;
        if (end > this.maxDataLength) {
            this.maxDataLength = end;
        }
        DiveRecord diveRecord = new DiveRecord();
        diveRecord.computer = getModelName(this.deviceModelCode, this.diveDateCode);
        int hourIndex = start + 1;
        // Bit 7 of the hour byte is the afternoon flag; the low 7 bits hold the hour.
        boolean afternoon = (this.data[hourIndex] & 128) != 0;
        // Short records take the year from the low nibble of byte 4; longer ones build it from
        // bits of bytes 34 and 35.
        if (size < 40) {
            diveRecord.year = bcd2int(this.data[start + 4] & 15) + 2000;
        } else {
            diveRecord.year = bcd2int(((this.data[start + 32 + 3] & 192) >> 2) + ((this.data[start + 32 + 2] & 240) >> 4)) + 2000;
        }
        diveRecord.month = ((this.data[start + 4] & 240) >> 4) - 1;
        diveRecord.day = bcd2int(this.data[start + 3] & 63);
        diveRecord.hour = bcd2int(this.data[hourIndex] & 127);
        diveRecord.minute = bcd2int(this.data[start] & 255);
        // A 12-hour clock value of 12 becomes 0, and the flag then adds 12, giving 12 for noon.
        diveRecord.hour %= 12;
        if (afternoon) {
            diveRecord.hour += 12;
        }
        // the last 16 bytes of the record hold the dive trailer
        int profileEnd = size - 16;
        int trailer = start + profileEnd;
        // The low 12 bits are depth in feet; multiplying by 0.3048 converts to metres.
        diveRecord.maxDepth = ((float) (DiveComputerBase.readUInt16(this.data, trailer) & 4095)) * 0.3048f;
        int oxygen = this.data[trailer + 3] & 255;
        TankInfo tank = new TankLabelFormatter();
        diveRecord.tanks.add(tank);
        // An oxygen byte of 0 is read as air, 21 percent.
        tank.oxygenPercent2 = oxygen != 0 ? (float) oxygen : 21.0f;
        int interval;
        // Bits 4 to 6 of byte 39 choose the sample interval in seconds; any other code gives 0,
        // meaning records are spread over their minute instead.
        switch ((this.data[start + 39] >> 4) & 7) {
            case 0:
                interval = 2;
                break;
            case 1:
                interval = 15;
                break;
            case 2:
                interval = 30;
                break;
            case 3:
                interval = 60;
                break;
            default:
                interval = 0;
                break;
        }
        diveRecord.profileInterval = interval;
        int pressure;
        // Only these two model codes carry tank pressure, surface interval and trailer
        // temperature.
        if (this.deviceModelCode == 16966 || this.deviceModelCode == 16729) {
            this.hasTankPressure = true;
            int extra = start + 32;
            // The low 12 bits give half the start pressure in psi; this running value is also
            // reduced per sample below.
            pressure = (DiveComputerBase.readUInt16(this.data, extra + 6) & 4095) * 2;
            // psi to bar
            tank.startPressure = (float) (pressure / 14.5036839357197);
            // Surface interval is hours times 60 plus minutes.
            diveRecord.surfaceInt = (float) bcd2int(this.data[extra + 5] & 255);
            diveRecord.surfaceInt *= 60.0f;
            diveRecord.surfaceInt += (float) bcd2int(this.data[extra + 4] & 255);
            tank.endPressure = ((float) (DiveComputerBase.readUInt16(this.data, trailer + 5) & 4095)) * 2.0f;
            tank.endPressure = (float) (tank.endPressure / 14.5036839357197);
            diveRecord.tempBottom = (float) (this.data[trailer + 4] & 255);
            diveRecord.tempBottom -= 32.0f;
            // Fahrenheit to Celsius
            diveRecord.tempBottom = (float) (diveRecord.tempBottom * 0.5555555555555556);
        } else {
            pressure = 0;
        }
        float pressureBar = 0.0f;
        float minTemp = 99.0f;
        resetProfile();
        int lastMinute = 0;
        int offset = 40;
        int time = 0;
        int samplesPerMinute = 0;
        int sampleInMinute = 0;
        int sampleCount = 0;
        while (true) {
            // Profile records are 8 bytes each, starting at offset 40 and ending where the trailer
            // begins.
            int next = offset + 8;
            if (next > profileEnd) {
                break;
            }
            int record = start + offset;
            // All-zero records are skipped and do not advance the minute tracking.
            if (DiveComputerBase.isFilled(this.data, record, 8, 0)) {
                log("pr cont off=%d\r\n", Integer.valueOf(next));
                offset = next;
                continue;
            }
            // Elapsed time is the low nibble of byte 1 as hours plus byte 0 as minutes.
            int elapsedMinutes = bcd2int(this.data[record + 1] & 15) * 60 + bcd2int(this.data[record] & 255);
            logTagged("vtpro", "ts=%d, cur=%d", new Object[]{Integer.valueOf(lastMinute), Integer.valueOf(elapsedMinutes)});
            // samplesPerMinute is 0 before the first record, so the first record always takes one
            // of the branches below.
            if (elapsedMinutes == lastMinute && samplesPerMinute != 0) {
                sampleInMinute++;
            } else if (interval == 0) {
                // count the records that share this minute
                int scan = next;
                samplesPerMinute = 1;
                while (true) {
                    int scanNext = scan + 8;
                    if (scanNext > profileEnd) {
                        break;
                    }
                    int scanRecord = start + scan;
                    if (!DiveComputerBase.isFilled(this.data, scanRecord, 8, 0)) {
                        if (bcd2int(this.data[scanRecord + 1] & 15) * 60 + bcd2int(this.data[scanRecord] & 255) != elapsedMinutes) {
                            break;
                        }
                        samplesPerMinute++;
                    }
                    scan = scanNext;
                }
                sampleInMinute = 0;
            } else {
                // A fixed interval allows 60 / interval samples per minute, for example 30 at 2
                // seconds.
                samplesPerMinute = 60 / interval;
                sampleInMinute = 0;
            }
            if (interval != 0) {
                // A jump of more than one minute ends parsing with 0 and the dive is never added
                // to the list.
                if (elapsedMinutes > lastMinute + 1) {
                    log("gD err1 off=%d\r\n", Integer.valueOf(offset));
                    return 0;
                }
                // Extra records within a full minute are skipped.
                if (sampleInMinute >= samplesPerMinute) {
                    log("gD err2 off=%d\r\n", Integer.valueOf(offset));
                    offset = next;
                    continue;
                }
            }
            if (interval != 0) {
                time += interval;
            } else {
                // Records spread evenly over their minute; the second of four records in minute 3
                // lands at 180 + 2 * 60 / 4 = 210 seconds, and the 0.5 rounds.
                time = (int) ((double) (elapsedMinutes * 60) + (sampleInMinute + 1) * 60.0d / samplesPerMinute + 0.5d);
            }
            float depth = ((float) (this.data[record + 3] & 255)) * 0.3048f;
            float temperature = (float) (((this.data[record + 6] & 255) - 32) * 0.5555555555555556);
            if (temperature < minTemp) {
                minTemp = temperature;
            }
            // The warmest sample becomes the surface temperature and the coldest later replaces
            // tempBottom.
            if (temperature > diveRecord.tempSurface) {
                diveRecord.tempSurface = temperature;
            }
            if (pressure > 0) {
                // pressureBar keeps the value before this sample's consumption is subtracted and
                // is only logged.
                pressureBar = (float) (pressure / 14.5036839357197);
                int consumed;
                if (this.deviceModelCode == 16729) {
                    // Model 16729 uses the low two bits of byte 4 as consumption; the other model
                    // uses the byte divided by 3.
                    consumed = this.data[record + 4] & 3;
                } else {
                    consumed = (this.data[record + 4] & 255) / 3;
                }
                pressure -= consumed;
            }
            log("prD t=%d, d=%f\r\n", Integer.valueOf(time), Float.valueOf(depth));
            log("prD temp=%f, p=%f\r\n", Float.valueOf(temperature), Float.valueOf(pressureBar));
            log("pr  t=%d, off=%d\r\n", Integer.valueOf(time), Integer.valueOf(offset));
            double depthValue = depth * 10.0d;
            addSample(depthValue, false, 0);
            double tempValue = temperature * 10.0f;
            addSample(tempValue, 0.0d, 0);
            sampleCount++;
            // without a fixed interval the sample is repeated for every second up to the current time
            for (; interval == 0 && sampleCount < time; sampleCount++) {
                addSample(depthValue, false, 0);
                addSample(tempValue, 0.0d, 0);
            }
            offset = next;
            lastMinute = elapsedMinutes;
        }
        // A variable-interval profile was filled per second, so its interval becomes 1.
        if (diveRecord.profileInterval == 0) {
            diveRecord.profileInterval = 1;
        }
        diveRecord.avgDepth = averageDepth();
        if (minTemp != 99.0f) {
            diveRecord.tempBottom = minTemp;
        }
        diveRecord.profile = buildProfile();
        diveRecord.profile2 = buildProfile2();
        float seconds = (float) time;
        diveRecord.duration = seconds;
        // time is in seconds, so the duration is stored in minutes.
        diveRecord.duration = seconds / 60.0f;
        DiveComputerBase.dives.add(diveRecord);
        return 0;
    }

    public final void sendStartCommand() {
        byte[] command = this.commandBuffer;
        command[0] = -86;
        command[1] = 0;
        issueCommandAndReceiveResponse(command, 2, this.memoryBuffer, 13, 1, 90);
    }

    @Override
    public void enableInterface(boolean reset) {
        // reset true clears both DTR and break; false sets both.
        this.port.setDtr(!reset);
        this.port.setBreak(!reset);
    }

    @Override
    public int readResponse(byte[] buffer, int offset, int length) {
        int received;
        int total = 0;
        int retries = 0;
        // Reads chunks into buffer at offset + total; retries counts consecutive empty reads and
        // resets on any data.
        do {
            SerialDriver serialDriver = this.port;
            byte[] chunk = this.readBuffer;
            received = serialDriver.readBytes(chunk, chunk.length);
            if (received > 0) {
                for (int i = 0; i < received; i++) {
                    buffer[offset + total + i] = this.readBuffer[i];
                }
                total += received;
                retries = 0;
            } else {
                retries++;
                pause(60);
            }
            // Stops at once when the port finishes, otherwise once length bytes arrive or more
            // than getRetryLimit empty reads have occurred.
            if (this.port.isFinished()) {
                break;
            }
        } while (total < length && retries <= getRetryLimit());
        log("rDatVt il=%d, l=%d, tr=%d %02X%02X%02X\r\n", Integer.valueOf(length), Integer.valueOf(total), Integer.valueOf(retries), Byte.valueOf(buffer[0]), Byte.valueOf(buffer[1]), Byte.valueOf(buffer[2]));
        // The total can be shorter than length, so callers compare it with the size they expect.
        return total;
    }

    // sums the high and low nibbles of every byte
    public final byte checksum(byte[] data, int offset, int length, byte sum) {
        for (int i = 0; i < length; i++) {
            int index = i + offset;
            sum = (byte) (((byte) ((data[index] & 240) >> 4)) + sum + ((byte) (data[index] & 15)));
        }
        return sum;
    }

    @Override
    public String getFilePrefix() {
        return "oceanic_vtp_";
    }
}
