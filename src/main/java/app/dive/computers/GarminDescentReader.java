package app.dive.computers;

import android.util.Log;

import app.dive.DiveRecord;
import app.dive.Tank;
import app.dive.TankLabelFormatter;
import app.alvezo.DateTime;
import app.alvezo.GeoPoint;
import app.alvezo.TimeUtil;
import device.transport.PairedDriver;
import device.transport.SerialDriver;

import b.g.a.a1;
import b.g.a.a3;
import b.g.a.b1;
import b.g.a.b5;
import b.g.a.c1;
import b.g.a.c5;
import b.g.a.c_2;
import b.g.a.d1;
import b.g.a.d_2;
import b.g.a.e1;
import b.g.a.e_2;
import b.g.a.f1;
import b.g.a.h2;
import b.g.a.h3;
import b.g.a.i2;
import b.g.a.i3;
import b.g.a.k2;
import b.g.a.l4;
import b.g.a.l5;
import b.g.a.m4;
import b.g.a.m5;
import b.g.a.n3;
import b.g.a.n5;
import b.g.a.o6;
import b.g.a.r5;
import b.g.a.w0;
import b.g.a.x0;
import b.g.a.z0;
import b.g.a.z2;

import com.brilalix.divemateusb.R;

import java.io.ByteArrayInputStream;
import java.util.Calendar;
import java.util.Date;

public class GarminDescentReader extends DiveComputerBase {

    private int mProductCode = 0;
    private boolean mEnabled = true;

    /**
     * One listener receives every message type for a single file and writes into the reader's
     * current dive state.
     */
    private class DiveMessageListener implements n3, n5, d1, a1, f1, x0, a3,
            c5,
            i2, m4, e_2 {

        @Override
        public void a(h3 mesg) {
            if (mesg.e() == 319 || mesg.e() == 319) {

                mesg.b(0).c().longValue();
                mPressure = mesg.b(1).b();

                // A raw value of 20000 becomes 200.
                mPressure /= 100;

                if (mTankIndex < mDive.tanks.size()) {
                    Tank tank = mDive.tanks.get(mTankIndex);

                    if (tank != null) {
                        if (mPressure < tank.endPressure)
                            tank.endPressure = mPressure;

                        if (mPressure > tank.startPressure)
                            tank.startPressure = mPressure;
                    }
                }
            }
        }

        @Override
        public void a(m5 mesg) {
            short sport = mesg.f().a();
            short subSport = mesg.g().a();

            // A dive is accepted only when sport equals l5.INVALID's code and subSport lies from
            // SINGLE_GAS_DIVING to APNEA_HUNTING or equals r5.INVALID. The exception is caught in
            // decodeFitStream, so the file yields no dive.
            if (sport != l5.INVALID.a()
                  || ( (subSport < r5.SINGLE_GAS_DIVING.a()
                    || subSport > r5.APNEA_HUNTING.a())
                        && subSport != r5.INVALID.a())) {
                Log.i("ga", format("ex sport %d/%d", sport, subSport));
                throw new k2("not a dive");
            }

            Log.i("ga", format("sport %d/%d", sport, subSport));

            mDiveDetected = true;

            // Type 14 marks apnea dives; later handlers use it for session numbering and for
            // splitting one file into several dives.
            if (subSport == r5.APNEA_DIVING.a() || subSport == r5.APNEA_HUNTING.a())
                mDive.diveType = 14;

            if (subSport == r5.INVALID.a())
                mSportInvalid = true;
        }

        @Override
        public void a(d_2 mesg) {
            c_2 act = mesg.f();

            if (act != null) {
                Log.i("ga", format("mesg act=%s", c_2.a(act)));
            }
        }

        @Override
        public void a(c1 mesg) {
            if (mesg.f() != null) {
                short water = mesg.f().a();

                if (water == o6.SALT.a())
                    mDive.water = 1;
                else if (water == o6.FRESH.a())
                    mDive.water = 2;
            }
        }

        @Override
        public void a(z0 mesg) {
            short gasA = 21;
            if (mesg.g() != null)
                gasA = (short) mesg.g();

            short gasB = 0;
            if (mesg.f() != null)
                gasB = (short) mesg.f();

            // The mix defaults to 21/0 when fields are missing, but only enabled gases are
            // recorded.
            if (mesg.h() == null || mesg.h() != b1.ENABLED)
                return;

            boolean found = false;

            for (int i = 0; i < mDive.tanks.size(); i++) {
                Tank t = mDive.tanks.get(i);

                // Switching back to a known mix reuses its tank, so pressure readings continue on
                // the same entry.
                if (t.oxygenPercent == gasA && t.heliumPercent == gasB) {
                    mTankIndex = i;
                    found = true;
                    break;
                }
            }

            if (!found) {
                Tank gas = new TankLabelFormatter();

                mTankIndex = mDive.tanks.size();

                // count is the 1-based position of the new tank.
                gas.count = mTankIndex + 1;
                gas.oxygenPercent = gasA;
                gas.heliumPercent = gasB;
                // Start 0 and end 999 make the first pressure reading become both the maximum and
                // the minimum.
                gas.startPressure = 0f;
                gas.endPressure = 999f;

                if (mSportInvalid)
                    gas.tankConfig = 3;

                mDive.tanks.add(gas);
                tankList.add(gas);
            }
        }

        @Override
        public void a(e1 mesg) {
            // Seconds to minutes: 2700 becomes 45.
            if (mesg.i() != null)
                mDive.surfaceInt = mesg.i() /60f;
            if (mesg.h() != null)
                mDive.maxDepth = mesg.h();
            if (mesg.f() != null)
                mDive.avgDepth = mesg.f();
            if (mesg.g() != null)
                mDive.duration = (mesg.g()) / 60f;
            mSampleCount = 1;
        }

        @Override
        public void a(w0 mesg) {
            mesg.f();
        }

        @Override
        public void a(b5 mesg) {
            // Both points are cleared first, so a point missing from this message stays null.
            mDive.tpDescent = null;
            mDive.tpAscent = null;

            if (mesg.d() != null) {
                long timestamp = mesg.d().b();
                long time = timestamp - mStartTime;
            }

            mesg.h();

            if (mesg.i() != null) {
                // semicircles to degrees
                double lat = mesg.i();
                // 2^31 units equal 180 degrees; 0x40000000 becomes 90.
                lat /= 0x80000000L;
                lat *= 180;

                if (mDive.tpDescent == null)
                    mDive.tpDescent = new GeoPoint();

                // stored as radians * 1e8
                mDive.tpDescent.latitude = (int) (lat * 1.7453292519943295E6);
            }

            if (mesg.j() != null) {
                double lon = mesg.j();
                lon /= 0x80000000L;
                lon *= 180;

                if (mDive.tpDescent == null)
                    mDive.tpDescent = new GeoPoint();

                mDive.tpDescent.longitude = (int) (lon * 1.7453292519943295E6);
            }

            if (mesg.f() != null) {
                double lat = mesg.f();
                lat /= 0x80000000L;
                lat *= 180;

                if (mDive.tpAscent == null)
                    mDive.tpAscent = new GeoPoint();

                mDive.tpAscent.latitude = (int) (lat * 1.7453292519943295E6);
            }
            if (mesg.g() != null) {
                double lon = mesg.g();
                lon /= 0x80000000L;
                lon *= 180;

                if (mDive.tpAscent == null)
                    mDive.tpAscent = new GeoPoint();

                mDive.tpAscent.longitude = (int) (lon * 1.7453292519943295E6);
            }
        }

        @Override
        public void a(h2 mesg) {
            if (mesg.k() != null)
                Log.i("ga", format("   Type: %d", mesg.k().a()));

            if (mesg.g() != null)
                Log.i("ga", format("   Manufacturer: %d", mesg.g()));

            // mProductCode is read before the serial so that describeModel sees this message's
            // product.
            if (mesg.i() != null) {
                mProductCode = mesg.i();
                Log.i("ga", format("   Product: %d", mProductCode));
            }

            if (mesg.f() != null) {
                Log.i("ga", format("   Garmin Product: %d", mesg.f()));
            }

            if (mesg.j() != null) {
                long serial = mesg.j();
                mDive.computer = describeModel(mProductCode, serial);
                if (driver != null)
                    driver.getProgressDialog().appendMessage((CharSequence) (" ("+describeModel(mProductCode, serial)+")"));
            }

            if (mesg.h() != null)
                Log.i("ga", format("   Number: %d", mesg.h()));
        }

        @Override
        public void a(z2 mesg) {
            // Apnea dives are numbered within their session starting at 1.
            if (mDive.diveType == 14 && mDive.diveNumInSession == 0)
                mDive.diveNumInSession = 1;

            if (mesg.f() != null) {
                Date date = mesg.f().a();

                log(format("   FD Timestamp: %s", mesg.d().toString()));

                mCalendar.setTime(date);

                DateTime dateTime = new DateTime();
                dateTime.year = mDive.year = mCalendar.get(Calendar.YEAR);
                dateTime.month = (mDive.month = mCalendar.get(Calendar.MONTH)) + 1;
                dateTime.dayOfMonth = mDive.day = mCalendar.get(Calendar.DAY_OF_MONTH);

                dateTime.hour = mDive.hour = mCalendar.get(Calendar.HOUR_OF_DAY);
                dateTime.minute = mDive.minute = mCalendar.get(Calendar.MINUTE);
                dateTime.second = mDive.second = mCalendar.get(Calendar.SECOND);

                int timestamp = TimeUtil.toTimestamp(dateTime);

                // A last dive time of 0 turns this check off; otherwise dives not newer than it
                // stop the decode.
                if (mLastDiveTime > 0 && timestamp <= mLastDiveTime)
                    throw new k2("previous dive");
            }
        }

        @Override
        public void a(l4 mesg) {
            // mSampleCount is set only by the summary handler, so a record arriving after a
            // summary closes and stores the current dive first. Apnea sessions then continue in a
            // fresh record; other dive types keep the same object.
            if (mSampleCount > 0) {
                finishDive();

                dives.add(mDive);

                if (mDive.diveType == 14)
                    startNewDive();
            }

            long timestamp = 0;
            long time = 0;
            long timeFromRef = 0;

            if (mesg.d() != null) {
                if (mStartTime < 0) {
                    mStartTime = mesg.d().b();

                    Date date = mesg.d().a();

                    Log.i("ga", format("   Timestamp: %s", mesg.d().toString()));
                    log(format("   Timestamp: %s", mesg.d().toString()));

                    mCalendar.setTime(date);

                    DateTime dateTime = new DateTime();
                    dateTime.year = mDive.year = mCalendar.get(Calendar.YEAR);
                    dateTime.month = (mDive.month = mCalendar.get(Calendar.MONTH)) + 1;
                    dateTime.dayOfMonth = mDive.day = mCalendar.get(Calendar.DAY_OF_MONTH);

                    dateTime.hour = mDive.hour = mCalendar.get(Calendar.HOUR_OF_DAY);
                    dateTime.minute = mDive.minute = mCalendar.get(Calendar.MINUTE);
                    dateTime.second = mDive.second = mCalendar.get(Calendar.SECOND);

                    int t = TimeUtil.toTimestamp(dateTime);

                    // Same newer-than-last check as in the file header handler, applied to the
                    // first record of each dive.
                    if (mLastDiveTime > 0 && t <= mLastDiveTime)
                        throw new k2("previous dive");
                }

                // mReferenceTime is reset only in decodeDive, so it spans every dive in a file,
                // while mStartTime restarts with each dive.
                if (mReferenceTime < 0)
                    mReferenceTime = mesg.d().b();

                timestamp = mesg.d().b();
                time = timestamp - mStartTime;
                timeFromRef = mesg.d().b() - mReferenceTime;
            }

            mesg.d();

            int percent = 100 / mFileCount;

            if (percent == 0)
                percent = 1;

            // With 4 files, percent is 25, and a record 1500 units after the reference adds
            // 1500*100/3000/4 = 12. The cap keeps each file within its own share.
            int p = mSessionIndex + (int)(timeFromRef * 100 / 3000 / mFileCount);

            if (p > mSessionIndex + percent)
                p = mSessionIndex + percent;

            if (driver != null)
                driver.getProgressDialog().setProgress(p);

            if (mesg.f() != null) {
                mDepth = mesg.f();
            }

            if (mesg.m() != null) {
                mTemperature = mesg.m();

                if (mTemperature < mDive.tempBottom)
                    mDive.tempBottom = mTemperature;

                if (mTemperature > mDive.tempSurface)
                    mDive.tempSurface = mTemperature;
            }

            if (mesg.g() != null) {
                mHeartRate = (int) mesg.g();

                if (mHeartRate < mDive.minHeartRate)
                    mDive.minHeartRate = mHeartRate;

                if (mHeartRate > mDive.maxHeartRate)
                    mDive.maxHeartRate = mHeartRate;
            }

            if (mesg.k() != null && mesg.l() != null) {
                double lat = mesg.k();
                lat /= 0x80000000L;
                lat *= 180;

                double lon = mesg.l();
                lon /= 0x80000000L;
                lon *= 180;

                // The first fix becomes the descent point; each later fix overwrites the ascent
                // point, which ends as the last fix.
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

            if (mesg.i() != null)
                mAscentRate = mesg.i();

            // Seconds to whole minutes, truncated: 150 becomes 2.
            if (mesg.j() != null)
                mNoDecoTime = (int) (mesg.j() / 60);

            mDecoTime = 0;

            if (mesg.h() != null)
                mDecoTime = (int) (mesg.h() / 60);

            // The second field is used only when the first is missing or zero.
            if (mDecoTime == 0) {
                if (mesg.n() != null)
                    mDecoTime = (int) (mesg.n() / 60);
            }

            // On the first record of a dive this backs off one interval, so the loop below emits
            // exactly one sample for it.
            if (mNextSampleTime < 0) {
                mNextSampleTime = time - getProfileInterval();
            }

            // fill the profile up to the current record at the profile interval
            for(long t = mNextSampleTime; t < time; t += getProfileInterval()) {
                // Depth, temperature and pressure are stored in tenths.
                addDepthSample(mDepth * 10.0, 0);
                addTemperatureSample(mTemperature * 10, mPressure * 10, mTankIndex);
                addHeartRateSample(0, 0, mHeartRate);
                addDecoSample(mDecoTime, mNoDecoTime, (int) mAscentRate);

                mHeartRateSum += mHeartRate;
            }

            mNextSampleTime = time;
        }
    }

    public GarminDescentReader(SerialDriver serialDriver) {
        super(serialDriver);

        setModelName("GarminDescentMk1");

        mCalendar = Calendar.getInstance();

        DateTime startTime = new DateTime();
        startTime.year = 2000;
        startTime.month = 1 - 1;
        startTime.dayOfMonth = 1;
        startTime.hour = startTime.minute = startTime.second = 0;
        TimeUtil.toTimestamp(startTime);
    }

    @Override
    public boolean usesFileSystem() {
        return super.usesFileSystem();
    }

    public boolean usesMtpTransfer() {
        return driver.isPending();
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public boolean isDownloadable() {
        return true;
    }

    @Override
    public int getDownloadMode() {
        return 0;
    }

    @Override
    public int getNameResId() {
        return R.string.dlg_preparemaresmatrix;
    }

    private boolean mDiveDetected = false;

    public int findDiveFiles() {
        String path;

        if (usesFileSystem())
            path = getDataFolder() + "Mk1";
        else
            path = "Garmin/Activity";

        String[] supported = { ".FIT" };

        // In this paired mode the files are opened directly and the file list is never prepared.
        if (!usesFileSystem() && driver instanceof PairedDriver) {
            if (((PairedDriver)driver).isPrimaryActive()){
                int r = ((PairedDriver)driver).openWithPort(this, 0, path, supported);

                log("mtp r=%d\n", r);
                if (r < 0)
                    log("error %d\n", r);
                return 9500;
            }
        }

        prepareFileList();

        // The count from this first pass becomes mFileCount, which the progress share divides by,
        // and is handed to the second pass.
        mFileCount = readBlocksFiles(0, path, supported);

        log("found %d files\n", mFileCount);

        readBlocksFiles(mFileCount, path, supported);

        return 9500;
    }

    private DiveRecord mDive;
    private float mDepth, mTemperature;
    private long mStartTime, mReferenceTime, mNextSampleTime;
    private Calendar mCalendar;
    private int mNoDecoTime;
    private int mDecoTime;
    private float mPressure;
    private int mHeartRate;
    private int mHeartRateSum;
    private float mAscentRate;
    private int mTankIndex;
    private int mLastDiveTime;

    private int mProfileInterval = 1;

    private boolean mSportInvalid = false;

    private int mSampleCount = 0;

    private int mSessionIndex = -1;

    @Override
    public int getDataType() {
        return 9510;
    }

    @Override
    public boolean supportsProfile() {
        return true;
    }

    @Override
    public boolean requiresFileScan() {
        return !driver.isPending();
    }

    private int mFileCount = 1;

    @Override
    public boolean isMultiDive() {
        return true;
    }

    @Override
    public int getFileOffset() {
        return 0;
    }

    @Override
    public String getFilePrefix() {
        return "Garmin_";
    }

    @Override
    public int getFirstFileIndex() {
        return 0;
    }

    @Override
    public int downloadDives(int lastDiveTime) {
        mLastDiveTime = lastDiveTime;
        mSessionIndex = -1;

        // The choice depends on the driver's pending state, and requiresFileScan uses the same
        // state.
        return usesMtpTransfer() ? getMtpDataType() : findDiveFiles();
    }

    public String describeModel(int productId, long serial) {
        switch (productId) {
            // A product code of 0 is described as Mk1.
            case 0:
            case 2859:
                return format ("Descent Mk1 %s", formatTimestamp(serial));
            case 3258:
                return format ("Descent Mk2 %s", formatTimestamp(serial));
            default:
                return format ("Model %d, %d", productId, serial);
        }
    }

    private String formatTimestamp(long serial) {
        return format("%d",serial);
    }

    private int getMtpDataType() {
        return 9509;
    }

    private void startNewDive() {

        DiveRecord previous = mDive;


        DiveRecord dive = new DiveRecord();

        // Tanks are not carried over; only the session number, type, water and computer are.
        dive.diveNumInSession = previous.diveNumInSession + 1;
        dive.diveType = previous.diveType;
        dive.water = previous.water;

        dive.computer = previous.computer;

        mDive = dive;

        resetDiveState();
    }

    private void finishDive() {
        // 99 and 300 are the sentinels set in resetDiveState; a value that was never updated is
        // stored as 0.
        if (mDive.tempBottom == 99f)
           mDive.tempBottom = 0;
        if (mDive.minHeartRate == 300)
           mDive.minHeartRate = 0;
        mDive.avgHeartRate = mHeartRateSum / (int) mNextSampleTime;

        mDive.profileInterval = mProfileInterval;

        mDive.profile = getProfile();
        mDive.profile2 = getProfile2();
        if (hasProfile3())
            mDive.profile3 = getProfile3();
        if (hasProfile4())
            mDive.profile4 = getProfile4();

        saveDive(mDive);

        mSampleCount = 0;
    }

    int getProfileInterval() {
        return mProfileInterval;
    }

    private void resetDiveState() {
        // Sentinels chosen so that the first reading always replaces them as minimum.
        mDive.tempBottom = 99f;
        mDive.minHeartRate = 300;
        mDepth = 0f;
        mTemperature = 0f;
        mPressure = 0f;
        mHeartRate = 0;
        mHeartRateSum = 0;
        mAscentRate = 0f;
        mNoDecoTime = 0;
        mDecoTime = 0;
        // -1 marks start time and next sample time as not yet seen for this dive.
        mStartTime = -1;
        mNextSampleTime = -1;

        mTankIndex = 0;

        resetState();
        mSampleCount = 0;
        mSportInvalid = false;
    }

    private boolean decodeFitStream(byte[] content, int index, int length) {
        boolean success = false;

        b.g.a.l0 m_decode = new b.g.a.l0();

        i3 m_messageBroadcaster = new i3(m_decode);

        DiveMessageListener m_listener = new DiveMessageListener();

        m_messageBroadcaster.a((n3) m_listener);
        m_messageBroadcaster.a((n5) m_listener);
        m_messageBroadcaster.a((d1) m_listener);
        m_messageBroadcaster.a((a1) m_listener);
        m_messageBroadcaster.a((f1) m_listener);
        m_messageBroadcaster.a((x0) m_listener);
        m_messageBroadcaster.a((c5) m_listener);
        m_messageBroadcaster.a((a3) m_listener);
        m_messageBroadcaster.a((i2) m_listener);
        m_messageBroadcaster.a((m4) m_listener);

        try {
            m_decode.a(new ByteArrayInputStream(content, index, length), m_messageBroadcaster, m_messageBroadcaster);

            success = true;
        }
        catch (k2 e) {
            // A dive created by this retry is not stored, because success stays false and
            // decodeDive skips finishDive.
            if(m_decode.a()) {
                m_decode.b();
                m_decode.a(new ByteArrayInputStream(content, 0, length), m_messageBroadcaster, m_messageBroadcaster);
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
        byte[] bytes = blocks[0];

        if (bytes != null) {
            int start = 0;
            int length = bytes.length - start;

            decodeDive(bytes, start, length);
        }

        mSessionIndex = -1;
    }

    /**
     * finishDive runs for every successful decode, but only files whose sport check passed add a
     * dive to the list.
     */
    public boolean decodeDive(byte[] content, int index, int length) {
        mReferenceTime = -1;

        mDive = new DiveRecord();
        mDiveDetected = false;

        resetDiveState();

        boolean success = decodeFitStream(content, index, length);

        if (success) {
            finishDive();

            if (mDiveDetected)
                dives.add(mDive);
        }

        return success;
    }

    @Override
    public int getBufferSize() {
        return 1048576;
    }

    @Override
    public boolean isTimeBased() {
        return false;
    }

    @Override
    public int getEnabledFlag() {
        return mEnabled ? 1 : 0;
    }

    @Override
    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }


    @Override
    public void setSessionIndex(int index) {
        // Only the first index after a reset takes effect; downloadDives and decodeFiles set it
        // back to -1.
        if (mSessionIndex < 0)
            mSessionIndex = index;
    }
}
