/*
 * Draws the horizontal grid lines and value labels for a profile chart from the ProfileModel
 * reached through layout.graph. onDraw passes the scroll view's left edge as the x where the lines
 * end, and topOffset as the y of the top line. layout must be assigned before the first draw,
 * because both methods dereference it. Lines run from the bottom (index maxValue) up to the top
 * (index 0), gridStep pixels apart, and their labels count up from startTime.
 */
package com.brilalix.divemateusb.profile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import app.profile.ProfileModel;
import app.dive.settings.AppSettings;
import app.alvezo.Units;

public class ProfileViewMain extends View {
	public ProfileViewLayout layout;
	public static final int topOffset = (int)(14.f*AppSettings.dpiFactor);
	public static final int highlightColor = Color.argb(255,255,255,0);
	/**
	 * Static, so every instance shares it; only the two-argument constructor resets it to 0.
	 */
	public static int state = 0;
	public static final int textColor = Color.rgb(0x29, 0x72, 0xCC);
	public static final int bandColor = Color.argb(208,219,232,255);
	public static final int darkTextColor = Color.rgb(32, 32, 32);
	public static final int labelColor = textColor;
	public Bitmap markerIcon, altMarkerIcon;
	public Paint paint;
	public float[] points;
	
	public ProfileViewMain(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		paint = new Paint();
		points = new float[4];
	}
	
	public ProfileViewMain(Context context, AttributeSet attrs) {
		super(context, attrs);
		state = 0;
		paint = new Paint();
		points = new float[4];
	}
	
	public void drawGrid(Canvas canvas,int px, int labelx, int py) {
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(ProfileViewGraph.labelTextSize);
        paint.setTextAlign(Paint.Align.RIGHT);
		ProfileModel dataModel = layout.graph.dataModel;
		if (dataModel == null) return;
		
		// Each grid line is a short stub from 8 to 1 pixel left of px, so only the y entries
		// change from line to line.
		points[0] = px - 8;
		points[2] = px - 1;
		
		int temperature = dataModel.startTime;
		int temperatureSum = dataModel.rowCount;
		boolean firstDrawn = false;
		// Example: startTime 0, endTime 30, maxValue 3 and gridStep 20 give lines at py+60, +40,
		// +20 and +0, labelled 0, 10, 20 and 30. A gridStep of 0 ends drawing before any line is
		// drawn.
		for (int x=dataModel.maxValue;x>=0; x--) {
			float step = layout.graph.gridStep;
			if (step == 0) return;
			int pmin = (int)(x*step);
			points[1] = points[3] = pmin + py;
			paint.setColor(Color.LTGRAY);
			canvas.drawLines(points,paint);
			paint.setColor(textColor);
			String t = Integer.toString(temperature);
			canvas.drawText(t, points[0], points[1], paint);
			// Only the line at or near the top gets the length unit half a step below it and the
			// marker icon one step below it, centred between 0 and the stub start. A selectedIndex
			// of 0 or more picks markerIcon; otherwise altMarkerIcon is drawn.
			if (pmin<5) {
				canvas.drawText(Units.lengthUnitLabel(), points[0], points[1]+layout.graph.gridStep/2, paint);
				if (markerIcon!=null) {
					float x0 = (points[0]-markerIcon.getWidth())/2.f;
					float y0 = points[1] + layout.graph.gridStep + (layout.graph.gridStep-markerIcon.getHeight())/2.f;
					if (layout.graph.dataModel.selectedIndex >= 0) {
						canvas.drawBitmap(markerIcon, x0, y0, paint);
					} else {
						canvas.drawBitmap(altMarkerIcon, x0, y0, paint);
					}
				}
			}
			// The first line drawn, the bottom one labelled startTime, gets an "h" caption under
			// it. The caption is pushed down one more text height when AppSettings.confirmDelete
			// is false.
			if(temperature == layout.graph.dataModel.startTime && !firstDrawn){
				firstDrawn = true;
				int pady = 0;
				if( !AppSettings.confirmDelete )
					pady = (int)ProfileViewGraph.labelTextSize;
				paint.setColor(darkTextColor);
				paint.setColor(labelColor);
				canvas.drawText("h", points[0], points[1]+8+pady+ProfileViewGraph.labelTextSize, paint);
				
			}
			ProfileModel model = layout.graph.dataModel;
			temperature += (model.endTime - model.startTime)/model.maxValue;
		}
    }

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		ViewGroup.LayoutParams lparams = layout.scrollView.getLayoutParams();
		drawGrid(	canvas, 
					layout.scrollView.getLeft(),
					layout.scrollView.getRight(),
					topOffset);
	}

}
