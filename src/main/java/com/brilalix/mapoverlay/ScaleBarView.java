/*
 * Draws a map scale bar. setScale stores a distance and a label number and requests a redraw.
 * onDraw has Units format the distance for the current unit mode into a text label and a pixel
 * length, then draws a bar two lengths wide, centred in the view. The left half shows the
 * formatted label on white, and the right half is a black block carrying labelValue in white. The
 * view takes the full offered width and a default height scaled by display density.
 */
package com.brilalix.mapoverlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import app.dive.settings.AppSettings;
import app.alvezo.Units;

public class ScaleBarView extends View {

	public Paint paint;
	public Rect barRect;
	public int labelValue=0;
	public StringBuffer labelBuffer;
	public int textSize;
	public float scaleDistance=20;
	/**
	 * Screen pixels per centimetre, from the density in dots per inch; at 320 dpi it is 320/2.54,
	 * about 126.
	 */
	public float pixelsPerCm;

	public final int measureWidth(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
	        
		if (specMode == MeasureSpec.EXACTLY) {
			// We were told how big to be
			result = specSize;
		} else {
			// Take all the width offered
			result = specSize;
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
			result = (int) (8*AppSettings.dpiFactor*AppSettings.tabletScale);
			if (specMode == MeasureSpec.AT_MOST) {
				// Respect AT_MOST value if that was what is called for by measureSpec
				result = Math.min(result, specSize);
			}
		}
	        
		return result;
	}


	public ScaleBarView(Context context) {
		super(context);
	}
	
	public ScaleBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint();
		barRect=new Rect();
		labelBuffer=new StringBuffer(10);
		textSize=(int) (8*AppSettings.dpiFactor*AppSettings.tabletScale);
		pixelsPerCm=AppSettings.densityDpi/2.54f;
		paint.setTypeface(AppSettings.font);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(textSize);
		paint.setTextAlign(Paint.Align.CENTER);
	}
			
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int cmsPerPixel;
		int value;
		// Truncates to whole pixels before handing the value to Units; 125.98 becomes 125.
		cmsPerPixel=(int) (pixelsPerCm);
		labelBuffer.setLength(0);
		// Bit 1 of gpsMode picks the unit system: clear gives metric, set gives imperial.
		if ((AppSettings.gpsMode&2)==0){
			value=Units.formatMetricDistance(cmsPerPixel, scaleDistance, labelBuffer); 
		}
		else if ((AppSettings.gpsMode&2)==2) {
			value=Units.formatImperialDistance(cmsPerPixel, scaleDistance, labelBuffer);
		}
		else {
			value=Units.formatNauticalDistance(cmsPerPixel, scaleDistance, labelBuffer);
		}
		barRect.top=0;
		barRect.bottom=getHeight();
		// value is half the bar length. Example: measured width 300 and value 60 give an outer bar
		// from 90 to 210 and a white inner one from 91 to 209 after the 1-pixel inset. The label
		// is centred at 121 over 91..151, and a black block runs from 150 to 209 with labelValue
		// centred at 179.
		barRect.left=getMeasuredWidth()/2-value;
		barRect.right=barRect.left+value*2;
		paint.setColor(0xA0C0C0C0);
		canvas.drawRect(barRect, paint);
		barRect.inset(1, 1);
		paint.setColor(0xFFFFFFFF);
		canvas.drawRect(barRect, paint);
		barRect.right=barRect.left+value;
		paint.setColor(0xFF000000);
		// The text baseline sits a sixth of the text size above the inner bar's bottom edge.
		canvas.drawText(labelBuffer.toString(), (barRect.left+barRect.right)>>1, barRect.bottom-textSize/6, paint);
		barRect.left+=value*1-1;
		barRect.right=barRect.left+value-1;
		canvas.drawRect(barRect, paint);
		paint.setColor(0xFFFFFFFF);
		labelBuffer.setLength(0);
		labelBuffer.append(labelValue);
		canvas.drawText(labelBuffer.toString(), (barRect.left+barRect.right)>>1, barRect.bottom-textSize/6, paint);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Get control sizes
		int measuredWidth = measureWidth(widthMeasureSpec);
		int measuredHeight = measureHeight(heightMeasureSpec);
	        
		// MUST CALL THIS
		setMeasuredDimension(measuredWidth, measuredHeight);
	}
	
	public void setScale(float distance,int value){
		labelValue=value;
		scaleDistance=distance;
		// invalidate has to be called on the UI thread, unlike the postInvalidate used by the
		// other overlay views.
		invalidate();
	}
}
