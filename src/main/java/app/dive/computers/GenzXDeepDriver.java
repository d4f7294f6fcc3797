/*
 * Imports a dive from two binary files read out of the LBDATA folder, the summary and the logbook.
 * downloadDives records the newest timestamp already held and scans the folder twice through the
 * base class. filterFile rejects summary files whose start time is not newer than that timestamp.
 * decodeFiles passes each accepted pair to parseSummaryLog, which fills a DiveRecord from fixed
 * summary offsets and rebuilds a depth and temperature profile from the logbook entries. The
 * cutoff in minTimestamp is shared state, so downloadDives must run before filterFile is
 * consulted.
 */
package app.dive.computers;

import app.dive.DiveRecord;
import app.dive.TankInfo;
import app.dive.TankLabelFormatter;
import device.transport.SerialDriver;
import app.alvezo.DateTime;
import app.alvezo.TimeUtil;

import com.brilalix.divemateusb.R;

public class GenzXDeepDriver extends DiveComputerBase {
    public static String logDataDir = "LBDATA";

    public static String logbookFile = "LOGBOOK.BIN";

    public static String summaryFile = "SUMMARY.BIN";
    public boolean cancelled = false;
    public boolean fetchEnabled = true;
    /**
     * Cutoff set by downloadDives and read by filterFile; 0 turns the filter off.
     */
    public int minTimestamp;

    @Override
    public boolean isTestMode() {
        return super.isTestMode();
    }

    @Override
    public int getParity() {
        return 0;
    }

    public int getCapability() {
        return 0;
    }

    @Override
    public String getFilePrefix() {
        return "GenzXDeep_";
    }

    @Override
    public int getBaudRate() {
        return 0;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    public boolean isLegacy() {
        return false;
    }

    public boolean needsReset() {
        return true;
    }

    public boolean needsPin() {
        return false;
    }

    public GenzXDeepDriver(SerialDriver serialDriver) {
        super(serialDriver);
        setComputerName("Genz/XDeep");
    }

    public int getMaxProgress() {
        return 100;
    }

    @Override
    public int getPreparationMessageId() {
        return R.string.dlg_preparehwostc2n;
    }

    @Override
    public void decodeFiles(byte[][] files) {
        // Both files must be present; files[1] is passed as the summary and files[0] as the
        // logbook.
        if (files[0] != null && files[1] != null) {
            parseSummaryLog(files[1], files[0]);
        }
    }

    @Override
    public void setAborted(boolean fetchEnabled) {
        this.fetchEnabled = fetchEnabled;
    }

    @Override
    public int downloadDives(int minTimestamp) {
        // Each download starts uncancelled and applies the new cutoff to every later filterFile
        // call.
        this.cancelled = false;
        this.minTimestamp = minTimestamp;
        String directory = logDataDir;
        if (isTestMode()) {
            directory = getDataDirectory() + "TEST_XDEEP";
        }
        String[] fileNames = {logbookFile, summaryFile};
        this.port.getLogger().setMessage(" (" + getModelName(0, 0) + ")");
        prepareFileList();
        // The first pass only counts the matching files, and that count is passed to the second
        // pass.
        int fileCount = scanFiles(0, directory, fileNames);
        log("found %d files\n", Integer.valueOf(fileCount));
        scanFiles(fileCount, directory, fileNames);
        return 9500;
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    public final String formatNumber(int value) {
        return DiveComputerBase.format("%d", Integer.valueOf(value));
    }

    @Override
    public String getModelName(int model, int version) {
        if (model == 0) {
            return DiveComputerBase.format("Freedom %s", formatNumber(version));
        }
        return DiveComputerBase.format("Model %d, %d", Integer.valueOf(model), Integer.valueOf(version));
    }

    @Override
    public int getProgressMax() {
        // Reports 1 while fetching is enabled and 0 otherwise.
        return this.fetchEnabled ? 1 : 0;
    }

    public final void parseSummaryLog(byte[] summary, byte[] logbook) {
        DiveRecord diveRecord = new DiveRecord();
        DiveComputerBase.dives.add(diveRecord);
        // The summary begins with a 32-bit timestamp; DiveRecord keeps months zero-based, hence
        // the subtraction.
        DateTime dateTime = TimeUtil.toDateTime(DiveComputerBase.readUInt32(summary, 0));
        diveRecord.year = dateTime.year;
        diveRecord.month = dateTime.month - 1;
        diveRecord.day = dateTime.dayOfMonth;
        diveRecord.hour = dateTime.hour;
        diveRecord.minute = dateTime.minute;
        // Raw summary fields are scaled by fixed divisors: the value at offset 4 by 60, depth at 8
        // by 10, and the value at 16 by 60.
        diveRecord.surfaceInt = (float) DiveComputerBase.readUInt32(summary, 4);
        diveRecord.surfaceInt /= 60.0f;
        diveRecord.maxDepth = (float) DiveComputerBase.readUInt16(summary, 8);
        diveRecord.maxDepth /= 10.0f;
        diveRecord.duration = (float) DiveComputerBase.readUInt16(summary, 16);
        diveRecord.duration /= 60.0f;
        // The temperature is stored with an offset of 1000 in tenths, so a raw 1250 gives (1250 -
        // 1000) / 10 = 25.0.
        diveRecord.tempBottom = (float) DiveComputerBase.readUInt16(summary, 18);
        diveRecord.tempBottom -= 1000.0f;
        diveRecord.tempBottom /= 10.0f;
        TankInfo tank = new TankLabelFormatter();
        diveRecord.tanks.add(tank);
        tank.oxygenPercent2 = (float) (summary[24] & 255);
        resetProfile();
        // Samples are emitted only every fifth sample time (see phase below), which matches this
        // 5-unit interval.
        diveRecord.profileInterval = 5;
        // Placeholder temperature, kept until the logbook supplies a type 1 entry.
        double temperature = -300.0d;
        double depth = 0.0d;
        int position = 0;
        // Stops at the end of the logbook or when the port reports it has finished.
        while (position < logbook.length && !this.port.isFinished()) {
            // each entry is a 16-bit sample time followed by a 16-bit value whose low nibble is its type
            int sampleTime = DiveComputerBase.readUInt16(logbook, position);
            int phase;
            do {
                int value = DiveComputerBase.readUInt16(logbook, position + 2);
                // Phase 0 falls on sample times 6, 11, 16 and so on; time 1 is excluded below.
                phase = (sampleTime - 1) % 5;
                int type = value & 15;
                if (type != 0) {
                    if (type != 1) {
                        if (type == 2) {
                            // compass heading, not recorded
                            int heading = value >> 4;
                            if (heading != 4095) {
                                int bearing = heading % 360;
                            }
                        }
                    } else {
                        temperature = (value / 16.0d - 1000.0d) / 10.0d;
                    }
                } else if (sampleTime > 1 && phase == 0) {
                    // The type nibble of a depth entry is 0, so value / 16 is the reading and a
                    // further / 10 scales it; a raw 800 gives 5.0.
                    depth = value / 160.0d;
                }
                position += 4;
            } while (position < logbook.length && sampleTime == DiveComputerBase.readUInt16(logbook, position));
            // One sample per group, only on a phase-0 time with a positive depth; both values are
            // passed in tenths.
            if (sampleTime > 1 && depth > 0.0d && phase == 0) {
                addSample(depth * 10.0d, 0);
                addSample(temperature * 10.0d, 0.0d, 0);
            }
        }
        diveRecord.profile = buildProfile();
        diveRecord.profile2 = buildProfile2();
        diveRecord.avgDepth = averageDepth();
    }

    @Override
    public int filterFile(String name, byte[] data, int length) {
        // Files other than the summary always pass the filter.
        if (!name.toUpperCase().endsWith(summaryFile)) {
            return 0;
        }
        if (length < 4) {
            return -1;
        }
        // 315532800 seconds lie between 1970-01-01 and 1980-01-01
        int startTime = (DiveComputerBase.readUInt32(data, 0) - 315532800) / 60 * 60;
        // A summary starting at or before the cutoff is skipped, unless no cutoff was set.
        int lastTime = this.minTimestamp;
        if (startTime <= lastTime && lastTime != 0) {
            return -1;
        }
        return 0;
    }
}
