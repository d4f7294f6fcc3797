/*
 * Downloads the log memory of a family of wrist dive computers over a serial driver and turns it
 * into DiveRecord objects on the shared DiveComputerBase.dives list. downloadDives reads the
 * 256-byte header, or a dump file in test mode, and uses byte 1 as the model id to size the
 * memory. It then reads the rest in 32-byte blocks and walks records backwards from an end address
 * stored in bytes 107-108. readRecordLength must run before each record is decoded, because it
 * fills the header size, gas mode, sample size, sample count and record length fields that
 * decoding reads. Tank pressure data sets tankDataFound, which isBusy reports.
 */
package app.dive.computers;

import app.dive.DiveRecord;
import app.dive.TankInfo;
import app.dive.TankLabelFormatter;
import device.transport.SerialDriver;

import com.brilalix.divemateusb.R;

public class MaresPuckWristDownloader extends PacketProtocol {
    /**
     * Set when a model 19 or model 4 record is decoded with tank pressures, cleared at the start
     * of each download, and returned by isBusy.
     */
    public boolean tankDataFound = false;
    /**
     * Bytes of device memory to read; replaced per model id in downloadDives and used by
     * getMemorySize as the progress divisor.
     */
    public int bufferSize = 32768;
    /**
     * Model byte from data[1]; selects memory size, header size, sample size and which tank fields
     * are read.
     */
    public int modelId = 0;
    /**
     * Byte just below the extended header of the current record; 0 gives 21% oxygen, 1 reads the
     * oxygen percent from the record.
     */
    public int gasMode = 0;
    /**
     * Length of the current record, or -1 when readRecordLength finds the stored and computed
     * lengths differ; 0, 65535 and -1 end the record walk.
     */
    public int recordLength = 0;
    /**
     * 7 for model 19 or 12 for other models when the AA BB CC marker is present, otherwise 0;
     * every header-relative offset is shifted by it.
     */
    public int headerSize = 0;
    /**
     * Number of profile samples in the current record, from a 16-bit little-endian count.
     */
    public int sampleCount = 0;
    /**
     * Bytes per sample: 2 without an extended header, 3 for model 19 and 5 for other models with
     * one.
     */
    public int sampleSize = 0;

    public MaresPuckWristDownloader(SerialDriver sio) {
        super(sio);
        setComputerName("Mares Puck Wrist, Puck Air, Nemo Wide, Nemo Air");
    }

    public boolean supportsProfile() {
        return true;
    }

    @Override
    public boolean isBusy() {
        return this.tankDataFound;
    }

    @Override
    public String getFilePrefix() {
        return "Mares_Puck_Wrist_";
    }

    @Override
    public int getMemorySize() {
        int size = this.bufferSize;
        // A bufferSize of 0 falls back to 32768, so the progress division in downloadDives never
        // divides by zero.
        return size == 0 ? 32768 : size;
    }

    public boolean supportsDownload() {
        return true;
    }

    @Override
    public int getPreparationMessageId() {
        // A pending port selects the Bluetooth LE preparation message here and interface code 9513
        // in getInterfaceCode; otherwise this class's own message and the parent's code apply.
        return port.isPending() ? R.string.dlg_preparebluetoothle : R.string.dlg_preparemarespuckpro;
    }

    @Override
    public int getInterfaceCode() {
        return port.isPending() ? 9513 : super.getInterfaceCode();
    }

    @Override
    public int getBaudRate() {
        return 38400;
    }

    public int getFlags() {
        return 0;
    }

    public int getProtocolVariant() {
        return 112;
    }

    @Override
    public int downloadDives(int lastTimestamp) {
        // Cleared first so isBusy reflects only tank data from this download.
        this.tankDataFound = false;

        int result = 0;
        // the memory read continues from this address after the header block
        int address = 0;
        if (isTestMode()) {
            // Test mode replays a dump: each 70-byte block is skipped and the 32 bytes after it
            // are copied into data, so data grows 32 bytes per pair until the file ends.
            openDumpFile("Mares_Puck_Wrist_V4.0.3_180517092239.bin");
            byte[] buffer = new byte[80];
            int ofs = 0;
            while (readDumpFile(buffer, 0, 70) > 0) {
                result = readDumpFile(this.data, ofs, 32);
                ofs += 32;
                if (result <= 0) {
                    break;
                }
            }
            closeDumpFile();
            // Forces the success path even if the last dump read came up short.
            result = 1;
        } else {
            // Reads the first 256 bytes in 32-byte blocks, stopping early on a negative result or
            // a finished port; after a full pass address is 256.
            for (; address < 256 && result >= 0 && !port.isFinished(); address += 32) {
                result = readData(address, address, this.data, 32);
            }
        }
        if (result > 0) {
            this.modelId = this.data[1];
            // The serial number is a 24-bit big-endian value in bytes 7 to 9, e.g. 0x01 0x02 0x03
            // gives 66051, and it becomes the computer name.
            int serial = ((this.data[7] & 255) << 16) + ((this.data[8] & 255) << 8) + (this.data[9] & 255);
            this.computerName = format("%d", Integer.valueOf(serial));
            // Memory size per model: 13312 for model 1, 32768 for models 4 and 19, and 16384 for
            // model 7 and any other id.
            switch (this.modelId) {
                case 1:
                    this.bufferSize = 13312;
                    break;
                case 4:
                    this.bufferSize = 32768;
                    break;
                case 7:
                    this.bufferSize = 16384;
                    break;
                case 19:
                    this.bufferSize = 32768;
                    break;
                default:
                    this.bufferSize = 16384;
                    break;
            }
            port.getLogger().setMessage((CharSequence) (" (" + getModelName(this.modelId, serial) + ")"));
            if (!isTestMode()) {
                // Live mode reads from 256 up to bufferSize; progress is address as a percentage
                // of getMemorySize, e.g. address 8192 of 32768 shows 25.
                while (address < this.bufferSize && result >= 0 && !port.isFinished()) {
                    result = readData(address, address, this.data, 32);
                    port.getLogger().setProgress((address * 100) / getMemorySize());
                    address += 32;
                }
                // A failed block read aborts with 9509, the same code returned when the header
                // read fails.
                if (result < 0) {
                    return 9509;
                }
            }
            // dives are stored backwards from this end address
            int recordEnd = ((this.data[108] & 255) << 8) + (this.data[107] & 255);
            // Primes recordLength, which the loop checks before decoding each record.
            this.recordLength = readRecordLength(recordEnd);
            while (true) {
                int length = this.recordLength;
                // 0, 65535 and -1 (a length mismatch from readRecordLength) end the walk, as does
                // a finished port; all of these return 9500.
                if (length == 0 || length == 65535 || length == -1 || port.isFinished()) {
                    return 9500;
                }
                // Recomputes headerSize, sampleCount, sampleSize and gasMode for this record; the
                // return value is not needed because recordLength was already checked.
                readRecordLength(recordEnd);
                DiveRecord d = new DiveRecord();
                d.computer = getModelName(this.modelId, serial);
                d.ticks = this.sampleCount;
                // Dive header fields sit just below the extended header, counted back from
                // recordEnd - headerSize; the year is an offset from 2000 and the month is made
                // zero-based.
                d.year = (this.data[wrapIndex((recordEnd - this.headerSize) - 8)] & 255) + 2000;
                d.month = (this.data[wrapIndex((recordEnd - this.headerSize) - 7)] & 255) - 1;
                d.day = this.data[wrapIndex((recordEnd - this.headerSize) - 6)] & 255;
                d.hour = this.data[wrapIndex((recordEnd - this.headerSize) - 5)] & 255;
                d.minute = this.data[wrapIndex((recordEnd - this.headerSize) - 4)] & 255;
                // Duration is sampleCount times the sample interval over 60, e.g. 90 samples at
                // interval 20 give 30.
                d.duration = this.sampleCount;
                d.duration *= getSampleInterval() / 60.0F;
                // Maximum depth is a 16-bit value in tenths with the high byte at -9, e.g. 0x01
                // and 0x2C read as 300 and become 30.0.
                float depth = ((this.data[wrapIndex((recordEnd - this.headerSize) - 9)] & 255) << 8) + (this.data[wrapIndex((recordEnd - this.headerSize) - 10)] & 255);
                d.maxDepth = depth / 10.0f;
                // A nonzero byte marks fresh water; zero marks salt water.
                d.water = (this.data[wrapIndex((recordEnd - this.headerSize) - 12)] & 255) != 0 ? DiveRecord.WATER_FRESH : DiveRecord.WATER_SALT;
                TankInfo tank = new TankLabelFormatter();
                d.tanks.add(tank);
                // Only models 19 and 4 carry tank data, read relative to recordEnd itself rather
                // than below the extended header.
                if (this.modelId == 19) {
                    this.tankDataFound = true;
                    tank.startPressure = ((this.data[wrapIndex(recordEnd - 6)] & 255) << 8) + (this.data[wrapIndex(recordEnd - 7)] & 255);
                    tank.endPressure = ((this.data[wrapIndex(recordEnd - 4)] & 255) << 8) + (this.data[wrapIndex(recordEnd - 5)] & 255);
                } else if (this.modelId == 4) {
                    this.tankDataFound = true;
                    tank.startPressure = ((this.data[wrapIndex(recordEnd - 7)] & 255) << 8) + (this.data[wrapIndex(recordEnd - 8)] & 255);
                    // Model 4 stores pressures in hundredths, e.g. 20000 becomes 200.0.
                    tank.startPressure /= 100.0f;
                    tank.endPressure = ((this.data[wrapIndex(recordEnd - 5)] & 255) << 8) + (this.data[wrapIndex(recordEnd - 6)] & 255);
                    tank.endPressure /= 100.0f;
                    tank.volume = ((this.data[wrapIndex(recordEnd - 11)] & 255) << 8) + (this.data[wrapIndex(recordEnd - 12)] & 255);
                    tank.volume /= 10.0f;
                    int capacity = ((this.data[wrapIndex(recordEnd - 9)] & 255) << 8) + (this.data[wrapIndex(recordEnd - 10)] & 255);
                    // Volume is rescaled by the stored capacity unless that is 65535; e.g.
                    // capacity 3000 gives 3000 / 14.5036839357197 * 0.035314 ≈ 7.30, and the
                    // volume is divided by that.
                    if (capacity != 65535) {
                        tank.volume = (float) (tank.volume / ((capacity / 14.5036839357197d) * 0.03531400114297867d));
                    }
                    // Model 4 also keeps a byte just below recordEnd, stored as respMinVol.
                    d.respMinVol = this.data[wrapIndex(recordEnd - 4)] & 255;
                }
                d.deco = (this.data[wrapIndex((recordEnd - this.headerSize) - 44)] & 255) != 0 ? 1 : 0;
                int mode = this.gasMode;
                // Gas mode 0 gives 21%, mode 1 reads the oxygen percent from the record, and any
                // other mode sets no oxygenPercent2 here.
                if (mode == 0) {
                    tank.oxygenPercent2 = 21.0f;
                } else if (mode == 1) {
                    tank.oxygenPercent2 = this.data[wrapIndex((recordEnd - this.headerSize) - 43)] & 255;
                }
                // Maximum ppO2 is stored in hundredths, e.g. 140 becomes 1.40.
                d.maxPPO2 = this.data[wrapIndex((recordEnd - this.headerSize) - 42)] & 255;
                d.maxPPO2 /= 100.0f;
                // The byte at offset -11 is stored as the bottom temperature without scaling.
                int tempSurface = this.data[wrapIndex((recordEnd - this.headerSize) - 11)] & 255;
                d.tempBottom = tempSurface;
                DiveComputerBase.dives.add(d);
                // resetProfile runs before this dive's addSample calls, and buildProfile runs
                // after them; that order ties the profile to this record.
                resetProfile();
                // The running pressure for 5-byte samples starts at the tank's start pressure,
                // truncated to a whole number.
                float pressure = (int) tank.startPressure;
                for (int sample = 0; sample < this.sampleCount && !port.isFinished(); sample++) {
                    // Samples start 2 bytes past the record start (recordEnd - recordLength),
                    // after its length word. Each sample holds a little-endian word: bits 0-10 are
                    // depth, bit 12 is an alarm and bits 14-15 are a high ppO2 flag. For example,
                    // 0x1123 gives depth 291 with the alarm set.
                    int value = (this.data[wrapIndex((((this.sampleSize * sample) + recordEnd) - this.recordLength) + 2 + 0)] & 255) + ((this.data[wrapIndex((((this.sampleSize * sample) + recordEnd) - this.recordLength) + 2 + 1)] & 255) << 8);
                    int depth2 = value & 2047;
                    boolean alarm = ((value & 4096) >> 12) != 0;
                    boolean highPPO2 = (value & 49152) != 0;
                    addSample(depth2, alarm, highPPO2 ? 1 : 0);
                    int size = this.sampleSize;
                    // 3-byte samples carry an absolute pressure byte; 5-byte samples carry a drop
                    // subtracted as byte / 3, e.g. byte 6 lowers the pressure by 2. Both are
                    // passed on times 10.
                    if (size == 3) {
                        pressure = this.data[wrapIndex((((this.sampleSize * sample) + recordEnd) - this.recordLength) + 2 + 2)] & 255;
                        addSample(-3000.0d, pressure * 10.0f, 0);
                    } else if (size == 5) {
                        pressure -= (this.data[wrapIndex((((this.sampleSize * sample) + recordEnd) - this.recordLength) + 2 + 2)] & 255) / 3.0f;
                        addSample(-3000.0d, pressure * 10.0f, 0);
                    }
                }
                d.profileInterval = getSampleInterval();
                d.profile = buildProfile();
                d.profile2 = buildProfile2();
                d.avgDepth = averageDepth();
                // Steps back to the previous record, whose end is this record's start.
                recordEnd -= this.recordLength;
                this.recordLength = readRecordLength(recordEnd);
            }
        }
        return 9509;
    }

    /**
     * Reads the layout of the record ending at address into the shared fields and validates it.
     * The computed length headerSize + sampleCount * sampleSize + 55 must equal the little-endian
     * 16-bit length stored at the record's first byte, else -1 is returned. For example, no marker
     * and 90 two-byte samples give 235, so the word at address - 235 must read 235.
     */
    public final int readRecordLength(int address) {
        // length is always 0 here, so the offsets below are relative to address alone.
        this.recordLength = 0;
        int length = this.recordLength;
        this.headerSize = 0;
        // an AA BB CC marker before the address means an extended record header
        if (this.data[wrapIndex((address + length) - 3)] == -86 && this.data[wrapIndex((length + address) - 2)] == -69 && this.data[wrapIndex((length + address) - 1)] == -52) {
            // Model 19 uses a 7-byte extended header; other models use 12 bytes.
            if (this.modelId == 19) {
                this.headerSize = 7;
            } else {
                this.headerSize = 12;
            }
        }
        // The gas mode is the byte right below the extended header, or right below address when
        // there is none.
        this.gasMode = this.data[wrapIndex(((address + this.recordLength) - this.headerSize) - 1)] & 255;
        this.sampleSize = 2;
        if (this.headerSize != 0) {
            if (this.modelId == 19) {
                this.sampleSize = 3;
            } else {
                this.sampleSize = 5;
            }
        }
        // The sample count is little-endian: the low byte is 3 below the header and the high byte
        // 2 below.
        int countHigh = (this.data[wrapIndex(((address + this.recordLength) - this.headerSize) - 3 + 1)] & 255) << 8;
        int header = this.headerSize;
        int count = countHigh + (this.data[wrapIndex(((address + this.recordLength) - header) - 3 + 0)] & 255);
        this.sampleCount = count;
        // Adds 2 bytes for the length word plus 53 bytes after the samples, before the extended
        // header is added.
        int bodyLength = (this.sampleCount * this.sampleSize) + 2 + 53;
        this.recordLength = bodyLength;
        int fullHeader = this.headerSize;
        this.recordLength = fullHeader + bodyLength;
        int computedLength = this.recordLength;
        this.recordLength = 0;
        // An exception while reading leaves recordLength 0, which can't match a computed length of
        // at least 55, so -1 results.
        try {
            this.recordLength = ((this.data[wrapIndex(address - computedLength + 1)] & 255) << 8) + (this.data[wrapIndex(address - computedLength)] & 255);
        } catch (Exception ignored) {
        }
        if (this.recordLength != computedLength) {
            return -1;
        }
        return this.recordLength;
    }

    @Override
    public String getModelName(int appVersionId, int serialNumber) {
        String str;
        switch (appVersionId) {
            case 0:
                str = "Nemo %d";
                break;
            case 1:
                str = "Nemo Wide %d";
                break;
            case 2:
            case 3:
            case 5:
            case 6:
            default:
                return format("Model %d, %d", Integer.valueOf(appVersionId), Integer.valueOf(serialNumber));
            case 4:
                str = "Nemo Air %d";
                break;
            case 7:
                str = "Puck %d";
                break;
            case 17:
                str = "Nemo Excel %d";
                break;
            case 18:
                str = "Nemo Apneist %d";
                break;
            case 19:
                str = "Puck Air %d";
                break;
        }
        return format(str, Integer.valueOf(serialNumber));
    }

    /**
     * Sample spacing used both for duration and for profileInterval.
     */
    public int getSampleInterval() {
        return 20;
    }
}
