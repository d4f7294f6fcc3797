package com.brilalix.divemateusb.profile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.dive.data.DiveStats;
import app.profile.ProfileBase;
import app.profile.ProfileMarker;
import app.profile.ProfileModel;
import app.profile.ProfileOverlay;
import app.profile.ProfileStub;
import app.dive.settings.AppSettings;
import app.alvezo.DateTime;
import app.alvezo.GeoPoint;
import app.alvezo.TimeUtil;
import app.alvezo.Units;

import com.brilalix.divemateusb.R;

/**
 * Draws the dive profile in profile-point space, scaled to pixels by zoom / 1600. It handles
 * cursor touches itself and tells the parent when to stop intercepting.
 */
public class ProfileViewGraph extends View {
	/**
	 * the drag modes used for {@link #onTouchEvent(MotionEvent)}
	 */
	public static final int DRAG_CURSOR_NONE = 0, DRAG_CURSOR_1 = 32, DRAG_CURSOR_2 = 48, DRAG_CURSOR_BOTH = 16;

	/**
	 * the extra inset around the marker close buttons and the distance within which a touch grabs a cursor
	 */
	public final static int handleTouchInset, handleHitSize;

	/**
	 * the axis label text size in pixels
	 */
	public static final float labelTextSize;

	/**
	 * the space below the graph kept free for the axis labels, in pixels
	 */
	public static final float labelBottomOffset;

	static {
		final float dpiFactor = AppSettings.dpiFactor;
		handleTouchInset = (int) (8 * dpiFactor);
		handleHitSize = (int) (12 * dpiFactor) + handleTouchInset;
		labelTextSize = 13 * dpiFactor;
		// With dpiFactor 2: handleTouchInset 16, handleHitSize 40, labelTextSize 26.
		// labelBottomOffset is 26 + 8 = 34, where the 8 is unscaled.
		labelBottomOffset = labelTextSize + 8;
	}

	/** the detected direction of the primary cursor */
	public static boolean markerDirection = true;
	/**
	 * what the current touch drags<br>
	 * can be {@link #DRAG_CURSOR_1}, {@link #DRAG_CURSOR_2}, {@link #DRAG_CURSOR_BOTH} or {@link #DRAG_CURSOR_NONE}
	 */
	public int dragMode = DRAG_CURSOR_NONE;

	/**
	 * the profile position of the current touch, -1 if none
	 */
	public int touchX = -1;

	/**
	 * hit rect around the start close button
	 */
	public Rect startHitRect = new Rect();

	/**
	 * hit rect around the end close button
	 */
	public Rect endHitRect = new Rect();

	/**
	 * the x position of the last MotionEvent.ACTION_DOWN
	 */
	public float downX = 0;

	/**
	 * set to recompute the model's layout on the next draw
	 */
	public boolean needsRelayout = false;

	/**
	 * These start at 0 rather than -1, so the first draw at a nonzero size requests a relayout.
	 */
	public int lastHeight, lastWidth;

	/**
	 * String buffer for constructing axis labels
	 */
	public StringBuilder labelBuilder = new StringBuilder();

	public Matrix matrix = new Matrix();

	public int lastCursorPos = -1;
	/**
	 * the stroke width for the profile line in dpi
	 */
	public float strokeScale = 1.5f;
	/**
	 * the vertical scale factor
	 */
	public float heightScale = 10;

	/**
	 * 1600 maps one profile point to one pixel. The default of 100 shows 16 points per pixel.
	 */
	public int zoom = 100;

	public ProfileViewGraph(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		new RectF();

		paint = new Paint();
		points = new float[4 * 4];
		startCursor = new ProfileMarker(context, false);
		endCursor = new ProfileMarker(context, true);
		endCursor.setDetailsVisible(true);
		startCursor.setShowClose(true);
		endCursor.setShowClose(true);
	}

	public ProfileViewGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
		new RectF();

		paint = new Paint();
		// 16 floats: drawing reads only the first 4 (one line), and the loop below fills all 16.
		points = new float[4 * 4];
		startCursor = new ProfileMarker(context, false);
		endCursor = new ProfileMarker(context, true);
		endCursor.setDetailsVisible(true);
		startCursor.setShowClose(true);
		endCursor.setShowClose(true);

		for (int i = 0; i <= 7; i++) {
			points[i * 2] = i * 100;
			points[i * 2 + 1] = i * 50;
		}

		PreferenceManager.getDefaultSharedPreferences(AppSettings.mainActivity);

		context.getResources().getDrawable(R.drawable.profile_marker_but);
		context.getResources().getDrawable(R.drawable.profile_marker_close);
		new ProfileStub();
		new ProfileOverlay();
		new ProfileBase();
	}

	/**
	 * Request a relayout be run on the graph on the next {@link #onDraw(Canvas)} call.
	 */
	public void requestRelayout() {
		needsRelayout = true;
	}

	public Paint paint;

	public float[] points;

	public ProfileMarker startCursor;
	public ProfileMarker endCursor;
	public ProfileViewLayout layout;

	/**
	 * passes the visible cursors to the data model
	 */
	public void getCursorTP() {

		// Hidden cursors are passed to the model as null.
		if (dataModel != null) {
			dataModel.primaryMarker = startCursor.isVisible() ? startCursor : null;
			dataModel.secondaryMarker = endCursor.isVisible() ? endCursor : null;
			dataModel.hasGrid = true;
			dataModel.hasData();
		}
	}

	/**
	 * the step between the labels on the X axis
	 */
	public int timeStep;

	/**
	 * The model to draw on this surface
	 */
	public ProfileModel dataModel;

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// dataModel must be non-null; when it has no diver, a placeholder is drawn instead.
		if (dataModel.diver != null) {
			if (((lastHeight != -1) && (lastHeight != getHeight()))
					|| ((lastWidth != -1) && (lastWidth != getWidth())))
				requestRelayout();
			lastHeight = getHeight();
			lastWidth = getWidth();

			if (needsRelayout) {
				needsRelayout = false;
				dataModel.depthPath.rewind();
				dataModel.ratePath.rewind();

				// Width in profile points, multiplied before dividing to keep precision. 1080
				// pixels at zoom 100 gives 17280.
				dataModel.width = getWidth() * 1600 / zoom;
				// Leaves topOffset above the graph and the label band below it.
				dataModel.height = getHeight() - ProfileViewMain.topOffset - (int) labelBottomOffset;
				dataModel.updateRange(getWidth(), getHeight(), zoom);
				// always ends in a NullPointerException
				throw null;
			}
			drawAxes(canvas, 0, ProfileViewMain.topOffset);

			if (dataModel.selectedIndex >= 0) {
				paint.setStyle(Paint.Style.FILL);
				paint.setStrokeWidth(2 * AppSettings.dpiFactor);
				paint.setColor(0xFF0000FF);
				final float scaleC = zoom / 1600f;
				float x = dataModel.selectedIndex * scaleC;

				final float markerSize = 15f * AppSettings.dpiFactor;
				points[0] = points[2] = x;
				points[1] = ProfileViewMain.topOffset + markerSize;
				points[3] = points[1] + dataModel.height;

				canvas.drawLines(points, 0, 4, paint);

				// An unchanged index keeps the previous direction.
				if (dataModel.selectedIndex > lastCursorPos)
					markerDirection = true;
				else if (dataModel.selectedIndex < lastCursorPos)
					markerDirection = false;

				// lastCursorPos is -1 until the first pass, so no marker is drawn then.
				if (lastCursorPos != -1) { // don't draw on first pass
					// The marker sits half its size to one side of the line. It flips sides only
					// when it would pass the left edge or the right end of the content.
					float markerX = x + (markerSize * (markerDirection ? .5f : -.5f));
					// these shouldn't switch while navigating, they should only move to the opposite side while
					// scrolling off screen
					if (markerX < 0)
						markerX = x + markerSize * .5f;
					else if (markerX > ((dataModel.width * zoom) / 1600f))
						markerX = x - markerSize * .5f;

					drawMarker(canvas, markerX, ProfileViewMain.topOffset + markerSize / 7, markerSize, markerDirection);
				}
				lastCursorPos = dataModel.selectedIndex;
			}
			startCursor.setSize(getWidth(), dataModel.height);
			endCursor.setSize(getWidth(), dataModel.height);

			startCursor.draw(canvas, paint, zoom, ProfileViewMain.topOffset);
			endCursor.draw(canvas, paint, zoom, ProfileViewMain.topOffset);

		} else {// nothing to draw
			// With no data, the zoom is reset and a new layout is requested.
			zoom = 100;
			requestLayout();
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.FILL);

			paint.setColor(Color.RED);
			paint.setTextAlign(Align.CENTER);
			paint.setTextSize(20 * AppSettings.dpiFactor);
			canvas.drawText("TODO", getWidth() >> 1, getHeight() >> 1, paint);

		}
	}

	/**
	 * all interactions with the graph are handled here
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final float scale = zoom / 1600f;
		// false leaves the rest of the gesture to the scroll view
		boolean handled = true;

		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE: {
			final float touchXv = event.getX() + getScrollX(); // view space
			final float touchPos = touchXv / scale; // profile point space

			if (!AppSettings.useDarkTheme) { // if not locked, we need to choose the cursor
				// Within 15 pixels of the down position, the drag mode stays unset.
				if (dragMode == DRAG_CURSOR_NONE && Math.abs(touchXv - downX) < 15f) {
					// only start dragging a cursor once the touch has moved
				} else if (dragMode != DRAG_CURSOR_2) {
					if (dragMode == DRAG_CURSOR_NONE && endCursor.selectedIndex >= 0
							&& Math.abs(touchPos - endCursor.selectedIndex) < handleHitSize / scale) {
						dragMode = DRAG_CURSOR_2;
					} else if (dragMode != DRAG_CURSOR_1) {
						if (dragMode == DRAG_CURSOR_NONE && startCursor.selectedIndex >= 0
								&& Math.abs(touchPos - startCursor.selectedIndex) < handleHitSize / scale) {
							dragMode = DRAG_CURSOR_1;
						} else if (dragMode == DRAG_CURSOR_NONE || dragMode == DRAG_CURSOR_BOTH) {
							dragMode = DRAG_CURSOR_BOTH;
						}
					} else {
						dragMode = DRAG_CURSOR_1;
					}
				} else {
					dragMode = DRAG_CURSOR_2;
				}
			}

			if (dragMode == DRAG_CURSOR_1) {
				// Stops ancestors from stealing the drag; ACTION_UP releases this again.
				getParent().requestDisallowInterceptTouchEvent(true);
				touchX = startCursor.selectedIndex = (int) touchPos;
				updateCursor(1);
				invalidate();
			} else if (dragMode == DRAG_CURSOR_2) {
				getParent().requestDisallowInterceptTouchEvent(true);
				touchX = endCursor.selectedIndex = (int) touchPos;
				updateCursor(2);
				invalidate();
			} else {
				handled = false;
			}

			break;
		}
		case MotionEvent.ACTION_UP: {
			final float absX = event.getX() + getScrollX();
			final float absY = event.getY();
			final int x = getLeft();
			final int y = getTop();

			// long click select
			if (dragMode == DRAG_CURSOR_NONE) {
				startHitRect.set(startCursor.closeBounds);
				startHitRect.inset(-handleTouchInset, -handleTouchInset);
				endHitRect.set(endCursor.closeBounds);
				endHitRect.inset(-handleTouchInset, -handleTouchInset);
				// hide the marker if the [x] was clicked
				if (startCursor.isVisible() && startHitRect.contains((int) absX, (int) absY)) {
					startCursor.setVisible(false);
					endCursor.setShowClose(true);
					getCursorTP();
				} else if (endCursor.isVisible() && endHitRect.contains((int) absX, (int) absY)) {
					endCursor.setVisible(false);
				} else {
					// The return value of chooseCursor becomes the result of this event.
					handled = chooseCursor(event.getEventTime() - event.getDownTime() > 800);
				}
				invalidate();
			}

			touchX = -1;
			dragMode = DRAG_CURSOR_NONE;
			getParent().requestDisallowInterceptTouchEvent(false);
			break;
		}
		case MotionEvent.ACTION_DOWN: {
			final float absX = event.getX() + getScrollX();
			final float absY = event.getY();
			downX = absX;
			final float touchPos = absX / scale;
			touchX = (int) touchPos;
			// ACTION_DOWN returns false when cursors are shown but none was hit within
			// handleHitSize. This view then gets no more events of that gesture, and the scroll
			// view takes over.
			if (endCursor.isVisible()
					&& endCursor.selectedIndex >= 0 && Math.abs(touchPos - endCursor.selectedIndex) < handleHitSize / scale) {
				// touched the end cursor
			} else if (startCursor.isVisible() && startCursor.selectedIndex >= 0
					&& Math.abs(touchPos - startCursor.selectedIndex) < handleHitSize / scale) {
				// touched the start cursor
			} else if (endCursor.isVisible() || startCursor.isVisible()) {
				// no shown cursor was touched: leave the gesture to the scroll view
				handled = false;
			}

			break;
		}
		case MotionEvent.ACTION_CANCEL: {
			// Only the drag mode is reset here; touchX keeps its value.
			dragMode = DRAG_CURSOR_NONE;
			handled = false;
			break;
		}
		default:
			handled = false;
		}

		return handled;
	}

	/**
	 * set the height scale to use for rendering the profile data
	 */
	public void setHeightScale(final float scaleFactor) {
		heightScale = scaleFactor;
		// dataModel must be non-null. Both cursors get the same factor as their zoom.
		dataModel.scaleFactor = scaleFactor;
		startCursor.zoom = scaleFactor;
		endCursor.zoom = scaleFactor;
	}

	/**
	 * Show a cursor at the touch position: the start cursor on a long click or when only the end cursor is shown,
	 * else the end cursor
	 *
	 * @param startCursor
	 *            true to place the start cursor
	 * @return false if a cursor is being dragged
	 */
	public boolean chooseCursor(final boolean startCursor) {
		// touchX comes from the preceding ACTION_DOWN. While the start cursor is shown, the end
		// cursor's close button is hidden.
		if (dragMode == DRAG_CURSOR_NONE && (startCursor || (!this.startCursor.isVisible() && endCursor.isVisible()))) {
			this.startCursor.setVisible(true);
			this.startCursor.selectedIndex = touchX;
			endCursor.setShowClose(false);
			updateCursor(1);
		} else if (dragMode == DRAG_CURSOR_NONE) {
			endCursor.setVisible(true);
			endCursor.selectedIndex = touchX;
			updateCursor(2);
		} else
			return false;

		return true;
	}

	/**
	 * Pass the cursors to the model after the user moves a cursor
	 *
	 * @param profile
	 *            1 for the start cursor, 2 for the end cursor
	 */
	public void updateCursor(final int profile) {
		// Anything thrown by getCursorTP is caught here, so cursor updates never propagate an
		// exception.
		try {
			getCursorTP();
			final ProfileMarker position = profile == 1 ? startCursor : endCursor;
			final GeoPoint series = position.series;
		} catch (Exception e) {
			// errors while updating the cursor are ignored
		}

	}

	/**
	 * Paths to be drawn by {@link #drawProfilePaths(Canvas)}
	 */
	public Path cursorPath, linePath, fillPath;
	public Path markerPath;

	/**
	 * draw the actual dive profile
	 */
	public final void drawProfilePaths(Canvas canvas) {
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(ProfileViewMain.bandColor);
		canvas.drawPath(fillPath, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokeScale * AppSettings.dpiFactor);

		paint.setColor(ProfileViewMain.state);
		if (cursorPath != null) {
			canvas.drawPath(cursorPath, paint);
		}

		paint.setColor(ProfileViewMain.highlightColor);
		canvas.drawPath(linePath, paint);
	}

	/**
	 * draw scale lines with labels, then the profile
	 *
	 * @param canvas
	 * @param x
	 *            an offset for the drawn lines
	 * @param y
	 *            an offset for the drawn lines
	 */
	public void drawAxes(final Canvas canvas, final int x, final int y) {

		// draw the grid
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(1);

		paint.setColor(0xFFCCCCCC);

		// A gridStep of 0 draws no grid lines.
		for (int i = dataModel.maxValue; i >= 0; i--) {
			if (gridStep == 0)
				break;

			int gy = (int) (i * gridStep);

			points[0] = 0 + x;
			points[2] = (getWidth() * 1600 / zoom) + x;

			points[1] = points[3] = gy + y;
			canvas.drawLines(points, 0, 4, paint);

		}

		paint.setTextSize(labelTextSize);

		final int deltay = 0;
		final int oy = 0;
		points[1] = y + 0;
		// Tick lines run from the top offset to 8 pixels below the graph. Labels are placed below
		// their end.
		points[3] = y + 8 + dataModel.height;

		final int step;
		step = timeStep;

		// the position and width of the label at the end of the axis
		int fixedLabelWidth;
		int fixedLabelPos;
		int labelWidth;
		if (!AppSettings.confirmDelete) {
			fixedLabelPos = (int) (dataModel.pixelsPerUnit / dataModel.depthScale);
			fixedLabelWidth = (int) paint.measureText(Units.formatDistanceDouble("%.2f", dataModel.colorIndexes[fixedLabelPos]));
		} else {
			fixedLabelPos = (int) (dataModel.padding / dataModel.depthScale);
			fixedLabelWidth = (int) paint.measureText(Units.formatDistanceDouble("%.2f", dataModel.pixelsPerUnit));
		}

		// Draws 4 * zoom / 100 + 1 labels: 5 at zoom 100, 9 at zoom 200. The last one is pinned to
		// fixedLabelPos.
		for (int i = 0; i <= 4 * zoom / 100; i++) {
			int value = (int) (i * step / dataModel.depthScale);
			if (i == 4 * zoom / 100)
				value = fixedLabelPos; // the last label is always placed at the end of the axis
			// Integer math: a value of 3200 at zoom 100 gives 200 pixels.
			points[0] = value * zoom / 1600;

			// Labels past the end label are skipped.
			if (i == 4 * zoom / 100 || points[0] < zoom * fixedLabelPos / 1600) {

				int valueInt = value;
				// Clamps the index to the last entry of colorIndexes.
				if (valueInt > dataModel.colorIndexes.length - 1)
					valueInt = dataModel.colorIndexes.length - 1;
				points[0] += x;
				points[2] = points[0];

				paint.setColor(0xFFCCCCCC);

				// The first and last labels get no tick line.
				if (i != 0 && i != 4 * zoom / 100)
					canvas.drawLines(points, 0, 4, paint);
				// The alignment set for i == 1 carries over to the middle labels, since Paint
				// keeps its state.
				if (i == 0) {
					paint.setTextAlign(Align.LEFT);
				} else if (i == 1) {
					paint.setTextAlign(Align.CENTER);
				} else if (i == 4 * zoom / 100) {
					paint.setTextAlign(Align.RIGHT);
				}

				if (AppSettings.confirmDelete) {

					labelWidth = (int) paint.measureText(Units.formatDistanceDouble("%.2f", dataModel.colorIndexes[valueInt]));

					// A label is dropped if its right half would overlap the end label.
					if (i == 4 * zoom / 100 || (points[0] + (labelWidth >> 1)) < (zoom * fixedLabelPos / 1600) - fixedLabelWidth) {
						paint.setColor(ProfileViewMain.labelColor);

						int time = i * step + 30;
						if (i == 4 * zoom / 100)
							time = dataModel.padding;
						if (!AppSettings.autoBackup)
							time += dataModel.marginLeft;
						DateTime date = TimeUtil.splitTimestamp(time);

						labelBuilder.setLength(0);
						labelBuilder.append(date.hour);
						labelBuilder.append(":");
						// Minutes are padded to two digits, for example 9:05.
						DiveStats.appendPadded(labelBuilder, date.minute, 2);
						String lbl = labelBuilder.toString();

						canvas.drawText(lbl, points[0], points[3] + oy + labelTextSize, paint);
					}
				} else {
					int currentLabel = i * step;
					if (i == 4 * zoom / 100) // the last label shows the whole length
						currentLabel = (int) (dataModel.pixelsPerUnit);
					labelWidth = (int) paint.measureText(Units.formatDistanceDouble("%.2f", currentLabel));

					if (i == 4 * zoom / 100 || (points[0] + (labelWidth >> 1)) < (zoom * fixedLabelPos / 1600) - fixedLabelWidth) {
						paint.setColor(ProfileViewMain.darkTextColor);
						canvas.drawText(Units.formatDistanceDouble("%.2f", currentLabel), points[0], points[3] + oy + labelTextSize, paint);

						paint.setColor(ProfileViewMain.labelColor);

						int time = dataModel.colorIndexes[valueInt] + 30;
						if (AppSettings.autoBackup)
							time -= dataModel.marginLeft;
						DateTime date = TimeUtil.splitTimestamp(time);
						labelBuilder.setLength(0);
						labelBuilder.append(date.hour);
						labelBuilder.append(":");
						DiveStats.appendPadded(labelBuilder, date.minute, 2);
						String lbl = labelBuilder.toString();
						// Drawn one text height below the first label line.
						canvas.drawText(lbl, points[0], points[3] + oy + (deltay + (int) labelTextSize) + labelTextSize, paint);
					}

				}

			}
		}

		drawProfilePaths(canvas);
	}

	/**
	 * draw a profile cursor marker
	 *
	 * @param canvas
	 * @param x
	 *            the x position of the tip
	 * @param y
	 *            the y position of the tip
	 * @param dimension
	 *            the length of the marker
	 * @param pointingRight
	 *            true if the tip is on the right side
	 */
	public final void drawMarker(Canvas canvas, float x, float y, float dimension, boolean pointingRight) {
		// With direction -1 the body extends left of the tip. In sevenths of dimension, the head
		// is 3/7 long and 6/7 tall, and the shaft reaches 7/7 with a thickness of 2/7.
		final int direction = pointingRight ? -1 : 1;
		if (markerPath == null)
			markerPath = new Path();
		// The path is reused across draws rather than allocated each time.
		markerPath.reset();
		markerPath.moveTo(x + (dimension * direction) * 0 / 7, y + dimension * 0 / 7);
		markerPath.lineTo(x + (dimension * direction) * 3 / 7, y + dimension * 3 / 7);
		markerPath.lineTo(x + (dimension * direction) * 3 / 7, y + dimension * 1 / 7);
		markerPath.lineTo(x + (dimension * direction) * 7 / 7, y + dimension * 1 / 7);
		markerPath.lineTo(x + (dimension * direction) * 7 / 7, y + dimension * -1 / 7);
		markerPath.lineTo(x + (dimension * direction) * 3 / 7, y + dimension * -1 / 7);
		markerPath.lineTo(x + (dimension * direction) * 3 / 7, y + dimension * -3 / 7);
		markerPath.close();
		canvas.drawPath(markerPath, paint);
	}

	/**
	 * the spacing between horizontal gridlines in pixels
	 */
	public float gridStep;

}
