/*
 * Holds one logged dive on top of DiveRecord and turns its raw values into display text:
 * durations, depths, temperatures, heart rates, coordinates, dive numbers and search keywords.
 * Most getters write into the instance's shared mStrB builder and return an empty string while a
 * field still holds its "not set" value: zero, -300 for temperatures, or UNKNOWN_GPSPOS for
 * coordinates. The constructor sets those sentinels and, on first use, loads the static localized
 * words that setKeywords adds. compareTo orders dives by the key chosen in SortDialogFragment.
 * getThumbnailProfileBitmap renders the profile once into a cached bitmap, and
 * unloadThumbnailProfileBitmap resets its state so the next call renders again.
 */
package com.brilalix.divemateusb;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.dive.settings.AppSettings;
import app.dive.DateFormatter;
import app.dive.DiveRecord;
import app.dive.DiveRecord2;
import app.dive.EquipmentItem;
import app.dive.LogbookState;
import app.dive.TankInfo;
import app.dive.TankLabelFormatter;
import app.dive.AppInitializer;
import app.dive.Entry;
import app.dive.p1.ProfileRenderer;
import app.dialogs.SortDialogFragment;
import app.alvezo.CoordHasher;
import app.alvezo.DateTime;
import app.alvezo.GeoPoint;
import app.alvezo.TimeUtil;
import app.alvezo.Units;

import com.brilalix.divemateusb.singleprofile.ProfileViewGraph;
import com.google.firebase.appindexing.builders.IndexableBuilder;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.Vector;

public class Dive extends DiveRecord implements Comparable<Dive>{

    /**
     * Sentinel that the constructor stores in both tp.latitude and tp.longitude; getLat and getLon
     * return an empty string while it is present.
     */
    public static final int UNKNOWN_GPSPOS = CoordHasher.combine(190.0f, 0, 0);
    /**
     * Photo entries attached to the dive; isEqual compares them in order and set copies them entry
     * by entry.
     */
    public Vector<Entry> pictures;
    public Vector<Entry> signatures;
    public Vector<Entry> picturesToDelete;
    public GeoPoint tp;
    public Bitmap mProfileThumbnailBitmap;
    public ProfileRenderer mTPProfile;
    public boolean lastInGroup = false;
    /**
     * Created lazily by the first compareTo call and then shared by all dives.
     */
    public static Collator collator = null;

    /**
     * Zero means not computed: getMultiTankRMV then falls back to respMinVol, and getMultiTankSAC
     * returns an empty string.
     */
    public float multiTankSAC;
    public float multiTankRMV;

    public Place cachedPlace = null;

    /**
     * Localized words filled in once, by the first constructor call, from AppSettings.appContext
     * and added to every dive's search keywords in setKeywords.
     */
    public static String mDive = null;
    public static String mTank = null;
    public static String mGas = null;
    public static String mAir = null;

    /**
     * Durations and surface intervals below this many minutes are shown with seconds; longer ones
     * are rounded to minutes or split into hours.
     */
    public static final float minutesToHideSeconds = 10.0f;


    public String subsurfaceDiveSite;
    public String usedEquip;

    /**
     * Reused by getNumber, so a Spannable returned earlier changes when getNumber runs again.
     */
    public SpannableStringBuilder mSpannable = null;



    /**
     * Shrinks the text it covers and raises it, so that its top stays level with the surrounding
     * text; used for the seconds part of short durations.
     */
    static public class ShrinkSpan extends MetricAffectingSpan {

        /** Amount to scale the original text size by. */
        public final float scale;

        public ShrinkSpan(float scale) {
            this.scale = scale;
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            applyScale(paint);
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            applyScale(paint);
        }

        /**
         * Measures the sample "1A" before and after scaling. oldHeight is negative and newHeight
         * positive, so their sum is the height lost: a 20 px glyph scaled by 0.6 to 12 px gives
         * -8, and the negative shift raises the text by 8 px.
         */
        public final void applyScale(TextPaint paint)
        {
            Rect rect = new Rect();

            paint.getTextBounds("1A", 0, 2, rect);

            // record starting height
            int oldHeight = rect.top - rect.bottom;

            paint.setTextSize(paint.getTextSize() * scale);

            paint.getTextBounds("1A", 0, 2, rect);

            // record new starting height
            int newHeight = rect.bottom - rect.top;

            // shift the baseline by the difference of both heights
            paint.baselineShift += oldHeight + newHeight;
        }
    }


    /**
     * Builds a duration label, using strb as scratch. Below minutesToHideSeconds the seconds
     * follow the minutes with no separator and are drawn small by a ShrinkSpan: 7.5 min gives "730
     * min" with "30" shrunk, and sec is rounded to the nearest second. From 10 min on the value is
     * rounded to whole minutes, so 12.6 gives "13 min".
     */
    public static Spannable getDurationSpan(DiveRecord dive, StringBuilder strb)
    {
        SpannableStringBuilder spannable;

        if (dive.duration < minutesToHideSeconds)
        {
            int min = 0;
            int sec = 0;
            strb.setLength(0);
            strb.append((int) dive.duration);
            // Index where the seconds start; the span covers exactly the two padded digits.
            min = strb.length();
            sec = ((int)(dive.duration * 60 + 0.5f)) % 60;
            AppInitializer.appendPadded(strb, sec, 2);
            strb.append(" min");
            spannable = new SpannableStringBuilder(strb);
            if (min > 0)
                spannable.setSpan(new ShrinkSpan(0.6f), min, min + 2, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        else
        {
            strb.setLength(0);
            strb.append((int)(dive.duration + 0.5f));
            strb.append(" min");
            spannable = new SpannableStringBuilder(strb);
        }
        return spannable;
    }


    public String getDuration(StringBuilder strb)
    {
        return getDuration(this, strb);
    }

    public String getAvgDepth()
    {
        return Units.formatDistanceWith(mStrB, mFormatter, avgDepth, true);
    }

    /**
     * Zero means no heart-rate data and gives an empty string; otherwise 120 becomes "120 bpm".
     * The minimum and maximum heart-rate getters follow the same rule.
     */
    public String getAvgHeartRate()
    {
        if(avgHeartRate == 0)
            return "";
        mStrB.setLength(0);
        mStrB.append(avgHeartRate);
        mStrB.append(" bpm");
        return mStrB.toString();
    }

    public String getMaxHeartRate()
    {
        if(maxHeartRate == 0)
            return "";
        mStrB.setLength(0);
        mStrB.append(maxHeartRate);
        mStrB.append(" bpm");
        return mStrB.toString();
    }

    public String getMinHeartRate()
    {
        if(minHeartRate == 0)
            return "";
        mStrB.setLength(0);
        mStrB.append(minHeartRate);
        mStrB.append(" bpm");
        return mStrB.toString();
    }

    /**
     * Shown with one decimal in bar, so 1.25 becomes "1.3 bar" with the default locale's decimal
     * mark; zero means not recorded.
     */
    public String getMaxPPHEUnit()
    {
        if(maxPPHE == 0.0f)
            return "";
        return String.format("%.1f bar", maxPPHE);
    }

    /**
     * Same value as getMaxPPO2Unit, without the unit suffix.
     */
    public String getMaxPPO2()
    {
        if(maxPPO2 == 0.0f)
            return "";
        return String.format("%.1f", maxPPO2);
    }

    public String getMaxPPO2Unit()
    {
        if(maxPPO2 == 0.0f)
            return "";
        return String.format("%.1f bar", maxPPO2);
    }

    public String getMaxSkinTemp()
    {
        if(maxSkinTemp == 0)
            return "";
        return Units.formatTemperatureInto(mStrB, maxSkinTemp);
    }

    public String getMinSkinTemp()
    {
        if(minSkinTemp == 0)
            return "";
        return Units.formatTemperatureInto(mStrB, minSkinTemp);
    }

    public String getEquipmentWeight()
    {
        if(equipmentWeight == 0.0f)
            return "";
        return Units.formatWeightInto(mStrB, equipmentWeight);
    }

    /**
     * Formats with four decimals through Units, passing AppSettings.tileServer; a missing point or
     * the UNKNOWN_GPSPOS sentinel yields an empty string.
     */
    public String getLat()
    {
        if(tp == null || tp.latitude == UNKNOWN_GPSPOS)
            return "";
        Units.formatLatitudeInto(mStrB, tp.latitude, 4, AppSettings.tileServer);
        return mStrB.toString();
    }

    public String getLon()
    {
        if(tp == null  || tp.longitude == UNKNOWN_GPSPOS)
            return "";
        Units.formatLongitudeInto(mStrB, tp.longitude, 4, AppSettings.tileServer);
        return mStrB.toString();
    }

    public String getMaxDepth()
    {
        return Units.formatDistanceWith(mStrB, mFormatter, maxDepth, true);
    }


    public String getRespMinVol()
    {
        if(respMinVol == 0.0f)
            return "";
        return Units.formatGasRateInto(mStrB, respMinVol);
    }

    /**
     * -300 is the "no reading" value set by the constructor; any other value, zero included, is
     * formatted.
     */
    public String getTempBottom()
    {
        if(tempBottom == -300.0f)
            return "";
        return Units.formatTemperatureInto(mStrB, tempBottom);
    }

    public String getTempSurface()
    {
        if(tempSurface == -300.0f)
            return "";
        return Units.formatTemperatureInto(mStrB, tempSurface);
    }

    /**
     * Prefers the multi-tank rate and falls back to the single respMinVol; the result is empty
     * only when both are zero.
     */
    public String getMultiTankRMV()
    {
        if(multiTankRMV == 0.0f)
        {
            if(respMinVol == 0.0f)
                return "";
            else
                return Units.formatGasRateInto(mStrB, respMinVol);
        }
        else
            return Units.formatGasRateInto(mStrB, multiTankRMV);
    }

    public String getMultiTankSAC()
    {
        if(multiTankSAC == 0.0f)
            return "";
        else
            return Units.formatPressureRateInto(mStrB, multiTankSAC);
    }


    public String getWeight()
    {
        if(weight == 0.0f)
            return "";
        return Units.formatWeightInto(mStrB, weight);
    }

    /**
     * Scratch builder shared by most getters of this dive, and mFormatter writes into it as well,
     * so concurrent calls on one dive would mix their output.
     */
    public StringBuilder mStrB;
    public Formatter mFormatter;


    /**
     * Starts a new record with no tanks, an unknown position and unknown temperatures. With
     * increaseID and a previous record, number becomes that record's startPressure after
     * incrementing it in place, and the date and time are set to now. diverId is copied from the
     * previous record's timestamp. fromWatch sets status to 1, otherwise it is 0.
     */
    public Dive(DiveRecord2 previousRecord, boolean increaseID, boolean fromWatch)
    {
        init();
        id = 0;
        mStrB = new StringBuilder();
        mFormatter = new Formatter(mStrB);

        tanks = new ArrayList<TankInfo>();
        if(increaseID && previousRecord != null)
            number = ++previousRecord.startPressure;
        status = fromWatch?1:0;
        if(previousRecord != null)
            diverId = previousRecord.timestamp;
        tp = new GeoPoint();
        tp.altitude = 0;
        tp.longitude = tp.latitude = UNKNOWN_GPSPOS;
        if(increaseID)
            initDateTime();
        tempBottom  = -300.0f;
        tempSurface = -300.0f;

        // The static words are loaded only when still null, so they keep the language that was
        // active at the first construction.
        if(mDive == null)
            mDive = AppSettings.appContext.getString(R.string.dive);
        if(mTank == null)
            mTank = AppSettings.appContext.getString(R.string.tank);
        if(mGas == null)
            mGas = AppSettings.appContext.getString(R.string.tank);
        if(mAir == null)
            mAir = AppSettings.appContext.getString(R.string.air);
    }


    /**
     * Fills the numeric fields and the date and time strings from the current local time. month is
     * stored zero-based while the date string keeps the one-based month, so the third month gives
     * month 2 and "-03-" in the string. The hour is not padded, so 9:05 gives "9:05". Runs
     * synchronized on the dive while it rewrites mStrB.
     */
    private synchronized void initDateTime()
    {
        DateTime dt = TimeUtil.splitTimestamp(TimeUtil.currentLocalTimestamp());
        year = dt.year;
        month = dt.month - 1;
        day   = dt.dayOfMonth;
        hour   = dt.hour;
        minute = dt.minute;


        mStrB.setLength(0);


        AppInitializer.appendPadded(mStrB, dt.year, 4);
        mStrB.append("-");
        AppInitializer.appendPadded(mStrB, dt.month, 2);
        mStrB.append("-");
        AppInitializer.appendPadded(mStrB, dt.dayOfMonth, 2);
        date = mStrB.toString();
        mStrB.setLength(0);

        mStrB.append(dt.hour);
        mStrB.append(":");
        AppInitializer.appendPadded(mStrB, dt.minute, 2);
        time = mStrB.toString();
    }



    /**
     * Selects the sort key from SortDialogFragment: selectedIndex 0 or 1 compares the date strings
     * and then the time strings, 2 compares countries, and any other index treats the dives as
     * equal. The result is multiplied by sortDirection, so a direction of -1 reverses the order.
     */
    @Override
    public int compareTo(Dive another) {

        if (collator == null) {
            collator =
                    Collator.getInstance();
            collator.setStrength(Collator.TERTIARY);
        }

        int comparisonResult = 0;
        // A missing country is replaced by an empty string on both dives, which changes them, so
        // the collator never receives null.
        if(this.country == null)
            country = "";
        if(another.country == null)
            another.country = "";

        switch(SortDialogFragment.selectedIndex)
        {
            case 0:
            case 1:
                comparisonResult = collator.compare(this.date, another.date);
                if (comparisonResult == 0)
                    comparisonResult = collator.compare(this.time, another.time);
                break;

            case 2:
                comparisonResult = collator.compare(this.country, another.country);

                break;


        }

        return comparisonResult*SortDialogFragment.sortDirection;
    }



    /**
     * Formats the numeric year, zero-based month and day through the shared DateFormatter;
     * updateDateTime stores this result in date.
     */
    public String getDate()
    {
        return DateFormatter.getInstance().formatDate(year, month, day);
    }

    public String getSimpleDate()
    {
        return DateFormatter.getInstance().formatLongDate(year, month, day);
    }

    public String getNotes()
    {
        if(notes == null)
            return "";
        return notes;
    }

    public String getWatername()
    {
        if(cachedPlace != null && cachedPlace.waterName != null)
            return cachedPlace.waterName;
        return "";
    }

    public String getSite()
    {
        if(site == null)
            return "";
        return site;
    }

    public String getRegion()
    {
        if(region == null)
            return "";
        return region;
    }

    public String getCountry()
    {
        if(country == null)
            return "";
        return country;
    }

    public String getTime()
    {
        return DateFormatter.getInstance().formatTime(hour, minute);
    }

    /**
     * surfaceInt is in minutes. Zero gives an empty string, and a day or more gives "24h+", the
     * marker that isValidSurfaceInt checks. Below ten minutes the text is "m:ss min" with
     * truncated seconds, so 4.5 gives "4:30 min". Otherwise it is hours plus padded minutes, so 95
     * gives "1h35".
     */
    public String getSurfaceInt(StringBuilder strb) {

        int sInt= (int)surfaceInt;
        if(surfaceInt == 0.0f)
            return "";
        if(sInt >= 1440)
            return "24h+";
        if (surfaceInt < minutesToHideSeconds)
        {
            strb.setLength(0);
            strb.append(sInt);
            strb.append(":");
            int sec = ((int)(surfaceInt * 60)) % 60;
            AppInitializer.appendPadded(strb, sec, 2);
            strb.append(" min");
            return strb.toString();
        }
        else
        {
            strb.setLength(0);
            strb.append(sInt/60);
            strb.append("h");
            AppInitializer.appendPadded(strb, sInt%60, 2);
            return strb.toString();
        }
    }

    /**
     * Span version of getSurfaceInt. Zero gives a single space instead of an empty string. Short
     * intervals drop the colon and shrink the seconds as in getDurationSpan, so 4.5 gives "430
     * min" with "30" small.
     */
    public Spannable getSurfaceIntSpan(StringBuilder strb) {
        int sInt= (int)surfaceInt;
        if(surfaceInt == 0.0f)
        {
            return new SpannableStringBuilder(" ");
        }
        if(sInt >= 1440)
        {
            return new SpannableStringBuilder("24h+");
        }
        if (surfaceInt < minutesToHideSeconds) {
            strb.setLength(0);
            strb.append(sInt);
            int min = strb.length();
            int sec = ((int) (surfaceInt * 60)) % 60;
            AppInitializer.appendPadded(strb, sec, 2);
            strb.append(" min");
            SpannableStringBuilder spannable = new SpannableStringBuilder(strb);
            if(min > 0)
                spannable.setSpan(new ShrinkSpan(0.6f), min, min+2, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
            return spannable;
        } else {
            strb.setLength(0);
            strb.append(sInt / 60);
            strb.append("h");
            AppInitializer.appendPadded(strb, sInt % 60, 2);
            return new SpannableStringBuilder(strb);
        }
    }

    public String getDiveUrl()
    {
        return String.format("https://www.dive-log.example/dives/%d", id);
    }


    /**
     * Treats a null list and an empty list alike.
     */
    private boolean hasPics(Vector<Entry> pics)
    {
        return ((pics != null) && (pics.size()>0));
    }

    /**
     * Photos and signatures must match one for one, in the same order, through isSameAs, and a
     * null list counts as equal to an empty one. Only when they match does the DiveRecord
     * comparison decide.
     */
    @Override
    public boolean isEqual(Dive dive)
    {
        if(dive == null)
            return false;
        // equal, if pics and dive are identical ...

        if(hasPics(pictures) || hasPics(dive.pictures))
        {
            if(hasPics(pictures) && !hasPics(dive.pictures))
                return false;
            if(!hasPics(pictures) &&  hasPics(dive.pictures))
                return false;
            // Both lists are non-null here, because the two checks above return when only one side
            // has entries.
            if(pictures.size() != dive.pictures.size())
                return false;
            for(int i = 0; i<pictures.size();i++)
            {
                if(!pictures.get(i).isSameAs(dive.pictures.get(i)))
                    return false;
            }
        }

        if(hasPics(signatures) || hasPics(dive.signatures))
        {
            if(hasPics(signatures) && !hasPics(dive.signatures))
                return false;
            if(!hasPics(signatures) && hasPics(dive.signatures))
                return false;
            if(signatures.size() != dive.signatures.size())
                return false;
            for(int i = 0; i<signatures.size();i++)
            {
                if(!signatures.get(i).isSameAs(dive.signatures.get(i)))
                    return false;
            }
        }
        return super.isEqual(dive);
    }

    /**
     * Copies the record fields through DiveRecord first; a null source returns right after that
     * call. cachedPlace is shared only when placeID, as left by super.set, is non-zero.
     */
    public void set(Dive dive)
    {
        super.set(dive);
        if(dive == null)
            return;
        if(placeID == 0)
            cachedPlace = null;
        else
            cachedPlace = dive.cachedPlace;

        // Thumbnails are copied into new objects, so the two dives never share a Entry
        // instance. A null source list clears this one and leaves it non-null.
        if(dive.pictures != null)
        {
            if(pictures == null)
                pictures = new Vector<Entry>();
            pictures.clear();
            for(int i = 0; i<dive.pictures.size();i++)
            {
                Entry pic = new Entry();
                pic.copyFrom(dive.pictures.get(i));
                pictures.add(pic);
            }
        }
        else if(pictures != null)
            pictures.clear();


        if(dive.signatures != null)
        {
            if(signatures == null)
                signatures = new Vector<Entry>();
            signatures.clear();
            for(int i = 0; i<dive.signatures.size();i++)
            {
                Entry pic = new Entry();
                pic.copyFrom(dive.signatures.get(i));
                signatures.add(pic);
            }
        }
        else if(signatures != null)
            signatures.clear();
    }

    /**
     * A non-null place always overwrites the dive's placeID, site, region and country, even with
     * null values; a null place changes nothing.
     */
    public void setPlace(Place cachedPlace)
    {
        if(cachedPlace == null)
            return;
        this.cachedPlace = cachedPlace;
        placeID = cachedPlace.id;
        site = cachedPlace.site;
        region = cachedPlace.region;
        country = cachedPlace.country;
        // only take over a known water type
        if(cachedPlace.water > 0)
            water = cachedPlace.water;
    }

    /**
     * Plain-text twin of getDurationSpan. Short dives show "m:ss min" with truncated seconds, so
     * 7.5 gives "7:30 min"; longer dives are rounded to whole minutes.
     */
    public static String getDuration(DiveRecord dive, StringBuilder strb)
    {
        if(dive.duration < minutesToHideSeconds)
        {
            strb.setLength(0);
            strb.append((int)dive.duration);
            strb.append(":");
            int sec = ((int)(dive.duration * 60)) % 60;
            AppInitializer.appendPadded(strb, sec, 2);
            strb.append(" min");
            return strb.toString();
        }
        else
        {
            strb.setLength(0);
            strb.append((int)(dive.duration+0.5f));
            strb.append(" min");
            return strb.toString();
        }
    }


    /**
     * Renders the dive profile off screen. It inflates the thumbnail layout without a parent,
     * measures and lays it out at exactly 600 by 256, attaches a new ProfileRenderer loaded with
     * this dive, and draws the view into a new ARGB_8888 bitmap. Later calls return the cached
     * bitmap until unloadThumbnailProfileBitmap resets the state; a call made while the state is
     * BMP_LOADING returns the current field value.
     */
    public Bitmap getThumbnailProfileBitmap() {
        // The state moves to BMP_LOADING before the work, so a nested call during rendering does
        // not start a second render.
        if (mBitmapState == BMP_UNLOADED) {
            mBitmapState = BMP_LOADING;
            ViewGroup parent = null;
            ProfileViewGraph diveProfile = (ProfileViewGraph) LayoutInflater.from(AppSettings.mainActivity).inflate(R.layout.profile_thumbnail,
                    parent);
            int specWidth = View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY);
            int specHeight= View.MeasureSpec.makeMeasureSpec(256, View.MeasureSpec.EXACTLY);

            diveProfile.measure(specWidth,specHeight);
            ProfileRenderer profile = new ProfileRenderer(null);
            diveProfile.setProfilePaths(profile);
            diveProfile.layout(0,0, 600,256);
            profile.loadDive(this);
            mProfileThumbnailBitmap = Bitmap.createBitmap(diveProfile.getMeasuredWidth(), diveProfile.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas bitmapHolder = new Canvas(mProfileThumbnailBitmap);
            diveProfile.draw(bitmapHolder);
            mBitmapState = BMP_LOADED;
        }
        return mProfileThumbnailBitmap;
    }

    /**
     * Only resets the state; the old bitmap stays in mProfileThumbnailBitmap until the next
     * getThumbnailProfileBitmap call replaces it.
     */
    public void unloadThumbnailProfileBitmap() {
        mBitmapState = BMP_UNLOADED;
    }


    public static final int BMP_UNLOADED = 0;
    public static final int BMP_LOADING = 1;
    public static final int BMP_LOADED = 2;

    public int mBitmapState = BMP_UNLOADED;

    /**
     * True for any text except the "24h+" marker produced by getSurfaceInt and getSurfaceIntSpan.
     */
    public static boolean isValidSurfaceInt(String surfInt)
    {
        return surfInt.equals("24h+") == false;
    }


    public Spannable getNumber()
    {
        return getNumber(true, false);
    }


    /**
     * Builds "#number" when there is no in-session number or showSession is false. Otherwise the
     * session number follows. With dateAlreadyWritten it is separated by a dot, as in "#12.3".
     * Without it, the number is appended directly and drawn at 0.7 size, as in "#123" with "3"
     * small.
     */
    public Spannable getNumber(boolean showSession, boolean dateAlreadyWritten)
    {
        if(mSpannable == null)
            mSpannable = new SpannableStringBuilder();
        if(diveNumInSession == 0 || !showSession)
        {
            mSpannable.clear();
            mSpannable.append("#");
            mSpannable.append(Integer.valueOf(number).toString());
            return mSpannable;
        }

        int startIndexSmall    = 0;

        mSpannable.clear();
        mSpannable.append('#');
        mSpannable.append(Integer.valueOf(number).toString());

        if(dateAlreadyWritten)
            mSpannable.append('.');
        else {
            startIndexSmall = mSpannable.length();
        }
        mSpannable.append(Integer.valueOf(diveNumInSession).toString());
        if (startIndexSmall > 0)
            mSpannable.setSpan(new RelativeSizeSpan(0.7f), startIndexSmall, mSpannable.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);

        return mSpannable;
    }

    public void updateDateTime()
    {
        this.date = getDate();
        this.time = getTime();
    }

    /**
     * The cast requires each element of tanks to be a TankLabelFormatter; any other TankInfo
     * throws ClassCastException.
     */
    public TankLabelFormatter getTank(int index)
    {
        return (TankLabelFormatter) tanks.get(index);
    }

    /**
     * Recomputes both weights from the gear. Items whose typeCode is 12 add to belt, while every
     * other item and every tank add to eqWeight. Each total replaces the stored value only when it
     * is positive, so a dive with no such gear keeps its previous values. Example: a type-12 item
     * weighing 4, another item weighing 3 and a tank weighing 15 give weight 4 and equipmentWeight
     * 18.
     */
    public void updateWeightFromEquipment()
    {
        float belt = 0.0f;
        float eqWeight = 0.0f;
        for(int i = 0; i<equipment.size();i++)
        {
            EquipmentItem item = equipment.get(i);
            if(item.typeCode == 12)
                belt += item.weight;
            else
                eqWeight += item.weight;
        }
        for(int i = 0; i<tanks.size();i++)
        {
            TankInfo tank = tanks.get(i);
            eqWeight += tank.weight;
        }
        if(belt > 0)
            weight = belt;
        if(eqWeight > 0)
            equipmentWeight = eqWeight;
    }


    /**
     * Collects the search keywords for app indexing: localized words, the formatted date, time,
     * place, depths and duration, the conditions and people fields, tank names and photo comments.
     * Its getter calls rewrite mStrB, so the builder's earlier contents are lost.
     */
    public void setKeywords(IndexableBuilder table) {
        ArrayList<String> strList = new ArrayList<String>();
        strList.add(mDive);
        strList.add(getDate());
        strList.add(getTime());
        strList.add(getNotes());
        strList.add(getSite());
        strList.add(getRegion());
        strList.add(getCountry());
        strList.add(getMaxDepth());
        strList.add(getAvgDepth());
        strList.add(getDuration(mStrB));
        strList.add(divesuit);
        strList.add(weather);
        strList.add(visibility);
        strList.add(current);
        strList.add(waves);
        strList.add(boat);
        strList.add(buddy);
        strList.add(diveMaster);
        strList.add(shopBase);

        strList.add(getRespMinVol());
        strList.add(LogbookState.getInstance().getDiveTypeName(this.diveType));
        strList.add(mTank);
        strList.add(mGas);
        strList.add(mAir);

        for(int i = 0; i<tanks.size();i++)
        {
            TankInfo t = tanks.get(i);
            if(t == null)
                continue;
            if(t.name != null)
            {
                strList.add(t.name);
                // Each tank name is added twice, the second time with spaced-out gas prefixes:
                // "EAN32" also yields "EAN 32", and "TX18/45" yields "Trimix 18/45".
                String name2 = t.name.replace("EAN", "EAN ");
                name2        = name2.replace("TX", "Trimix ");
                strList.add(name2);
            }
        }
        // The loop condition copes with a null pictures list; null entries and entries without a
        // comment are skipped.
        for(int i = 0; pictures != null && i <pictures.size();i++)
        {
            Entry thumb = pictures.get(i);
            if(thumb == null)
                continue;

            if(thumb.userComment != null)
                strList.add(thumb.userComment);
        }

        String st[] = strList.toArray(new String[0]);
        table.setKeywords(st);
    }
}
