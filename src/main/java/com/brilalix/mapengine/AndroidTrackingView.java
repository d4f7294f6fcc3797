/*
 * Renders a map whose tiles and layers come from the MapFragment held in mapEngine, and turns
 * touches, pinches, double taps and D-pad keys into camera moves, zoom changes, waypoint drags and
 * placemark selection. When AppSettings.showRoute is set, the map area becomes a square as wide as
 * the view diagonal and is drawn rotated by rotationAngle about the view centre. rotatePoint and
 * unrotatePoint convert points between that map area and the screen, and markers and hit tests go
 * through them. onDraw rebuilds the layout when flagged, refreshes tiles, then draws the highlight
 * circle, the pending route from MapManager with its waypoints and placemarks, the target flag and
 * the north-arrow heading. State is shared through the MapManager, PlacemarkStore and AppSettings
 * singletons and the static MapFragment.dragging. setTV must run before drawing, resizing or touch
 * handling, since those methods dereference mapEngine.
 */
package com.brilalix.mapengine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import app.dive.settings.AppSettings;
import app.dialog.MapItem;
import app.alvezo.CoordHasher;
import app.alvezo.GeoPoint;
import app.alvezo.GpsState;
import app.alvezo.Units;
import app.map.MapController;
import app.map.MapFragment;
import app.map.MapManager;
import app.map.PlacemarkStore;
import app.map.TileCache;
import app.map.TrackOverlay;

import com.brilalix.divemateusb.R;

import com.brilalix.gpsmate.GeoService;
import com.brilalix.mapbase.GeoServiceBase;
import com.brilalix.mapoverlay.NorthArrowView;

import java.lang.ref.WeakReference;

/**
 * Implements OnGestureListener so init can build the GestureDetector around this view; the
 * single-finger callbacks below do nothing, and double taps are handled by the listener set in
 * init.
 */
public class AndroidTrackingView extends View implements GestureDetector.OnGestureListener {
    /**
     * Camera centre and scale seen on the last frame; onDraw compares them with cameraState to
     * detect a moved camera.
     */
    public int lastCenterX = 0;
    public int lastCenterY = 0;
    public int lastScale = 0;
    public boolean lastDragging = false;
    public GestureDetector gd;
    public static int sharedTouchCounter;
    /**
     * Starts true and is set again by onSizeChanged; the next onDraw then recomputes mapRect and
     * fullRect before drawing.
     */
    public boolean needsRebuild = true;
    /**
     * touchMode values used here: 0 idle, 1 panning, 2 dragging the marker, MODE_ZOOM pinching.
     */
    private static final int MODE_ZOOM   = 3;

    /**
     * updateMapRect shifts visibleRect by this rect's left and top, and onDraw then clips
     * visibleRect to it.
     */
    public Rect offsetRect = new Rect();

    /**
     * Composite marker built by buildCenterBitmap; half its width and height offset the drag point
     * and the highlight radius during a marker drag.
     */
    public Bitmap centerBitmap;
    /**
     * Degrees the map is rotated about the view centre while AppSettings.showRoute is set. It is
     * read here but never written.
     */
    public int    rotationAngle;

    /**
     * Quadrant rectangles next to the marker origin, each half the bitmap size plus markerSize,
     * with their sides swapped when the marker is mirrored.
     */
    public Rect centerIconRect = new Rect(), topIconRect = new Rect(), bottomIconRect = new Rect();
    public Matrix rotationMatrix = new Matrix();
    /**
     * Seven density-independent pixels converted to pixels once, when the class loads; with
     * density 2 a finger must move 14 px before a pan starts. AppSettings.density must be set
     * before that.
     */
    public static final int moveThreshold = (int)(7 * AppSettings.density);
    /**
     * Static, so every instance shares one arrow outline and the two dash effects built from it.
     */
    public static Path dashPath = null;
    public int touchMode = 0;
    /**
     * Value of AppSettings.offlineMode when the marker was last built; onDraw rebuilds the marker
     * when the setting no longer matches.
     */
    public boolean lastMirrored = false;
    /**
     * When non-null, onDraw hands this canvas to mapEngine before the layout step; the frame's own
     * canvas replaces it before the tiles are drawn.
     */
    public Canvas backCanvas;
    public boolean paused;
    public WeakReference<Bitmap> bitmapRef = null;

    /**
     * Composes the marker into a new transparent ARGB bitmap: the base drawable, mirrored when
     * AppSettings.offlineMode is set, then the optional tour and toolbar overlays. It then sets
     * the icon rectangles to match the mirroring.
     */
    public final void buildCenterBitmap() {
        Bitmap raw = BitmapFactory.decodeResource(AppSettings.mainActivity.getResources(), 2131231750);

        // Recycles the previous marker, so a caller must not keep a reference to the old
        // centerBitmap across a rebuild.
        if (centerBitmap != null) centerBitmap.recycle();
        centerBitmap = Bitmap.createBitmap(raw.getWidth(), raw.getHeight(), Bitmap.Config.ARGB_8888);
        // A fully transparent start lets the overlays composite without a background.
        centerBitmap.eraseColor(0);

        // Mirror horizontally when offlineMode is set
        android.graphics.Matrix M = new android.graphics.Matrix();
        if (AppSettings.offlineMode) {
            // preScale(-1, 1) flips x into negative values and postTranslate moves them back. With
            // a 64 px wide drawable, x 0 maps to 64 and x 64 maps to 0.
            M.preScale(-1, 1);
            M.postTranslate(raw.getWidth(), 0);
        }
        Canvas c = new Canvas(centerBitmap);
        // Uses the paint field; field initializers run before the constructor calls init, so paint
        // already exists on the first build.
        c.drawBitmap(raw, M, paint);

        if (AppSettings.tourActive || AppSettings.showToolbar) {
            if (AppSettings.tourActive) {
                Bitmap companion = BitmapFactory.decodeResource(AppSettings.mainActivity.getResources(), 2131231753);
                // The companion badge is never mirrored itself. It sits at the left edge, or at
                // the right edge when mirrored: a 64 px base with a 24 px badge puts it at x 40.
                float cx = AppSettings.offlineMode ? raw.getWidth() - companion.getWidth() : 0;
                c.drawBitmap(companion, cx, 0, paint);
                companion.recycle();
            }
            if (AppSettings.showToolbar) {
                Bitmap toolbar = BitmapFactory.decodeResource(AppSettings.mainActivity.getResources(), 2131231754);
                // Drawn through the same matrix M, so the toolbar overlay mirrors together with
                // the base image.
                c.drawBitmap(toolbar, M, paint);
                toolbar.recycle();
            }
        }

        // The base drawable is recycled only after every draw that reads it.
        raw.recycle();

        // Unmirrored, the centre and top rectangles extend left of the origin and the bottom one
        // extends right. With a 48 px square bitmap and markerSize 48, each side spans 24 + 48 =
        // 72 px, giving centerIconRect (-72, 0, 0, 72).
        if (!AppSettings.offlineMode) {
            centerIconRect.left   =  -(centerBitmap.getWidth() / 2 + markerSize);
            centerIconRect.right  =  0;
            centerIconRect.top    =  0;
            centerIconRect.bottom =  centerBitmap.getHeight() / 2 + markerSize;

            topIconRect.left   =  -(centerBitmap.getWidth() / 2 + markerSize);
            topIconRect.right  =  0;
            topIconRect.top    =  -(centerBitmap.getHeight() / 2 + markerSize);
            topIconRect.bottom =  0;

            bottomIconRect.left   =  0;
            bottomIconRect.right  =  centerBitmap.getWidth() / 2 + markerSize;
            bottomIconRect.top    =  -(centerBitmap.getHeight() / 2 + markerSize);
            bottomIconRect.bottom =  0;
        }
        else {
            centerIconRect.left   =  0;
            centerIconRect.right  =  centerBitmap.getWidth() / 2 + markerSize;
            centerIconRect.top    =  0;
            centerIconRect.bottom =  centerBitmap.getHeight() / 2 + markerSize;

            topIconRect.left   =  0;
            topIconRect.right  =  centerBitmap.getWidth() / 2 + markerSize;
            topIconRect.top    =  -(centerBitmap.getHeight() / 2 + markerSize);
            topIconRect.bottom =  0;

            bottomIconRect.left   =  -(centerBitmap.getWidth() / 2 + markerSize);
            bottomIconRect.right  =  0;
            bottomIconRect.top    =  -(centerBitmap.getHeight() / 2 + markerSize);
            bottomIconRect.bottom =  0;
        }

        // Recording the mode stops onDraw from rebuilding the marker again on the next frame.
        lastMirrored = AppSettings.offlineMode;
    }

    /**
     * Angle handed to the north arrow at the end of onDraw; it is built from the target angle and,
     * while rotating, rotationAngle.
     */
    public int     headingDegrees = 0;

    /**
     * Must be called before the view is measured, drawn or touched, because those paths read
     * mapEngine without a null check.
     */
    public void setTV(MapFragment mapFragment) {
        this.mapEngine = mapFragment;
    }

    /**
     * The detector's result is ignored by onTouchEvent, so these return values do not change how
     * touches are handled.
     */
    @Override public boolean onDown      (MotionEvent e)  { return false; }
    @Override public void    onLongPress (MotionEvent e)  { }
    @Override public void    onShowPress (MotionEvent e)  { }
    @Override public boolean onSingleTapUp(MotionEvent e) { return false; }
    @Override public boolean onFling     (MotionEvent e1, MotionEvent e2, float dx, float dy) { return true; }
    @Override public boolean onScroll    (MotionEvent e1, MotionEvent e2, float distX, float distY) { return false; }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        needsRebuild = true;
        onViewReset();
        TileCache cache = mapEngine.mapContext.primarySource;
        if (cache != null) {
            cache.markAllInvisible();
        }
    }

    public Bitmap targetBitmap;

    public final void drawTarget(Canvas g) {
        // Projects MapManager.pendingTrackPoint to the screen and rotates it, then draws the flag
        // with its bottom-left corner on that point.
        mapEngine.toScreenPoint(MapManager.getInstance().pendingTrackPoint, screenPoint);

        rotatePoint(screenPoint);
        g.drawBitmap(targetBitmap, screenPoint.x, screenPoint.y - targetBitmap.getHeight(), routePaint);
    }
    /**
     * Does nothing; onDraw calls it as the first step of a rebuild.
     */
    public final void prepareLayout() {}

    public Point viewCenterPoint = new Point();
    public Point viewCenter = new Point();

    /**
     * Finger span when the pinch began. A move's span divided by it gives the zoom ratio, so a
     * pinch needs it to be non-zero.
     */
    public float pinchStartDistance;
    public Point zoomCenterPoint = new Point();

    public static final int backgroundColor = Color.rgb(195, 217, 255);

    /**
     * Arrow stamps for route lines: routeDashEffect repeats the arrow every sz pixels, and
     * markerDashEffect every 2 * sz starting at phase sz.
     */
    public static PathEffect routeDashEffect = null;
    public static PathEffect markerDashEffect = null;
    /**
     * Placemark found by the last double tap, or null if it hit nothing.
     */
    public MapItem hitResult;

    /**
     * When set, the next onDraw clears it and passes the current GpsState to
     * mapEngine.onGpsUpdate.
     */
    public boolean layoutPending = false;
    /**
     * Set while the dives layout is shown; the engine then keeps followCenter off.
     */
    public boolean geoDebugView = false;
    /**
     * True until the first onDraw completes and again after release. While true, onDraw skips the
     * camera-change block.
     */
    public boolean dirty = true;

    /**
     * Draw order: rebuild if needed, publish the heading, set up rotation, update heading state
     * when the camera changed, draw tiles, let mapEngine draw its layers, then draw highlight,
     * route, target flag and north arrow.
     */
    @Override
    public void onDraw(Canvas graphics) {
        // While mapEngine is busy the whole frame is skipped and the previous content remains.
        if (mapEngine.busy)
            return;

        // Re-registers this view on every frame; release only acts while this registration is
        // current.
        mapEngine.trackingView2 = this;
        if (lastMirrored != AppSettings.offlineMode) buildCenterBitmap();
        // lastRotationEnabled changes only inside the camera-change block below, so after rotation
        // is toggled this rebuild repeats on each frame until that block runs with GeoService not
        // scanning and a geoService present.
        if(needsRebuild || lastRotationEnabled != AppSettings.showRoute) {
            needsRebuild = false;
            prepareLayout();
            updateMapRect();
            // fullRect spans mapEngine.width by mapEngine.height from the origin, and the tile
            // refresh below fills exactly that area.
            fullRect.left = 0;
            fullRect.top = 0;
            fullRect.right = mapEngine.width;
            fullRect.bottom = mapEngine.height;

            mapEngine.refresh();
            mapEngine.refresh();
        }

        if(backCanvas!=null)
            mapEngine.setCanvas(backCanvas);

        if(layoutPending) {
            layoutPending = false;
            mapEngine.onGpsUpdate(GpsState.getInstance());
        }

        // The compass average is wrapped with Java %, which keeps the sign: 370 becomes 10, but
        // -30 stays -30.
        int heading = GeoServiceBase.compassFilter.average() % 360;

        GeoServiceBase base = AppSettings.geoService;
        if(base != null) {
            base.smoothedHeading = heading;
        }

        // Screen position of the current fix, reused by the overlay steps further down.
        viewCenterPoint = mapEngine.toScreenPoint(GeoServiceBase.currentFix, viewCenterPoint);
        // Shifting by one halves the size, so a 1080 x 1920 view has its centre at (540, 960).
        viewCenter.x = getWidth() >> 1;
        viewCenter.y = getHeight() >> 1;

        // When rotation is on, the canvas is saved and rotated about the view centre, and
        // rotationMatrix gets the same angle so pan deltas in onTouchEvent can be turned into map
        // directions.
        if (AppSettings.showRoute) {
            graphics.save();
            if(rotationBuffer != null) {
                graphics.rotate( rotationAngle, viewCenter.x, viewCenter.y);
                rotationMatrix.reset();
                rotationMatrix.setRotate(rotationAngle);
            }
        }

        // Update tile layer if camera moved, state changed or dragging ended
        if(!dirty)
        if (mapEngine.cameraState.centerX != lastCenterX
                || mapEngine.cameraState.centerY != lastCenterY
                || mapEngine.cameraState.scale  != lastScale
                || mapEngine.dirty
                || mapEngine.mapContext.isDirty
                || lastRotationEnabled != AppSettings.showRoute
                || (lastDragging && !MapFragment.dragging)) {

            // Stores the new camera values so the next frame only reacts to further change.
            lastCenterX = mapEngine.cameraState.centerX;
            lastCenterY = mapEngine.cameraState.centerY;
            lastScale   = mapEngine.cameraState.scale;
            if(!dirty) mapEngine.dirty = false;
            lastDragging = MapFragment.dragging;
            try {
                // Without rotation the north arrow shows only the target angle, converted from
                // radians: an angle of π/2 gives 90.
                if(!GeoService.scanning && AppSettings.geoService != null) {
                    lastRotationEnabled = AppSettings.showRoute;
                    if (!AppSettings.showRoute) {
                        headingDegrees = 0;
                        if(mapEngine.getTarget() != null) headingDegrees += (int)(mapEngine.getTarget().angle * 180 / Math.PI);
                    }
                }
            }
            catch (Exception ex) {
                // Any exception here is only logged, and drawing continues.
                Log.i("andtv", "exception");
            }
        }

        // visibleRect is clipped to offsetRect, and copies of it and of mapRect are kept from this
        // frame.
        visibleRect.setIntersect(visibleRect, offsetRect);
        lastDrawnRect.set(visibleRect);
        mapRectSnapshot.set(mapRect);

        // Map tile layer
        mapEngine.setCanvas(graphics);
        // When rotating, the negative offsets move the enlarged square so its middle sits on the
        // view centre before tiles are drawn.
        if(AppSettings.showRoute) graphics.translate(offsetX, offsetY);
        mapEngine.refresh(fullRect);
        // setMatrix replaces the whole canvas matrix with canvasMatrix, dropping the rotation and
        // translation; restore then returns to the state saved at the top of onDraw.
        if(AppSettings.showRoute) graphics.setMatrix(canvasMatrix);

        if(AppSettings.showRoute) graphics.restore();

        // Runs after the restore, so mapEngine's layers are drawn in plain screen coordinates.
        mapEngine.onDraw(graphics, this);

        // Draw route/segments overlay
        graphics.save();
        // A second save and rotation for the overlay layers; the restore further down undoes it.
        if(AppSettings.showRoute) {
            if(rotationBuffer != null)
                graphics.rotate( rotationAngle, viewCenter.x, viewCenter.y);
        }

        if (highlightEnabled) {
            if (anchorPoint != null) {
                routePaint.setColor(0x90A0A0A0);
                routePaint.setStyle(Paint.Style.FILL);
                // The projected point is multiplied by mapEngine.scale to give screen pixels; at
                // scale 1.5 a projected x of 100 becomes 150.
                Point p = mapEngine.projectToScreen(highlightPoint);
                // Scale to screen coordinates
                if(!mapEngine.busy) {
                    p.x = (int) (p.x * mapEngine.scale);
                    p.y = (int) (p.y * mapEngine.scale);
                }
                // highlightRadius is set while the marker is being dragged in onTouchEvent.
                graphics.drawCircle(p.x, p.y, highlightRadius, routePaint);
                routePaint.setStyle(Paint.Style.STROKE);
                // Leaves the paint as a black stroke, which drawRoute expects.
                routePaint.setColor(Color.BLACK);
            }
        }

        drawRoute(graphics);

        int size = 36;
        routePaint.setStyle(Paint.Style.STROKE);
        routePaint.setStrokeWidth(3);
        if( (size * GpsState.getInstance().scalePercent / 100) > 60)
            size = size * GpsState.getInstance().scalePercent / 100;

        viewCenterPoint.x += offsetX;
        viewCenterPoint.y += offsetY;

        graphics.restore();

        // The target flag is drawn after the overlay restore because drawTarget rotates its point
        // itself.
        if(AppSettings.fullSyncRequested) {
            if(MapManager.getInstance().pendingTrackPoint != null) {
                drawTarget(graphics);
            }
        }

        mapEngine.toScreenPoint(mapEngine.getCurrentPosition(), screenPoint);
        rotatePoint(screenPoint);

        mapEngine.toScreenPoint(mapEngine.getCurrentPosition(), screenPoint);
        rotatePoint(screenPoint);

        // While rotating, the arrow angle is the rotation plus the target angle: 30 degrees plus
        // π/4 gives 75.
        if(AppSettings.showRoute) {
            headingDegrees = rotationAngle;
            if(mapEngine.getTarget() != null) headingDegrees += (int)(mapEngine.getTarget().angle * 180 / Math.PI);
        }

        // The north arrow is optional; without one the computed heading is not shown.
        NorthArrowView northArrow = mapEngine.layout.northArrow;
        if(northArrow != null) northArrow.setAngle(headingDegrees);

        // Clearing the flag enables the camera-change block from the next frame on.
        dirty = false;
    }

    /**
     * Reused by each pan step, so screenToGeo writes into it rather than allocating.
     */
    public GeoPoint centerGeoPoint = new GeoPoint();
    public Point            screenPoint     = new Point();

    public Rect mapRectSnapshot  = new Rect();

    public Rect  lastDrawnRect = new Rect();

    public int highlightedIndex = -1;  // index of highlighted route vertex, or -1

    public Rect waypointRect = new Rect();

    public Paint paint = new Paint();

    public float[] routeCoords = new float[4];
    // x1,y1,x2,y2

    public Rect         mapRect         = new Rect();

    /**
     * Radius of the highlight circle, taken from the finger's distance to anchorPoint during a
     * marker drag.
     */
    public int       highlightRadius;
    public Paint             routePaint = new Paint();
    public Matrix canvasMatrix = new Matrix();

    public boolean highlightEnabled;

    public GeoPoint highlightPoint;
    /**
     * Rewound at the start of each route pass and filled with one line per pending map vertex.
     */
    public Path routePath = new Path();
    /**
     * Empty hook; onSizeChanged and release both call it.
     */
    public void onViewReset() {
    }

    public void setZoom(int lod, boolean all) {
        mapEngine.setZoom(lod, all);
    }

    /**
     * Only its being non-null is checked here; it allows the rotate calls in onDraw, and init
     * always sets it.
     */
    public float[] rotationBuffer;
    /**
     * Top-left corner of the map area relative to the view; it is negative while rotating because
     * the square is larger than the view.
     */
    public int offsetX = 0, offsetY = 0;

    /**
     * Both constructors delegate all setup to init.
     */
    public AndroidTrackingView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        init(context);
    }

    public AndroidTrackingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Sets up gestures, the marker, the rotation buffer and the tasks for both constructors.
     */
    public final void init(Context context) {
        // Entry and exit of init are logged.
        Log.i("AndroidTrackingView", "+");
        // Focus lets D-pad and search keys reach onKeyDown.
        setFocusable(true);
        setFocusableInTouchMode(true);
        setBackgroundColor(backgroundColor);

        // The detector is fed every event from onTouchEvent; only the double-tap listener below
        // acts.
        gd = new GestureDetector(context, this);
        gd.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return false;
            }


            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A double tap clears the selected point and removes the last pending route
                // vertex: three vertices become two.
                MapManager.getInstance().selectedPoint = -1;
                if(MapManager.getInstance().pendingMaps.size() > 0) {
                    MapManager.getInstance().pendingMaps.remove(MapManager.getInstance().pendingMaps.size() - 1);
                    postInvalidate();
                }

                // The tap position is taken back into the unrotated map area before placemarks are
                // hit-tested.
                startPoint.x = (int)e.getX();
                startPoint.y = (int)e.getY();
                unrotatePoint(startPoint);
                hitResult = PlacemarkStore.getInstance().findPlacemarkAt(startPoint, 32);
                // On a hit, dragging stops, the placemark's session becomes the active map and
                // layerStore is reloaded from it. The casts require the session to be a
                // TrackOverlay, otherwise a ClassCastException is thrown.
                if(hitResult != null) {
                    MapFragment.dragging = false;
                    touchMode = 0;
                    MapManager.getInstance().pendingFile = hitResult;
                    MapManager.getInstance().tourTitle = ((TrackOverlay)hitResult.session).name;
                    MapManager.selectionMode = 1;
                    MapManager.getInstance().activeMap = (TrackOverlay)hitResult.session;
                    MapManager.selectedEntry = 0;
                    MapManager.getInstance().layerStore.clear();
                    MapManager.getInstance().layerStore.load((TrackOverlay)MapManager.getInstance().activeMap, false);
                    // selectedEntry stays 0 when no waypoint matches; the first waypoint whose
                    // flags equal the hit's flags wins.
                    for(int i=0; i < MapManager.getInstance().layerStore.waypoints.size(); i++) {
                        if(MapManager.getInstance().layerStore.waypoints.get(i).detail.flags == hitResult.flags) {
                            MapManager.selectedEntry = i;
                            break;
                        }
                    }

                    // Id, name and description are copied into MapManager before the dialog opens,
                    // so the dialog can read them.
                    MapManager.getInstance().recordId = hitResult.title;
                    MapManager.getInstance().recordName = PlacemarkStore.getInstance().readName(hitResult);
                    MapManager.getInstance().note = PlacemarkStore.getInstance().readDescription(hitResult);

                    AppSettings.secondActivity.showDialog(51);
                    return true;
                }

                // Both outcomes report the double tap as consumed.
                return true;
            }


            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return true;
            }

        });

        // A non-null buffer enables the rotate calls in onDraw.
        rotationBuffer = new float[3];
        // Builds the marker now, so centerBitmap exists before the first draw or touch reads its
        // size.
        buildCenterBitmap();

        // Flag image drawn by drawTarget at the pending track point.
        targetBitmap = BitmapFactory.decodeResource(AppSettings.mainActivity.getResources(), R.drawable.targetflag64);

        // Arrow shape stamped along the route path
        float sz = 6 * AppSettings.density;
        // The arrow points along +x, sz long and 2 * sz / 3 high. With density 2 (sz 12) its
        // corners are (4,0), (0,-4), (8,-4), (12,0), (8,4), (0,4). Because it is static, later
        // density changes do not resize it.
        if(dashPath == null) {
            dashPath = new Path();
            dashPath.moveTo(sz / 3, 0);
            dashPath.lineTo(0, -sz / 3);
            dashPath.lineTo(2 * sz / 3, -sz / 3);
            dashPath.lineTo(sz, 0);
            dashPath.lineTo(2 * sz / 3, sz / 3);
            dashPath.lineTo(0, sz / 3);
        }

        if(routeDashEffect == null) {
            // ROTATE turns each arrow along the path direction; an advance of sz places the arrows
            // end to end.
            routeDashEffect = new PathDashPathEffect(dashPath, sz, 0, PathDashPathEffect.Style.ROTATE);
        }

        if(markerDashEffect == null) {
            markerDashEffect = new PathDashPathEffect(dashPath, 2 * sz, sz, PathDashPathEffect.Style.ROTATE);
        }

        // Each task is created once per instance. The selection task, posted 400 ms after a touch
        // rests on a waypoint, commits the highlighted index and clears loaded so another
        // selection can be scheduled.
        if(selectWaypointTask == null) {
            selectWaypointTask = new Runnable() {
                @Override
                public void run() {
                    if (highlightedIndex != -1) {
                        MapManager.getInstance().selectedPoint = highlightedIndex;
                        MapManager.getInstance().loaded = false;
                        postInvalidate();
                    }
                }
            };
        }

        // Forwards a press to the layout listener; finger up, pointer up and any move past the
        // threshold remove it if it is pending.
        if(pressTask == null) {
            pressTask = new Runnable() {
                @Override
                public void run() {
                    mapEngine.layout.listener.onPress();
                }
            };
        }

        // Posted 2.5 s after the finger lifts and cancelled by the next touch down. It pushes the
        // camera centre to the recorder as a GeoPoint, with centerX as longitude and centerY as
        // latitude.
        if(sendPositionTask == null) {
            sendPositionTask = new Runnable() {
                @Override
                public void run() {
                    GeoPoint gp = new GeoPoint();
                    gp.longitude = mapEngine.cameraState.centerX;
                    gp.latitude  = mapEngine.cameraState.centerY;
                    GeoService service = AppSettings.geoService;
                    if( service != null) service.recorder.push(gp);
                    postInvalidate();
                }
            };
        }

        Log.i("AndroidTrackingView", "-");
    }

    public MapFragment mapEngine;

    /**
     * Sizes the map area and the offsets that rotatePoint, unrotatePoint and onDraw depend on. For
     * a 1080 x 1920 view with rotation on, the side is sqrt(1080² + 1920²) = 2202, giving offsetX
     * -561 and offsetY -141.
     */
    public final void updateMapRect() {

        int rw = getWidth();
        int rh = getHeight();

        if(AppSettings.showRoute) {
            // The square as wide as the diagonal still covers the whole view at any rotation
            // angle.
            rw = (int)Math.sqrt(rw * rw + rh * rh);
            rh = rw;
        }
        mapEngine.setViewSize(rw, rh);

        // Half the size difference centres the map area on the view; it is zero when rotation is
        // off.
        offsetX = (getWidth() - rw) >> 1;
        offsetY = (getHeight() - rh) >> 1;

        mapRect.set(offsetX, offsetY, offsetX + rw, offsetY + rh);
        // visibleRect starts as the map area shifted by offsetRect's left and top.
        visibleRect.set(mapRect);
        visibleRect.offset(offsetRect.left, offsetRect.top);
    }

    public Rect visibleRect = new Rect();

    public Rect          fullRect            = new Rect();

    public void cancelSendPosition() {
        // Cancels the pending camera-centre push, which touch down also does.
        removeCallbacks(sendPositionTask);
    }

    public void clearRoute() {
        // Empties the pending route, resets the distance and selection, leaves route editing, and
        // notifies the listener's callback of the refresh and the change.
        touchMode = 0;
        waypointRect.right = -1;
        MapManager.getInstance().pendingMaps.removeAllElements();
        MapManager.getInstance().scale = 0.0;
        MapManager.getInstance().selectedPoint = 0;
        mapEngine.routeEditing = false;
        mapEngine.layout.listener.callback.refresh(true);
        invalidate();
        MapController listener = mapEngine.layout.listener;
        listener.callback.onChanged(listener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to the gesture detector first, for double taps; its result is ignored,
        // and this method returns true for every event.
        gd.onTouchEvent(event);
        float x = event.getX();
        float y = event.getY();
        long timestamp = System.currentTimeMillis();

        final int action = event.getAction();
        switch(action) {
            // A new touch resets the mode, arms the one-time drag-start callback and cancels the
            // pending position push.
            case MotionEvent.ACTION_DOWN:
                MapFragment.dragging = false;
                touchMode = 0;
                touchStartPending = true;
                cancelSendPosition();

                lastTouchPoint.x = (int)x;
                lastTouchPoint.y = (int)y;
                timestamp = System.currentTimeMillis();
                // When AppSettings.useDarkTheme is set, map touches are not reported and finger up
                // does not end a drag.
                if(!AppSettings.useDarkTheme)
                    mapEngine.layout.listener.notifyTouch(0, 0);


                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                lastTouchPoint.x = (int)x;
                lastTouchPoint.y = (int)y;
                removeCallbacks(pressTask);

                if(!AppSettings.useDarkTheme) {
                    // Lifting the finger schedules the camera-centre push, ends any drag and
                    // redraws.
                    postDelayed(sendPositionTask, 2500);
                    MapFragment.dragging = false;
                    touchMode = 0;
                    mapEngine.refresh();
                    MapFragment.dragging = false;
                    touchMode = 0;
                    postInvalidate();
                    mapEngine.layout.listener.notifyTouch(1, 0);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            // Only the raw constants for the first two pointers are matched. When pointer 1 lifts
            // the action is ACTION_POINTER_2_UP and pointer 0 is kept; otherwise pointer 1 is
            // kept.
            case MotionEvent.ACTION_POINTER_2_UP:
                removeCallbacks(pressTask);

                if (touchMode == MODE_ZOOM) touchMode = 0;
                // Set the lastTouch to the staying pointer
                lastTouchPoint.x = (int) event.getX(event.getAction() == MotionEvent.ACTION_POINTER_2_UP ? 0 : 1);
                lastTouchPoint.y = (int) event.getY(event.getAction() == MotionEvent.ACTION_POINTER_2_UP ? 0 : 1);
                break;
            case MotionEvent.ACTION_MOVE:
                // Compute drag delta
                int dx = lastTouchPoint.x - (int)x;
                int dy = (int)y - lastTouchPoint.y;
                // An idle touch must move past moveThreshold first. lastTouchPoint is not updated
                // before that, so small moves add up until the threshold is crossed.
                if(!AppSettings.useDarkTheme && (touchMode == 1 || touchMode == 2 || touchMode == MODE_ZOOM || Math.abs(dx) >= moveThreshold || Math.abs(dy) >= moveThreshold)) {
                    removeCallbacks(pressTask);
                    mapEngine.toScreenPoint(mapEngine.getCurrentPosition(), screenTouchPoint);
                    rotatePoint(screenTouchPoint);
                    screenTouchPoint.x *= mapEngine.scale;
                    screenTouchPoint.y *= mapEngine.scale;

                    if (touchMode == 2) {
                        if(highlightEnabled) {
                            // Radius is the distance from anchorPoint, shifted by half the marker
                            // bitmap, to the finger. With anchor (100, 100), a 48 px bitmap and
                            // finger (154, 164), that is sqrt(30² + 40²) = 50.
                            if(anchorPoint != null)
                                highlightRadius = (int) Math.sqrt((x - anchorPoint.x - centerBitmap.getWidth() / 2) * (x - anchorPoint.x - centerBitmap.getWidth() / 2) + (y - anchorPoint.y - centerBitmap.getHeight() / 2) * (y - anchorPoint.y - centerBitmap.getHeight() / 2));
                        }

                        // touchStartPending makes onDragStarted fire once per gesture.
                        if (touchStartPending)
                            mapEngine.layout.listener.callback.onDragStarted(0);

                        touchStartPending = false;
                        MapFragment.dragging = true;
                        touchMode = 2;

                        // The drag point sits half a marker width to the left of the finger, or to
                        // the right when mirrored, and half a height above it. A 48 px wide,
                        // unmirrored marker under x 200 gives x 176.
                        dragPoint.x = (AppSettings.offlineMode ? centerBitmap.getWidth() : - centerBitmap.getWidth()) / 2 + (int)x;
                        dragPoint.y = (int)y - centerBitmap.getHeight() / 2;

                        unrotatePoint(dragPoint);

                        MapController listener = mapEngine.layout.listener;
                        listener.callback.onPointMoved(listener, mapEngine.getCurrentPosition());

                        // Without a pending track, the current position is appended to the
                        // selected pending map, and nothing is appended when selectedPoint is -1.
                        // With a pending track it goes to the second entry, if one exists.
                        if (MapManager.getInstance().pendingMaps.size() != 0) {
                            if (AppSettings.geoService == null || AppSettings.geoService.pendingTrack == null) {
                                if (MapManager.getInstance().selectedPoint != -1)
                                    MapManager.getInstance().pendingMaps.get(MapManager.getInstance().selectedPoint).append(mapEngine.getCurrentPosition());
                            } else {
                                if (MapManager.getInstance().pendingMaps.size() >= 2)
                                    MapManager.getInstance().pendingMaps.get(1).append(mapEngine.getCurrentPosition());
                            }
                        }

                        invalidate();

                        lastTouchPoint.x = (int) x;
                        lastTouchPoint.y = (int) y;
                        return true;
                    } else if (touchMode == MODE_ZOOM) {

                        float distance = getPinchSpan(event);
                        // A zero span would divide by zero below, so the move is ignored.
                        if(distance == 0F) return true;
                        // Keeps the pinch anchored: target = end - (end - start) * startSpan /
                        // span. At equal spans the target is the start point; with start 1000, end
                        // 1200 and the span doubled it is 1200 - 200 * 0.5 = 1100.
                        mapEngine.cameraState.targetX = pinchEndPoint.longitude - (int) ((float) (pinchEndPoint.longitude - pinchStartPoint.longitude) * pinchStartDistance / distance);
                        mapEngine.cameraState.targetY = pinchEndPoint.latitude - (int) ((pinchEndPoint.latitude - pinchStartPoint.latitude) * pinchStartDistance / distance);
                        // A target past the bound built by CoordHasher.combine(180, 0, 0) is
                        // pulled back to the value built from 170, and latitude uses 90 and 80 the
                        // same way.
                        if(mapEngine.cameraState.targetX > CoordHasher.combine(180, 0, 0)) mapEngine.cameraState.targetX = CoordHasher.combine(170, 0, 0);
                        if(mapEngine.cameraState.targetX < CoordHasher.combine(-180, 0, 0)) mapEngine.cameraState.targetX = CoordHasher.combine(-170, 0, 0);
                        if(mapEngine.cameraState.targetY > CoordHasher.combine(90, 0, 0)) mapEngine.cameraState.targetY = CoordHasher.combine(80, 0, 0);
                        if(mapEngine.cameraState.targetY < CoordHasher.combine(-90, 0, 0)) mapEngine.cameraState.targetY = CoordHasher.combine(-80, 0, 0);
                        // Position, centre and target are set equal, so the camera jumps there
                        // without easing.
                        mapEngine.cameraState.positionX = mapEngine.cameraState.centerX = mapEngine.cameraState.targetX;
                        mapEngine.cameraState.positionY = mapEngine.cameraState.centerY = mapEngine.cameraState.targetY;
                        applyPinchScale(distance / pinchStartDistance);
                        return true;

                    } else {
                        // Panning leaves any navigation mode, stepping the recorder back once
                        // before switching to mode 0.
                        MapFragment.dragging = true;
                        touchMode = 1;
                        if (mapEngine.navMode != 0) {
                            if (AppSettings.geoService != null) AppSettings.geoService.recorder.stepBack();
                            mapEngine.setNavMode(0);
                        }

                        // While rotating, the finger delta is turned by rotationMatrix so the map
                        // follows the finger in its rotated orientation.
                        if(AppSettings.showRoute) {
                            touchDeltaArray[0] = dx;
                            touchDeltaArray[1] = dy;
                            rotationMatrix.mapPoints(touchDeltaArray);
                            dx = (int) touchDeltaArray[0];
                            dy = (int) touchDeltaArray[1];
                        }
                        // Screen pixels are converted to map pixels: a 30 px drag at scale 1.5
                        // moves the map by 20.
                        centerOnPixel((int) (dx / mapEngine.scale), (int) (dy / mapEngine.scale));
                        GeoPoint gp = null;

                        // The view centre is taken back to map coordinates and resolved to a geo
                        // point for onCenterChanged.
                        viewCenter.set(getWidth() >> 1, getHeight() >> 1);
                        unrotatePoint(viewCenter);
                        gp = centerGeoPoint = mapEngine.screenToGeo(viewCenter, centerGeoPoint);

                        MapController listener = mapEngine.layout.listener;
                        listener.callback.onCenterChanged(listener, gp, false, false);

                        lastTouchPoint.x = (int) x;
                        lastTouchPoint.y = (int) y;
                        return true;


                    }
                } else if (AppSettings.useDarkTheme && AppSettings.dialogCount == 1) {
                    int maxDx = AppSettings.screenWidth / 3;
                    if (dx > maxDx) {
                        mapEngine.flip(1);
                        lastTouchPoint.x = (int)x;
                        lastTouchPoint.y = (int)y;
                    }
                    if (dx < -maxDx) {
                        mapEngine.flip(-1);
                        lastTouchPoint.x = (int)x;
                        lastTouchPoint.y = (int)y;
                    }
                    break;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_2_DOWN:
                // A pinch starts only when the marker is not being dragged and the two fingers are
                // more than 10 px apart.
                pinchStartDistance = getPinchSpan(event);
                if (touchMode == 2 || pinchStartDistance <= 10f)
                    break;
                touchMode = MODE_ZOOM;

                // pinchStartPoint is the geo point at the map centre and pinchEndPoint the one
                // under the finger midpoint divided by scale; zoomBaseValue keeps the scale at the
                // moment the pinch began.
                zoomCenterPoint.x = mapEngine.width >> 1;
                zoomCenterPoint.y = mapEngine.height >> 1;
                pinchStartPoint = mapEngine.screenToGeo(zoomCenterPoint, false, pinchStartPoint);
                setMidpoint(zoomCenterPoint, event);

                zoomCenterPoint.x = (int) (zoomCenterPoint.x / mapEngine.scale);
                zoomCenterPoint.y = (int) (zoomCenterPoint.y / mapEngine.scale);
                pinchEndPoint = mapEngine.screenToGeo(zoomCenterPoint, false, pinchEndPoint);
                zoomBaseValue = mapEngine.cameraState.scale;

                break;
        }
        return true;
    }

    public boolean touchStartPending = true;

    public Point        lastTouchPoint   = new Point();
    public Point        startPoint       = new Point();

    public float[] touchDeltaArray = new float[2];

    public Matrix   transformMatrix = new Matrix();

    public Runnable pressTask;
    public Runnable sendPositionTask;
    public Runnable selectWaypointTask;

    public Point routePointScratch = new Point();

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // D-pad keys pan the map in steps of 2 and the search key opens a dialog; other keys go to
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            mapEngine.panBy(0, 2);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            mapEngine.panBy(0, -2);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            mapEngine.panBy(2, 0);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            mapEngine.panBy(-2, 0);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            AppSettings.secondActivity.showDialog(61);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /** Called from finalize(). */
    public void release() {
        // Acts only while this view is the one registered with mapEngine, so a newer view's state
        // is left untouched.
        if (mapEngine.trackingView2 != this) return;
        mapEngine.trackingView2 = null;
        onViewReset();
        removeCallbacks(sendPositionTask);
        TileCache pc = mapEngine.mapContext.primarySource;
        // The tile cache is cleared, and dirty suspends the camera-change block until a full draw
        // completes.
        if (pc != null) pc.clear();
        dirty = true;
    }

    /**
     * Rotation setting seen when heading state was last updated; onDraw rebuilds while it differs
     * from AppSettings.showRoute.
     */
    public boolean                      lastRotationEnabled = false;

    /** Maps a screen point back into the unrotated map area. */
    public final void unrotatePoint(Point p) {
        // Without rotation, or while mapEngine is busy, the point is left unchanged.
        if (mapEngine.busy) return;
        if (!AppSettings.showRoute) return;
        transformMatrix.reset();
        // This is the reverse of rotatePoint. With the view above rotated 90 degrees, the view
        // centre (540, 960) stays put under the rotation and then becomes (1101, 1101), the middle
        // of the 2202 px map area.
        transformMatrix.postTranslate(p.x, p.y);
        transformMatrix.postRotate(- rotationAngle, getWidth() >> 1, getHeight() >> 1);
        transformMatrix.postTranslate(-offsetX, -offsetY);
        // The point is carried as the matrix translation, so reading MTRANS_X and MTRANS_Y gives
        // its transformed position.
        transformMatrix.getValues(matrixValues);
        p.x = (int)matrixValues[Matrix.MTRANS_X];
        p.y = (int)matrixValues[Matrix.MTRANS_Y];
    }

    public float[] matrixValues      = new float[9];      // raw 3×3 matrix output

    /**
     * Distance between pointers 0 and 1. If reading a pointer throws, both differences stay 0 and
     * the span is 0, which the callers treat as no usable pinch.
     */
    public final float getPinchSpan(MotionEvent event) {
        float x = 0;
        float y = 0;
        try {
            x = event.getX(0) - event.getX(1);
            y = event.getY(0) - event.getY(1);
        } catch (Exception e) {
        }
        return (float)Math.sqrt(x * x + y * y);
    }

    public int zoomBaseValue;

    public Point screenTouchPoint = new Point();

    /** Maps a point of the map area onto the rotated screen. */
    public void rotatePoint(Point p) {
        if(mapEngine.busy) return;
        if(!AppSettings.showRoute) return;
        transformMatrix.reset();

        // Adds the offsets to move into view coordinates, then rotates by +rotationAngle about the
        // view centre.
        transformMatrix.postTranslate(p.x + offsetX, p.y + offsetY);
        transformMatrix.postRotate(rotationAngle, getWidth() >> 1, getHeight() >> 1);
        transformMatrix.getValues(matrixValues);
        p.x = (int)matrixValues[Matrix.MTRANS_X];
        p.y = (int)matrixValues[Matrix.MTRANS_Y];
    }

    public Point dragPoint = new Point();

    public GeoPoint pinchStartPoint;
    public GeoPoint pinchEndPoint;

    public final void applyPinchScale(float scaleFactor) {
        // Spreading the fingers to double the span halves the value: a base of 1000 becomes 500.
        mapEngine.setZoomLevel((int)(zoomBaseValue / scaleFactor));
    }

    /**
     * 24 density-independent pixels in pixels, added to half the marker size in each icon
     * rectangle.
     */
    public int markerSize = (int)(24 * AppSettings.density);

    public final int drawRoute(Canvas canvas) {
        return drawRouteSegments(canvas, false);
    }

    /**
     * Walks the pending maps in order. It builds one path through their vertices, draws waypoints
     * and placemark labels when a canvas is given, and sums the segment distances into
     * MapManager.scale. With hitTest set it returns the first segment index near the current
     * position, or -1. A hit ends the walk at the next index, so the sum then stops there too.
     */
    public int drawRouteSegments(Canvas canvas, boolean hitTest) {
        routePaint.setColor(Color.BLACK);
        routePaint.setStyle(Paint.Style.STROKE);
        MapManager.getInstance().scale = 0.0;
        // drawWaypoint sets this again when a vertex is selected or under the current position.
        highlightedIndex = -1;

        // The current position on screen is the touch reference for the waypoint and segment
        // tests.
        mapEngine.toScreenPoint(mapEngine.getCurrentPosition(), screenPoint);
        rotatePoint(screenPoint);

        routePath.rewind();

        int hitIndex = -1;

        for(int i = 1; i < MapManager.getInstance().pendingMaps.size(); i++) {

            if(hitIndex != -1)
                break;

            // The first iteration also projects vertex 0 and starts the path there; later
            // iterations reuse the previous end point.
            if(i == 1) {
                mapEngine.toScreenPoint(MapManager.getInstance().pendingMaps.get(i-1).coordinates, routePointScratch);
                rotatePoint(routePointScratch);
                routeCoords[0] = routePointScratch.x;
                routeCoords[1] = routePointScratch.y;
                routePath.moveTo(routePointScratch.x, routePointScratch.y);
            }
            mapEngine.toScreenPoint(MapManager.getInstance().pendingMaps.get(i).coordinates, routePointScratch);
            rotatePoint(routePointScratch);
            routeCoords[2] = routePointScratch.x;
            routeCoords[3] = routePointScratch.y;
            routePath.lineTo(routePointScratch.x, routePointScratch.y);

            // A null canvas still builds the path and runs the hit test, but draws nothing.
            if(canvas != null) {
                if(i == 1) {
                    drawWaypoint(i - 1, canvas, routeCoords[0], routeCoords[1], screenPoint);
                }

                drawWaypoint(i, canvas, routeCoords[2], routeCoords[3], screenPoint);

                // Placemarks
                routePaint.setColor(Color.BLACK);
                if(MapManager.getInstance().pendingMaps.get(i).route != null) {
                    labelInfo.title = MapManager.getInstance().pendingMaps.get(i).route.title;
                    labelInfo.description = MapManager.getInstance().pendingMaps.get(i).route.description;
                    // Each label is anchored at the projected vertex, with both anchors set to the
                    // same point.
                    labelInfo.anchors[0] = mapEngine.projectToScreen(MapManager.getInstance().pendingMaps.get(i).coordinates, true, labelInfo.anchors[0]);
                    rotatePoint(labelInfo.anchors[0]);
                    labelInfo.anchors[1].set(labelInfo.anchors[0].x, labelInfo.anchors[0].y);
                    PlacemarkStore.getInstance().drawMarker(canvas, labelInfo, null);

                }

            }

            if(hitTest && isNearSegment(routeCoords, screenPoint))
                hitIndex = i;

            // The segment's end becomes the next segment's start.
            routeCoords[0] = routeCoords[2];
            routeCoords[1] = routeCoords[3];
            MapManager.getInstance().scale += Units.distance(MapManager.getInstance().pendingMaps.get(i-1).coordinates, MapManager.getInstance().pendingMaps.get(i).coordinates);
        }

        routePaint.setColor(Color.BLACK);
        // The route is drawn 4 dp wide with the arrow stamps, and the effect is cleared afterwards
        // so later strokes are plain.
        if(canvas != null && !routePath.isEmpty()) {
            routePaint.setStyle(Paint.Style.STROKE);
            routePaint.setStrokeWidth(4 * AppSettings.density);
            routePaint.setColor(0xFFFFBB33);
            routePaint.setPathEffect(routeDashEffect);
            canvas.drawPath(routePath, routePaint);
            routePaint.setPathEffect(null);
        }

        // With no waypoint selected or touched, any pending selection is cancelled and its flags
        // are reset.
        if(highlightedIndex == -1) {
            removeCallbacks(selectWaypointTask);
            MapManager.getInstance().loaded = false;
            MapManager.getInstance().pendingIndex = -1;
        }
        // The route length goes to geoService, or -1.0 when there are fewer than two vertices.
        if(AppSettings.geoService != null) {
            if(MapManager.getInstance().pendingMaps.size() >= 2) {
                AppSettings.geoService.onValueChanged(Color.BLACK, MapManager.getInstance().scale);
            }
            else {
                AppSettings.geoService.onValueChanged(Color.BLACK, -1.0);
            }
        }
        return hitIndex;
    }

    /**
     * The selected waypoint gets a ring of radius 8 dp; the others get a 4 dp dot, drawn with the
     * selection color when the touch point lies inside a square of half-width 8 dp. With density
     * 2, a touch 10 px off on both axes counts.
     */
    public final void drawWaypoint(int index, Canvas canvas, float px, float py, Point touch) {
        int radius = (int) (AppSettings.density * 8.0F);
        if (MapManager.getInstance().selectedPoint == index) {
            highlightedIndex = index;
            routePaint.setColor(Color.YELLOW);
            routePaint.setStyle(Paint.Style.STROKE);
            routePaint.setStrokeWidth(AppSettings.density * 1.5F);
            canvas.drawCircle(px, py, AppSettings.density * 8.0F, routePaint);
            routePaint.setStrokeWidth(AppSettings.density * 2.0F);
        } else {
            if (Math.abs(touch.x - px) < radius && Math.abs(touch.y - py) < radius) {
                highlightedIndex = index;
                // Select the waypoint after the touch rested on it for a moment
                if (touchMode != 0 && !MapManager.getInstance().loaded && MapManager.getInstance().selectedPoint == -1
                        && MapManager.getInstance().pendingIndex != index) {
                    MapManager.getInstance().loaded = true;
                    postDelayed(selectWaypointTask, 400L);
                }
                routePaint.setColor(Color.YELLOW);
            } else {
                routePaint.setColor(0xFF00A000);
            }
            routePaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(px, py, AppSettings.density * 4.0F, routePaint);
        }
    }

    /** Checks whether the segment in coords comes within a few pixels of point. */
    public final boolean isNearSegment(float[] coords, Point point) {
        int radius = (int) (AppSettings.density * 4.5F);
        boolean near = false;
        // Segment points are end + t * (start - end) for t in [0, 1]. Solving |p + t d|² = r² with
        // p = end - point gives a t² + b t + c.
        float dx = coords[0] - coords[2];
        float dy = coords[1] - coords[3];
        float px = coords[2] - point.x;
        float py = coords[3] - point.y;
        float a = dot(dx, dy, dx, dy);
        float b = dot(px, py, dx, dy) * 2.0F;
        // Line/circle intersection: a solution t within [0, 1] lies on the segment
        double discriminant = b * b - 4.0F * a * (dot(px, py, px, py) - radius * radius);
        if (discriminant >= 0.0) {
            double sqrt = Math.sqrt(discriminant);
            double t1 = (-b + sqrt) / (a * 2.0F);
            double t2 = (-b - sqrt) / (a * 2.0F);
            if (t1 >= 0.0 && t1 <= 1.0 || t2 >= 0.0 && t2 <= 1.0) {
                near = true;
            }
        }
        return near;
    }

    /**
     * Plain two-dimensional dot product.
     */
    public final float dot(float x1, float y1, float x2, float y2) {
        return x1 * x2 + 0.0F + y1 * y2;
    }

    public Point anchorPoint = new Point();

    /**
     * Truncated average of the first two pointers: (100, 200) and (301, 400) give (200, 300).
     */
    public final void setMidpoint(Point p, MotionEvent event) {
        float x = (event.getX(0) + event.getX(1)) / 2;
        float y = (event.getY(0) + event.getY(1)) / 2;
        p.set((int)x, (int)y);
    }

    /**
     * Passes the map-pixel delta to mapEngine together with the current map size.
     */
    public void centerOnPixel(int px, int py) {
        mapEngine.moveBy(px, py, mapEngine.width, mapEngine.height);
    }

    @Override
    public void finalize() {
        // Throwables from the superclass or from release are ignored, so finalization always
        // finishes.
        try {
            super.finalize();
            release();
        }
        catch (Throwable ignored) { }
    }

    /**
     * One label object is reused for every placemark that drawRouteSegments draws.
     */
    public MapItem labelInfo = new MapItem();
}
