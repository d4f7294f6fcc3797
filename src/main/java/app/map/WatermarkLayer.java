/*
 * Shows a bitmap loaded from filePath as a map overlay and outlines its extent on the parent
 * fragment. The first attach decodes the file into tag and sets bounds2 to its size with y growing
 * upward; the last detach recycles it. draw maps the visible screen rect into bitmap pixels,
 * clamps it and stores the pixel offset, and drawBitmap maps it back to copy that region onto
 * parent.canvas. A shared 256-pixel placeholder bitmap is built once.
 */
package app.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;

import app.alvezo.CoordinateParts;
import app.alvezo.GeoPoint;

import com.brilalix.mapengine.AndroidTrackingView;

import java.io.FileInputStream;
import java.io.InputStream;

public class WatermarkLayer extends MeasureOverlay {

	/**
	 * Created by the first constructor call only; the paint settings in that block also run only
	 * then, while drawFrame sets its own paint state each call.
	 */
	public static BitmapDrawable watermarkDrawable = null;
	public Paint paint = new Paint();
	public CoordinateParts coordParts = new CoordinateParts();
	public GeoPoint tileInfo = new GeoPoint();
	/**
	 * Scratch objects reused on every call; toScreenRect and toLocalRect return visibleRect and
	 * mappedRect, which the next call overwrites.
	 */
	public Point start = new Point();
	public Point end = new Point();
	public Point tempPoint = new Point();
	public Rect labelRect = new Rect();
	public Rect visibleRect = new Rect();
	public Rect mappedRect = new Rect();
	public Point sourcePointA = new Point();
	public Point sourcePointB = new Point();
	/**
	 * Top-left of the bitmap region to copy, set by draw and read by drawBitmap.
	 */
	public int offsetX;
	public int offsetY;
	public GeoPoint mappedPointA = new GeoPoint();
	public GeoPoint mappedPointB = new GeoPoint();
	public Rect sourceRect = new Rect();

	public WatermarkLayer() {
		bounds2.left = 0;
		bounds2.right = 0;
		bounds2.top = 0;
		bounds2.bottom = 0;
		typeId = 0;
		if (watermarkDrawable == null) {
			// RGB_565 tile filled with the background colour, with three centred text lines at y
			// 64, 128 and 192 and a 16-pixel border on a square inset 5 pixels.
			watermarkDrawable = new BitmapDrawable(Bitmap.createBitmap(256, 256, Bitmap.Config.RGB_565));
			watermarkDrawable.getBitmap().eraseColor(AndroidTrackingView.backgroundColor);
			paint.setAntiAlias(true);
			paint.setColor(Color.rgb(0, 160, 0));
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize(28);
			Canvas c = new Canvas(watermarkDrawable.getBitmap());
			c.drawText("Please use", 128, 64, paint);
			c.drawText("unlimited", 128, 128, paint);
			c.drawText("GPS-Mate", 128, 192, paint);
			RectF square = new RectF();
			square.top = 5;
			square.left = 5;
			square.bottom = 251;
			square.right = 251;
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(16);
			paint.setColor(Color.rgb(146, 186, 255));
			c.drawRect(square, paint);
			c.drawRoundRect(square, 20, 20, paint);
		}
	}

	@Override
	public void draw(MapFragment parent, Rect rect) {
		// The frame is drawn before the early returns so the outline shows when the bitmap is
		// skipped, and again at the end so it sits above the bitmap.
		drawFrame(parent);
		if (!isInTimeWindow()) return;
		if (!isVisible() || !flagM) return;
		int pri = priorityOf(parent, parent.cameraState.scale);
		if (pri == Integer.MIN_VALUE) return;
		Rect box = toScreenRect(parent, rect);
		// The box is y-up like bounds2, so top is the larger y; the test requires it to overlap
		// the view before clamping.
		if (isVisible() && isAttached() && (box.left < viewWidth) && (box.right >= 0) &&
						(box.bottom < viewHeight) && (box.top >= 0)) {
			if (box.left < 0) box.left = 0;
			if (box.right > viewWidth) box.right = viewWidth;
			if (box.bottom < 0) box.bottom = 0;
			if (box.top > viewHeight) box.top = viewHeight;
			// With flagL, a box inside the bitmap only sets offsets: a 1000 by 800 bitmap gives
			// bounds2 top 800, and a box at left 100, top 700 yields offsets 100, 100.
			if (flagL && (box.left >= bounds2.left) && (box.right <= bounds2.right) &&
					(box.bottom >= bounds2.bottom) && (box.top <= bounds2.top)) {
				offsetX = box.left - bounds2.left;
				offsetY = bounds2.top - box.top;
			} else {
				if (flagL) {
					updateBounds(filePath, box, parent.mapContext.isEnabled);
					offsetX = 0;
					offsetY = 0;
				} else {
					// Without flagL the box is clipped to the bitmap first, so offsets never go
					// negative.
					if (box.left < bounds2.left) box.left = bounds2.left;
					if (box.right > bounds2.right) box.right = bounds2.right;
					if (box.bottom < bounds2.bottom) box.bottom = bounds2.bottom;
					if (box.top > bounds2.top) box.top = bounds2.top;
					offsetX = box.left - bounds2.left;
					offsetY = bounds2.top - box.top;
				}
			}
			// tag stays null when the file failed to load, so only the frame is drawn.
			if (tag != null) {
				drawTile(parent, box, true);
			}
			drawFrame(parent);
		}
	}

	public boolean hitTest(int x, int y) {
		return false;
	}

	@Override
	public void attach(MapFragment parent) {
		// Only the first attach loads the file; later ones just record the fragment.
		if (isAttached()) {
			super.attach(parent);
			return;
		}
		super.attach(parent);
		// Decode errors and OutOfMemoryError are swallowed. tag is then left null, and the
		// bounds are set only if tag is non-null.
		tag = null;
		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(filePath);
			tag = BitmapFactory.decodeStream(inputStream);
		}
		catch (Exception e) {
		}
		catch (OutOfMemoryError e) {
		}
		finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				}
				catch (Exception e) {
				}
			}
		}
		if (tag != null) {
			bounds2.left = 0;
			bounds2.bottom = 0;
			bounds2.right = ((Bitmap)tag).getWidth();
			bounds2.top = ((Bitmap)tag).getHeight();
		}
	}

	@Override
	public boolean detach(MapFragment parent) {
		// Recycled after super.detach, only once no fragment stays attached.
		boolean result = super.detach(parent);
		if (!isAttached() && tag != null) {
			((Bitmap)tag).recycle();
			tag = null;
		}
		return result;
	}


	public void drawFrame(MapFragment parent) {
		coordParts.set(parent.cameraState.centerY, parent.cameraState.centerX, (byte)projection.referencePoints.get(0).zone);
		// Without an origin, the camera centre and its easting, northing, zone and band go to
		// parent.onOverlayTapped with their screen position in this layer.
		if (this.origin == null) {
			tileInfo.longitude = parent.cameraState.centerX;
			tileInfo.latitude = parent.cameraState.centerY;
			tileInfo.heading = coordParts.getEasting();
			tileInfo.accuracy = coordParts.getNorthing();
			tileInfo.sequence = (short)coordParts.getZone();
			tileInfo.status = (short)coordParts.getBand();
			parent.onOverlayTapped(this, projection.geoToScreen(tileInfo, tempPoint));
		}
		// Outline colour: red when flagM is off, else yellow when hidden, else green for the
		// parent's target, else black.
		int color = Color.BLACK;
		if (!flagM) color = Color.RED;
		else if (!isVisible()) color = Color.YELLOW;
		else if (this == parent.getTarget()) color = 0xFF00A000;
		// The layer's bottom-left and top-right pixels go through geo coordinates to parent screen
		// points, which become the frame corners.
		start.set(0, viewHeight);
		end.set(this.viewWidth, 0);
		tileInfo = projection.screenToGeo(start, false, tileInfo);
		if (MapFragment.isDebugBuild()) {
			start = parent.projectToScreenPoint(tileInfo, start);
		}
		else {
			start = parent.toScreenPoint(tileInfo, start);
		}
		tileInfo = projection.screenToGeo(end, false, tileInfo);
		if (MapFragment.isDebugBuild()) {
			end = parent.projectToScreenPoint(tileInfo, end);
		}
		else {
			end = parent.toScreenPoint(tileInfo, end);
		}
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		if (!parent.usesGoogleMaps) {
			start.x = (int)(start.x * parent.scale);
			start.y = (int)(start.y * parent.scale);
			end.x = (int)(end.x * parent.scale);
			end.y = (int)(end.y * parent.scale);
		}
		parent.canvas.drawRect(start.x, start.y, end.x, end.y, paint);
		parent.canvas.drawRect(start.x + 1 + 1, start.y - 1 - 1, end.x - 1 - 1, end.y + 1 + 1, paint);
		// Label band 20 pixels high along the frame's bottom edge: corners (10, 300) and (210, 50)
		// give left 14, right 206, bottom 299, top 279.
		labelRect.left = Math.min(start.x, end.x) + 2 + 2;
		labelRect.bottom = Math.max(start.y, end.y) - 2 + 1;
		labelRect.right = Math.max(start.x, end.x) - 2 - 2;
		labelRect.top = labelRect.bottom - 20;
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(18);
        // The clip cuts long names at the frame; save and restore keep it from affecting later
        // drawing.
        parent.canvas.save();
        parent.canvas.clipRect(labelRect);
		parent.canvas.drawText(this.name, labelRect.left, labelRect.bottom, paint);
		parent.canvas.restore();
	}


	/**
	 * Maps a parent-screen rect into this layer's bitmap pixels through geo coordinates, the debug
	 * build taking parent.screenToGeoPoint directly.
	 */
	public Rect toScreenRect(MapFragment parent, Rect rect) {
		sourcePointA.x = rect.left;
		sourcePointA.y = rect.top;
		sourcePointB.x = rect.right;
		sourcePointB.y = rect.bottom;
		if (MapFragment.isDebugBuild()) {
			mappedPointA = parent.screenToGeoPoint(sourcePointA);
			mappedPointB = parent.screenToGeoPoint(sourcePointB);
		}
		else {
			Point localPointA = parent.overlayPointFor(sourcePointA, this, false);
			this.mappedPointA = projection.screenToGeo(localPointA, false, mappedPointA);
			Point localPointB = parent.overlayPointFor(sourcePointB, this, false);
			this.mappedPointB = projection.screenToGeo(localPointB, false, mappedPointB);
		}
		sourcePointA = this.projection.geoToScreen(mappedPointA, sourcePointA);
		sourcePointB = this.projection.geoToScreen(mappedPointB, sourcePointB);
		visibleRect.left = sourcePointA.x;
		visibleRect.top = sourcePointA.y;
		visibleRect.right = sourcePointB.x;
		visibleRect.bottom = sourcePointB.y;
		return visibleRect;
	}


	/**
	 * Inverse of toScreenRect: layer pixels to geo to parent screen points.
	 */
	public Rect toLocalRect(MapFragment parent, Rect rect) {
		sourcePointA.x = rect.left;
		sourcePointA.y = rect.top;
		sourcePointB.x = rect.right;
		sourcePointB.y = rect.bottom;
		this.mappedPointA = this.projection.screenToGeo(sourcePointA, false, mappedPointA);
		this.mappedPointB = this.projection.screenToGeo(sourcePointB, false, mappedPointB);
		if (MapFragment.isDebugBuild()) {
			sourcePointA = parent.projectToScreenPoint(this.mappedPointA, sourcePointA);
			sourcePointB = parent.projectToScreenPoint(this.mappedPointB, sourcePointB);
		}
		else {
			sourcePointA = parent.toScreenPoint(this.mappedPointA, sourcePointA);
			sourcePointB = parent.toScreenPoint(this.mappedPointB, sourcePointB);
		}
		mappedRect.left = sourcePointA.x;
		mappedRect.top = sourcePointA.y;
		mappedRect.right = sourcePointB.x;
		mappedRect.bottom = sourcePointB.y;
		return mappedRect;
	}

	// Resets the view size and bounds to the loaded bitmap's dimensions
	public void updateBounds(String path, Rect box, boolean isPreview) {
		// Does nothing without a loaded bitmap; otherwise viewWidth and viewHeight become the
		// bitmap size, which later draw calls test the box against.
		if (tag == null) return;
		viewWidth = ((Bitmap)tag).getWidth();
		viewHeight = ((Bitmap)tag).getHeight();
		bounds2.bottom = 0;
		bounds2.left = 0;
		bounds2.right = viewWidth;
		bounds2.top = viewHeight;
	}

	public void drawBitmap(MapFragment parent, Rect geoRect, boolean scaled, boolean darkened) {
		Rect box = this.toLocalRect(parent, geoRect);
		// Parent scale is applied only when the view is not flipped, as for the frame.
		if (scaled && !parent.usesGoogleMaps) box.set((int)(box.left * parent.scale), (int)(box.top * parent.scale), (int)(box.right * parent.scale), (int)(box.bottom * parent.scale));
		sourceRect.set(geoRect);
		sourceRect.left = offsetX;
		sourceRect.top = offsetY;
		// Width is right minus left and height is top minus bottom, as the box is y-up: a box from
		// 100 to 400 across and 400 to 700 up, with offsets 100, 100, copies pixels (100, 100) to
		// (400, 400).
		sourceRect.right = sourceRect.left + (geoRect.right - geoRect.left);
		sourceRect.bottom = sourceRect.top + (geoRect.top - geoRect.bottom);
		paint.setFilterBitmap(true);
		parent.canvas.drawBitmap((Bitmap)this.tag, sourceRect,
						box, this.paint);
	}


	public void drawTile(MapFragment parent, Rect geoRect, boolean scaled) {
		drawBitmap(parent, geoRect, scaled, false);
	}
}
