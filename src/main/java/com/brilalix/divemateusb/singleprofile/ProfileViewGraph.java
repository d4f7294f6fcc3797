/*
 * Draws one dive profile as a horizontally scrollable graph, with two measuring cursors and labels
 * for each gas segment. The renderer builds its paths in a 400-unit-wide source space.
 * rebuildPaths refills those paths when the renderer's hasChanged flag is false, and prepareFrame
 * then copies them into this view's own paths. It scales them by graphWidth/400 and shifts them
 * down by textPadding. drawProfile rebuilds the paths whenever the view size changes, then draws
 * the grid, the segments, the selection arrow and the cursors. getCursorTP reads cursor values
 * back from the transformed paths and turns them into B-minus-A differences.
 */
package com.brilalix.divemateusb.singleprofile;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

import com.brilalix.divemateusb.R;

import app.dive.AppInitializer;
import app.dive.LogbookState;
import app.dive.TankInfo;
import app.dive.p1.DiveProfileParser;
import app.dive.p1.ProfileCursor;
import app.dive.p1.ProfileRenderer;
import app.alvezo.DateTime;
import app.alvezo.TimeUtil;
import app.alvezo.Units;
import app.dive.settings.AppSettings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class ProfileViewGraph extends View {

    /**
     * Blank strip below the plot, in pixels. It is set from the renderer's text size by
     * setProfilePaths or setTextsizePixel and is subtracted from the height to get plotHeightPx.
     */
    public float bottomInset;
    public int scrollPosition;
    /**
     * Static, so every instance shares the direction of the last selection arrow. It only changes
     * when the selection moves left or right.
     */
    public static boolean ascending = true;
    /**
     * Selection index from the previous frame; -1 means no arrow has been drawn yet.
     */
    public int lastMarkerIndex = -1;
    // id stamps of the adapter and holder that bound this graph (DiveProfileAdapter.bindProfile)
    public int markerIndex;
    public int maxDepth;
    public ProfileRenderer profile;
    public ProfileCursor cursorA;
    public ProfileCursor cursorB;
    public float strokeScale = 1.5f;
    public int gridStep;
    public float[] linePoints;
    public boolean firstLayout = true;
    public Bitmap markerBitmap;
    public StringBuilder labelBuilder = new StringBuilder();
    public String caption;
    public int firstSample;
    public int lastSample;

    public boolean inScrollView = true;

    public Paint paint;
    public CornerPathEffect dashEffect;

    public Path fillPath;
    public Path outlinePath;
    public Path limitPath;
    public Path ceilingPath;
    public Path ascentPath;
    public Path plannedPath;
    public Path secondPlannedPath;
    public Path decoAreaPath;

    /**
     * Maps the renderer's 400-unit x space to view pixels, and the renderer's y to view y offset
     * by textPadding; prepareFrame rebuilds it.
     */
    public Matrix transformMatrix = new Matrix();
    /**
     * Size seen on the previous draw. These start at 0 rather than -1, so the first draw of a view
     * with a nonzero size always triggers a rebuild.
     */
    public int lastWidth;
    public int lastHeight;
    /**
     * Set by invalidateProfile so the next draw re-attaches both cursors to the scroll parent.
     */
    public boolean needsLayout = false;
    /**
     * Depth divisor used in the flow calculation as 100/heightScale. prepareFrame always resets it
     * to 10, giving a divisor of 10.
     */
    public float heightScale = 10f;
    /**
     * Vertical offset of the plot, leaving room for text above it. It is forced to 0 for card
     * views and replaced by 1+px in setTextsizePixel.
     */
    public int textPadding = (int) (AppSettings.dpiFactor * 14f);
    /**
     * Index into gasPaths of the tank whose pressure is drawn and read by the cursors. When it is
     * above 0, it also filters which segments get labels.
     */
    public int selectedIndex = 0;
    public boolean showOverlay = false;
    public static String airLabel = null;
    public static String tankLabel = null;
    public float outlineScale = 1f;
    /**
     * Cursor positions as percentages of the graph width, with -1 meaning hidden. They are loaded
     * from preferences in init and re-captured on each later size change.
     */
    public float markerAx = -1f;
    public float markerBx = -1f;
    /**
     * Sample position where the user last tapped; updateCursors moves a cursor to it.
     */
    public int markerPosition = -1;
    public int mode = 0;
    /**
     * Ten transformed tank pressure paths, one per entry in the renderer's tankPressurePaths;
     * prepareFrame copies them one to one.
     */
    public Path[] gasPaths = new Path[10];
    public Path arrowPath;
    /**
     * One-element out-parameter reused by findPathY to return the y found on a path.
     */
    public float[] tempY = {0f};
    /**
     * Ignores the tab argument and recomputes cursor readouts. Any exception is discarded, which
     * also skips the postInvalidate at the end of getCursorTP.
     */
    public void onCursorChanged(int tab){

        try
        {
            getCursorTP();
        }
        catch (Exception e) {

        }
    }
    /**
     * Fills both cursors with values at their x positions. It first hands the visible cursors to
     * the renderer, which replays the profile with isPreview true, and then detaches them. Each
     * readout is then taken from the y of a transformed path at the cursor x, as value = axis top
     * - (y - textPadding) * scale. For example, maxDepth 400, textPadding 20, y 120 and depthScale
     * 2 give 400 - 200 = 200.
     */
    public void getCursorTP()
    {
        if(this.profile==null)
            return;

        profile.setPrimaryCursor(cursorA.isMarkerVisible() ? cursorA : null);
        profile.setSecondaryCursor(cursorB.isMarkerVisible() ? cursorB : null);

        // Each optional channel is shown in a cursor only if the renderer found that data. Ceiling
        // data turns on the heart-rate readout and O2 data turns on the power readout.
        if(profile.getPrimaryCursor()!=null)
        {
            profile.getPrimaryCursor().setPressureVisible(this.profile.hasTankPressure);
            profile.getPrimaryCursor().setTempVisible(this.profile.hasTemperature);
            profile.getPrimaryCursor().setHeartRateVisible(this.profile.hasCeiling);
            profile.getPrimaryCursor().setPowerVisible(this.profile.hasO2);
        }
        if(profile.getSecondaryCursor()!=null)
        {
            profile.getSecondaryCursor().setPressureVisible(this.profile.hasTankPressure);
            profile.getSecondaryCursor().setTempVisible(this.profile.hasTemperature);
            profile.getSecondaryCursor().setHeartRateVisible(this.profile.hasCeiling);
            profile.getSecondaryCursor().setPowerVisible(this.profile.hasO2);
        }
        // The reset runs with isPreview true only for this pass; it is turned off again right
        // after, so normal rendering is unaffected.
        profile.isPreview = true;
        profile.reset();
        profile.isPreview = false;

        profile.setPrimaryCursor(null);
        profile.setSecondaryCursor(null);

        // B is filled before A, because A's setPosition takes B's lineCoords.
        if(cursorB.isMarkerVisible()) {
            cursorB.setPosition(profile.secondaryCursorX, null);
            cursorB.active = findPathY(this.ceilingPath, profile.secondaryCursorX, tempY);
            if (cursorB.active)
                cursorB.height = (int) profile.maxDepth - (int)((tempY[0] - textPadding) * profile.depthScale);
            cursorB.hasTemp = findPathY(this.ascentPath, profile.secondaryCursorX, tempY);
            if (cursorB.hasTemp)
                cursorB.tempValue = profile.rangeEnd - (int)((tempY[0] - textPadding) * profile.tempScale);
            cursorB.hasPressure = findPathY(this.gasPaths[selectedIndex], profile.secondaryCursorX, tempY);
            if (cursorB.hasPressure)
                cursorB.pressureValue = profile.pressureAxisMax - (int)((tempY[0] - textPadding) * profile.tankPressureScale);
            cursorB.hasHeartRate = findPathY(this.plannedPath, profile.secondaryCursorX, tempY);
            if (cursorB.hasHeartRate)
                cursorB.heartRate = profile.visibleDepthMax - (int)((tempY[0] - textPadding) * profile.pressureScale);
            cursorB.hasPower = findPathY(this.secondPlannedPath, profile.secondaryCursorX, tempY);
            if (cursorB.hasPower)
                cursorB.powerValue = profile.visibleDepthEnd - (int)((tempY[0] - textPadding) * profile.tempScaleX);
            if (cursorA.isMarkerVisible()) {
                cursorA.setPosition(profile.primaryCursorX, cursorB.lineCoords);
                cursorA.active = findPathY(this.ceilingPath, profile.primaryCursorX, tempY);
                if (cursorA.active)
                    cursorA.height = (int) profile.maxDepth - (int)((tempY[0] - textPadding) * profile.depthScale);
                cursorA.hasTemp = findPathY(this.ascentPath, profile.primaryCursorX, tempY);
                if (cursorA.hasTemp)
                    cursorA.tempValue = profile.rangeEnd - (int)((tempY[0] - textPadding) * profile.tempScale);
                cursorA.hasPressure = findPathY(this.gasPaths[selectedIndex], profile.primaryCursorX, tempY);
                if (cursorA.hasPressure)
                    cursorA.pressureValue = profile.pressureAxisMax - (int)((tempY[0] - textPadding) * profile.tankPressureScale);
                cursorA.hasHeartRate = findPathY(this.plannedPath, profile.primaryCursorX, tempY);
                if (cursorA.hasHeartRate)
                    cursorA.heartRate = profile.visibleDepthMax - (int)((tempY[0] - textPadding) * profile.pressureScale);
                cursorA.hasPower = findPathY(this.secondPlannedPath, profile.primaryCursorX, tempY);
                if (cursorA.hasPower)
                    cursorA.powerValue = profile.visibleDepthEnd - (int)((tempY[0] - textPadding) * profile.tempScaleX);
                // From here on, B's counter, count, ratio, elapsedSeconds and volume hold the
                // difference to A rather than B's own values.
                cursorB.counter -= cursorA.counter; // difference = B - A
                cursorB.count -= cursorA.count; // difference = B - A
                cursorB.volume = cursorB.data.depth - cursorA.data.depth; // difference = B - A

                // When A lies past B by ratio, counter and count are swapped into each other's
                // places as absolute values, so both fields read as positive differences.
                if (cursorA.ratio > cursorB.ratio) // swap for negative B
                {
                    int counter = cursorB.counter;
                    cursorB.counter = Math.abs(cursorB.count);
                    cursorB.count = Math.abs(counter);
                }

                cursorB.ratio -= cursorA.ratio;
                cursorB.ratio = Math.abs(cursorB.ratio);

                cursorB.elapsedSeconds -= cursorA.elapsedSeconds;
                cursorB.flow = 0;
                // Flow needs elapsed time and pressure at both cursors. It is the pressure drop
                // times the first tank's volume, per second, times 60, then divided by 1 +
                // avgDepth/10. Example: a drop of 50 with volume 12 over 600 s gives 1 per second,
                // or 60 per minute. With a scaled average depth of 20, that becomes 60 / 3 = 20.
                if (cursorB.elapsedSeconds > 0 && cursorA.hasPressure && cursorB.hasPressure) {
                    float avg_depth = ((float) cursorB.data.depth + cursorA.data.depth) / 2;
                    avg_depth = Math.abs(avg_depth) / (100f / heightScale);
                    cursorB.flow = Math.abs(cursorB.pressureValue - cursorA.pressureValue); // pressure difference
                    cursorB.flow *= LogbookState.getInstance().getActiveGalmeDex().getSelectedDive().tanks.get(0).volume; // liters
                    cursorB.flow /= cursorB.elapsedSeconds; // liters / second
                    cursorB.flow *= 60; // liters / minute
                    cursorB.flow /= (1 + (avg_depth / 10));
                }
            } else {
                // With only B shown, its time is measured from the renderer's sampleIndex and its
                // volume is its own depth.
                cursorB.elapsedSeconds -= profile.sampleIndex;
                cursorB.volume = cursorB.data.depth;
            }
            // Integer division, so the remainder is dropped: 250 becomes 2.
            cursorB.counter /= 100;
            cursorB.count /= 100;
        }
        postInvalidate();
    }

    public ProfileRenderer getProfilePaths()
    {
        return this.profile;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawProfile(canvas);
    }

    /**
     * Every measure mode returns the spec size unchanged; the AT_MOST branch takes the minimum of
     * the size with itself.
     */
    public final int measureHeight(int measureSpec) {
        int mode = View.MeasureSpec.getMode (measureSpec);
        int specSize = View.MeasureSpec.getSize (measureSpec);
        if (mode == View.MeasureSpec.EXACTLY) return specSize;
        if (mode == View.MeasureSpec.AT_MOST) return Math.min (specSize, specSize);
        return specSize;
    }

    public final int measureWidth(int measureSpec) {
        // calculate default graph width from the parent's width
        int mode = View.MeasureSpec.getMode (measureSpec);
        int specSize = View.MeasureSpec.getSize (measureSpec);
        // For unspecified or at-most specs, the width is the parent's inner width scaled by
        // graphWidth as a percentage. For example, 1080 px with graphWidth 300 gives 3240 px,
        // capped at the spec size for AT_MOST. The parent must be a HorizontalScrollView; with no
        // profile yet, the inner width is used unscaled.
        if (mode != View.MeasureSpec.EXACTLY) {
            HorizontalScrollView parent = (HorizontalScrollView) getParent ();
            int meas = parent.getMeasuredWidth () - parent.getPaddingLeft () - parent.getPaddingRight ();
            if (profile != null) meas = meas*profile.graphWidth/100;
            if (mode == View.MeasureSpec.AT_MOST) specSize = Math.min (meas, specSize);
            else specSize = meas;
        }
        return specSize;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure (widthMeasureSpec, heightMeasureSpec);

        int widthMeasured = measureWidth(widthMeasureSpec);
        int heightMeasured = measureHeight(heightMeasureSpec);

        setMeasuredDimension (widthMeasured, heightMeasured);
    }


    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {

        // Converts the view width back to 400-unit renderer space. For example, 1000 px at
        // graphWidth 250 gives a pixelWidth of 1600.
        profile.pixelWidth = (int) (getWidth () * 400f / profile.graphWidth);
        profile.plotHeightPx = getHeight() - textPadding - (int)bottomInset;
        profile.prepare(this, getWidth(), getHeight(), profile.graphWidth);
        profile.isInitialized = false;

        // pixelsPerMinute is the spacing between horizontal grid lines; drawGrid stops drawing
        // when it is 0.
        profile.pixelsPerMinute = profile.plotHeightPx / profile.divisor;

        // store percent values
        if(!firstLayout)
        {
            markerAx = cursorA.isMarkerVisible() ? cursorA.getPercent(profile.graphWidth) : -1f;
            markerBx = cursorB.isMarkerVisible() ? cursorB.getPercent(profile.graphWidth) : -1f;
        }
        firstLayout = false;

        if (inScrollView) {
            try {
                HorizontalScrollView parent = (HorizontalScrollView) getParent ();
                int plotHeight = profile.computePlotHeight (this, h);
                cursorA.attach (parent, w, plotHeight);
                cursorB.attach (parent, w, plotHeight);
            }
            catch (Exception e) {
            }
        }

        // The restored percentages decide visibility: a cursor stays shown only if its restored
        // position is non-negative.
        cursorA.setPercent(markerAx, profile.graphWidth);
        cursorB.setPercent(markerBx, profile.graphWidth);
        cursorA.setMarkerVisible(cursorA.getPosition() >= 0);
        cursorB.setMarkerVisible(cursorB.getPosition() >= 0);
        cursorB.setCloseVisible (true);
    }

    /**
     * Pushes one scale to the view, the renderer and both cursors so their depth conversions stay
     * in step.
     */
    public void setHeightScale (float value) {
        heightScale = value;
        profile.scaleFactor = value;
        cursorA.scale = value;
        cursorB.scale = value;
    }

    /**
     * Must be called before any measuring or drawing, since most methods read profile without a
     * null check. The bottom inset becomes the renderer's text size plus 8 px.
     */
    public void setProfilePaths(ProfileRenderer pp) {
        profile = pp;
        bottomInset = profile.pixelsPerDepth + 8f;
    }

    /**
     * Needs profile set first. For example, px 20 gives textPadding 21 and bottomInset 30.
     */
    public void setTextsizePixel (float px) {
        profile.pixelsPerDepth = px;
        textPadding = (int)(1+px);
        bottomInset = 1.5f*px;
    }

    /**
     * Rebuilds transformMatrix as an x scale of graphWidth/400 followed by the given offset.
     * rebuildPaths passes textPadding as offsetY, which pushes every path below the top text
     * strip.
     */
    public void prepareFrame (Bitmap bmp, int offsetX, int offsetY) {
        transformMatrix.reset ();
        float scale = profile.graphWidth / 400f ;
        transformMatrix.preScale (scale, 1f);
        if (offsetX != 0 || offsetY != 0)
            transformMatrix.postTranslate (offsetX, offsetY);

        // The open segment path and the renderer's ascent path are run up to y 0 and closed, so
        // they fill as areas. This modifies the renderer's own paths, not copies.
        if (profile.segmentPath != null) {
            profile.segmentPath.lineTo (profile.currentPoint.x, 0);
            profile.segmentPath.close ();
        }
        if (profile.ascentPath != null) {
            profile.ascentPath.lineTo (profile.decoPoint.x, 0);
            profile.ascentPath.close ();
        }

        // The view's paths take other names than their renderer sources. decoAreaPath comes from
        // ascentPath, outlinePath from surfacePath, limitPath from decoPath, plannedPath from
        // pressurePath, ascentPath from temperaturePath, secondPlannedPath from o2Path and
        // ceilingPath from depthPath.
        decoAreaPath.set (profile.ascentPath);
        decoAreaPath.transform (transformMatrix);
        outlinePath.set (profile.surfacePath);
        outlinePath.transform (transformMatrix);
        limitPath.set (profile.decoPath);
        limitPath.transform (transformMatrix);
        plannedPath.set (profile.pressurePath);
        plannedPath.transform (transformMatrix);
        for (int i = 0; i < 10; ++i) {
            gasPaths[i].set (profile.tankPressurePaths[i]);
            gasPaths[i].transform (transformMatrix);
        }
        ascentPath.set (profile.temperaturePath);
        ascentPath.transform (transformMatrix);
        secondPlannedPath.set (profile.o2Path);
        secondPlannedPath.transform (transformMatrix);
        ceilingPath.set (profile.depthPath);
        ceilingPath.transform (transformMatrix);

        setHeightScale (10f);
        profile.pixelsPerMinute = profile.plotHeightPx / profile.divisor;

        // Grid step is the duration per 4% of graphWidth, rounded by niceCeiling. For example,
        // 3600 at graphWidth 250 gives 3600/10 = 360 before rounding. The confirmDelete setting
        // decides whether totalDuration or sampleTotal is the duration used.
        if(!AppSettings.confirmDelete)
            gridStep = (int) Units.niceCeiling( (float) profile.totalDuration / (getProfilePaths().graphWidth*4/100f));
        else
            gridStep = (int) Units.niceCeiling( profile.sampleTotal / (getProfilePaths().graphWidth*4/100f));
    }

    /**
     * hasChanged works as a "paths are up to date" flag. Only when it is false are all renderer
     * paths and lists cleared and the profile replayed from the reset data source. The view paths
     * are re-derived in both cases.
     */
    public void rebuildPaths () {

        if (!profile.hasChanged) {
            profile.segmentsByPath.clear ();
            profile.segmentPath = null;
            profile.lastMode = -1;

            profile.depthPath.rewind ();
            profile.ascentPath.rewind ();
            profile.surfacePath.rewind ();
            for (int i = 0; i < 10; ++i) profile.tankPressurePaths[i].rewind ();
            profile.pointGroups.clear ();
            profile.temperaturePath.rewind ();
            profile.decoPath.rewind ();
            profile.pressurePath.rewind ();
            profile.o2Path.rewind ();
            profile.markerPoints.clear ();

            // Sizes must be set before prepare and reset, since the replay uses them to place
            // points.
            profile.pixelWidth = (int)(getWidth() * 400f / profile.graphWidth);
            profile.plotHeightPx = getHeight () - textPadding - (int)bottomInset;
            profile.dataSource.reset ();
            profile.prepare(this, getWidth(), getHeight(), profile.graphWidth);
            profile.reset ();

            profile.hasChanged = true;
        }
        prepareFrame (null, 0, textPadding);
    }

    public ProfileViewGraph(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public ProfileViewGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public final void init(Context context, AttributeSet attrs) {

        TypedArray a = context.obtainStyledAttributes (attrs, new int[] {
                R.attr.dm_card });
        // When the dm_card attribute is true, the view is not in a scroll view. It then has no top
        // text strip and skips the grid, cursors, deco area, labels and bookmarks.
        inScrollView = !a.getBoolean (0, false);
        a.recycle ();
        if (!inScrollView) textPadding = 0;

        firstLayout = true;
        paint = new Paint();
        // Sixteen floats, but each drawLines call here uses only the first four, one line; the
        // seeded values are overwritten before use.
        linePoints = new float[16];
        cursorA = new ProfileCursor (context,false);
        cursorB = new ProfileCursor (context,true);
        cursorB.setDetailsVisible (true);
        cursorA.setCloseVisible(false);
        cursorB.setCloseVisible(true);
        dashEffect = new CornerPathEffect (AppSettings.dpiFactor * 3f);

        fillPath = new Path ();
        decoAreaPath = new Path ();
        outlinePath = new Path ();
        limitPath = new Path ();
        for (int i = 0; i < 10; ++i) gasPaths[i] = new Path ();
        ascentPath = new Path ();
        plannedPath = new Path ();
        secondPlannedPath = new Path ();
        ceilingPath = new Path ();

        // Requires AppSettings.mainActivity to be set before any instance is inflated; the
        // bookmark bitmap and preferences both come from it.
        markerBitmap = BitmapFactory.decodeResource(AppSettings.mainActivity.getResources (), R.drawable.bookmark_for_profile_32);

        for (int i = 0; i <= 7; ++i) {
            linePoints[i*2] = i*100f;
            linePoints[i*2+1] = i*50f;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppSettings.mainActivity);
        markerAx = prefs.getFloat("prefprof_markerAxf", -1f);
        markerBx = prefs.getFloat("prefprof_markerBxf", -1f);

        context.getResources ().getDrawable (R.drawable.profile_marker_but);
        context.getResources ().getDrawable (R.drawable.profile_marker_close);

        // The labels are static, so they are loaded once from the first instance's resources and
        // shared afterwards.
        if (airLabel == null) airLabel = context.getResources().getString(R.string.air);
        if (tankLabel == null) tankLabel = context.getResources().getString(R.string.tank_initial);
    }

    /**
     * Per tank series, first the number of labelled segments and then the countdown to the middle
     * one; drawSegments rebuilds it on each frame.
     */
    public LinkedHashMap<TankInfo, Integer> markerCounts = new LinkedHashMap<TankInfo, Integer> ();

    public void drawProfile(Canvas canvas) {
        // With no data source, graphWidth is forced to 100 and a placeholder text is drawn instead
        // of the profile.
        if(profile.dataSource == null)
        {
            profile.graphWidth = 100;

            paint.setAntiAlias(true);
            paint.setStyle(Style.FILL);
            paint.setColor(0xFFFF0000);
            paint.setTextAlign(Align.CENTER);
            paint.setTextSize(AppSettings.dpiFactor * 20f);
            canvas.drawText("TODO", getWidth() >> 1, getHeight() >> 1, paint);
            return;
        }

        // A height or width change clears hasChanged, so invalidateProfile replays the whole
        // profile at the new size before anything is drawn.
        if (lastHeight != -1 && lastHeight != getHeight())
        {
            profile.hasChanged = false;
            invalidateProfile();
        }
        else if (lastWidth != -1 && lastWidth != getWidth())
        {
            profile.hasChanged = false;
            invalidateProfile();
        }

        lastHeight = getHeight();
        lastWidth = getWidth();

        // re-attach the cursors after the paths were rebuilt
        if (needsLayout) {
            needsLayout = false;
            if (inScrollView) {
                try {
                    HorizontalScrollView parent = (HorizontalScrollView) getParent ();

                    cursorA.attach (parent, getWidth(), profile.plotHeightPx);
                    cursorB.attach (parent, getWidth(), profile.plotHeightPx);
                }
                catch (Exception e) {
                }
            }
        }

        paint.setTypeface (AppSettings.font);

        // Too few samples: only a centred message is drawn, and the cursors are not attached.
        if (!profile.hasEnoughSamples()) {
            paint.setAntiAlias (true);
            paint.setStyle (Style.FILL);
            paint.setColor (0xFF6694CC);
            paint.setTextAlign (Align.CENTER);
            paint.setTextSize (AppSettings.dpiFactor * 20f);
            canvas.drawText ("No profile", getWidth()>>1, getHeight()>>1, paint);
            return;
        }

        if (inScrollView)
            drawGrid(canvas, 0, textPadding);

        drawSegments (canvas);

        // lastSelection is in 400-unit space, so it is scaled to pixels like the paths. The line
        // spans the plot height, starting 15 dp below the text strip.
        if (profile.lastSelection >= 0) {
            paint.setStyle(Style.FILL);
            paint.setStrokeWidth (2f*AppSettings.dpiFactor);
            paint.setColor (Color.BLUE);
            float po = profile.graphWidth / 400f * profile.lastSelection;
            float ph = 15f * AppSettings.dpiFactor;
            linePoints[0] = linePoints[2] = po;
            linePoints[1] = textPadding + ph;
            linePoints[3] = linePoints[1] + profile.plotHeightPx;
            canvas.drawLines(linePoints, 0, 4, paint);

            // The arrow follows the direction the selection last moved; an unchanged index keeps
            // the previous direction.
            if (profile.lastSelection > lastMarkerIndex)
                ascending = true;
            else if (profile.lastSelection < lastMarkerIndex)
                ascending = false;
            if (lastMarkerIndex != -1) {
                // The arrow is offset half its height toward its direction, then flipped to the
                // other side if it would leave the graph. For example, at po 5 with ph 30 and a
                // leftward arrow, -10 becomes 20.
                float arrowX = po + (ascending ? 0.5f : -0.5f) * ph;
                if (arrowX < 0) arrowX = po + 0.5f * ph;
                else if (arrowX > profile.pixelWidth * profile.graphWidth / 400f)
                    arrowX = po - 0.5f * ph;
                drawArrow (canvas, arrowX, ph / 7f + textPadding, ph, ascending);
            }
            lastMarkerIndex = profile.lastSelection;
        }

        // The cursors are re-attached on every frame before drawing, so they follow the parent's
        // current size and scroll.
        if (inScrollView) try {
            HorizontalScrollView parent = (HorizontalScrollView) getParent ();
            cursorA.attach (parent, getWidth(), profile.plotHeightPx);
            cursorB.attach (parent, getWidth(), profile.plotHeightPx);
            cursorA.draw(canvas, paint, profile.graphWidth, textPadding);
            cursorB.draw(canvas, paint, profile.graphWidth, textPadding);
        }
        catch (Exception e) {
        }
    }

    public void invalidateProfile () {
        this.rebuildPaths ();
        this.needsLayout = true;
    }

    /**
     * Only mode 0 moves cursors, and the swap argument has no effect. With B shown, a tap left of
     * A, or left of B when A is hidden, places A there; any other tap moves B. With B hidden, both
     * cursors are shown, B goes to the tap and A goes to 0 when the tap is left of it.
     */
    public void updateCursors (boolean swap) {
        if (profile.sampleTotal <= 0) return;
        if (mode == 0 && cursorB.isMarkerVisible ()) {
            if ((!cursorA.isMarkerVisible () && markerPosition < cursorB.getPosition ()) ||
                    (cursorA.isMarkerVisible () && markerPosition < cursorA.getPosition ())) {
                cursorA.setMarkerVisible (true);
                cursorA.setPosition (markerPosition, cursorB.lineCoords);
                cursorA.setCloseVisible (false);
                cursorB.setCloseVisible (true);
                onCursorChanged (1);
            }
            else {
                cursorB.setPosition (markerPosition, null);
                onCursorChanged (2);
            }
        }
        else if (mode == 0) {
            cursorB.setMarkerVisible (true);
            cursorB.setPosition (markerPosition, null);

            cursorA.setMarkerVisible (true);
            if (markerPosition < cursorA.getPosition())
                cursorA.setPosition (0, null);

            onCursorChanged (2);
        }
    }

    /**
     * Draws a gas badge at the middle point of a segment's point group. The label is the tank
     * prefix plus the tank number, with the gas mix added only when allStrings is true. The group
     * must be non-empty.
     */
    public final void drawMarkerLabel (Canvas canvas, ArrayList<Point> points, TankInfo series, int flags, boolean allStrings) {
        int colorRGB = 0xFFFAFAFA;
        int colorMarker;
        Point p = points.get(points.size ()/2);
        float markerX = p.x * profile.graphWidth / 400f;
        // Integer division on p.y; the badge sits at half the point's height below the text strip.
        tempY[0] = textPadding + p.y / 2;
        labelBuilder.setLength(0);
        labelBuilder.append(tankLabel);

        if (series != null) {

            int count = series.count;
            // Counts above 255 are written byte by byte, most significant first, separated by "/".
            // Each byte is inserted at the same position ahead of those already written. For
            // example, 515 gives 3, then /3, then 2/3.
            if (count > 255) {
                int insPos = labelBuilder.length ();
                while (count > 0) {
                    labelBuilder.insert (insPos, count&0xFF);
                    count >>= 8;
                    if (count > 0) labelBuilder.insert (insPos, "/");
                }
            }
            else labelBuilder.append (count);
            if(allStrings) labelBuilder.append("\n");

            // Colour depends on the mix. No helium with O2 under 22 shows as air; no helium with
            // O2 of 22 or more shows as EAN with yellow text; any helium shows as TX with O2/He.
            if (series.heliumPercent == 0) {
                if (series.oxygenPercent2 < 22) {
                    if(allStrings) labelBuilder.append (airLabel);
                    colorMarker = 0xFF009CE1;
                }
                else
                {
                    if(allStrings)
                    {
                        labelBuilder.append ("EAN\n");
                        labelBuilder.append ((int) series.oxygenPercent2);
                    }
                    colorRGB = 0xFFFFEF00;
                    colorMarker = 0xFF1D671A;
                }
            }
            else
            {
                if(allStrings){
                    labelBuilder.append ("TX\n");
                    labelBuilder.append ((int) series.oxygenPercent2);
                    labelBuilder.append ("/");
                    labelBuilder.append ((int) series.heliumPercent);
                }
                colorMarker = 0xFFFF0101;
            }
        }
        else
        {
            colorMarker = 0xFF404040;
            labelBuilder.append (flags);
        }

        TextPaint textPaint = new TextPaint ();
        textPaint.setTypeface(AppSettings.font);
        textPaint.setColor (colorRGB);
        textPaint.setTextSize (profile.pixelsPerDepth*0.8f);
        // The layout is 200 px wide and centred, so translating by markerX - 100 centres the text
        // on the badge.
        StaticLayout layout = new StaticLayout (labelBuilder, textPaint, 200, Layout.Alignment.ALIGN_CENTER, 0.9f, 0, false);
        float textTop = tempY[0] - layout.getHeight()/2;
        paint.setStyle (Paint.Style.FILL);
        paint.setColor (colorMarker);

        // Drawn twice with the same radius: first a filled disc, then an outline in the text
        // colour.
        canvas.drawCircle(markerX, tempY[0], layout.getHeight()/2 + profile.pixelsPerDepth*0.18f, paint);
        paint.setStrokeWidth (2f * AppSettings.dpiFactor);
        paint.setStyle (Paint.Style.STROKE);
        paint.setColor (colorRGB);
        canvas.drawCircle(markerX, tempY[0], layout.getHeight()/2 + profile.pixelsPerDepth*0.18f, paint);

        paint.setTextAlign (Align.CENTER);
        paint.setColor (colorRGB);
        canvas.save();
        canvas.translate(markerX-100, textTop);
        layout.draw(canvas);
        canvas.restore();
    }

    /**
     * Walks each contour of the path in steps of 3 along its length. It returns the y of the first
     * point lying within 2 px horizontally of refX. A null path, or no such point, returns false
     * and leaves valueY unchanged.
     */
    public final boolean measurePathY (Path path, float refX, float[] valueY) {
        if (path == null) return false;
        long start=System.currentTimeMillis ();

        PathMeasure pe = new PathMeasure (path, false);
        float[] coords = {0f,0f};

        boolean hasY = false;
        do {
            float offset = 0f;
            float step = 3f;
            boolean isIn;

            do {
                isIn = pe.getPosTan (offset, coords, null);
                if (Math.abs (coords[0]-refX) < 2f) hasY = true;
                else hasY = false;
                if (hasY)
                    valueY[0] = coords[1];
                offset += step;
            } while (!hasY && isIn && offset < pe.getLength ());
        } while (!hasY && pe.nextContour ());

        return hasY;
    }
    public final boolean findPathY(Path path, float refX, float[] valueY)
    {
        return measurePathY (path, refX, valueY);
    }

    public final void drawTimeAxis(Canvas canvas, int xofs, int yofs) {

        // Labels are spaced at least 4% of graphWidth apart. niceTimeStep rounds the time covered
        // by that spacing to a readable step, and timePixels converts the step back to pixels.
        float minStep = profile.graphWidth * 4 / 100f; // each 4% minimal distance
        int mins = 0;

        if(profile.sampleTotal>0){
            float secsPerPixel = (profile.sampleTotal) / minStep;
            int timeStep = Units.niceTimeStep (secsPerPixel);
            int timePixels = (timeStep*this.getWidth() / profile.sampleTotal);

            // The timePixels > 0 check stops the loop when integer division rounds the pixel step
            // to 0. linePoints[1] and [3] come from drawGrid, so this must run after drawGrid sets
            // them.
            for (int i = 0; i < this.getWidth() && timePixels > 0; i += timePixels) {
                linePoints[0] = i;
                linePoints[0] += xofs;
                linePoints[2] = linePoints[0];
                paint.setColor(ProfileViewMain.gridLineColor);
                if (i != 0) canvas.drawLines(linePoints, 0, 4, paint); // grid
                // The first label is left-aligned and labels within 40 px of the right edge are
                // right-aligned, so neither edge clips the text.
                if (i == 0) paint.setTextAlign(Align.LEFT);
                else if (i > getWidth() - 40) paint.setTextAlign(Align.RIGHT);
                else paint.setTextAlign(Align.CENTER);
                float textSize = this.profile.pixelsPerDepth;
                paint.setColor(ProfileViewMain.markerColor);

                final DateTime ts = TimeUtil.splitTimestamp(mins);
                labelBuilder.setLength(0);
                int value = ts.hour;
                // Under one hour, labels show minutes, plus seconds as :ss when those are nonzero;
                // for example 2 min 5 s gives 2:05.
                if (value == 0) {
                    value = ts.minute;
                    labelBuilder.append(value);
                    if(ts.second==0)
                        labelBuilder.append("min");
                    else
                    {
                        labelBuilder.append(":");
                        AppInitializer.appendPadded(labelBuilder, ts.second, 2);
                    }
                } else {
                    labelBuilder.append(value);
                    labelBuilder.append("h");
                    value = ts.minute;
                    if(value>0) // 90 => 1h30m
                    {
                        AppInitializer.appendPadded(labelBuilder, value, 2);
                    }
                }

                String label = labelBuilder.toString();
                canvas.drawText(label, linePoints[0], linePoints[3] + this.profile.pixelsPerDepth*0.9f, paint);

                mins += timeStep;
            }
        }
    }

    /**
     * Fills the segments in alternating fill and line colours by their index. It then draws the
     * deco area and the depth and outline strokes, one gas badge per series, the optional data
     * lines and the bookmark icons. Segment i in segmentsByPath must line up with point group i in
     * pointGroups.
     */
    public final void drawSegments (Canvas canvas) {
        paint.setAntiAlias (true);
        paint.setStyle (Style.FILL);
        paint.setColor (ProfileViewMain.fillColor);

        int colors[] = {ProfileViewMain.fillColor,ProfileViewMain.lineColor};

        int totalSegments = profile.segmentsByPath.size ();
        for (int i = 0; i < totalSegments; ++i) {
            Path fillPath2 = (Path)profile.segmentsByPath.keySet ().toArray ()[i];
            fillPath.set (fillPath2);
            if (!fillPath.isEmpty ()) {
                fillPath.transform (transformMatrix);

                if ((i&1) == 0)
                    paint.setColor (colors[0]);
                else
                    paint.setColor (colors[1]);
                canvas.drawPath (fillPath, paint);
            }
        }

        if (profile.hasAscent && inScrollView) {
            paint.setColor(0xFFE07480);
            canvas.drawPath(decoAreaPath, paint);
            paint.setColor(0xFFE0E0E0);
            paint.setTextAlign(Align.CENTER);
            paint.setTextSize(profile.pixelsPerDepth);
            // Deco label sits midway between the renderer's ascent and deco points, converted from
            // 400-unit space to pixels.
            int pox = (profile.ascentPoint.x + profile.decoPoint.x)/2;
            pox = (int)(pox*profile.graphWidth/400f);
            canvas.drawText("Deco", pox, 2f*profile.pixelsPerDepth, paint);
        }

        paint.setStyle (Style.STROKE);
        paint.setStrokeWidth (outlineScale * AppSettings.dpiFactor);
        paint.setColor (ProfileViewMain.backgroundColor);
        if (ceilingPath != null) canvas.drawPath (ceilingPath, paint);

        paint.setColor (ProfileViewMain.accentColor);
        canvas.drawPath (outlinePath, paint);

        // The first pass counts labelled segments per series, using the same filter as the drawing
        // pass. When selectedIndex is above 0 and within seriesList, only segments of that tank or
        // without a series count.
        markerCounts.clear ();
        for (int i = 0; inScrollView && i < totalSegments; ++i) {
            Path fillPath2 = (Path)profile.segmentsByPath.keySet ().toArray ()[i];
            if (fillPath2.isEmpty ()) continue;
            ProfileRenderer.SegmentInfo info = profile.segmentsByPath.get (fillPath2);
            TankInfo series = info.series;
            int gasIndex = 0;
            if (selectedIndex > 0 && profile.seriesList.size () >= selectedIndex)
                gasIndex = selectedIndex;
            if (selectedIndex == 0 || series == null || gasIndex == series.count) {
                int markers = 0;
                if (markerCounts.containsKey (series)) markers = markerCounts.get (series);
                markerCounts.put (series, markers+1);
            }
        }
        // Each count becomes the index of its middle segment: even counts drop by one before
        // halving. For example, 4 gives 1, 3 gives 1 and 1 gives 0.
        for (Map.Entry<TankInfo, Integer> entry : markerCounts.entrySet()) {
            int count = entry.getValue ();
            if (count > 0 && (count&1) == 0) count = count-1;
            count /= 2;
            markerCounts.put (entry.getKey (), count);
        }
        paint.setStyle (Paint.Style.FILL);
        for (int i = 0; inScrollView && i < totalSegments; ++i) {

            Path fillPath2 = (Path)profile.segmentsByPath.keySet ().toArray ()[i];
            fillPath.set (fillPath2);
            if (!fillPath.isEmpty ()) {
                fillPath.transform (transformMatrix);
                ProfileRenderer.SegmentInfo info = profile.segmentsByPath.get (fillPath2);
                TankInfo series = info.series;
                int gasIndex = 0;
                if (selectedIndex > 0 && profile.seriesList.size () >= selectedIndex)
                    gasIndex = selectedIndex;
                // Labels need the data source to be a DiveProfileParser; segments of a dive with
                // diveType 14 get no badge.
                DiveProfileParser parser = ((DiveProfileParser) profile.dataSource);
                if (parser.getDive () != null && parser.getDive ().diveType == 14) continue;

                if(selectedIndex == 0 || series == null || gasIndex == series.count) {
                    int markers = markerCounts.get(series);

                    // The countdown reaches 0 on the middle segment of each series, and only that
                    // badge shows the full gas text. Once the countdown falls to -1 it is no
                    // longer updated.
                    drawMarkerLabel(canvas, profile.pointGroups.get(i), series, info.flags, markers == 0);
                    if (markers >= 0) markerCounts.put(series, markers - 1);
                }
            }
        }
        paint.setStyle (Paint.Style.STROKE);

        // Only the selected tank's pressure line is drawn.
        if (profile.hasTankPressure) {
            paint.setStyle (Style.STROKE);
            paint.setStrokeWidth (strokeScale * AppSettings.dpiFactor);
            paint.setColor (ProfileViewMain.greenColor);
            canvas.drawPath (gasPaths[selectedIndex], paint);
        }
        // The dashed overlay lines replace the temperature line; temperature is drawn only when
        // the overlay is off or there is no ceiling data.
        if (showOverlay && profile.hasCeiling) {
            paint.setStyle (Style.STROKE);
            paint.setStrokeWidth (strokeScale * AppSettings.dpiFactor);
            paint.setColor (0xFFFF5722);
            paint.setPathEffect (dashEffect);
            canvas.drawPath (plannedPath, paint);
            paint.setPathEffect (null);

            if (profile.hasO2)
            {
                paint.setStyle (Style.STROKE);
                paint.setStrokeWidth (strokeScale * AppSettings.dpiFactor);
                paint.setColor (0xFF2972CC);
                paint.setPathEffect (dashEffect);
                canvas.drawPath (secondPlannedPath, paint);
                paint.setPathEffect (null);
            }
        } else if (profile.hasTemperature) {
            paint.setStyle (Style.STROKE);
            paint.setStrokeWidth (strokeScale * AppSettings.dpiFactor);
            paint.setColor (ProfileViewMain.defaultSeriesColor);
            paint.setPathEffect (dashEffect);
            canvas.drawPath (ascentPath, paint);
            paint.setPathEffect (null);
        }

        if (inScrollView) {
            paint.setStrokeWidth (outlineScale * 2f * AppSettings.dpiFactor);
            paint.setColor (0xFF000000);
            // Bookmark icons are placed with their bottom edge on the marker point, with x scaled
            // from 400-unit space.
            float sx = profile.graphWidth / 400f;
            for (int i = 0; i < profile.markerPoints.size (); ++i) {
                Point point = profile.markerPoints.get (i);
                canvas.drawBitmap(markerBitmap, point.x * sx, point.y + textPadding - markerBitmap.getHeight (), paint);
            }
        }
    }

    /**
     * Draws horizontal lines from row divisor down to row 0, spaced pixelsPerMinute apart. It then
     * sets the vertical span in linePoints that drawTimeAxis uses for its vertical lines and
     * labels.
     */
    public void drawGrid(Canvas canvas, int offsetX, int offsetY) {
        paint.setAntiAlias (true);
        paint.setStyle (Style.FILL);
        paint.setStrokeWidth(1);
        paint.setColor (ProfileViewMain.gridLineColor);

        for (int mTicks = profile.divisor; mTicks >= 0; --mTicks) {
            float gridY = profile.pixelsPerMinute;
            if (gridY == 0) break;
            linePoints[0] = linePoints[2] = offsetX + 0;
            linePoints[1] = linePoints[3] = offsetY + (int)(mTicks * gridY);
            // End x is the width converted to 400-unit space, which is wider than the view
            // whenever graphWidth is under 400.
            linePoints[2] = offsetX + getWidth()*400f/profile.graphWidth;
            canvas.drawLines (linePoints, 0, 4, paint);
        }

        paint.setTextSize (profile.pixelsPerDepth);

        linePoints[1] = offsetY + 0;
        linePoints[3] = profile.plotHeightPx + 8 + offsetY;

        int sPerMin = profile.sampleTotal;

        double pixStep = profile.secondsPerPixel;
        int maxMinWidth = (int)paint.measureText(Units.formatDistanceDouble("%.2f", profile.totalDuration));
        drawTimeAxis(canvas, offsetX, offsetY);
    }

    /**
     * Fills an arrow whose tip is at (x, y) and whose length is h, built in sevenths of h. It has
     * a head 6/7 h tall and a shaft 2/7 h thick. When ascending, the body extends left of x, so
     * the arrow points right. It uses the paint's current colour and style.
     */
    public final void drawArrow (Canvas canvas, float x, float y, float h, boolean ascending) {
        if (arrowPath == null) arrowPath = new Path ();
        arrowPath.reset ();
        float sgn = ascending ? -1f : 1f;
        sgn = sgn*h;
        arrowPath.moveTo (x+0f/7f*sgn, y+0f/7f*h);
        arrowPath.lineTo (x+3f/7f*sgn, y+3f/7f*h);
        arrowPath.lineTo (x+3f/7f*sgn, y+1f/7f*h);
        arrowPath.lineTo (x+7f/7f*sgn, y+1f/7f*h);
        arrowPath.lineTo (x+7f/7f*sgn, y-1f/7f*h);
        arrowPath.lineTo (x+3f/7f*sgn, y-1f/7f*h);
        arrowPath.lineTo (x+3f/7f*sgn, y-3f/7f*h);
        arrowPath.close ();
        canvas.drawPath (arrowPath, paint);
    }

}
