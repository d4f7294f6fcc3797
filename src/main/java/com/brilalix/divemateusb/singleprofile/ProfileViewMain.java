/*
 * Draws the vertical axis panel beside the profile graph from the ProfileRenderer held in
 * profilePaths. Each line gets a grid stub and a depth label, plus optional heart rate or
 * temperature labels and tank pressure labels to the right. onDraw calls drawGrid with graphRight,
 * graphBottom and yOffset, which are set from outside. Without a renderer, no lines are drawn.
 * Every label is built in one reused StringBuilder through the Formatter that wraps it.
 */
package com.brilalix.divemateusb.singleprofile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.dive.p1.ProfileRenderer;
import app.dialogs.MainScreenController;
import app.dive.settings.AppSettings;
import app.alvezo.Units;

import com.brilalix.divemateusb.R;

import java.util.Formatter;

public class ProfileViewMain extends View {
	public static final int accentColor = 
			Color.argb(0xff,0xff,0xbb,0x33);
	/**
	 * Static and not final, so a change applies to every instance; the same holds for
	 * gridLineColor, showMax and showHeartRate.
	 */
	public static int backgroundColor = 0xFF2972CC;
	public static final int textColor =
			Color.rgb(0x29, 0x72, 0xCC);
	public static final int fillColor = Color.argb(192,219,232,255);
	public static final int lineColor = Color.argb(208,189,202,225);
	public static final int greenColor = Color.rgb(0,160,0);
	public static final int seriesColor = greenColor;
	public static final int defaultSeriesColor = MainScreenController.colorPalette[10];
	
	public static final int secondarySeriesColor = defaultSeriesColor;
	public static final int darkColor = Color.rgb(32, 32, 32);
	public static final int markerColor = textColor;
	
	public static int gridLineColor = Color.LTGRAY;
	
	public static boolean showMax = false;
	public static boolean showHeartRate = false;
	
	public Bitmap markerIcon;
	public Bitmap altMarkerIcon;
	public Paint paint;
	public Bitmap lockedIcon, unlockedIcon;
	public ProfileRenderer profilePaths;
	/**
	 * graphRight is where the grid stubs end, which run from 8 to 1 pixel left of it. graphBottom
	 * is passed to drawGrid as labelx, the x where the left-aligned series labels start.
	 */
	public int graphRight, graphBottom;
	
	public StringBuilder builder;
	public Formatter formatter;
	public RectF clipRect = new RectF();
	public float[] points;
	public boolean shrinkLabels = false;
	
	
	/**
	 * EXACTLY returns the spec size, AT_MOST caps 320 at the size (200 gives 200, 600 gives 320),
	 * and UNSPECIFIED keeps 320. measureHeight does the same with 480.
	 */
	public final int measureWidth(int measureSpec) {
	    int result = 320;
	    int specMode = MeasureSpec.getMode(measureSpec);
	    int specSize = MeasureSpec.getSize(measureSpec);

	    if (specMode == MeasureSpec.EXACTLY) {
	        result = specSize;
	    } else if (specMode == MeasureSpec.AT_MOST) {
	        // Wrap content
	        result = Math.min(320,specSize);
	    } 
	    return result;
	}
	    
	public final int measureHeight(int measureSpec) {
	    int result = 480;
	    int specMode = MeasureSpec.getMode(measureSpec);
	    int specSize = MeasureSpec.getSize(measureSpec);

	    if (specMode == MeasureSpec.EXACTLY) {
	         result = specSize ;
	    } else if (specMode == MeasureSpec.AT_MOST) {
	        // Wrap content
	        result = Math.min(480,specSize);
	    } 
	    return result;
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
	}

	/**
	 * Y of the bottom-most grid origin: each line's offset is added to it.
	 */
	public int yOffset = 0;
	
	public ProfileViewMain(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		paint = new Paint();
		points = new float[4];
		builder = new StringBuilder();
		formatter = new Formatter(builder);
	}
	
	/**
	 * Only this constructor, the one used when inflating from XML, decodes the locked and unlocked
	 * icons; the other leaves them null.
	 */
	@SuppressWarnings("deprecation")
	public ProfileViewMain(Context context, AttributeSet attrs) {
		super(context, attrs);
		lockedIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.profile_locked);
        unlockedIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.profile_unlocked);
		paint = new Paint();
		points = new float[4];
		builder = new StringBuilder();
		formatter = new Formatter(builder);
	}
	
	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
	}
	
	
	/**
	 * The lowest line (x == divisor) is drawn first and carries the start values. Each following
	 * line, pixelsPerMinute higher, adds (end - start) / divisor. Depths are stored negative and
	 * the curve has its deepest value, maxDepth, at the bottom: maxDepth -30, minDepth 0 and
	 * divisor 3 read 30, 20, 10, 0 upward.
	 */
	public void drawGrid(Canvas canvas,int px, int labelx, int py) {
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
		if (profilePaths != null) {
			points[0] = px - 8;
			points[2] = px - 1;
			clipRect.left = 1;
			clipRect.right = points[0];
			float temperatureE = -profilePaths.maxDepth;
			int temperatureF = profilePaths.pressureAxisMin;
			float rangeA = profilePaths.rangeStart;
			int temperatureMin = profilePaths.visibleTimeMin;
			int temperatureStart = profilePaths.visibleTimeStart;
			boolean firstDrawn = false;
			paint.setTypeface(AppSettings.font);
			// A pixelsPerMinute of 0 draws no lines. pixelsPerDepth also serves as the label text
			// size.
			for (int x=profilePaths.divisor;x>=0 && profilePaths.pixelsPerMinute != 0; x--) {
				
				paint.setTextAlign(Paint.Align.RIGHT);
				paint.setTextSize(profilePaths.pixelsPerDepth);
				int pmin = (int)(x*profilePaths.pixelsPerMinute);
				points[1] = points[3] = pmin + py;
				paint.setColor(gridLineColor);
				canvas.drawLines(points,paint);
				paint.setColor(textColor);
				// Clearing the builder first makes the Formatter write each label from scratch
				// rather than append to the previous one.
				builder.setLength(0);
				if (profilePaths.useTenths)
					formatter.format("%.1f%s", temperatureE, Units.lengthUnitLabel());
				else
					formatter.format("%.0f%s", temperatureE, Units.lengthUnitLabel());
				String t = builder.toString();
				
				canvas.drawText(t, points[0]-2*AppSettings.dpiFactor, points[1], paint);
				// With showMax, the lowest line, which is drawn first, also gets "max." one text
				// height above its label.
				if(showMax && x == profilePaths.divisor) {
					canvas.drawText("max.", points[0]-2*AppSettings.dpiFactor, points[1]-profilePaths.pixelsPerDepth, paint);
				}
				// Only the line at or near the top gets the marker icon, one line spacing below it
				// and centred between 0 and the stub start. A lastSelection of 0 or more picks
				// markerIcon; otherwise altMarkerIcon is drawn.
				if (pmin<5) {
					if (markerIcon!=null) {
						float x0 = (points[0]-markerIcon.getWidth())/2.f;
						float y0 = points[1] + profilePaths.pixelsPerMinute + (profilePaths.pixelsPerMinute-markerIcon.getHeight())/2.f;
						if (profilePaths.lastSelection >= 0) {
							canvas.drawBitmap(markerIcon, x0, y0, paint);
						} else {
							canvas.drawBitmap(altMarkerIcon, x0, y0, paint);
						}
					}
				}
				if (temperatureE == profilePaths.minDepth && !firstDrawn)
				{
					paint.setColor(darkColor);
					paint.setColor(markerColor);
					firstDrawn = true;
				}
                paint.setTextAlign(Paint.Align.LEFT);
				float textSize = profilePaths.pixelsPerDepth;
				// set when the labels of this line were shrunk
				boolean labelsShrunk = false;
				// With shrinkLabels, text is capped at half the line spacing so the series label
				// and the pressure label below it fit: pixelsPerMinute 30 and text size 20 give
				// 15. Unit captions are then left out.
				if(shrinkLabels && profilePaths.pixelsPerMinute*0.5f<textSize) {
					textSize = profilePaths.pixelsPerMinute*0.5f;
					paint.setTextSize(textSize);
					labelsShrunk = true;
				}
				// Heart rate labels need both showHeartRate and hasCeiling. Otherwise, when
				// hasTemperature is set, temperature labels run from rangeStart toward rangeEnd,
				// divided by 10.
				boolean useHRLegend = showHeartRate && profilePaths.hasCeiling;
				if (useHRLegend) {
					paint.setColor(0xFFFF5722);
					String s = Integer.toString(temperatureMin);
					canvas.drawText(s, labelx, points[1], paint);
					// "bpm" sits above the second line from the top, where x is 1.
					if(x ==1 && !labelsShrunk)
		    		      canvas.drawText("bpm", labelx, points[1]-textSize, paint);
					// With O2 data, every line except the lowest gets a temperature from
					// visibleTimeStart divided by 10. It is right-aligned at the stub, one text
					// height below the depth label.
					if (profilePaths.hasO2 && x < profilePaths.divisor) {
						paint.setColor(textColor);
						paint.setTextAlign(Paint.Align.RIGHT);
						canvas.drawText(Units.formatTemperatureWith(temperatureStart / 10f, "%.0fuu"), points[0]-2*AppSettings.dpiFactor, points[1]+ textSize, paint);
						paint.setTextAlign(Paint.Align.LEFT);
					}
				} else if (profilePaths.hasTemperature) {
					paint.setColor(secondarySeriesColor);
					canvas.drawText(Units.formatTemperatureWith(rangeA/ 10f, "%.0fuu"), labelx, points[1], paint);
				}

				// Skipped while the value still equals pressureAxisMin: always on the first line, and on
				// every line when pressureAxisMax equals pressureAxisMin.
				if (profilePaths.hasTankPressure && temperatureF != profilePaths.pressureAxisMin) {
					paint.setColor(seriesColor);
					String p = Units.formatPressureWith(temperatureF, "%.0f");
					canvas.drawText(p, labelx, points[1] + textSize, paint);
					// The pressure unit appears under the value on the top line only.
					if(pmin<5 &&  !labelsShrunk)
						canvas.drawText(Units.pressureUnitLabel(), labelx, points[1]+textSize*2, paint); 
				}

				// Each series steps by its range divided by divisor per line, so the lowest line
				// shows the start value and the top line shows the end value.
				temperatureE += (profilePaths.maxDepth-profilePaths.minDepth)/profilePaths.divisor;
				temperatureF += (profilePaths.pressureAxisMax-profilePaths.pressureAxisMin)/profilePaths.divisor; 
				rangeA += (profilePaths.rangeEnd-profilePaths.rangeStart)/profilePaths.divisor;
				temperatureMin += (profilePaths.visibleDepthMax-profilePaths.visibleTimeMin)/profilePaths.divisor;
				temperatureStart += (profilePaths.visibleDepthEnd-profilePaths.visibleTimeStart)/profilePaths.divisor;
			
			}
			
		}
        
    }
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawGrid(canvas, graphRight, graphBottom, yOffset);
	}

}
