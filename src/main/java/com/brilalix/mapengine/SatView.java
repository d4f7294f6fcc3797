/*
 * Draws three concentric circles and a one-pixel centre dot, redrawn about four times a second, on
 * a grey background that the two-argument constructor sets. That constructor creates one Handler,
 * held in a static field for every instance, and queues refreshTask on it. Each run invalidates
 * its own view and requeues itself 250 ms later. Attaching requeues the task once and detaching
 * removes it, but only for instances whose refreshing flag that constructor set.
 */
package com.brilalix.mapengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import app.dive.settings.AppSettings;

public class SatView extends View{
	/**
	 * Leaves the handler unset and starts no redraw loop, unlike the two-argument constructor.
	 */
	public SatView(Context context, AttributeSet attributeSet, int i) {
		super(context, attributeSet, i);
		paint= new Paint();
	}
	public SatView(Context context, AttributeSet attrs){
		super(context,attrs);
		setBackgroundColor(Color.rgb(192,192,192));
		paint= new Paint();
		// The Handler binds to the looper of the thread that constructs the first such instance,
		// and later instances reuse it.
		if(handler==null)handler= new Handler();
		// refreshTask is already assigned here because field initializers run before the
		// constructor body, and the same holds for refreshing, so the true set below is not
		// overwritten.
		handler.postDelayed(refreshTask, 250);
		refreshing=true;
	}
	private boolean refreshing=false;
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if(refreshing)
		{
			handler.removeCallbacks(refreshTask);
			handler.postDelayed(refreshTask, 250);
		}
	}
	@Override
	protected void onDetachedFromWindow()
	{
		if(refreshing)handler.removeCallbacks(refreshTask);
		super.onDetachedFromWindow();
	}
	public static Handler getRefreshHandler()
	{
		return handler;
	}
	public static Handler handler=null;
	public Runnable refreshTask=new Runnable()
	{
		@Override
		public void run()
		{
			SatView.this.postInvalidate();
			getRefreshHandler().postDelayed(this, 250);
		}
	};
	public Paint paint=null;
    @Override
    public void onMeasure(int w, int h) {
        setMeasuredDimension(measureWidth(w), measureHeight(h));
    }

    public final int measureWidth(int measureSpec) {
        int widthMode = MeasureSpec.getMode(measureSpec);
        int widthSize = MeasureSpec.getSize(measureSpec);

        int width;

        // Without a fixed size the view asks for 320 by 480, or less when the parent's limit is
        // smaller.
        if (widthMode == MeasureSpec.EXACTLY) {
            //Must be this size
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            width = Math.min(320, widthSize);
        } else {
            //Be whatever you want
            width = 320;
        }
        return width;
    }

    public final int measureHeight(int measureSpec) {
        int heightMode = MeasureSpec.getMode(measureSpec);
        int heightSize = MeasureSpec.getSize(measureSpec);

        int height;

        if (heightMode == MeasureSpec.EXACTLY) {
            //Must be this size
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            height = Math.min(480,heightSize);
        } else {
            //Be whatever you want
            height = 480;
        }
        return height;
    }

	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		int w;
		// w is the shorter side, and the centre sits w/2 from the right edge at mid-height, so in
		// a wide view the pattern hugs the right side.
		if(getWidth()>=getHeight())
		{w=getHeight();}
		else
		{w=getWidth();}
		int cx=getWidth()-(w>>1);
		int cy=getHeight()>>1;
		
		// Radii are 5, 10 and 15 thirty-sixths of w: with w=360 they are 50, 100 and 150, so the
		// outer circle spans 300 of the 360 pixels.
		int r0=w*5/(6*6);
		int r1=w*10/(6*6);
		int r2=w*15/(6*6);
				
		paint.setTextSize(AppSettings.dpiFactor*28);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setTextAlign(Paint.Align.CENTER);
		
		canvas.drawCircle(cx,cy,r2, paint);
		canvas.drawCircle(cx,cy,r1, paint);
		canvas.drawCircle(cx,cy,r0, paint);
		canvas.drawCircle(cx,cy,1, paint);
	}
}
