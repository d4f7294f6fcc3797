/*
 * Draws a filled star with a grey outline and centred text, used to show a place's rating. The
 * star outline is a shared unit-square path built once and scaled into a per-view path whenever
 * the width changes. setPlace sets the colours and the text, then asks for a redraw.
 */
package com.brilalix.divemateusb.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import app.dive.settings.AppSettings;

import com.brilalix.divemateusb.Place;
import com.brilalix.divemateusb.R;

public class StarView extends View {
	
    /**
     * The text size follows AppSettings.dpiFactor as it is when the class loads; later changes do
     * not affect it.
     */
    public static final float textSize = 11.f*AppSettings.dpiFactor;
    public static Typeface typeface = Typeface.create("sans-serif-light", Typeface.BOLD);

	public Paint paint;
	public int fillColor = 0xff404040;
	public int textColor = 0xffffffff;
	public Path starPath = new Path(); 
	public Matrix matrix = new Matrix();
	public int lastWidth = -1;
	/**
	 * Shared by all instances; coordinates are in the 0-1 range and get scaled per view in onDraw.
	 */
	public static Path starShape = null;

	public StringBuilder builder = new StringBuilder();
	public String text = "";
	
	
	public StarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Only the first instance builds the shape; later ones reuse it.
		if(starShape == null) {
			starShape = new Path();
			starShape.moveTo(0.5f, 0);
			starShape.lineTo(0.63f, 0.34f);
			starShape.lineTo(1, 0.34f);
			starShape.lineTo(0.72f, 0.60f);
			starShape.lineTo(0.81f, 1.0f);
			starShape.lineTo(0.5f, 0.76f);
			starShape.lineTo(0.19f, 1.0f);
			starShape.lineTo(0.28f, 0.60f);
			starShape.lineTo(0.0f, 0.34f);
			starShape.lineTo(0.37f, 0.34f);
			starShape.close();		
		}
        paint = new Paint();
        paint.setStrokeWidth(1);
        paint.setTextSize(textSize);
        paint.setTypeface(typeface);
        paint.setTextAlign(Paint.Align.CENTER);
        String[] tagList = context.getResources().getStringArray(R.array.txt_divetype);

	}

	@Override
	public void onDraw(Canvas canvas)
	{
		int h = getHeight();
		int w = getWidth();
		// The scaled path is rebuilt only when the width differs from lastWidth; -1 at start
		// forces a build on the first draw.
		if(lastWidth!=w) {
			//Resize
			starPath.reset();
			starPath.addPath(starShape);
			matrix.reset();
			// Scaling x by the width and y by the height stretches the unit star to fill the view,
			// e.g. point (0.5,0) becomes (50,0) in a 100x80 view.
			matrix.preScale(w, h);
			starPath.transform(matrix);
			lastWidth = w;
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(fillColor);
		canvas.drawPath(starPath, paint);

		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xff888888);
		canvas.drawPath(starPath, paint);
		
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(textColor);
		// The text is centred horizontally (Align.CENTER) with its baseline at 72% of the height,
		// so it sits in the star's lower body.
		canvas.drawText(text, (w>>1), 0.72f*h, paint);
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		
	}
	public void setPlace(Place p) {
		
		int rating = p.rating;
		fillColor = 0xff9e2020;
		textColor = 0xffffffff;

		// The shared builder is reset and reused to turn the rating int into text.
		builder.setLength(0);
		builder.append(rating);
		text = builder.toString();
		invalidate();
		
	}

}
