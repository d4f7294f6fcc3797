package com.brilalix.divemateusb.profile;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import app.dive.settings.AppSettings;

import com.brilalix.divemateusb.R;

/**
 * Hosts the profile graph. It never intercepts, so touches reach the child graph first, and its
 * own handler runs only for gestures the children leave unhandled.
 */
public class ProfileHorizontalScrollView extends HorizontalScrollView {

	/**
	 * the extra inset to allow for easy touch of the marker close buttons
	 */
	public final static int handleInset;

	/**
	 * the pixel distance within which a touch grabs a cursor
	 */
	public final static int handleTouchSize;

	/**
	 * both sizes are scaled by dpiFactor
	 */
	static {
		final float dpiFactor = AppSettings.dpiFactor;
		handleInset = (int) (8 * dpiFactor);
		// Both sizes are scaled by dpiFactor and truncated to int. With dpiFactor 2, handleInset
		// is 16 and handleTouchSize is 24 + 16 = 40 pixels.
		handleTouchSize = (int) (12 * dpiFactor) + handleInset;
	}

	public ProfileHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ProfileHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ProfileViewGraph graph;

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		// Requires a ProfileViewGraph child with id profgraph. onTouchEvent dereferences graph
		// without a null check.
		graph = (ProfileViewGraph) findViewById(R.id.profgraph);
	}

	/**
	 * if this value is >=0, it will be used as the next scroll x position
	 */
	public int pendingScrollX = -1;

	/**
	 * clears the {@link #pendingScrollX} value after applying the scroll position
	 */
	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {

		super.onLayout(changed, l, t, r, b);

		// Applied after super.onLayout so the scroll is set against the new layout. -1 means
		// nothing is pending, and 0 is a valid position.
		if (pendingScrollX >= 0) {
			scrollTo(pendingScrollX, 0);
			pendingScrollX = -1;
		}
	}

	/**
	 * the x position of the last MotionEvent.ACTION_DOWN
	 */
	public float downX = 0;

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return false;
	}

	/**
	 * hit rect around the start close button
	 */
	public Rect startHandleRect = new Rect();

	/**
	 * hit rect around the end close button
	 */
	public Rect endHandleRect = new Rect();

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Converts profile points to pixels. zoom 100 gives 0.0625, so one pixel spans 16 points.
		// The float divisor keeps zoom values below 1600 from dividing to 0.
		final float scale = graph.zoom / 1600f;
		// set while the touch has not yet moved far enough to start dragging
		boolean skipScroll = false;

		switch (event.getAction()) {

		case MotionEvent.ACTION_MOVE: {

			// Adding the scroll offset makes the position content-relative, matching downX.
			final float touchXv = (event.getX() + getScrollX()); // view space
			final float touchX = touchXv / scale; // profile point space
			// While this flag is set, the drag mode is left as it was at the start of the move.
			final boolean lockedCursor = AppSettings.useDarkTheme;

			if (!lockedCursor) // if not locked, we need to choose the cursor
			{
				if (graph.dragMode == ProfileViewGraph.DRAG_CURSOR_NONE) {
					// The 15 pixel slop is measured in content pixels. Until the touch leaves it,
					// no cursor is chosen and scrolling is held back.
					final boolean withinSlop = Math.abs(touchXv - downX) < 15f;
					if (withinSlop) { // only start dragging the cursor if we've moved
						skipScroll = true;
						break;
					}
				}

				// Once DRAG_CURSOR_1 or DRAG_CURSOR_2 is chosen, it sticks until ACTION_UP resets
				// it. The end cursor is tested first, so it wins when both are in reach.
				if (graph.dragMode != ProfileViewGraph.DRAG_CURSOR_2) {
					if (graph.dragMode == ProfileViewGraph.DRAG_CURSOR_NONE && graph.endCursor.selectedIndex >= 0
							&& Math.abs(touchX - graph.endCursor.selectedIndex) < handleTouchSize / scale) {
						graph.dragMode = ProfileViewGraph.DRAG_CURSOR_2;
					} else if (graph.dragMode != ProfileViewGraph.DRAG_CURSOR_1) {
						if (graph.dragMode == ProfileViewGraph.DRAG_CURSOR_NONE && graph.startCursor.selectedIndex >= 0
								&& Math.abs(touchX - graph.startCursor.selectedIndex) < handleTouchSize / scale) {
							graph.dragMode = ProfileViewGraph.DRAG_CURSOR_1;
						} else if (graph.dragMode == ProfileViewGraph.DRAG_CURSOR_NONE
								|| graph.dragMode == ProfileViewGraph.DRAG_CURSOR_BOTH) {
							graph.dragMode = ProfileViewGraph.DRAG_CURSOR_BOTH;
						}
					} else {
						graph.dragMode = ProfileViewGraph.DRAG_CURSOR_1;
					}
				} else {
					graph.dragMode = ProfileViewGraph.DRAG_CURSOR_2;
				}
			}

			// if we're currently dragging a cursor, update the cursoe positionfrom
			// the dragged X position

			if (graph.dragMode == ProfileViewGraph.DRAG_CURSOR_1) {
				// The touch position is truncated to an int profile index without clamping.
				graph.touchX = graph.startCursor.selectedIndex = (int) touchX;
				graph.updateCursor(1);
				graph.invalidate();
			} else if (graph.dragMode == ProfileViewGraph.DRAG_CURSOR_2) {
				graph.touchX = graph.endCursor.selectedIndex = (int) touchX;
				graph.updateCursor(2);
				graph.invalidate();
			}

			break;
		}
		case MotionEvent.ACTION_UP: {
			final float absX = event.getX() + getScrollX();
			final float absY = event.getY();
			final int x = getLeft();
			final int y = getTop();

			// long click select
			if (graph.dragMode == ProfileViewGraph.DRAG_CURSOR_NONE) {
				startHandleRect.set(graph.startCursor.closeBounds);
				startHandleRect.inset(-handleInset, -handleInset);
				endHandleRect.set(graph.endCursor.closeBounds);
				endHandleRect.inset(-handleInset, -handleInset);
				// hide the marker if the [x] was clicked
				if (graph.startCursor.isVisible() && startHandleRect.contains((int) absX, (int) absY)) {
					graph.startCursor.setVisible(false);
					graph.endCursor.setShowClose(true);
					graph.getCursorTP();
				} else if (graph.endCursor.isVisible() && endHandleRect.contains((int) absX, (int) absY)) {
					graph.endCursor.setVisible(false);
				} else {
					// A hold longer than 800 ms counts as a long click and places the start
					// cursor.
					graph.chooseCursor(event.getEventTime() - event.getDownTime() > 800);
				}
				graph.invalidate();
			}

			graph.touchX = -1;
			// dragMode is only reset here, so the next gesture starts with no cursor chosen.
			graph.dragMode = ProfileViewGraph.DRAG_CURSOR_NONE;
			break;
		}
		case MotionEvent.ACTION_DOWN: {
			final float absX = event.getX() + getScrollX();
			final float absY = event.getY();

			downX = absX;
			graph.touchX = (int) (absX / scale);
		}
		}

		// DRAG_CURSOR_BOTH still lets the view scroll. Only a single dragged cursor or the initial
		// slop blocks it.
		if (skipScroll || graph.dragMode == ProfileViewGraph.DRAG_CURSOR_2 || graph.dragMode == ProfileViewGraph.DRAG_CURSOR_1) {
			// don't scroll while a cursor is dragged or before the touch has moved
		} else {
			super.onTouchEvent(event);
		}

		// Every event that reaches this view is consumed.
		return true;
	}

	/**
	 * scroll to the given x position, using the value in {@link #pendingScrollX} when {@link #onLayout} is called
	 */
	public void setScrollToX(int x) {
		// No scroll happens now; it takes effect on the next layout. A negative x is ignored.
		pendingScrollX = x;
	}
}
