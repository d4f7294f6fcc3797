/*
 * Reads dive logs from FIT activity files: it finds the files, decodes each one with the FIT SDK's
 * Decode and MesgBroadcaster, and lets the inner listener fill a DiveRecord as messages stream
 * past. decodeDive resets the per-dive state, and decodeFitStream runs the decoder synchronously,
 * so every callback writes straight into the reader's shared fields. If the read succeeds,
 * finishDive builds the profiles, and the dive is stored only if a diving sport message was seen.
 * Record messages become evenly spaced profile samples, while gas, summary, lap, session and
 * file-id messages set tanks, totals, positions, start time and model name. A summary message arms
 * a dive boundary that the next record closes, and listeners abort a file by throwing
 * FitRuntimeException for non-dive sports or for dives not newer than the last downloaded time.
 */
package app.dive.computers;

import android.util.Log;

import app.dive.DiveRecord;
import app.dive.TankInfo;
import app.dive.TankLabelFormatter;
import app.alvezo.DateTime;
import app.alvezo.GeoPoint;
import app.alvezo.TimeUtil;
import device.transport.PairedDriver;
import device.transport.SerialDriver;


import com.brilalix.divemateusb.R;
import com.garmin.fit.*;

import java.io.ByteArrayInputStream;
import java.util.Calendar;
import java.util.Date;

/**
 * Feeds the base class's dives list, profile builders, logger and port; all decode state sits in
 * fields shared with the inner listener, so decodes on one instance must not overlap.
 */
public class GarminDescentReader extends DiveComputerBase {

    /**
     * Product id taken from the file-id message and passed to describeModel; it starts at 0, which
     * describeModel also maps to Mk1.
     */
    private int mProductCode = 0;
    /**
     * Set through setAborted; when false, getProgressMax reports 0.
     */
    private boolean mEnabled = true;

    /**
     * The broadcaster calls these handlers in file order while the read runs, and they mutate the
     * outer reader directly, so the order of messages in the file decides the result.
     */
    private class DiveMessageListener implements MesgListener, SportMesgListener, DiveSettingsMesgListener, DiveGasMesgListener, DiveSummaryMesgListener, DeviceInfoMesgListener, LapMesgListener,
            FileIdMesgListener,
            SessionMesgListener, RecordMesgListener, ActivityMesgListener {

        /**
         * Matches messages by raw number; field 1 is read as a float, divided by 100 and kept as
         * the current pressure, e.g. a field value of 20000 becomes 200.
         */
        @Override
        public void onMesg(Mesg mesg) {
            if (mesg.getNum() == 319 || mesg.getNum() == 319) {

                mesg.getField(0).getLongValue().longValue();
                mPressure = mesg.getField(1).getFloatValue();

                mPressure /= 100;

                // With no enabled gas message yet, the tank list can be empty; then only mPressure
                // changes, and it still feeds the profile samples.
                if (mTankIndex < mDive.tanks.size()) {
                    TankInfo tank = mDive.tanks.get(mTankIndex);

                    if (tank != null) {
                        // New tanks start with endPressure 999 and startPressure 0, so the first
                        // reading sets both and later ones widen the range.
                        if (mPressure < tank.endPressure)
                            tank.endPressure = mPressure;

                        if (mPressure > tank.startPressure)
                            tank.startPressure = mPressure;
                    }
                }
            }
        }

        @Override
        public void onMesg(SportMesg mesg) {
            short sport = mesg.getSport().getValue();
            short subSport = mesg.getSubSport().getValue();

            // A dive is accepted only when sport equals Sport.DIVING and subSport lies from
            // SINGLE_GAS_DIVING to APNEA_HUNTING or equals SubSport.INVALID. The exception is caught in
            // decodeFitStream, so the file yields no dive.
            if (sport != Sport.DIVING.getValue()
                  || ( (subSport < SubSport.SINGLE_GAS_DIVING.getValue()
                    || subSport > SubSport.APNEA_HUNTING.getValue())
                        && subSport != SubSport.INVALID.getValue())) {
                Log.i("ga", format("ex sport %d/%d", sport, subSport));
                throw new FitRuntimeException("not a dive");
            }

            Log.i("ga", format("sport %d/%d", sport, subSport));

            // decodeDive stores a dive only when this flag is set, so a file that has no sport
            // message decodes but adds nothing.
            mDiveDetected = true;

            // Apnea sub-sports mark the record as a freedive; this makes each summary/record
            // boundary start a new DiveRecord.
            if (subSport == SubSport.APNEA_DIVING.getValue() || subSport == SubSport.APNEA_HUNTING.getValue())
                mDive.diveType = DiveRecord.FREEDIVE;

            // INVALID passes the sport check, and this flag gives tanks created afterwards
            // tankConfig 3 until resetDiveState clears it.
            if (subSport == SubSport.INVALID.getValue())
                mSportInvalid = true;
        }

        /**
         * Only logs the activity type; no dive state changes here.
         */
        @Override
        public void onMesg(ActivityMesg mesg) {
            Activity act = mesg.getType();

            if (act != null) {
                Log.i("ga", format("mesg act=%s", Activity.getStringFromValue(act)));
            }
        }

        @Override
        public void onMesg(DiveSettingsMesg mesg) {
            // Water types other than salt or fresh leave mDive.water as it was.
            if (mesg.getWaterType() != null) {
                short water = mesg.getWaterType().getValue();

                if (water == WaterType.SALT.getValue())
                    mDive.water = DiveRecord.WATER_SALT;
                else if (water == WaterType.FRESH.getValue())
                    mDive.water = DiveRecord.WATER_FRESH;
            }
        }

        @Override
        public void onMesg(DiveGasMesg mesg) {
            // Missing fields default to 21% oxygen and 0% helium, so a message without a mix
            // counts as air.
            short gasA = 21;
            if (mesg.getOxygenContent() != null)
                gasA = (short) mesg.getOxygenContent();

            short gasB = 0;
            if (mesg.getHeliumContent() != null)
                gasB = (short) mesg.getHeliumContent();

            // Gases that are disabled or have no status are dropped before any tank lookup, so
            // they never create or select a tank.
            if (mesg.getStatus() == null || mesg.getStatus() != DiveGasStatus.ENABLED)
                return;

            boolean found = false;

            // A repeated mix reuses the existing tank and only switches mTankIndex, which routes
            // later pressure readings and profile samples to that tank.
            for (int i = 0; i < mDive.tanks.size(); i++) {
                TankInfo t = mDive.tanks.get(i);

                if (t.oxygenPercent2 == gasA && t.heliumPercent == gasB) {
                    mTankIndex = i;
                    found = true;
                    break;
                }
            }

            if (!found) {
                TankInfo gas = new TankLabelFormatter();

                // The new tank's index is the list size before adding, and count is its one-based
                // position; with two tanks already listed, the new one gets index 2 and count 3.
                mTankIndex = mDive.tanks.size();

                gas.count = mTankIndex + 1;
                gas.oxygenPercent2 = gasA;
                gas.heliumPercent = gasB;
                gas.startPressure = 0f;
                gas.endPressure = 999f;

                if (mSportInvalid)
                    gas.tankConfig = 3;

                mDive.tanks.add(gas);
                tankList.add(gas);
            }
        }

        @Override
        public void onMesg(DiveSummaryMesg mesg) {
            // Summary values come in seconds and are stored as float minutes, e.g. a bottom time
            // of 2700 becomes a duration of 45.0.
            if (mesg.getSurfaceInterval() != null)
                mDive.surfaceInt = mesg.getSurfaceInterval() /60f;
            if (mesg.getMaxDepth() != null)
                mDive.maxDepth = mesg.getMaxDepth();
            if (mesg.getAvgDepth() != null)
                mDive.avgDepth = mesg.getAvgDepth();
            if (mesg.getBottomTime() != null)
                mDive.duration = (mesg.getBottomTime()) / 60f;
            // Arms a dive boundary: the next record message finishes and stores the current dive
            // before it handles its own data.
            mSampleCount = 1;
        }

        @Override
        public void onMesg(DeviceInfoMesg mesg) {
            mesg.getTimestamp();
        }

        @Override
        public void onMesg(LapMesg mesg) {
            // Both points are cleared first, so a lap supplies only the positions it carries;
            // record messages handled later can still overwrite them.
            mDive.tpDescent = null;
            mDive.tpAscent = null;

            if (mesg.getTimestamp() != null) {
                long timestamp = mesg.getTimestamp().getTimestamp();
                long time = timestamp - mStartTime;
            }

            mesg.getStartTime();

            if (mesg.getStartPositionLat() != null) {
                // semicircles to degrees
                double lat = mesg.getStartPositionLat();
                // Example: 2^30 semicircles / 2^31 = 0.5, times 180 gives 90 degrees, which
                // becomes about 157079632 after the radians * 1e8 scaling below.
                lat /= 0x80000000L;
                lat *= 180;

                if (mDive.tpDescent == null)
                    mDive.tpDescent = new GeoPoint();

                // stored as radians * 1e8
                mDive.tpDescent.latitude = (int) (lat * 1.7453292519943295E6);
            }

            if (mesg.getStartPositionLong() != null) {
                double lon = mesg.getStartPositionLong();
                lon /= 0x80000000L;
                lon *= 180;

                if (mDive.tpDescent == null)
                    mDive.tpDescent = new GeoPoint();

                mDive.tpDescent.longitude = (int) (lon * 1.7453292519943295E6);
            }

            if (mesg.getEndPositionLat() != null) {
                double lat = mesg.getEndPositionLat();
                lat /= 0x80000000L;
                lat *= 180;

                if (mDive.tpAscent == null)
                    mDive.tpAscent = new GeoPoint();

                mDive.tpAscent.latitude = (int) (lat * 1.7453292519943295E6);
            }
            if (mesg.getEndPositionLong() != null) {
                double lon = mesg.getEndPositionLong();
                lon /= 0x80000000L;
                lon *= 180;

                if (mDive.tpAscent == null)
                    mDive.tpAscent = new GeoPoint();

                mDive.tpAscent.longitude = (int) (lon * 1.7453292519943295E6);
            }
        }

        @Override
        public void onMesg(FileIdMesg mesg) {
            if (mesg.getType() != null)
                Log.i("ga", format("   Type: %d", mesg.getType().getValue()));

            if (mesg.getManufacturer() != null)
                Log.i("ga", format("   Manufacturer: %d", mesg.getManufacturer()));

            // Product is read before the serial number in this handler because describeModel needs
            // mProductCode when the serial arrives.
            if (mesg.getProduct() != null) {
                mProductCode = mesg.getProduct();
                Log.i("ga", format("   Product: %d", mProductCode));
            }

            if (mesg.getGarminProduct() != null) {
                Log.i("ga", format("   Garmin Product: %d", mesg.getGarminProduct()));
            }

            if (mesg.getSerialNumber() != null) {
                long serial = mesg.getSerialNumber();
                mDive.computer = describeModel(mProductCode, serial);
                // The same model text also goes to the port's logger as a parenthesised suffix
                // when a port exists.
                if (port != null)
                    port.getLogger().setMessage((CharSequence) (" ("+describeModel(mProductCode, serial)+")"));
            }

            if (mesg.getNumber() != null)
                Log.i("ga", format("   Number: %d", mesg.getNumber()));
        }

        @Override
        public void onMesg(SessionMesg mesg) {
            // A freedive's first dive gets session number 1; startNewDive counts upward from it.
            if (mDive.diveType == DiveRecord.FREEDIVE && mDive.diveNumInSession == 0)
                mDive.diveNumInSession = 1;

            if (mesg.getStartTime() != null) {
                Date date = mesg.getStartTime().getDate();

                log(format("   FD Timestamp: %s", mesg.getTimestamp().toString()));

                // mCalendar comes from Calendar.getInstance, so the date fields are in the
                // device's default time zone.
                mCalendar.setTime(date);

                DateTime dateTime = new DateTime();
                dateTime.year = mDive.year = mCalendar.get(Calendar.YEAR);
                // mDive.month keeps Calendar's zero-based month, while DateTime gets the one-based
                // month; March is 2 in the record and 3 in the timestamp.
                dateTime.month = (mDive.month = mCalendar.get(Calendar.MONTH)) + 1;
                dateTime.dayOfMonth = mDive.day = mCalendar.get(Calendar.DAY_OF_MONTH);

                dateTime.hour = mDive.hour = mCalendar.get(Calendar.HOUR_OF_DAY);
                dateTime.minute = mDive.minute = mCalendar.get(Calendar.MINUTE);
                dateTime.second = mDive.second = mCalendar.get(Calendar.SECOND);

                int timestamp = TimeUtil.toTimestamp(dateTime);

                // A start at or before the last downloaded dive throws, which ends the whole
                // file's read; a lastDiveTime of 0 turns the check off.
                if (mLastDiveTime > 0 && timestamp <= mLastDiveTime)
                    throw new FitRuntimeException("previous dive");
            }
        }

        @Override
        public void onMesg(RecordMesg mesg) {
            // mSampleCount is non-zero only after a summary; the dive that summary closed is
            // finished and added here, and finishDive resets the count, so this runs once per
            // summary.
            if (mSampleCount > 0) {
                finishDive();

                dives.add(mDive);

                // Freedives go on in a fresh DiveRecord that inherits session number plus one,
                // type, water and computer; other dive types keep filling the same record.
                if (mDive.diveType == DiveRecord.FREEDIVE)
                    startNewDive();
            }

            long timestamp = 0;
            long time = 0;
            long timeFromRef = 0;

            if (mesg.getTimestamp() != null) {
                // resetDiveState sets mStartTime to -1, so the first timestamped record of each
                // dive sets its start time and date fields and repeats the previous-dive check.
                if (mStartTime < 0) {
                    mStartTime = mesg.getTimestamp().getTimestamp();

                    Date date = mesg.getTimestamp().getDate();

                    Log.i("ga", format("   Timestamp: %s", mesg.getTimestamp().toString()));
                    log(format("   Timestamp: %s", mesg.getTimestamp().toString()));

                    mCalendar.setTime(date);

                    DateTime dateTime = new DateTime();
                    dateTime.year = mDive.year = mCalendar.get(Calendar.YEAR);
                    dateTime.month = (mDive.month = mCalendar.get(Calendar.MONTH)) + 1;
                    dateTime.dayOfMonth = mDive.day = mCalendar.get(Calendar.DAY_OF_MONTH);

                    dateTime.hour = mDive.hour = mCalendar.get(Calendar.HOUR_OF_DAY);
                    dateTime.minute = mDive.minute = mCalendar.get(Calendar.MINUTE);
                    dateTime.second = mDive.second = mCalendar.get(Calendar.SECOND);

                    int t = TimeUtil.toTimestamp(dateTime);

                    if (mLastDiveTime > 0 && t <= mLastDiveTime)
                        throw new FitRuntimeException("previous dive");
                }

                // mReferenceTime is reset only per file, in decodeDive, so timeFromRef spans the
                // whole file while time restarts with each dive.
                if (mReferenceTime < 0)
                    mReferenceTime = mesg.getTimestamp().getTimestamp();

                timestamp = mesg.getTimestamp().getTimestamp();
                time = timestamp - mStartTime;
                timeFromRef = mesg.getTimestamp().getTimestamp() - mReferenceTime;
            }

            mesg.getTimestamp();

            // Each file gets a progress share of 100 / file count, at least 1; p rises one point
            // per 30 seconds of file time divided by file count, capped at that share. With 4
            // files and 600 seconds in: 600*100/3000/4 = 5, capped at mSessionIndex + 25.
            int percent = 100 / mFileCount;

            if (percent == 0)
                percent = 1;

            int p = mSessionIndex + (int)(timeFromRef * 100 / 3000 / mFileCount);

            if (p > mSessionIndex + percent)
                p = mSessionIndex + percent;

            if (port != null)
                port.getLogger().setProgress(p);

            if (mesg.getDepth() != null) {
                mDepth = mesg.getDepth();
            }

            if (mesg.getTemperature() != null) {
                mTemperature = mesg.getTemperature();

                // tempBottom starts at the 99 sentinel, so the first reading lowers it;
                // tempSurface keeps the highest reading.
                if (mTemperature < mDive.tempBottom)
                    mDive.tempBottom = mTemperature;

                if (mTemperature > mDive.tempSurface)
                    mDive.tempSurface = mTemperature;
            }

            if (mesg.getHeartRate() != null) {
                mHeartRate = (int) mesg.getHeartRate();

                // minHeartRate starts at the 300 sentinel, so the first reading replaces it.
                if (mHeartRate < mDive.minHeartRate)
                    mDive.minHeartRate = mHeartRate;

                if (mHeartRate > mDive.maxHeartRate)
                    mDive.maxHeartRate = mHeartRate;
            }

            // A position counts only when both coordinates are present; the first fix becomes the
            // descent point unless a lap already set one, and each later fix overwrites the ascent
            // point, which ends as the last fix.
            if (mesg.getPositionLat() != null && mesg.getPositionLong() != null) {
                double lat = mesg.getPositionLat();
                lat /= 0x80000000L;
                lat *= 180;

                double lon = mesg.getPositionLong();
                lon /= 0x80000000L;
                lon *= 180;

                if (mDive.tpDescent == null) {
                    mDive.tpDescent = new GeoPoint();
                    mDive.tpDescent.latitude = (int) (lat * 1.7453292519943295E6);
                    mDive.tpDescent.longitude = (int) (lon * 1.7453292519943295E6);
                } else {
                    if (mDive.tpAscent == null)
                        mDive.tpAscent = new GeoPoint();

                    mDive.tpAscent.latitude = (int) (lat * 1.7453292519943295E6);
                    mDive.tpAscent.longitude = (int) (lon * 1.7453292519943295E6);
                }
            }

            if (mesg.getAscentRate() != null)
                mAscentRate = mesg.getAscentRate();

            // Seconds are truncated to whole minutes, e.g. an NDL of 150 gives 2.
            if (mesg.getNdlTime() != null)
                mNoDecoTime = (int) (mesg.getNdlTime() / 60);

            // Cleared on every record so an earlier stop time is not carried forward; time to
            // surface is used only when there is no non-zero next-stop time, e.g. 330 seconds
            // gives 5.
            mDecoTime = 0;

            if (mesg.getNextStopTime() != null)
                mDecoTime = (int) (mesg.getNextStopTime() / 60);

            if (mDecoTime == 0) {
                if (mesg.getTimeToSurface() != null)
                    mDecoTime = (int) (mesg.getTimeToSurface() / 60);
            }

            // On a dive's first record mNextSampleTime is -1; starting one interval before the
            // current time makes the loop emit exactly one sample for that record.
            if (mNextSampleTime < 0) {
                mNextSampleTime = time - getProfileInterval();
            }

            // fill the profile up to the current record at the profile interval
            for(long t = mNextSampleTime; t < time; t += getProfileInterval()) {
                // Each step up to this record repeats the current values, so a five-second gap at
                // interval 1 gives five identical samples; depth, temperature and pressure are
                // scaled by ten. The heart-rate sum counts 0 for samples taken before any
                // heart-rate reading.
                addSample(mDepth * 10.0, 0);
                addSample(mTemperature * 10, mPressure * 10, mTankIndex);
                addPressureSample(0, 0, mHeartRate);
                addDecoSample(mDecoTime, mNoDecoTime, (int) mAscentRate);

                mHeartRateSum += mHeartRate;
                mHeartRateSamples++;
            }

            // The next record resumes from this time, so each second is emitted once while
            // timestamps keep increasing.
            mNextSampleTime = time;
        }
    }

    public GarminDescentReader(SerialDriver serialDriver) {
        super(serialDriver);

        setComputerName("GarminDescentMk1");

        // This shared Calendar turns FIT timestamps into the dive's date and time fields.
        mCalendar = Calendar.getInstance();

        DateTime startTime = new DateTime();
        startTime.year = 2000;
        startTime.month = 1 - 1;
        startTime.dayOfMonth = 1;
        startTime.hour = startTime.minute = startTime.second = 0;
        TimeUtil.toTimestamp(startTime);
    }

    @Override
    public boolean isTestMode() {
        return super.isTestMode();
    }

    public boolean usesMtpTransfer() {
        // A pending port means dives come through the MTP data path; needsPreparation returns the
        // opposite.
        return port.isPending();
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    public boolean isDownloadable() {
        return true;
    }

    public int getDownloadMode() {
        return 0;
    }

    @Override
    public int getPreparationMessageId() {
        return R.string.dlg_preparemaresmatrix;
    }

    private boolean mDiveDetected = false;

    public int findDiveFiles() {
        String path;

        // Test mode reads from the data directory's Mk1 folder; otherwise it reads from
        // Garmin/Activity, matching .FIT files.
        if (isTestMode())
            path = getDataDirectory() + "Mk1";
        else
            path = "Garmin/Activity";

        String[] supported = { ".FIT" };

        // With an active paired driver, listing is handed to openWithPort and the method returns
        // at once; a negative result is only logged.
        if (!isTestMode() && port instanceof PairedDriver) {
            if (((PairedDriver)port).isPrimaryActive()){
                int r = ((PairedDriver)port).openWithPort(this, 0, path, supported);

                log("mtp r=%d\n", r);
                if (r < 0)
                    log("error %d\n", r);
                return 9500;
            }
        }

        prepareFileList();

        // The first scan's result becomes mFileCount, the divisor for record progress; the second
        // scan is passed that count.
        mFileCount = scanFiles(0, path, supported);

        log("found %d files\n", mFileCount);

        scanFiles(mFileCount, path, supported);

        return 9500;
    }

    private DiveRecord mDive;
    private float mDepth, mTemperature;
    /**
     * FIT timestamp seconds: the first record of the current dive, the first record of the file,
     * and the next profile time to emit; -1 means not yet set.
     */
    private long mStartTime, mReferenceTime, mNextSampleTime;
    private Calendar mCalendar;
    private int mNoDecoTime;
    private int mDecoTime;
    private float mPressure;
    private int mHeartRate;
    private int mHeartRateSum;
    private int mHeartRateSamples;
    private float mAscentRate;
    private int mTankIndex;
    /**
     * Start time of the newest dive already downloaded, compared with each dive's local start; 0
     * or less disables skipping.
     */
    private int mLastDiveTime;

    /**
     * Profile spacing in seconds of record time; finishDive copies it onto each dive.
     */
    private int mProfileInterval = 1;

    private boolean mSportInvalid = false;

    /**
     * Non-zero only between a summary message and the next record message.
     */
    private int mSampleCount = 0;

    /**
     * Progress base for the current file; -1 until setSessionIndex sets it.
     */
    private int mSessionIndex = -1;

    @Override
    public int getInterfaceCode() {
        return 9510;
    }

    public boolean supportsProfile() {
        return true;
    }

    @Override
    public boolean needsPreparation() {
        return !port.isPending();
    }

    /**
     * Divides progress per file in record handling; starts at 1 and is replaced by the count
     * findDiveFiles gets from scanFiles.
     */
    private int mFileCount = 1;

    public boolean isMultiDive() {
        return true;
    }

    public int getFileOffset() {
        return 0;
    }

    @Override
    public String getFilePrefix() {
        return "Garmin_";
    }

    public int getFirstFileIndex() {
        return 0;
    }

    @Override
    public int downloadDives(int lastDiveTime) {
        // Kept so listeners can skip dives that are not newer than this time.
        mLastDiveTime = lastDiveTime;
        mSessionIndex = -1;

        return usesMtpTransfer() ? getMtpDataType() : findDiveFiles();
    }

    /**
     * Maps product 0 and 2859 to Mk1 and 3258 to Mk2, with the serial appended; e.g. (3258, 12345)
     * gives "Descent Mk2 12345", and an unknown id 100 gives "Model 100, 12345".
     */
    public String describeModel(int productId, long serial) {
        switch (productId) {
            case 0:
            case 2859:
                return format ("Descent Mk1 %s", formatTimestamp(serial));
            case 3258:
                return format ("Descent Mk2 %s", formatTimestamp(serial));
            default:
                return format ("Model %d, %d", productId, serial);
        }
    }

    /**
     * Returns the serial as a decimal string, with no date conversion.
     */
    private String formatTimestamp(long serial) {
        return format("%d",serial);
    }

    public int getMtpDataType() {
        return 9509;
    }

    /**
     * Called between freedives in one file; resetDiveState then clears samples and sentinels, and
     * mStartTime -1 makes the next record set the new dive's start.
     */
    private void startNewDive() {

        DiveRecord previous = mDive;


        DiveRecord dive = new DiveRecord();

        dive.diveNumInSession = previous.diveNumInSession + 1;
        dive.diveType = previous.diveType;
        dive.water = previous.water;

        dive.computer = previous.computer;

        mDive = dive;

        resetDiveState();
    }

    private void finishDive() {
        // Sentinels left from resetDiveState mean no reading arrived, so they become 0; the
        // average uses integer division, e.g. 1450 over 20 samples gives 72.
        if (mDive.tempBottom == 99f)
           mDive.tempBottom = 0;
        if (mDive.minHeartRate == 300)
           mDive.minHeartRate = 0;
        mDive.avgHeartRate = mHeartRateSamples > 0 ? mHeartRateSum / mHeartRateSamples : 0;

        mDive.profileInterval = mProfileInterval;

        mDive.profile = buildProfile();
        mDive.profile2 = buildProfile2();
        if (hasProfile3())
            mDive.profile3 = buildProfile3();
        if (hasProfile4())
            mDive.profile4 = buildProfile4();

        // The profiles must be built before the dive goes to the base class's finishDive.
        finishDive(mDive);

        mSampleCount = 0;
    }

    int getProfileInterval() {
        return mProfileInterval;
    }

    private void resetDiveState() {
        // The high sentinels let the first reading replace the minimum; mTankIndex 0 sends
        // pressure samples to the first tank until a gas message switches it.
        mDive.tempBottom = 99f;
        mDive.minHeartRate = 300;
        mDepth = 0f;
        mTemperature = 0f;
        mPressure = 0f;
        mHeartRate = 0;
        mHeartRateSum = 0;
        mHeartRateSamples = 0;
        mAscentRate = 0f;
        mNoDecoTime = 0;
        mDecoTime = 0;
        mStartTime = -1;
        mNextSampleTime = -1;

        mTankIndex = 0;

        resetProfile();
        mSampleCount = 0;
        mSportInvalid = false;
    }

    /**
     * Registers the single listener once for each message interface it should receive, then
     * decodes the byte range synchronously; true means a read finished, on the first try or after
     * one retry.
     */
    private boolean decodeFitStream(byte[] content, int index, int length) {
        boolean success = false;

        Decode m_decode = new Decode();

        MesgBroadcaster m_messageBroadcaster = new MesgBroadcaster(m_decode);

        DiveMessageListener m_listener = new DiveMessageListener();

        m_messageBroadcaster.addListener((MesgListener) m_listener);
        m_messageBroadcaster.addListener((SportMesgListener) m_listener);
        m_messageBroadcaster.addListener((DiveSettingsMesgListener) m_listener);
        m_messageBroadcaster.addListener((DiveGasMesgListener) m_listener);
        m_messageBroadcaster.addListener((DiveSummaryMesgListener) m_listener);
        m_messageBroadcaster.addListener((DeviceInfoMesgListener) m_listener);
        m_messageBroadcaster.addListener((FileIdMesgListener) m_listener);
        m_messageBroadcaster.addListener((LapMesgListener) m_listener);
        m_messageBroadcaster.addListener((SessionMesgListener) m_listener);
        m_messageBroadcaster.addListener((RecordMesgListener) m_listener);

        try {
            // Exceptions thrown by listeners, such as "not a dive" or "previous dive", surface
            // here and end the read.
            m_decode.read(new ByteArrayInputStream(content, index, length), m_messageBroadcaster, m_messageBroadcaster);

            success = true;
        }
        catch (FitRuntimeException e) {
            // A dive created by this retry is stored like one from the first read, because
            // success is set when the retry completes.
            if(m_decode.getInvalidFileDataSize()) {
                try {
                    m_decode.nextFile();
                    m_decode.read(new ByteArrayInputStream(content, index, length), m_messageBroadcaster, m_messageBroadcaster);

                    success = true;
                }
                catch (FitRuntimeException e2) {
                    Log.i("ga", "Exception decoding file: ");
                    Log.i("ga", e2.getMessage());
                }
            }
            else {
                Log.i("ga", "Exception decoding file: ");
                Log.i("ga", e.getMessage());
            }
        }

        return success;
    }

    @Override
    public void decodeFiles(byte[][] blocks) {
        // Only the first block is decoded, from offset 0 to its end; a null block decodes nothing.
        byte[] bytes = blocks[0];

        if (bytes != null) {
            int start = 0;
            int length = bytes.length - start;

            decodeDive(bytes, start, length);
        }

        // Resetting lets the next setSessionIndex call set the progress base for the following
        // file.
        mSessionIndex = -1;
    }

    public boolean decodeDive(byte[] content, int index, int length) {
        // Reset per file so progress in record handling is measured from this file's first record.
        mReferenceTime = -1;

        mDive = new DiveRecord();
        mDiveDetected = false;

        resetDiveState();

        boolean success = decodeFitStream(content, index, length);

        if (success) {
            finishDive();

            // Files that decode without a diving sport message still return true but store no
            // dive.
            if (mDiveDetected)
                dives.add(mDive);
        }

        return success;
    }

    @Override
    public int getMemorySize() {
        return 1048576;
    }

    public boolean isTimeBased() {
        return false;
    }

    @Override
    public int getProgressMax() {
        // Reports one progress unit while enabled and none after setAborted(false).
        return mEnabled ? 1 : 0;
    }

    @Override
    public void setAborted(boolean enabled) {
        mEnabled = enabled;
    }


    public void setSessionIndex(int index) {
        // Only the first call after a reset takes effect; later calls for the same file keep the
        // existing base.
        if (mSessionIndex < 0)
            mSessionIndex = index;
    }
}
