package com.brilalix.mapoverlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import app.dive.settings.AppSettings;
import app.dialog.ArrowMarker;

/**
 * Draws an ArrowMarker at the view centre, rotated by angle.
 */
public class NorthArrowView extends View {

    /**
     * Evaluated once at class load from dpiFactor: a factor of 2 gives 80, and maxSize is then
     * 120.
     */
    public static final int arrowSize = (int) (40*AppSettings.dpiFactor);
    public final static int maxSize=arrowSize*15/10;
	public ArrowMarker compass=new ArrowMarker();
	public Point center=new Point();
	public int angle=0;

	/**
	 * EXACTLY uses the spec size. Otherwise the view uses maxSize, capped by the spec under
	 * AT_MOST. measureHeight follows the same rule.
	 */
	public final int measureWidth(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
	        
		if (specMode == MeasureSpec.EXACTLY) {
			// We were told how big to be
			result = specSize;
		} else {
			// Measure the view to be the maxSize
			result = maxSize;
			if (specMode == MeasureSpec.AT_MOST) {
				// Respect AT_MOST value if that was what is called for by measureSpec
				result = Math.min(result, specSize);
			}
		}
	        
		return result;
	}
	public final int measureHeight(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
	        
		if (specMode == MeasureSpec.EXACTLY) {
			// We were told how big to be
			result = specSize;
		} else {
			// Measure the view to be the maxSize
			result = maxSize;
			if (specMode == MeasureSpec.AT_MOST) {
				// Respect AT_MOST value if that was what is called for by measureSpec
				result = Math.min(result, specSize);
			}
		}
	        
		return result;
	}


	public NorthArrowView(Context context) {
		super(context);
	}
	
	public NorthArrowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Paint paint = new Paint();
	}
        
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		center.x=getWidth()/2;
		center.y=getHeight()/2;
		compass.drawArrow(canvas, center, arrowSize, angle-90);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// Get control sizes
		int measuredWidth = measureWidth(widthMeasureSpec);
		int measuredHeight = measureHeight(heightMeasureSpec);
	        
		// MUST CALL THIS
		setMeasuredDimension(measuredWidth, measuredHeight);
	}

  public void setAngle(int mapAngle){
    // Redraws only on a real change; postInvalidate lets callers run off the UI thread.
    if (mapAngle!=angle) {
      angle=mapAngle;
      postInvalidate();
    }
  }
}
