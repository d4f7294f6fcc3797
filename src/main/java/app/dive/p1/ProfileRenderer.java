/*
 * Turns a dive's samples into Android Path and Point geometry for a profile graph: a depth line,
 * shaded per-tank segments, a line from negative ppo2 values, up to ten tank-pressure lines and
 * three more series lines. A caller sets a data source (constructor or loadDive), then calls
 * prepare, which lets the data source init the range fields and derives axis ranges and per-pixel
 * scales from them. reset then asks the data source to process the dive, which feeds samples
 * through addSample, which uses those scales to extend the paths. Public fields are shared with
 * the data source and cursors. The statics savedZoom, savedStep, lastDrawnX and lastPoint are
 * shared by every instance.
 */
package app.dive.p1;

import android.graphics.Path;
import android.graphics.Point;

import app.dive.LogbookState;
import app.dive.TankInfo;
import app.dive.settings.AppSettings;
import app.alvezo.IntTriple;
import app.alvezo.Units;

import com.brilalix.divemateusb.Dive;
import com.brilalix.divemateusb.singleprofile.ProfileViewGraph;
import com.brilalix.divemateusb.singleprofile.ProfileViewMain;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * Turns the samples of a dive into the paths and points used to draw the profile graph.
 */
public class ProfileRenderer {

    public float pixelsPerDepth;
    public float scaleFactor;
    /**
     * Width of the view in pixels; x positions in the paths use 400 units per graphWidth, and
     * addSample converts back with x * graphWidth / 400.
     */
    public int graphWidth;
    public int selectedIndex;
    public int plotTop;
    public int plotHeight;
    public int plotWidth;
    public int pressureMax;
    public int plotBottom;
    public int pressureAxisMin;
    public int pressureAxisMax;
    public int visibleTimeStart;
    public int visibleDepthEnd;
    public int rangeMaxTime;
    public int rangeMaxDepth;
    public int visibleTimeMin;
    public int visibleDepthMax;
    public int rangeStart;
    public int rangeEnd;
    public boolean useTenths;
    public boolean hasAscent;
    public boolean hasTemperature;
    public boolean hasTankPressure;
    public boolean hasCeiling;
    public boolean hasO2;
    public Path depthPath;
    public Path ascentPath;
    public Path surfacePath;
    public Path segmentPath;
    public int depthPointIndex;
    public int tempPointIndex;
    public Point pressureLastPoint;
    public Path o2Path;
    public Point o2Point;
    public boolean isLiveMode;
    // id of the DiveProfileAdapter that built this profile
    public int scrollOffset;
    // reset to 0 by DiveProfileParser.init
    public int viewIndex;
    public ArrayList<Point> markerPoints;
    public int lastSelection;
    public ProfileCursor primaryCursor;
    public ProfileCursor secondaryCursor;
    public int primaryCursorX;
    public int secondaryCursorX;
    public int scaledDepth;
    public Point tankPoint;
    public int scaledMin;
    public IntTriple tickRange;
    /**
     * Time units per plot x unit, set in prepare; addSample divides elapsed time by it to get x,
     * and a value of 0 makes addSample draw nothing.
     */
    public double secondsPerPixel;
    public int divisor;
    public int minValue;
    public int maxValue;
    public float minDepth;
    public int stateLevel;
    public float maxDepth;
    public int pressureMin;
    public int pixelWidth;
    public int plotHeightPx;
    public int sampleIndex;
    public DiveSample sampleBuffer;
    public double pressureScale;
    public double totalDuration;
    public int sampleTotal;
    public int seriesIndex;
    public float minValue2;
    public double totalSeconds;
    public int sampleCount;
    public Point decoPoint;
    public int lastSegmentIndex;
    /**
     * Depth units per pixel, multiplied by scaleFactor in prepare; 0 turns off the depth, segment
     * and negative-ppo2 drawing.
     */
    public double depthScale;
    public Path decoPath;
    public float pixelsPerMinute;
    public Point currentPoint;
    public Point ascentPoint;
    /**
     * Insertion-ordered map from each shaded segment path to the tank it was drawn with;
     * remove-then-put moves an updated entry to the end of the order.
     */
    public LinkedHashMap<Path, SegmentInfo> segmentsByPath;
    /**
     * One point list per shaded segment; addSample always appends to the last list, so a group
     * must exist before the first drawn sample.
     */
    public ArrayList<ArrayList<Point>> pointGroups;
    /**
     * Ten paths, one per slot of sample.tankPressures, created once in the constructor and
     * extended across calls.
     */
    public Path[] tankPressurePaths;
    /**
     * Points drawn so far per tank-pressure slot; 0 makes the next point of that slot start a new
     * subpath.
     */
    public int[] seriesSampleCounts;
    public int lastMode;
    public int visibleStartRaw;
    public int visibleMinDepth;
    public Path pressurePath;
    public boolean hasChanged;
    public double tempScale;
    public double tankPressureScale;
    /**
     * Shared by every renderer; saveScale writes both, and prepare reuses them instead of
     * recomputing when already initialized in showMax mode.
     */
    public static float savedZoom;
    public static int savedStep;
    public Path temperaturePath;
    public TankInfo lastSeries;
    public Vector<TankInfo> seriesList;
    public ProfileProcessor dataSource;
    public int ascentCount;
    public boolean isRefreshing;
    public boolean isInitialized;
    public int primaryCursorDist;
    public int secondaryCursorDist;
    public double tempScaleX;
    public Point temperaturePoint;
    public Point hoverPoint;
    public Point hoverAnchor;
    public int seriesCounter;
    public boolean isPreview;
    public float maxDepth2;
    public int depthSegmentCount;

    /**
     * 1000000 in the cursor distances means no sample has matched yet, so the first sample checked
     * in a preview pass always wins; -1 in hoverPoint.x means no hover lookup is pending.
     */
    public ProfileRenderer(ProfileProcessor dataSource) {
        this.pixelsPerDepth = AppSettings.dpiFactor * 13;
        this.scaleFactor = 10.0f;
        this.graphWidth = 100;
        this.selectedIndex = -1;

        this.useTenths = false;
        this.hasAscent = false;
        this.hasTemperature = false;
        this.hasTankPressure = false;
        this.hasCeiling = false;
        this.hasO2 = false;
        this.segmentsByPath = new LinkedHashMap<>();
        this.pointGroups = new ArrayList<>();
        this.tankPressurePaths = new Path[10];
        this.lastSeries = null;
        this.seriesList = new Vector<>();
        this.seriesCounter = 0;
        this.seriesSampleCounts = new int[10];
        this.lastMode = -1;

        this.isInitialized = false;
        this.hasChanged = false;
        this.isLiveMode = false;

        this.lastSelection = -1;

        this.primaryCursor = null;
        this.secondaryCursor = null;
        this.primaryCursorX = -1;
        this.secondaryCursorX = -1;
        this.primaryCursorDist = 1000000;
        this.secondaryCursorDist = 1000000;
        this.tickRange = new IntTriple();

        this.isPreview = false;
        this.isRefreshing = false;
        this.sampleBuffer = new DiveSample();
        this.dataSource = dataSource;
        this.pixelsPerMinute = 50.0f;
        this.sampleIndex = 0;
        this.seriesIndex = 0;
        this.stateLevel = 0;
        this.divisor = 4;
        this.lastSelection = -1;
        this.currentPoint = new Point();
        this.ascentPoint = new Point();
        this.decoPoint = new Point();
        this.tankPoint = new Point();
        this.temperaturePoint = new Point();
        this.hoverPoint = new Point();
        this.hoverAnchor = new Point();
        this.depthPath = new Path();
        this.ascentPath = new Path();
        this.surfacePath = new Path();
        for (int i = 0; i < 10; i++) {
            this.tankPressurePaths[i] = new Path();
        }
        this.temperaturePath = new Path();
        this.decoPath = new Path();
        this.pressurePath = new Path();
        this.pressureLastPoint = new Point();
        this.o2Path = new Path();
        this.o2Point = new Point();
        this.markerPoints = new ArrayList<>();
        this.lastSeries = null;
        this.seriesList.clear();
        this.hoverPoint.x = -1;
        this.hoverAnchor.x = -1;
    }

    /**
     * Vertical pixel offset applied to the decoPath points so that line sits below the depth line.
     */
    public static float markerOffset = AppSettings.dpiFactor * 3;
    /**
     * Static, so the same-x check in addSample compares against the last point drawn by any
     * instance.
     */
    public static Point lastPoint = new Point();
    public static int lastDrawnX = 0;

    public void setPrimaryCursor(ProfileCursor cursor) {
        this.primaryCursor = cursor;
    }

    public void setSecondaryCursor(ProfileCursor cursor) {
        this.secondaryCursor = cursor;
    }

    /**
     * Fits the depth axis. With showMax, lastDrawnX and scaledDepth are first synced, then
     * scaledDepth is replaced by savedZoom * 100. Values are multiplied by scaleFactor and divided
     * by 10 when scaledDepth > -30, or by 100 otherwise. Example: scaledMin 0, scaledDepth -250
     * gives 0 and -2500 / 100 = -25. If both ends are equal, maxDepth becomes min - 300 so the
     * span is never zero. Feet mode (gpsMode bit 0x02) converts by 100 / 30.48 before fitRangeAuto
     * rounds the range and divisor, and the result is scaled back down.
     */
    public void computeScale() {
        if (ProfileViewMain.showMax) {
            if (!this.isInitialized && lastDrawnX != this.scaledDepth) {
                this.scaledDepth = lastDrawnX;
            } else {
                lastDrawnX = (int) this.scaledDepth;
            }
            this.scaledDepth = (int) (savedZoom * 100);
        } else {
            lastDrawnX = 0;
        }

        // Chooses the tenths path; the thresholds here (-30) and in prepare (-3) differ because
        // scaledDepth is still in the larger units at this point.
        this.useTenths = this.scaledDepth > -30;
        this.scaledMin = (int) (this.scaledMin * this.scaleFactor);
        this.scaledDepth = (int) (this.scaledDepth * this.scaleFactor);
        if (this.useTenths) {
            this.scaledMin /= 10;
            this.scaledDepth /= 10;
        } else {
            this.scaledMin /= 100;
            this.scaledDepth /= 100;
        }

        this.plotBottom /= 100;
        this.plotHeight /= 100;
        if (this.scaledMin == this.scaledDepth) {
            this.minDepth = this.scaledMin;
            this.maxDepth = this.scaledMin - 300;
        } else {
            this.minDepth = this.scaledMin;
            this.maxDepth = this.scaledDepth;
        }
        if ((AppSettings.gpsMode & 0x02) == 2) {
            this.maxDepth = (int) (this.maxDepth * 100.0f / 30.48f);
            this.minDepth = (int) (this.minDepth * 100.0f / 30.48f);
        }

        this.tickRange.x = (int) this.maxDepth;
        this.tickRange.y = (int) this.minDepth;
        this.tickRange.z = this.divisor;
        Units.fitRangeAuto(this.tickRange);
        this.maxDepth = this.tickRange.x;
        this.minDepth = this.tickRange.y;
        this.divisor = this.tickRange.z;
        this.maxDepth /= this.scaleFactor;
        this.minDepth /= this.scaleFactor;
        if (this.useTenths) {
            this.maxDepth /= 10.0f;
            this.minDepth /= 10.0f;
        }
    }

    /**
     * Returns true only once stateLevel is above 2; the constructor starts it at 0.
     */
    public boolean hasEnoughSamples() {
        return this.stateLevel > 2;
    }

    /**
     * Stores the current depth bound and tick divisor so a later prepare in showMax mode keeps the
     * same zoom.
     */
    public void saveScale() {
        savedZoom = this.maxDepth;
        savedStep = this.divisor;
    }

    /**
     * Clears the per-pass counters like prepare, then, when a dive is selected, has the data
     * source process this renderer, which fills the paths. isRefreshing is set before processing,
     * and lastSelection is cleared only if it is still true afterwards. Always returns false.
     */
    public boolean reset() {
        this.isRefreshing = true;
        this.primaryCursorDist = 1000000;
        this.secondaryCursorDist = 1000000;
        this.sampleCount = 0;
        this.ascentCount = 0;
        this.lastSegmentIndex = -1;

        for (int i = 0; i < 10; i++) {
            this.seriesSampleCounts[i] = 0;
        }

        this.depthSegmentCount = 0;
        this.depthPointIndex = 0;
        this.tempPointIndex = 0;
        this.lastSeries = null;
        // In a preview pass seriesList is kept, so tanks found by an earlier full pass stay
        // listed.
        if (!this.isPreview) {
            this.seriesList.clear();
        }

        boolean nonEmpty = LogbookState.getInstance().getActiveGalmeDex().getSelectedDive() != null;
        if (nonEmpty) {
            this.dataSource.process(this);
            if (this.isRefreshing) {
                this.lastSelection = -1;
            }
        }
        return false;
    }

    public ProfileCursor getPrimaryCursor() {
        return this.primaryCursor;
    }

    public ProfileCursor getSecondaryCursor() {
        return this.secondaryCursor;
    }

    /**
     * Requires the data source to be null or a DiveProfileParser, since any other ProfileProcessor
     * makes the cast throw ClassCastException. The series flags are cleared only when setDive
     * returns true, so each series reappears only if addSample finds data for it again.
     */
    public boolean loadDive(Dive dive) {
        if (this.dataSource == null) {
            this.dataSource = new DiveProfileParser();
        }
        DiveProfileParser parser = (DiveProfileParser) this.dataSource;
        this.setDataSource(parser);
        boolean pointCount = parser.setDive(dive);
        if (pointCount) {
            this.hasAscent = false;
            this.hasTemperature = false;
            this.hasTankPressure = false;
            this.hasCeiling = false;
            this.hasO2 = false;
            return true;
        }
        return false;
    }

    public void setDataSource(DiveProfileParser dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Must run before samples are added, because it sets every scale addSample reads. The cursor
     * readouts are hidden first, and addSample turns them back on when a sample carries pressure
     * or temperature. init receives this renderer before any range is computed, so values it
     * writes into the public fields feed the axis math below.
     */
    public void prepare(ProfileViewGraph graph, int pixelWidth, int height, int graphWidth) {
        this.primaryCursor = graph.cursorA;
        this.secondaryCursor = graph.cursorB;
        if (this.primaryCursor != null) {
            this.primaryCursor.setTempVisible(false);
            this.primaryCursor.setPressureVisible(false);
        }

        if (this.secondaryCursor != null) {
            this.secondaryCursor.setTempVisible(false);
            this.secondaryCursor.setPressureVisible(false);
        }

        this.graphWidth = graphWidth;
        this.sampleIndex = 0;
        this.seriesIndex = 0;
        this.sampleCount = 0;
        this.ascentCount = 0;
        this.lastSegmentIndex = -1;

        for (int i = 0; i < 10; i++) {
            this.seriesSampleCounts[i] = 0;
        }

        this.depthSegmentCount = 0;
        this.depthPointIndex = 0;
        this.tempPointIndex = 0;
        this.lastSeries = null;
        if (!this.isPreview) {
            this.seriesList.clear();
        }
        if (this.dataSource != null) {
            this.dataSource.init(this);
        }

        // Once initialized in showMax mode, the saved zoom and step replace computeScale so that
        // redrawing keeps the user's scale.
        if (this.isInitialized && ProfileViewMain.showMax) {
            if (ProfileViewMain.showMax) {
                this.maxDepth = savedZoom;
                this.divisor = savedStep;
                this.tickRange.z = this.divisor;
            }
        } else {
            this.computeScale();
        }

        this.isLiveMode = ProfileViewMain.showMax;
        this.useTenths = this.maxDepth > -3;

        // Fits the tank-pressure axis to pressureMin..pressureMax with rounded bounds.
        this.tickRange.x = this.pressureAxisMin = this.pressureMin;
        this.tickRange.y = this.pressureAxisMax = this.pressureMax;
        Units.fitRangeDefault(this.tickRange);
        this.pressureAxisMin = this.tickRange.x;
        this.pressureAxisMax = this.tickRange.y;
        // Candidate step sizes offered to centerRange for the three series axes.
        float[] steps = new float[]{8.0f, 6.0f, 5.0f, 4.0f, 3.0f, 2.0f, 1.0f};
        this.rangeStart = this.plotTop;
        this.rangeEnd = this.plotWidth;
        // Works in tens with the upper bound rounded up, then multiplies back, so both bounds are
        // multiples of 10; for example 23..87 becomes 2..9 before centering.
        this.tickRange.x = this.rangeStart / 10;
        this.tickRange.y = (this.rangeEnd + 9) / 10;
        Units.centerRange(this.tickRange, steps);
        this.rangeStart = this.tickRange.x * 10;
        this.rangeEnd = this.tickRange.y * 10;

        this.tickRange.x = this.visibleTimeMin = this.visibleStartRaw;
        this.tickRange.y = this.visibleDepthMax = this.visibleMinDepth;
        Units.centerRange(this.tickRange, steps);
        this.visibleTimeMin = this.tickRange.x;
        this.visibleDepthMax = this.tickRange.y;

        this.tickRange.x = this.visibleTimeStart = this.rangeMaxTime;
        this.tickRange.y = this.visibleDepthEnd = this.rangeMaxDepth;
        this.tickRange.x /= 10;
        this.tickRange.y = (this.tickRange.y + 9) / 10;
        Units.centerRange(this.tickRange, steps);
        this.visibleTimeStart = this.tickRange.x * 10;
        this.visibleDepthEnd = this.tickRange.y * 10;
        // Spans of each fitted axis; each one divided by the plot height gives that series' units
        // per pixel.
        double minMaxDiff = this.minDepth - this.maxDepth;
        double pressureRange = this.pressureAxisMax - this.pressureAxisMin;
        double plotRangeX = this.rangeEnd - this.rangeStart;
        double depthRange = this.visibleDepthMax - this.visibleTimeMin;
        double plotRangeY = this.visibleDepthEnd - this.visibleTimeStart;
        this.minValue2 = this.maxDepth;
        this.maxDepth2 = this.minDepth;
        this.pressureMin = this.pressureAxisMin;
        // In feet mode the depth bounds and span are multiplied by 30.48 / 100, the reverse of the
        // conversion in computeScale.
        if ((AppSettings.gpsMode & 0x02) == 2) {
            minMaxDiff = minMaxDiff * 30.48f / 100.0;
            this.minValue2 = this.maxDepth * 30.48f;
            this.maxDepth2 = this.minDepth * 30.48f;
            this.minValue2 = this.minValue2 / 100.0f;
            this.maxDepth2 = this.maxDepth2 / 100.0f;
        }

        // Guards the integer division into pixelsPerMinute below.
        if (this.divisor == 0) {
            this.divisor = 1;
        }

        // Example: an 800-pixel area in a 200-pixel-wide graph gives 800 * 400 / 200 = 1600 plot
        // units.
        this.pixelWidth = (int) (pixelWidth * 400.0f / graphWidth);
        this.plotHeightPx = this.computePlotHeight(graph, height);
        int scrollOffset = this.pixelWidth / 4;

        this.pixelsPerMinute = this.plotHeightPx / this.divisor;
        // The time scale uses totalDuration, or sampleTotal when confirmDelete is set; 3600 over
        // 1600 units gives 2.25 per unit.
        if (!AppSettings.confirmDelete) {
            this.secondsPerPixel = this.totalDuration / this.pixelWidth;
        } else {
            this.secondsPerPixel = (double) this.sampleTotal / this.pixelWidth;
        }

        // Example: depths 0 and -30 give a span of 30; over 300 pixels that is 0.1, times
        // scaleFactor 10 is 1.0, and minValue2 becomes -300. A sample depth of -150 then plots at
        // y = 300 - (-150 + 300) / 1.0 = 150.
        this.depthScale = minMaxDiff / this.plotHeightPx;
        this.minValue2 = this.minValue2 * this.scaleFactor;
        this.depthScale = this.depthScale * this.scaleFactor;
        // A zero axis span gives a zero scale, which disables that series in addSample.
        this.tankPressureScale = pressureRange / this.plotHeightPx;
        this.tempScale = plotRangeX / this.plotHeightPx;
        this.pressureScale = depthRange / this.plotHeightPx;
        this.tempScaleX = plotRangeY / this.plotHeightPx;

        this.isInitialized = true;
    }

    /**
     * Usable drawing height: the full height minus the graph's text padding and bottom inset.
     */
    public int computePlotHeight(ProfileViewGraph graph, int height) {
        return height - graph.textPadding - (int) graph.bottomInset;
    }

    /**
     * Feeds one sample into the geometry. Each drawn series is guarded by its scale being nonzero,
     * by the sample having a value for it, and, except for the cursors, by isPreview being false.
     * A preview pass only moves the cursors, while a full pass extends the paths.
     */
    public void addSample(DiveSample sample) {

        this.sampleBuffer.copyFrom(sample);
        // tourMode stays false unless prepare produced a time scale.
        AppSettings.tourMode = false;

        if (this.secondsPerPixel != 0.0) {
            AppSettings.tourMode = true;

            // Without confirmDelete the x comes from totalSeconds and only the tank and current
            // points move. Otherwise x is sample.time minus sampleIndex for all five series
            // points.
            if (!AppSettings.confirmDelete) {
                this.tankPoint.x = (int) (this.totalSeconds / this.secondsPerPixel);
                this.currentPoint.x = this.tankPoint.x;
            } else {
                double timeFromStart = sample.time - this.sampleIndex;
                int pixelX = (int) (timeFromStart / this.secondsPerPixel);
                this.o2Point.x = pixelX;
                this.pressureLastPoint.x = pixelX;
                this.temperaturePoint.x = pixelX;
                this.tankPoint.x = pixelX;
                this.currentPoint.x = pixelX;
            }

            // Converts plot x back to view pixels; 1600 units in a 200-pixel graph gives 800.
            int viewX = (int) (this.currentPoint.x * this.graphWidth / 400.0f);
            // Each cursor keeps the sample nearest its position; with <=, a later sample at the
            // same distance replaces an earlier one.
            if (this.isPreview && this.primaryCursor != null && Math.abs(viewX - this.primaryCursor.getPosition()) <= this.primaryCursorDist) {
                this.primaryCursorDist = Math.abs(viewX - this.primaryCursor.getPosition());
                this.primaryCursorX = viewX;
                this.primaryCursor.data.copyFrom(sample);
                this.primaryCursor.ratio = (int) this.totalSeconds;
                this.primaryCursor.counter = this.plotBottom;
                this.primaryCursor.count = this.plotHeight;
                this.primaryCursor.elapsedSeconds = sample.time;
            }

            if (this.isPreview && this.secondaryCursor != null && Math.abs(viewX - this.secondaryCursor.getPosition()) <= this.secondaryCursorDist) {
                this.secondaryCursorDist = Math.abs(viewX - this.secondaryCursor.getPosition());
                this.secondaryCursorX = viewX;
                this.secondaryCursor.data.copyFrom(sample);
                this.secondaryCursor.ratio = (int) this.totalSeconds;
                this.secondaryCursor.counter = this.plotBottom;
                this.secondaryCursor.count = this.plotHeight;
                this.secondaryCursor.elapsedSeconds = sample.time;
            }

            if (!this.isPreview && this.depthScale != 0.0) {
                int depth = sample.depth;
                // A depth of -100000 marks a sample with no depth; it skips the depth line,
                // segments, surface, deco and markers.
                if (depth != -100000) {
                    this.currentPoint.y = this.plotHeightPx - (int) ((sample.depth - this.minValue2) / this.depthScale);
                    // while a hover position is pending, only look for the sample under it
                    if (this.hoverPoint.x != -1) {
                        // A match needs the sample within 3 * dpiFactor of the hover x and the
                        // hover y inside the plot. Setting x to -2 stops further matches, but the
                        // method still returns here for the rest of the pass because -2 is not -1.
                        if (Math.abs(this.hoverPoint.x - this.currentPoint.x) < AppSettings.dpiFactor * 3) {
                            if (this.hoverPoint.y >= 0 && this.hoverPoint.y <= this.plotHeightPx) {
                                this.hoverAnchor = new Point(this.currentPoint);
                                this.hoverPoint.x = -2;
                            }
                        }
                        return;
                    }

                    // Samples landing on the same x as the last drawn point are dropped, apart
                    // from the first, so each x gets at most one point.
                    if (this.sampleCount == 0 || lastPoint.x != this.currentPoint.x) {
                        // The tank's count decides the segment when a tank is attached; otherwise
                        // tankNumber does.
                        int mode = sample.tankNumber;
                        TankInfo tank = sample.tank;
                        if (tank != null) {
                            mode = tank.count;
                        }

                        // Once a mode is set, negative modes are ignored. A new segment starts
                        // when the mode changes, and the first two samples also pass this check.
                        if (this.lastMode < 0 || mode >= 0) {
                            if (this.lastMode != mode || this.sampleCount <= 1) {
                                // Closes the previous segment by going down to the current x at
                                // the profile, up to y = 0, then back to its start, so it shades
                                // the area above the line.
                                if (this.segmentPath != null && this.sampleCount > 1) {
                                    this.segmentPath.lineTo(this.currentPoint.x, this.currentPoint.y);
                                    this.segmentPath.lineTo(this.currentPoint.x, 0.0f);
                                    this.segmentPath.close();
                                }

                                // The second sample reuses the first segment's path, so only its
                                // SegmentInfo is replaced with the second sample's tank.
                                if (this.sampleCount != 1) {
                                    this.segmentPath = new Path();
                                    this.segmentPath.moveTo(this.currentPoint.x, 0.0f);
                                    ArrayList<Point> group = new ArrayList<>();
                                    this.pointGroups.add(group);
                                }

                                this.segmentsByPath.remove(this.segmentPath);
                                SegmentInfo segmentInfo = new SegmentInfo(sample.tank, sample.tankNumber);
                                this.segmentsByPath.put(this.segmentPath, segmentInfo);
                                this.lastMode = mode;
                            }
                        }

                        ArrayList<Point> currentGroup = this.pointGroups.get(this.pointGroups.size() - 1);
                        currentGroup.add(new Point(this.currentPoint));
                        if (this.sampleCount == 0) {
                            this.depthPath.moveTo(this.currentPoint.x, this.currentPoint.y);
                            this.segmentPath.lineTo(this.currentPoint.x, this.currentPoint.y);
                            this.surfacePath.moveTo(this.currentPoint.x, this.currentPoint.y);
                        } else {
                            this.depthPath.lineTo(this.currentPoint.x, this.currentPoint.y);
                            this.segmentPath.lineTo(this.currentPoint.x, this.currentPoint.y);
                            // surfacePath moves to every point but draws only into samples with
                            // nonzero temperature, leaving separate pieces.
                            if (sample.temperature != 0) {
                                this.surfacePath.lineTo(this.currentPoint.x, this.currentPoint.y);
                            }

                            this.surfacePath.moveTo(this.currentPoint.x, this.currentPoint.y);
                            // Continues the deco line only when the previous drawn sample also had
                            // a ceiling. Example: ceilings on samples 4, 5 and 7 give a move at 4,
                            // a line at 5 and a new move at 7.
                            if (sample.ceiling != 0) {
                                if (this.lastSegmentIndex >= 0 && this.sampleCount <= this.lastSegmentIndex + 1) {
                                    this.decoPath.lineTo(this.currentPoint.x, this.currentPoint.y + markerOffset);
                                } else {
                                    this.decoPath.moveTo(this.currentPoint.x, this.currentPoint.y + markerOffset);
                                }

                                this.lastSegmentIndex = this.sampleCount;
                            }

                            if (sample.ndl == 99) {
                                this.markerPoints.add(new Point(this.currentPoint));
                            }
                        }

                        // sampleCount counts drawn points only, so dropped samples do not affect
                        // the segment or deco checks.
                        lastPoint.x = this.currentPoint.x;
                        ++this.sampleCount;
                    }
                }
            }

            if (!this.isPreview && this.depthScale != 0.0) {
                // Negative ppo2 values are plotted on the depth scale. The first one starts the
                // path at y = 0 and drops to the point, and decoPoint keeps that first point.
                int ascentDepth = sample.ppo2;
                if (ascentDepth < 0) {
                    this.hasAscent = true;
                    this.ascentPoint.x = this.currentPoint.x;
                    this.ascentPoint.y = this.plotHeightPx - (int) ((sample.ppo2 - this.minValue2) / this.depthScale);
                    if (this.ascentCount == 0) {
                        this.decoPoint.x = this.ascentPoint.x;
                        this.decoPoint.y = this.ascentPoint.y;
                        this.ascentPath.moveTo(this.ascentPoint.x, 0.0f);
                        this.ascentPath.lineTo(this.ascentPoint.x, this.ascentPoint.y);
                    } else {
                        this.ascentPath.lineTo(this.ascentPoint.x, this.ascentPoint.y);
                    }

                    ++this.ascentCount;
                }
            }

            if (!this.isPreview && this.tankPressureScale != 0.0) {
                // Slots with a pressure of 0 or below are skipped, leaving a gap in that slot's
                // line.
                for (int i = 0; i < 10; ++i) {
                    if (sample.tankPressures[i] > 0) {
                        this.hasTankPressure = true;
                        if (this.primaryCursor != null) {
                            this.primaryCursor.setPressureVisible(true);
                        }

                        if (this.secondaryCursor != null) {
                            this.secondaryCursor.setPressureVisible(true);
                        }

                        // only the low 16 bits carry the plotted value
                        this.tankPoint.y = this.plotHeightPx - (int) (((sample.tankPressures[i] & 0xffff) - this.pressureAxisMin) / this.tankPressureScale);
                        // lastSeries is shared by all ten slots, so a tank change starts a new
                        // subpath in every slot that draws next and adds the tank to seriesList
                        // once.
                        if (this.seriesSampleCounts[i] != 0 && this.lastSeries == sample.tank) {
                            this.tankPressurePaths[i].lineTo(this.tankPoint.x, this.tankPoint.y);
                        } else {
                            this.tankPressurePaths[i].moveTo(this.tankPoint.x, this.tankPoint.y);
                            if (!this.seriesList.contains(sample.tank)) {
                                TankInfo seriesTank = sample.tank;
                                if (seriesTank != null) {
                                    this.seriesList.add(seriesTank);
                                }
                            }

                            this.lastSeries = sample.tank;
                        }

                        // Runs once per index, on its second point; the cursor takes view x, as in the preview pass.
                        if (this.primaryCursor != null && this.secondaryCursor != null && this.seriesSampleCounts[i] == 1) {
                            this.primaryCursor.setPosition((int) (this.tankPoint.x * this.graphWidth / 400.0f), this.secondaryCursor.lineCoords);
                        }

                        ++this.seriesSampleCounts[i];
                    }
                }
            }

            // Values of sample.pressure above -3000 are drawn into temperaturePath against the
            // rangeStart axis; depthSegmentCount counts its points.
            if (!this.isPreview && this.tempScale != 0.0 && sample.pressure > -3000) {
                this.hasTemperature = true;
                if (this.primaryCursor != null) {
                    this.primaryCursor.setTempVisible(true);
                }

                if (this.secondaryCursor != null) {
                    this.secondaryCursor.setTempVisible(true);
                }

                this.temperaturePoint.y = this.plotHeightPx - (int) ((sample.pressure - this.rangeStart) / this.tempScale);
                if (this.depthSegmentCount == 0) {
                    this.temperaturePath.moveTo(this.temperaturePoint.x, this.temperaturePoint.y);
                } else {
                    this.temperaturePath.lineTo(this.temperaturePoint.x, this.temperaturePoint.y);
                }

                ++this.depthSegmentCount;
            }

            // Positive heartRate values are drawn into pressurePath against visibleTimeMin and set
            // hasCeiling.
            if (!this.isPreview && this.pressureScale != 0.0 && sample.heartRate > 0) {
                this.hasCeiling = true;
                this.pressureLastPoint.y = this.plotHeightPx - (int) ((sample.heartRate - this.visibleTimeMin) / this.pressureScale);
                if (this.depthPointIndex == 0) {
                    this.pressurePath.moveTo(this.pressureLastPoint.x, this.pressureLastPoint.y);
                } else {
                    this.pressurePath.lineTo(this.pressureLastPoint.x, this.pressureLastPoint.y);
                }

                ++this.depthPointIndex;
            }

            // Positive gasConsumption values are drawn into o2Path against visibleTimeStart and
            // set hasO2.
            if (!this.isPreview && this.tempScaleX != 0.0 && sample.gasConsumption > 0) {
                this.hasO2 = true;
                this.o2Point.y = this.plotHeightPx - (int) ((sample.gasConsumption - this.visibleTimeStart) / this.tempScaleX);
                if (this.tempPointIndex == 0) {
                    this.o2Path.moveTo(this.o2Point.x, this.o2Point.y);
                } else {
                    this.o2Path.lineTo(this.o2Point.x, this.o2Point.y);
                }

                ++this.tempPointIndex;
            }
            int sampleTime = sample.time;
        }
    }

    /**
     * Records, for one shaded segment path, the tank and tankNumber of the sample that started or
     * last relabelled it; being an inner class, each instance is bound to its renderer.
     */
    public class SegmentInfo {
        public TankInfo series;
        public int flags;

        public SegmentInfo(TankInfo info, int flags) {
            this.series = info;
            this.flags = flags;
        }
    }

}
