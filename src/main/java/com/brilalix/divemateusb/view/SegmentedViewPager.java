/*
 * A ViewPager whose pages are grouped into three segments of index pairs {start,end} in
 * segmentBounds, with swipes kept inside the current segment. onInterceptTouchEvent refuses to
 * start a drag that would leave a segment's first or last page outward. onTouchEvent tracks the
 * cumulative drag as a page offset and consumes moves that would cross the segment's bounds.
 * swipeLocked overrides both and blocks all swiping. draw and onLayout swallow and log some
 * runtime exceptions from the superclass.
 */
package com.brilalix.divemateusb.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class SegmentedViewPager extends ViewPager {
	
	/**
	 * When true, the pager never intercepts and consumes every touch itself, so pages cannot be
	 * swiped at all.
	 */
	public boolean swipeLocked = false;
	/**
	 * Last x seen by onInterceptTouchEvent, used to get the move direction between successive
	 * events.
	 */
	public float lastX = 0;
	/**
	 * -1 means no drag is in progress; onTouchEvent sets it on the first move and resets it on
	 * ACTION_UP.
	 */
	public float downX = -1;
	public int   pageMarginPx = 0; //Page margin in pixels
	/**
	 * Summed x movement of the current drag in pixels; converted to pages in onTouchEvent.
	 */
	public int dragOffset = 0;
	/**
	 * Index into segmentBounds of the current segment's start: 0, 2 or 4.
	 */
	public int segmentIndex = 0;

	
	/**
	 * Check if swiping is enabled. 
	 */
	public boolean swipeEnabled = true;
	
	/**
	 * Define center segments
	 * page index is stored as multiple [0,2,3,5,6,8] 
	 */
	public int[] segmentBounds = {0,2,3,5,6,8};
	
	public SegmentedViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SegmentedViewPager(Context context) {
		super(context);
	}
    /**
     * NullPointerException and ArrayIndexOutOfBoundsException from the superclass draw are logged
     * and that frame is skipped.
     */
    @Override
    public void draw(Canvas canvas) {
      try {
        super.draw(canvas);
      } catch (NullPointerException e) {
    	  Log.d("ViewPager","Nullpointer skipped");
      } catch (ArrayIndexOutOfBoundsException e) {
    	  Log.d("ViewPager","ArrayIndexOutOfBounds skipped");
      }
    }
    /**
     * Only ArrayIndexOutOfBoundsException is swallowed here; any other exception still propagates.
     */
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
      try {
        super.onLayout(changed, l, t, r, b);
      } catch (ArrayIndexOutOfBoundsException e) {
    	  Log.d("ViewPager","onLayout ArrayIndexOutOfBounds skipped");  
        
      }
    }

	/**
	 * Check if page exceeds the bounds of the segment given by bound
	 * @return the exceeded bound, or -1
	 */
    public int findSegmentBound(int page, int bound) {
    	// Integer division maps bound 0-2 to segment 0, 3-5 to 1 and 6-8 to 2. For example, page 4
    	// with bound 0 checks {0,2} and returns 2. Bounds of 9 or more index past the array.
    	int seg = bound /3;
    	
    	if(page<segmentBounds[2*seg]) 
    		return segmentBounds[2*seg];
    	else if(page>segmentBounds[2*seg+1]) 
    		return segmentBounds[2*seg+1];
    	else return -1;
    }
    /**
     * Set bounds for page in segment 
     */
    public void setSegmentBound(int index, int newBound) {
    	// index addresses one entry of the flat array: even indices are segment starts and odd
    	// indices are ends.
    	segmentBounds[index] = newBound;
    }
    /**
     * Enable or disable swiping 
     */
    public void setSwipeEnabled(boolean e) {
    	swipeEnabled = e;
    }    
    @Override
	public void setPageMargin(int marginPixels)
	{
		super.setPageMargin(marginPixels);
		pageMarginPx = marginPixels;
		
	}
    
    @Override
    public int getChildDrawingOrder(int childCount, int i) {
    	// Children are drawn in plain index order rather than by page position.
    	return i;
    }

    @Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
    	if(swipeLocked) return false;

    	// Moving right (dx>0) on a segment's first page or left on its last page is refused, so
    	// the pager does not take over a gesture that would leave the segment and the child keeps
    	// the events.
    	if(swipeEnabled && ev.getAction()==MotionEvent.ACTION_MOVE) {
    		float x = ev.getX();
    		float dx = x-lastX;
    		lastX = x;
    		if((getCurrentItem()==segmentBounds[0]||
	    		getCurrentItem()==segmentBounds[2]||
	    			getCurrentItem()==segmentBounds[4] ) && dx>0)
    			return false;
    		else if((getCurrentItem()==segmentBounds[1]||
        		getCurrentItem()==segmentBounds[3]||
        			getCurrentItem()==segmentBounds[5] ) && dx<0)
    			return false;
    	}
		return super.onInterceptTouchEvent(ev);
	}
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		if(swipeLocked) return true;
		
		int action = ev.getAction();
		// Moves before the first one of a drag only set up the state; the range test then runs on
		// every move.
		if(action==MotionEvent.ACTION_MOVE) {
			//Determine segment by x pos.
			if(downX==-1) {
				//Start drag
				downX = ev.getX();
				//Find initial segment index
				if(getCurrentItem()>=segmentBounds[0] && getCurrentItem()<=segmentBounds[1])
					segmentIndex = 0; 
				else if(getCurrentItem()>=segmentBounds[2] && getCurrentItem()<=segmentBounds[3])
					segmentIndex = 2; 
				else
					segmentIndex = 4;
				
			}
			// posOffset is the drag in pages, with a left drag positive. Example: width 1000,
			// margin 0, current item 2 in segment {0,2}, drag left 300 px gives 0.3. Then 2.3
			// exceeds 2 and the move is consumed without reaching the ViewPager.
			float x = ev.getX();
			float dx = x-downX;
			dragOffset +=dx;
			float posOffset = (-dragOffset)/(float)(getWidth()+pageMarginPx);
			downX = x;
			if(posOffset + getCurrentItem()<segmentBounds[segmentIndex] || posOffset + getCurrentItem()>segmentBounds[segmentIndex+1])
			{
				// Consume drags that leave the current segment
				return true;
			}
		}
		else if(action==MotionEvent.ACTION_UP) {
			//Reset
			downX = -1;
			// Resetting on ACTION_UP makes the next drag recompute its segment from the page then
			// current.
			dragOffset = 0;
		}

		
		return super.onTouchEvent(ev);
	}
	public void setSwipeLocked(boolean l) {
		swipeLocked = l;
	}
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Reporting the old width as -1 makes the superclass always treat the width as changed,
		// while the real new size is passed unchanged.
		super.onSizeChanged(w, h, -1, oldh);		
	}
	
}
