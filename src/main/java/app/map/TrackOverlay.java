/*
 * Represents a recorded track as a map object and draws it as a stroked path stamped with arrow
 * shapes. Both constructors run init, which sets the defaults, gives both rectangles sentinel
 * extents and builds the shared arrow path and dash effect once. draw skips tracks outside the
 * view, then has the painter rebuild its path and strokes it. Colour-index and visibility changes
 * can call redraw, which goes through TrackLogger's header methods.
 */
package app.map;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PathEffect;
import android.graphics.Rect;

import app.dive.settings.AppSettings;
import app.alvezo.CoordHasher;
import app.alvezo.GeoPoint;
import app.alvezo.PathUtil;

import java.io.File;

public class TrackOverlay extends MapObject {
	public static final int[] palette = { 0x00ff0000, 0x0, 0x00ffff00, 0x0000ff00, 0x0000ffff, 0x00ff00ff, 0x000000ff };
	public static Path arrowPath = null;
	public static PathEffect dashEffect = null;
	public Rect bounds4, clipRect;
	public Paint paint;
	public GeoPoint startPoint;
	public boolean visible3;
	public int color;
	public int colorIndex;
	public GeoPoint endPoint;
	public int pointIndex;
	public GeoPoint[] points;
	public TrackPathPainter pathBuilder;
	public int style;
	/** File layout version of the .TUR (entry size: GeoPoint.entrySize). */
	public int version;
	/** Serial number of the -8 block. */
	public int serial;
	/** The track's data: empty for a new track, the file's bytes when a stored track is reopened. */
	public byte[] data;
	/** Set while drawing when a segment lies in view. */
	public boolean hasVisibleData;

	public TrackOverlay() {
		paint = new Paint();
		init(null, null);
	}

	public final void init(String aName, String aFilePath) {
		typeId = 0x1;
		groupIndex = 0x1;
		flagM = true;
		startPoint = new GeoPoint();
		endPoint = new GeoPoint();
		pathBuilder = new TrackPathPainter(this);
		startPoint.index = -1;
		endPoint.index = -1;
		if (aName != null) name = aName;
		if (aFilePath != null) filePath = aFilePath;
		label = PathUtil.newLabel();
		pointIndex = 0;
		new GeoPoint();
		points = new GeoPoint[2];
		points[0] = new GeoPoint();
		points[1] = new GeoPoint();
		style = 0x9;
		colorIndex = 0;
		bounds4 = new Rect();
		bounds4.left = CoordHasher.combine(300.0F, 0.0F, 0.0F);
		bounds4.right = CoordHasher.combine(-300.0F, 0.0F, 0.0F);
		bounds4.bottom = CoordHasher.combine(300.0F, 0.0F, 0.0F);
		bounds4.top = CoordHasher.combine(-300.0F, 0.0F, 0.0F);
		clipRect = new Rect();
		// clipRect.left equal to CoordHasher.combine(300, 0, 0) is the marker that makes draw skip
		// the view test; the other edges start at the opposite extreme.
		clipRect.left = CoordHasher.combine(300.0F, 0.0F, 0.0F);
		clipRect.right = CoordHasher.combine(-300.0F, 0.0F, 0.0F);
		clipRect.bottom = CoordHasher.combine(300.0F, 0.0F, 0.0F);
		clipRect.top = CoordHasher.combine(-300.0F, 0.0F, 0.0F);
		// arrow shape path.
		if (arrowPath == null) {
			// Static and built once per process from dpiFactor at that moment: a six-point outline
			// 6 dpi units long and 4 tall, which the dash effect stamps every 6 dpi units, turned
			// along the path.
			arrowPath = new Path();
			arrowPath.moveTo(2 * AppSettings.dpiFactor, 0);
			arrowPath.lineTo(0, -2 * AppSettings.dpiFactor);
			arrowPath.lineTo(4 * AppSettings.dpiFactor, -2 * AppSettings.dpiFactor);
			arrowPath.lineTo(6 * AppSettings.dpiFactor, 0);
			arrowPath.lineTo(4 * AppSettings.dpiFactor, 2 * AppSettings.dpiFactor);
			arrowPath.lineTo(0, 2 * AppSettings.dpiFactor);
		}
		if (dashEffect == null) {
			dashEffect = new PathDashPathEffect(arrowPath, 6 * AppSettings.dpiFactor, 0, PathDashPathEffect.Style.ROTATE);
		}
	}

	public TrackOverlay(String aName, String aFilePath) {
		paint = new Paint();
		init(aName, aFilePath);
	}

	@Override
	public void attach(MapFragment f) {
		attached[0] = f;
	}

	/**
	 * Change the color to a known color value. This updates the colourIndex.
	 *
	 * @param aColor the new color
	 */
	public void setColor(int aColor) {
		int i = 0;
		while (i < palette.length) {
			if (aColor == palette[i]) {
				colorIndex = i;
				color = aColor;
				break;
			}
			i++;
		}
        /* Custom colour. */
		if (i == palette.length) {
			// With no palette match, colorIndex -3 marks a custom colour, and getColor then
			// returns color instead of a palette entry.
			color = aColor;
			colorIndex = -3;
		}
	}

	public int getColor() {
		if (colorIndex >= 0) return palette[colorIndex];
		else return color;
	}

	public void redraw() {
		// writeHeader runs only when readHeaderData(this, true) returns true.
		if (TrackLogger.readHeaderData(this, true)) TrackLogger.writeHeader(this);
	}

	public void setColorIndex(int l) {
		if (l >= 0 && l < palette.length) {
			colorIndex = l;
			color = palette[colorIndex];
			redraw();
		}
	}

	@Override
	public void setName(String aName) {
		String sDir = PathUtil.getDirectory(filePath) + "/";
		String newName = sDir + aName + ".TUR";
		File oldFile = new File(filePath);
		File newFile = new File(newName);
		// The new file stays in the same directory with a .TUR suffix; name, filePath and the
		// groups change only when the rename succeeds.
		if (oldFile.renameTo(newFile)) {
			filePath = newName;
			super.setName(aName);
			MapManager.getInstance().rebuildGroups(1);
		}
	}

	@Override
	public void draw(MapFragment f, Rect clipRect) {
		if (!isVisible()) return;
		boolean result;
		if (this.clipRect != null) {
			if (this.clipRect.left != CoordHasher.combine(300.0F, 0.0F, 0.0F)) {
				// Top is compared against the view's bottom, so these rectangles keep the larger y
				// in top; a track wholly beyond any edge is not drawn.
				result = false;
				// check if we are in the region.
				if (this.clipRect.right < f.viewRect.left ||
						this.clipRect.left > f.viewRect.right ||
						this.clipRect.top < f.viewRect.bottom ||
						this.clipRect.bottom > f.viewRect.top) {
					result = true;
				}
				if (result) {
					return;
				}
			}
		}
		try {
			pathBuilder.start(f, !MapFragment.isDebugBuild());
			int l = 3;
			// The stroke width factor is 3 above scale 5000, else 15000/scale capped at 6: scale
			// 3000 gives 5 and scale 1000 gives 6.
			if (f.cameraState.scale <= 5000) l = 15000 / f.cameraState.scale;
			if (l > 6) l = 6;
			paint.setPathEffect(dashEffect);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(l * AppSettings.dpiFactor);
			// Alpha is forced to 255, so palette entries with zero alpha still draw opaque.
			paint.setARGB(255, color >> 16, color >> 8, color & 0xff);
			f.canvas.drawPath(pathBuilder.m_path, paint);
		} catch (Exception e) {
			// Any failure while building or drawing the path skips this track silently.
			return;
		}
	}

	@Override
	public void setVisible(boolean newState) {
		// This path passes redraw=false, so no header work happens; applyVisibility calls redraw
		// only when asked.
		applyVisibility(newState, true, false);
	}

	@Override
	public void applyVisibility(boolean newState, boolean resetGroup, boolean redraw) {
		super.applyVisibility(newState, resetGroup, redraw);
		if (redraw) redraw();
	}

	/**
	 * Same range check as setColorIndex, but without the redraw call.
	 */
	public void setColorIndexQuiet(int l) {
		if (l >= 0 && l < palette.length) {
			colorIndex = l;
			color = palette[colorIndex];
		}
	}
}
