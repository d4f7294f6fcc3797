/*
 * Horizontal scroller around the ProfileViewGraph child that turns touches into graph.mode values:
 * 16 scroll, 32 and 48 drag cursor A or B, 64 pinch zoom, 0 idle. The first moves past touchSlop
 * pick a mode, later moves apply it, and release resets it to 0. Scroll and zoom events are handed
 * on to HorizontalScrollView. Scroll offsets are stored in the renderer's selectedIndex, which
 * onLayout scrolls back to.
 */
package com.brilalix.divemateusb.singleprofile;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import app.dive.settings.AppSettings;

import com.brilalix.divemateusb.R;

public class ProfileHorizontalScrollView extends HorizontalScrollView {

	public static final int touchSlop = (int)(4*AppSettings.dpiFactor);
	public static final int handleInset = (int)(8*AppSettings.dpiFactor);
	/**
	 * A move within this distance of a cursor's x position grabs that cursor instead of scrolling.
	 */
	public static final int handleHitRadius = handleInset + (int)(12*AppSettings.dpiFactor);

	public float firstSpan = 1.f;
	public float firstZoom = 1.f;
	public float firstScroll = 1.f;
	public float focusX	= 1.f;
	
	public float firstX = 0;
	
	public Rect cursorAHitRect = new Rect();
	public Rect cursorBHitRect = new Rect();
	
	public ProfileViewGraph graph;
		
	/**
	 * Distance between the first two pointers. If reading the second pointer throws, both
	 * components stay 0 and the result is 0, which the zoom step skips.
	 */
	public final float spanXY(MotionEvent ev) {
		float spanx = 0, spany = 0;
		try {
			spanx = ev.getX(0) - ev.getX(1);
			spany = ev.getY(0) - ev.getY(1);
		} catch (Exception e) {
		}
		return (float) Math.sqrt(spanx * spanx + spany * spany);
	}
	
	public final float focusX(MotionEvent ev) {
		return ((ev.getX(0) + ev.getX(1)) / 2);
	}
	
	public ProfileHorizontalScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
        this.setLayerType(LAYER_TYPE_SOFTWARE, null);
	}
	
	public ProfileHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
        this.setLayerType(LAYER_TYPE_SOFTWARE, null);
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		graph = (ProfileViewGraph) findViewById(R.id.profgraph);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(AppSettings.mainActivity);
		int xpos = settings.getInt("data_profxpos", 0);
		scrollTo(xpos, 0);
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (graph != null) {
			int pos = graph.getProfilePaths().selectedIndex;
			if (pos >= 0) {
				scrollTo(graph.getProfilePaths().selectedIndex, 0);
			}
		}
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (oldw > 0) {
			// Keeps the view centre in proportion and stores it in graph.scrollPosition: scrollX
			// 300, oldw 400 and w 800 give (500*800)/400 - 400 = 600. The first sizing, where oldw
			// is 0, is skipped.
			graph.scrollPosition = ((getScrollX() + oldw / 2) * w) / oldw - w / 2;
		}
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return false;
	}

	// graph modes: 0 none, 16 scroll, 32 drag cursor A, 48 drag cursor B, 64 zoom
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int dataZoomLevel = graph.getProfilePaths().graphWidth; 

		int action = event.getAction();
		boolean pass = false;
		boolean handled;
		if (action == MotionEvent.ACTION_DOWN) {
			firstX = event.getX() + getScrollX();
			graph.markerPosition = (int)(firstX);
			handled = true;
		} else if (action == MotionEvent.ACTION_UP) {
			float x = event.getX();
			float y = event.getY();
			int a_left   = getLeft();
			int yr = (int)y;
			int a_top    = getTop();
			float dx = x + getScrollX();
			// Mode 0 on release means a tap. Cursor rectangles are grown by handleInset on each
			// side, and a tap on a visible cursor B hides both markers. Any other tap goes to
			// updateCursors, with true for a press longer than 450 ms.
			if (graph.mode == 0) {
				// cursor bounds enlarged to be easier to hit
				graph.cursorA.bounds.roundOut(cursorAHitRect);
				cursorAHitRect.inset(-handleInset, -handleInset);
				graph.cursorB.bounds.roundOut(cursorBHitRect);
				cursorBHitRect.inset(-handleInset, -handleInset);
				if (graph.cursorB.isMarkerVisible() && cursorBHitRect.contains((int) dx, yr)) {
					graph.cursorA.setMarkerVisible(false);
					graph.cursorB.setMarkerVisible(false);
				} else {
					graph.updateCursors(event.getEventTime() - event.getDownTime() > 450);
				}
				graph.invalidate();
			} else if (graph.mode == 64) {
				graph.mode = 0;
			}
			graph.markerPosition = -1;
			graph.mode = 0;
			handled = true;
		} else if (action == MotionEvent.ACTION_MOVE) {
			float nx = event.getX() + getScrollX();
			// Modes are only chosen here while the dark theme is off; otherwise the current mode,
			// such as a pinch, is kept.
			if (!AppSettings.useDarkTheme) {
				// A move still under touchSlop in mode 0 is not forwarded to the scroller, so a
				// release can still count as a tap.
				if (graph.mode == 0 && !( Math.abs(nx - firstX) >= touchSlop )) {
					pass = true;
				} else {
					// Cursor B is tested first. If the finger is left of a visible cursor A, the
					// drag passes to A; the A branch does the same in mirror at B.
					if (graph.mode == 48 || (graph.mode == 0 && graph.cursorB.getPosition() >= 0
							&& Math.abs(nx - graph.cursorB.getPosition()) <= handleHitRadius)) {
						if (graph.cursorA.isMarkerVisible() && nx < graph.cursorA.getPosition())
							graph.mode = 32;
						else
							graph.mode = 48;
					} else if (graph.mode == 32 || (graph.mode == 0 && graph.cursorA.getPosition() >= 0
							&& Math.abs(nx - graph.cursorA.getPosition()) <= handleHitRadius)) {
						if (graph.cursorB.isMarkerVisible() && nx >= graph.cursorB.getPosition())
							graph.mode = 48;
						else
							graph.mode = 32;
					} else if (graph.mode == 16 || graph.mode == 0) {
						graph.mode = 16;
					}
					pass = false;
				}
			} else {
				pass = false;
			}
			// Dragging A passes B's lineCoords to setPosition and reports 1, while dragging B
			// passes null and reports 2. At the minimum width of 100, the event also reaches the
			// scroller.
			if (graph.mode == 32) {
				graph.markerPosition = (int)(nx);
				graph.cursorA.setPosition(graph.markerPosition, graph.cursorB.lineCoords);
				graph.onCursorChanged(1);
				graph.invalidate();
				if (graph.getProfilePaths().graphWidth == 100)
					super.onTouchEvent(event);
				handled = true;
			} else if (graph.mode != 48) {
				if (graph.mode == 64) {
					float newZoom = spanXY(event);
					if (newZoom != 0) {
						float oldWidth = graph.getProfilePaths().graphWidth;
						// Width scales with finger distance: firstZoom 200, firstSpan 100 and span
						// 150 give 300, which is then clamped to 100..400.
						graph.getProfilePaths().graphWidth = (int) (firstZoom * newZoom / firstSpan);
						// zoom limits
						if (graph.getProfilePaths().graphWidth > 400) {
							graph.getProfilePaths().graphWidth = 400;
						} else if (graph.getProfilePaths().graphWidth < 100) {
							graph.getProfilePaths().graphWidth = 100;
						}
						// Keeps the pinched content under the fingers: scrollX 500 and focusX 100
						// give 600. Going from width 200 to 300 turns that into 900, so the new
						// scroll is 800, floored at 0.
						firstScroll *= graph.getProfilePaths().graphWidth / oldWidth;
						graph.requestLayout();
						graph.prepareFrame((Bitmap) null, 0, graph.textPadding);
						graph.getProfilePaths().selectedIndex = (firstScroll - focusX) >= 0 ? (int) (firstScroll - focusX) : 0;
						scrollTo(graph.getProfilePaths().selectedIndex, 0);
					}
				} else if (graph.mode == 16) {
					graph.getProfilePaths().selectedIndex = getScrollX();
					if (graph.getProfilePaths().graphWidth == 100) return false;
				}
				handled = false;
			} else {
				graph.markerPosition = (int)(nx);
				graph.cursorB.setPosition(graph.markerPosition, null);
				graph.onCursorChanged(2);
				graph.invalidate();
				if (graph.getProfilePaths().graphWidth == 100)
					super.onTouchEvent(event);
				handled = true;
			}
		} else {
			// A second finger starts zoom only when the fingers are more than touchSlop apart;
			// firstSpan is stored either way.
			if ((action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_2_DOWN)
					&& (firstSpan = spanXY(event)) > touchSlop) {
				graph.mode = 64;
				firstZoom = graph.getProfilePaths().graphWidth;
				focusX = focusX(event);
				firstScroll = getScrollX();
				firstScroll += focusX;
			}
			handled = true;
		}
		// Unless a cursor is being dragged, an event that was not held back goes to
		// HorizontalScrollView and counts as handled.
		if (!pass) {
			if (graph.mode != 32 && graph.mode != 48) {
				super.onTouchEvent(event);
				return true;
			}
		}
		return handled;
	}
}
