/*
 * Draws a pointer bitmap as a handle over the map while drag mode is active, and turns touches
 * into handle drags, taps and a long press that ends drag mode. rebuildBitmap composes the pointer
 * and optional labels into one bitmap, mirrored in offline mode, and sizes three hit rectangles
 * around the handle center from it. draw rebuilds that bitmap whenever the mode has changed.
 * onTouchEvent keeps the press point, press time and dragState, then passes handle positions to
 * the map fragment through setTapPosition or calls reset, which clears MapManager state and has
 * listener lock and show the map state fragment.
 */
package app.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import app.dive.settings.AppSettings;
import com.brilalix.divemateusb.R;

public class DragHandle {
    public Paint bitmapPaint = new Paint();
    public Paint handlePaint = new Paint();
    /**
     * Hit rectangles are relative to the handle center. Before each test they are copied into
     * scratchRect and shifted to the reference point, and each reaches half the bitmap plus
     * handleOffset from the center.
     */
    public Rect lowerHitArea = new Rect();
    public Rect upperLeftHitArea = new Rect();
    public Rect upperRightHitArea = new Rect();
    public Rect scratchRect = new Rect();

    public Bitmap handleBitmap;
    public int handleOffset = (int)(24 * AppSettings.dpiFactor);
    /**
     * Records the mirroring the bitmap and hit areas were last built for; draw compares it with
     * AppSettings.offlineMode.
     */
    public boolean wasMirrored = false;

    /**
     * Pixels a finger must move before a press becomes a drag: with dpiFactor 2 it is 14, so a
     * 10-pixel wobble still ends as a tap.
     */
    public static final int TOUCH_SLOP = (int)(7 * AppSettings.dpiFactor);

    public MapFragment mapView;
    /** Told when drag mode ends; the map fragment sets it. */
    public FragmentCallbacks listener;

    /**
     * 0 after a press or release. 1 once a move past the slop did not start on the handle; this is
     * a map gesture, and it skips tap handling on release. 2 while the handle is being dragged.
     */
    public int dragState = 0;
    public Point downPoint = new Point();
    public Point handlePosition = new Point();

    /**
     * Builds the bitmap at once, so AppSettings.mainActivity must already be set. listener stays
     * null until it is assigned, and reset needs it.
     */
    public DragHandle(MapFragment mapView) {
        this.mapView = mapView;
        rebuildBitmap();
    }

    public void setHandlePosition(int x, int y) {
        handlePosition.x = x;
        handlePosition.y = y;
    }

    /**
     * Exceptions while reading the pointers are swallowed, leaving any component not yet computed
     * at 0.
     */
    public final float pointerDistance(MotionEvent event) {
        float dx = 0;
        float dy = 0;
        try {
            dx = event.getX(0) - event.getX(1);
            dy = event.getY(0) - event.getY(1);
        } catch (Exception ex) {
        }
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Leaves drag mode: with dragActive cleared, draw stops painting the handle and the touch
     * tests that require drag mode fail.
     */
    public void reset() {
        dragState = 0;
        MapManager.getInstance().pendingMaps.removeAllElements();
        MapManager.getInstance().scale = 0;
        MapManager.getInstance().selectedPoint = 0;

        mapView.dragActive = false;
        listener.setLocked(true);
        listener.showFragment(mapView.layout.mapState);
    }

    public final void rebuildBitmap() {
        Bitmap pointerBitmap = BitmapFactory.decodeResource(
                AppSettings.mainActivity.getResources(),
                R.drawable.ic_location);

        // Frees the previous composite before allocating one the size of the pointer; labels drawn
        // later are clipped to that size.
        if (handleBitmap != null) handleBitmap.recycle();

        handleBitmap = Bitmap.createBitmap(
                pointerBitmap.getWidth(),
                pointerBitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        handleBitmap.eraseColor(0);
        Matrix canvasTransform = new Matrix();
        if (AppSettings.offlineMode) {
            // Flipping about x = 0 and then shifting by the width maps column x to width - x. With
            // width 48, column 10 lands at 38, so the image stays inside the bitmap.
            canvasTransform.preScale(-1, 1);
            canvasTransform.postTranslate(pointerBitmap.getWidth(), 0);
        }

        Canvas canvas = new Canvas(handleBitmap);
        canvas.drawBitmap(pointerBitmap, canvasTransform, bitmapPaint);

        if (AppSettings.tourActive || AppSettings.showToolbar) {
            if (AppSettings.tourActive) {
                Bitmap toggleBitmap = BitmapFactory.decodeResource(
                        AppSettings.mainActivity.getResources(),
                        R.drawable.label_toggle);
                // Drawn without the matrix: at the left edge normally and right-aligned when
                // mirrored. The toolbar label below shares the pointer's mirroring.
                canvas.drawBitmap(toggleBitmap,
                        (AppSettings.offlineMode? pointerBitmap.getWidth() - toggleBitmap.getWidth() : 0), 0, bitmapPaint);
                toggleBitmap.recycle();
            }
            if (AppSettings.showToolbar) {
                Bitmap toolbarBitmap = BitmapFactory.decodeResource(
                        AppSettings.mainActivity.getResources(),
                        R.drawable.label_toolbar);
                canvas.drawBitmap(toolbarBitmap,
                        canvasTransform, bitmapPaint);
                toolbarBitmap.recycle();
            }
        }

        pointerBitmap.recycle();

        // Unmirrored, lowerHitArea lies left of and below the center, and upperRightHitArea lies
        // right of and above it. With dpiFactor 2 (handleOffset 48) and a 64-pixel bitmap,
        // lowerHitArea spans x -80..0 and y 0..80. Mirrored, each area moves to the other side of
        // the vertical axis.
        if (!AppSettings.offlineMode) {
            lowerHitArea.left = -(handleBitmap.getWidth()/2 + handleOffset);
            lowerHitArea.right = 0;
            lowerHitArea.top = 0;
            lowerHitArea.bottom = (handleBitmap.getHeight() / 2 + handleOffset);

            upperLeftHitArea.left = -(handleBitmap.getWidth()/2 + handleOffset);
            upperLeftHitArea.right = 0;
            upperLeftHitArea.top = -(handleBitmap.getHeight() / 2 + handleOffset);
            upperLeftHitArea.bottom = 0;

            upperRightHitArea.left = 0;
            upperRightHitArea.right = (handleBitmap.getWidth() / 2 + handleOffset);
            upperRightHitArea.top = -(handleBitmap.getHeight() / 2 + handleOffset);
            upperRightHitArea.bottom = 0;
        }
        else {
            lowerHitArea.left = 0;
            lowerHitArea.right = (handleBitmap.getWidth() / 2 + handleOffset);
            lowerHitArea.top = 0;
            lowerHitArea.bottom = (handleBitmap.getHeight() / 2 + handleOffset);

            upperLeftHitArea.left = 0;
            upperLeftHitArea.right = (handleBitmap.getWidth() / 2 + handleOffset);
            upperLeftHitArea.top = -(handleBitmap.getHeight() / 2 + handleOffset);
            upperLeftHitArea.bottom = 0;

            upperRightHitArea.left = -(handleBitmap.getWidth() / 2 + handleOffset);
            upperRightHitArea.right = 0;
            upperRightHitArea.top = -(handleBitmap.getHeight() / 2 + handleOffset);
            upperRightHitArea.bottom = 0;
        }

        wasMirrored = AppSettings.offlineMode;
    }

    /**
     * True when the release came under 750 ms after the last press, and either more than 20 ms
     * after it or while drag mode is active.
     */
    public final boolean isRecentTap() {
        long elapsed = System.currentTimeMillis() - lastTouchTime;

        return elapsed < 1500 && elapsed < 750 && (elapsed > 20 || mapView.dragActive);
    }

    /**
     * Rect.contains includes the left and top edges but not the right and bottom ones, and both
     * time bounds are exclusive.
     */
    public final boolean isTapInArea(Point touchPoint, Point referencePoint, int timeout, int deadline) {
        long elapsed = System.currentTimeMillis() - lastTouchTime;

        scratchRect.set(lowerHitArea);
        scratchRect.offset(referencePoint.x, referencePoint.y);
        if (mapView.dragActive && AppSettings.showToolbar &&
                (elapsed > timeout && elapsed < deadline) &&
                scratchRect.contains(touchPoint.x, touchPoint.y)) {

            return true;
        }
        else {
            return false;
        }
    }

    /**
     * With longPressDelay at its initial 0, any release at least 1 ms after the press passes the
     * time test.
     */
    public final boolean isLongPressInArea(Point touchPoint, Point referencePoint) {
        long elapsed = System.currentTimeMillis() - lastTouchTime;

        scratchRect.set(upperRightHitArea);
        scratchRect.offset(referencePoint.x, referencePoint.y);
        if (mapView.dragActive && elapsed > longPressDelay &&
                scratchRect.contains(touchPoint.x, touchPoint.y)) {

            return true;
        }
        else {
            return false;
        }
    }

    public static int longPressDelay = 0;

    public long lastTouchTime;

    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        int pointerIndex;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragState = 0;
                downPoint.x = (int) x;
                downPoint.y = (int) y;
                lastTouchTime = System.currentTimeMillis();
                return false;

            case MotionEvent.ACTION_UP:
                downPoint.x = (int) x;
                downPoint.y = (int) y;
                // With the dark theme on, releases and moves are ignored and not consumed.
                if (AppSettings.useDarkTheme)
                    break;

                // The long-press check runs first and ends drag mode. Otherwise a timed tap in the
                // lower area applies the current handle position, and a quick tap elsewhere moves
                // the handle beside the finger.
                if (dragState != 1 && mapView.getTarget() != null) {
                    if (isLongPressInArea(downPoint, handlePosition)) {
                        reset();
                        return true;
                    }

                    if (isTapInArea(downPoint, handlePosition, longPressDelay, 750)) {
                        mapView.setTapPosition(handlePosition,false);
                        mapView.layout.mapState.hideOverlays();
                    }
                    else if (isRecentTap()) {
                        // Puts the finger at the handle's lower-right corner, or lower-left when
                        // mirrored: a 64-pixel bitmap and a tap at (300, 400) give (268, 368).
                        handlePosition.set(
                                (int) x + ((AppSettings.offlineMode ? handleBitmap.getWidth() : -handleBitmap.getWidth()) / 2),
                                (int) y - handleBitmap.getHeight() / 2);
                        mapView.setTapPosition(handlePosition,false);
                        return true;
                    }
                }
                dragState = 0;
                break;

            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_POINTER_2_UP:
                // keep tracking the pointer that stays down
                pointerIndex = event.getAction() == MotionEvent.ACTION_POINTER_2_UP ? 0 : 1;
                downPoint.x = (int) event.getX(pointerIndex);
                downPoint.y = (int) event.getY(pointerIndex);
                return false;

            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_2_DOWN:
                pointerDistance(event);
                return false;

            case MotionEvent.ACTION_MOVE:
                int dx = downPoint.x - (int) x;
                int dy = downPoint.y - (int) y;

                if (AppSettings.useDarkTheme)
                    break;
                // Once dragState is 2, every move keeps dragging. Before that, the finger must
                // have moved TOUCH_SLOP on either axis from a press inside the bitmap's box around
                // handlePosition, with drag mode on and a target present.
                if (dragState == 2 ||
                        (Math.abs(dx) >= TOUCH_SLOP || Math.abs(dy) >= TOUCH_SLOP)) {
                    if (mapView.getTarget() != null && mapView.dragActive &&
                            (downPoint.x >= handlePosition.x - handleBitmap.getWidth() / 2 &&
                                    downPoint.x <= handlePosition.x + handleBitmap.getWidth() / 2 &&
                                    downPoint.y >= handlePosition.y - handleBitmap.getHeight() / 2 &&
                                    downPoint.y <= handlePosition.y + handleBitmap.getHeight() / 2) ||
                                    dragState == 2) {
                        dragState = 2;
                        handlePosition.x = (int)x + (int)(AppSettings.offlineMode? handleBitmap.getWidth():-handleBitmap.getWidth()) / 2;
                        handlePosition.y = (int)y - handleBitmap.getHeight()/2;
                        // Moving downPoint with the finger makes the next offsets relative to this
                        // event; in state 1 it stays at the press, so the offsets keep growing.
                        downPoint.x = (int)x;
                        downPoint.y = (int)y;
                        return true;
                    } else
                        dragState = 1;
                }
        }

        return false;
    }

    public void draw(Canvas canvas) {
        if (wasMirrored != AppSettings.offlineMode)
            rebuildBitmap();

        if (mapView.dragActive) {
            canvas.drawBitmap(handleBitmap,
                    handlePosition.x - handleBitmap.getWidth() / 2,
                    handlePosition.y - handleBitmap.getHeight() / 2, handlePaint);
        }
    }
}
