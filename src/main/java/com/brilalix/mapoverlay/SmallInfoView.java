/*
 * Draws a status strip above the map. It shows speed or smoothed heading, satellite text, a
 * heading value, a colored distance box and the current position, or, in a second layout, green
 * boxes with the target distance and a name or pending position. Callbacks from LocationListener2
 * and NavListener rebuild cached strings such as speedText and topText and request a redraw.
 * onDraw reads only those strings and AppSettings flags, so text appears only after a setter has
 * run. Height depends on which AppSettings rows are enabled, and width on the measure spec. A
 * finished touch is passed to AppSettings.handleResultCode, or shows a toast when the dark theme
 * flag is set.
 */
package com.brilalix.mapoverlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import app.dive.settings.AppSettings;
import app.alvezo.Coord;
import app.alvezo.CoordinateParts;
import app.alvezo.GeoConverter;
import app.alvezo.GeoPoint;
import app.dive.share.GpsState;
import app.alvezo.LocationListener2;
import app.alvezo.NavListener;
import app.alvezo.SessionManager;
import app.alvezo.Units;

import com.brilalix.divemateusb.R;

public class SmallInfoView extends View implements LocationListener2, NavListener {
	/**
	 * Static, so every instance shares one value; the two-argument constructor sets it to
	 * 16*dpiFactor. All text sizes and row positions scale with it: at dpiFactor 2, unit is 32,
	 * speed text is 64 px and each row is 32 px high.
	 */
	public static int unit = 10;
	public Paint paint;
    public String speedText = "";
    public String headingText = "H ---";
    public String bottomHeadingText = "H ---";
    public String topText = "";
    public String topTextAlt = "";
    public String bottomTextAlt = "";
    public String bottomText = "";
    public String secondaryTopText = "";
    public String secondaryBottomText = "";
    
    public String satText = "S -";
    public RectF rect;
    /**
     * -1 means no distance of that color is shown; onDraw shows the ruler box when any of the
     * three is 0 or more.
     */
    public double distanceBlack = -1;
    public double distanceRed   = -1;
    public double distanceBlue  = -1;
    /**
     * A single instance reused by both coordinate formatters; each set() replaces the previous
     * values before they are read.
     */
    public CoordinateParts coordinates = new CoordinateParts(); 
    /**
     * Picks which text set onDraw uses: top and heading texts when true, bottom and secondary
     * texts when false.
     */
    public boolean headingSingle = true;
    /**
     * Holds x0, y0, x1, y1 of the one segment passed to each drawLines call.
     */
    public float[] linePoints;

    public SmallInfoView(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    	paint = new Paint();
    	rect = new RectF();
    	linePoints = new float[4];
    }

    public SmallInfoView(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	paint = new Paint();
    	rect = new RectF();
    	linePoints = new float[4];
    	unit = (int)(16 * AppSettings.dpiFactor);
    	// show false sends position 0,0 to topText, and showSingleHeading true sets headingText to
    	// "H ---".
    	setPosition(0, 0, false);
    	setHeading(0, true, false);
    	setSpeed(0, false);
    }
    
    /**
     * Ignores the spec: each enabled row adds 16*dpiFactor unless fullscreen, so dpiFactor 1.5
     * with both rows gives 24+24 = 48, and fullscreen gives 0.
     */
    public final int measureHeight(int heightMeasureSpec) {
    	// scale height to screen density
    	int height = 0;  
    	if (!AppSettings.fullscreen) {
    		if (AppSettings.showScale) height += (int)(16 * AppSettings.dpiFactor);
    		if (AppSettings.showCoordinates) height += (int)(16 * AppSettings.dpiFactor);
    	}
    	return height;  
	}

	/**
	 * The size is capped at 320: AT_MOST 400 gives 320, AT_MOST 200 gives 200, UNSPECIFIED gives
	 * 320.
	 */
	public final int measureWidth(int widthMeasureSpec) {
       	int result = 0;  
       	// Base the width on how wide the parent says this view can be.
        // The parent can tell us that we should fill the window (FILL_PARENT)  
        // or we can create a view that's around a certain dp size.  
        // Lastly, the parent might not care how big we are and say  
        // that we can be as big as we want (UNSPECIFIED).  
       	int specMode = MeasureSpec.getMode(widthMeasureSpec);  
       	int specSize = MeasureSpec.getSize(widthMeasureSpec);

       	if (specMode == MeasureSpec.EXACTLY) {  
       		// We were told how big to be  
       		result = specSize;  
       	} else if (specMode == MeasureSpec.AT_MOST) {  
       		// The child can be as large as it wants up to the  
       		// specified size.  
       		result = Math.min(320, specSize);  
       	} else {  
       		result = 320;  
       	}  
       	return result;  
	}

    /**
     * Format 0 gives a latitude string with precision 3. Format 1 gives degrees, hemisphere and
     * minutes, with a space after the comma only in landscape. Any other format converts through
     * GeoConverter and prints x, prefixed "GK " in landscape.
     */
    public String formatLatitude(int longit, int latit) {
    	boolean portrait = AppSettings.screenWidth <= AppSettings.screenHeight;
    	switch (AppSettings.coordFormat) {
    		case 0: return Units.formatLatitudeWithPrecision(latit,3);
    		case 1: 
    		    coordinates.set(latit, longit);
    		    if (portrait) return String.format("%d%s,%d", coordinates.getDegrees(), coordinates.getHemisphere(), coordinates.getMinutes());
    		    else return String.format("%d%s, %d", coordinates.getDegrees(), coordinates.getHemisphere(), coordinates.getMinutes());
    		default:
    			// Both integer coordinates are divided by the same constant before conversion;
    			// formatLatitude prints the resulting x and formatLongitude the y.
    			double dx = longit / 1.7453292519943295E06;
    			double dy = latit  / 1.7453292519943295E06; 
    			Coord gk = GeoConverter.convertCoords(dx, dy);
    			if (portrait) return String.format("%d", (int)gk.x);
    			else return String.format("GK %d", (int)gk.x);
    	}
	}
    
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (AppSettings.geoService == null) return;
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		// Portrait here means the view is narrower than half the screen, a different test from
		// formatLatitude's screen-shape check.
		boolean portrait = getWidth() < AppSettings.screenWidth/2;
		boolean showRuler = (distanceBlack >= 0) || (distanceRed >= 0) || (distanceBlue >= 0);
		
		float minCornerRadius = 3*AppSettings.dpiFactor;
		// True selects the second layout with green target-distance and name boxes instead of
		// plain position text.
		boolean showBackground = AppSettings.fullSyncRequested && (AppSettings.orientation != 3) && (AppSettings.orientation != 5); 
		if (AppSettings.showScale) { // draw info line
			paint.setTextSize(unit*2);
			paint.setColor(Color.BLACK);
			paint.setTextAlign(Paint.Align.RIGHT);
			
			// With no map rotation the speed is right-aligned and drawn red while not navigating.
			// Otherwise a degree sign sits at the right edge with the smoothed heading 0.6 unit to
			// its left.
			if (AppSettings.mapRotation == 0) { 
				if (!AppSettings.geoService.navigating) paint.setColor(0xFFE00000);
				canvas.drawText(speedText, getWidth(), 1.7f*unit, paint);
			} else { 
				paint.setTextSize(unit*1.6f);
				canvas.drawText("\u00B0", getWidth(), unit*1.85f, paint);
				canvas.drawText(String.format("%d", AppSettings.geoService.smoothedHeading),getWidth()-0.6f*unit, unit*1.85f, paint);
			}

			paint.setTextSize(unit*0.9f);
			paint.setTextAlign(Paint.Align.LEFT);
			paint.setColor(Color.BLACK);
			// Drawn in landscape on the first row (baseline 0.85 unit), or in portrait on the
			// second row (1.85 unit) only when the ruler shows and there is no background.
			if (!portrait || (showRuler && !showBackground)) {
				if (AppSettings.showGpsStatus) canvas.drawText(satText, unit >> 1, unit*(portrait ? (2.0f-0.15f) : (1.0f-0.15f)), paint);
				else canvas.drawText(portrait ? "off" : "GPSoff", unit >> 1, unit*(portrait ? (2.0f-0.15f) : (1.0f-0.15f)), paint);
			}

			if (!AppSettings.geoService.navigating) paint.setColor(0xFFE00000);
			if (!portrait || (showRuler && !showBackground)) {
				if (this.headingSingle) { 
					canvas.drawText(headingText, getWidth()*(portrait ? 0.22f : 0.22f), unit*(portrait ? 2.0f-0.15f : 1.0f-0.15f), paint);
				} else {
					paint.setColor(Color.BLACK);
					canvas.drawText(bottomHeadingText, getWidth()*(portrait ? 0.22f : 0.22f), unit*(portrait ? 2.0f-0.15f : 1.0f-0.15f), paint);
				}
			}
			
			// The ruler box spans 30–60% of the width in portrait and 50–78% in landscape, one
			// unit high at the top.
			if (portrait) {
				rect.left  = (int)(getWidth()*0.30f);
				rect.right = (int)(getWidth()*0.60f);
			} else {
				rect.left  = getWidth() >> 1;
				rect.right = (int)(getWidth()*0.78f);
			}
			rect.top = 0;
			rect.bottom = rect.top+unit;

			paint.setStyle(Paint.Style.FILL);
			paint.setTextSize(unit*0.9f);
			paint.setTextAlign(Paint.Align.CENTER);
			double distance = -1;
			int color = 0;
			if (showRuler) { 
				// blue takes precedence over black, black over red
				if (distanceBlue >= 0) {
					distance = distanceBlue;
					color = Color.BLUE;
				} else
					if (distanceBlack >= 0) {
						distance = distanceBlack;
						color = Color.BLACK;
					} else
						if (distanceRed >= 0) {
							distance = distanceRed;
							color = Color.RED;
						}
				paint.setColor(color);
				canvas.drawRoundRect(rect, minCornerRadius, minCornerRadius, paint);
				// Text is yellow on a red box and white on blue or black.
				if (color ==Color.RED) paint.setColor(Color.YELLOW); else paint.setColor(Color.WHITE);
				if (distance >= 0) {
					String s = Units.formatDistanceDouble("%.3f", distance);
					// Centered at the box midpoint: width 320 in portrait gives 96 and 192, so
					// (96+192)>>1 = 144.
					canvas.drawText(s, ((int)(rect.left+rect.right)) >> 1, unit*0.85f, paint);
				}
			}
			if (!portrait || !showBackground) {
				if (!this.headingSingle) {
					if (AppSettings.orientation == 1) { 
						paint.setStyle(Paint.Style.STROKE);
						paint.setStrokeWidth(3);
						paint.setColor(Color.BLUE);
						// The y is 1.5 unit when neither background nor portrait applies, else
						// half a unit. With unit 32 the circle sits at y 48 or 16, x 8, radius 6.
						int y = (!showBackground && !portrait ? unit*3 : unit) >> 1;
						canvas.drawCircle(unit >> 2, y, (unit >> 2)-2, paint);
					}
				}
			}
			if (!showBackground) {
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(Color.BLACK);
				paint.setTextAlign(Paint.Align.LEFT);
				// The alt texts used in portrait are filled only when localeCode is set, otherwise
				// they stay empty.
				if (!portrait || !showRuler) {
					if (this.headingSingle) {
						if (!AppSettings.geoService.navigating) paint.setColor(0xFFE00000);
						if (!portrait) { 
							canvas.drawText(topText, unit>>1, unit*1.85f, paint);
						}
						else {
							canvas.drawText(topTextAlt, unit>>1, unit*0.85f, paint);
							canvas.drawText(bottomTextAlt, unit>>1, unit*1.85f, paint);
						}
					}
					else {
						if (!portrait) canvas.drawText(bottomText, unit>>1, unit*1.85f, paint);
						else {
							canvas.drawText(secondaryTopText, unit >> 1, unit*0.85f, paint);
							canvas.drawText(secondaryBottomText, unit >> 1, unit*1.85f, paint);
						}
					}
				}
			} else {
				// The target-distance box sits on the top row at 0–28% in portrait, and on the
				// second row at 0–22% in landscape.
				if (portrait) { 
					rect.left = 0;
					rect.right  = (int)(getWidth()*0.28f);
					rect.top    = 0;
				} else {
					rect.left = 0;
					rect.right  = (int)(getWidth()*0.22f);
					rect.top    = unit;
				}
				rect.bottom = rect.top+unit;
				
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(0xFF00A000);
				
				canvas.drawRoundRect(rect, minCornerRadius, minCornerRadius, paint);
				paint.setColor(Color.WHITE);
				// targetDistance is shown through the distance formatter after a cast to float.
				String s = Units.formatDistanceDouble("%.3f", (float)SessionManager.getInstance().targetDistance);
				canvas.drawText(s, ((int)(rect.left+rect.right)) >> 1, unit*(portrait ? (1.0f-0.15f) : (2.0f-0.15f)), paint);
				
				// The second box keeps left 0 in portrait and starts at 24% in landscape. It ends
				// at 60% or 78%, on the second row.
				if (!portrait) rect.left = (int)(getWidth()*0.24f); 
				rect.right  = (int)(getWidth()*(portrait ? 0.6f : 0.78f));
				rect.top = unit;
				rect.bottom = rect.top+unit;
				paint.setTextAlign(Paint.Align.LEFT);
				paint.setColor(0xFF00A000);
				canvas.drawRoundRect(rect, minCornerRadius, minCornerRadius, paint);
				paint.setColor(Color.WHITE);
				canvas.save();
				// The clip inside save and restore keeps a long name inside its box without
				// affecting later drawing.
				canvas.clipRect(rect);
				// A non-empty shared userName is shown; otherwise the pending position if one
				// exists, else nothing.
				if ((SessionManager.sharedState.userName != null) && !SessionManager.sharedState.userName.equals("")) {
					if ((SessionManager.sharedState.userName != null) && (!SessionManager.sharedState.userName.equals(""))) 
					     canvas.drawText(SessionManager.sharedState.userName, (int)rect.left, unit*1.85f, paint);
					else
						canvas.drawText(formatPosition(SessionManager.sharedState.lastPoint.longitude, SessionManager.sharedState.lastPoint.latitude), (int)rect.left, unit*1.85f, paint);
				} else {
					if (SessionManager.getInstance().pendingPosition != null) 
					    canvas.drawText(formatPosition(SessionManager.getInstance().pendingPosition.longitude, SessionManager.getInstance().pendingPosition.latitude), (int)rect.left, unit*1.85f, paint);
				}
				canvas.restore();
			}
        	// Draws the top edge across the full width, and on a landscape screen also the left
        	// edge down the full height.
        	if (AppSettings.localeCode) {
        		// draw a divider to show the area boundary
				paint.setStrokeWidth(1);
				paint.setColor(Color.BLACK);
				linePoints[0] = 0;
				linePoints[3] = 0;
				linePoints[1] = 0;
				linePoints[2] = getWidth();
				canvas.drawLines(linePoints, 0, 4, paint);
				if (AppSettings.screenWidth > AppSettings.screenHeight) {
					linePoints[2] = 0;
					linePoints[0] = 0;
					linePoints[1] = 0;
					linePoints[3] = getHeight();
					canvas.drawLines(linePoints, 0, 4, paint);
				}
        	}
			// The bottom divider is at height-1 so it falls inside the view's last pixel row.
			if (!AppSettings.syncNeeded) {
				// draw a divider to show the area boundary
				paint.setStrokeWidth(1);
				paint.setColor(Color.BLACK);
				linePoints[0] = 0;
				linePoints[1] = linePoints[3] = getHeight()-1;
				linePoints[2] = getWidth();
				canvas.drawLines(linePoints, 0, 4, paint);
			}
        }
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
	}

	@Override
	public void setCompass(int value) {
		// Heading is drawn only when the map is rotated, so other compass updates need no redraw.
		if (AppSettings.mapRotation != 0) postInvalidate();
	}

	@Override
	public void setNavDistance(double distance) {
		postInvalidate();
	}

	public void setPosition(int longit, int latit, boolean show) {
		setPositionText(longit, latit, show, true);
	}

	/**
	 * update false fills the top texts and update true the bottom and secondary ones. The split
	 * latitude and longitude lines are made only when localeCode is set. invalidate() needs the UI
	 * thread.
	 */
	public void setPositionText(int longit, int latit, boolean update, boolean refresh) {
		if (!update) topText = formatPosition(longit, latit);
		else bottomText = formatPosition(longit, latit);
		if (AppSettings.localeCode) {
			if (!update) {
				topTextAlt = formatLatitude(longit, latit);
				bottomTextAlt = formatLongitude(longit, latit);
			}
			else {
				secondaryTopText = formatLatitude(longit, latit);
				secondaryBottomText = formatLongitude(longit, latit);
			}
		}
		if (refresh) invalidate();
	}

	public void setHeading(int heading, boolean showSingleHeading, boolean bottom) {
		setHeadingText(heading, showSingleHeading, bottom, true);
	}

	public void setHeadingText(int heading, boolean showSingleHeading, boolean bottom, boolean refresh) {
		// Only a real heading with showSingleHeading false gets a number; -1000 or a single
		// heading gives "H ---".
		if (!showSingleHeading && (heading != -1000)) {
			if (!bottom) headingText = "H " + Units.formatMetersOrFeet((int)heading); 
			else bottomHeadingText = "H " + Units.formatMetersOrFeet((int)heading);
		} else if (!bottom) headingText = "H ---";
		else bottomHeadingText = "H ---";
		if (refresh) invalidate();
	}

	/**
	 * A negative speed shows "?". Otherwise the value is cast to int, so 3.7 becomes 3, and it is
	 * printed with one decimal when Units.isDepthInRange accepts it, else none.
	 */
	public void setSpeed(float speed, boolean show) {
		if (speed < 0) speedText = "?"; else { 
			if (Units.isDepthInRange((int)speed)) speedText = Units.formatSpeed("%.1f", (int)speed);
			else speedText = Units.formatSpeed("%.0f", (int)speed);
		}
		if (show) invalidate();
	}

    @Override
    public void setStatus(int statusCode) {
    	// The status code is shown as the satellite count.
    	setSatellites(statusCode, 0, false);
    	postInvalidate();
	}

    @Override
    public void onLocationChanged(GeoPoint point, int stopped, int compass) {
		setSpeed(point.speed, false);
		setPosition(GpsState.getInstance().longitude, GpsState.getInstance().latitude, false);
		setHeadingText((int)(GpsState.getInstance().heading/100), false, false, false);
		postInvalidate();
	}

	public void setSatellites(int sats, int totalUpdates, boolean show) {
		// Only sats appears in the text, e.g. "S 7".
		satText = String.format("S %d",sats, totalUpdates);
		if (show) postInvalidate();
	}

    /**
     * Format 0 joins the two parts with a space, and every other format with ", ".
     */
    public String formatPosition(int longit, int latit) {
		switch (AppSettings.coordFormat) {
    		case 0: return formatLatitude(longit, latit) + " " + formatLongitude(longit, latit);
    	}
    	return formatLatitude(longit, latit) + ", " + formatLongitude(longit, latit);
	}

    public String formatLongitude(int longit, int latit) {
    	switch (AppSettings.coordFormat) {
    		case 0: return Units.longitudeWithPrecision(longit,3);
    		case 1: 
    		    coordinates.set(latit, longit);
       		    // Format 1 prints the CoordinateParts value after setting it from both
       		    // coordinates.
       		    return String.format("%d", coordinates.getValue());
    		default:
				double dx = longit / 1.7453292519943295E06;
				double dy = latit  / 1.7453292519943295E06;
				Coord gk = GeoConverter.convertCoords(dx, dy);
				return String.format("%d", (int)gk.y);
    	}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Acts only on ACTION_UP but returns true for every event, so the whole gesture is
		// consumed here.
		if (event.getAction() == MotionEvent.ACTION_UP) { 
		
			if (!AppSettings.useDarkTheme) { 
				
				// A release on the left half while fullSyncRequested is set and orientation is not
				// 5 gives code 5; any other release gives 4.
				if (AppSettings.fullSyncRequested && (AppSettings.orientation != 5) && (event.getX() < (getWidth() >> 1))) {
					AppSettings.handleResultCode(5);
				} else {
					AppSettings.handleResultCode(4);
				}
			}
			else {
				showLockToast();				
			}
		}
	    return true;
	}
    
    public final void showLockToast() { 
        // The message index is 1 when the dark theme flag is set and 0 otherwise.
        Toast myerr = Toast.makeText(AppSettings.mainActivity, AppSettings.mainActivity.getResources().getStringArray(R.array.toast_lockscreen)[AppSettings.useDarkTheme ? 1 : 0], Toast.LENGTH_SHORT);
        myerr.show();
	}

	@Override
	public void onValueChanged(int color, double value) {
		// redraw only if a distance of this color was already shown
		boolean update = true;
		// Colors other than black, red and blue store nothing and still trigger a redraw.
		switch (color) {
			case Color.BLACK:
				update = !(distanceBlack < 0);
				distanceBlack = value; 
				break;
			case Color.RED:
				update = !(distanceRed < 0);
				distanceRed = value; 
				break;
			case Color.BLUE:
				update = !(distanceBlue < 0);
				distanceBlue = value; 
				break;
		}
		if (update) postInvalidate();
	}
}
