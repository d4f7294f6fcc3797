/*
 * A view that records finger strokes as smoothed paths and draws them on a light grey background.
 * Each touch down starts a new Path, moves add quadratic segments to it, and lifting the finger
 * ends it with a short line. Coordinates are also collected as shorts in points, with a stroke's
 * first y stored negated so stroke starts can be told apart. clearSignature empties both lists.
 */
package com.brilalix.divemateusb.view;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.EmbossMaskFilter;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class SignatureView extends View {
    public Paint paint; 
    /**
     * One Path per stroke, drawn in order by onDraw with the shared paint.
     */
    public ArrayList<Path> paths = new ArrayList<Path>();
    public Path currentPath;
    public MaskFilter maskFilter;

    
    /**
     * Flat x,y pairs truncated to short. A stroke's first pair stores y as -y-1, so y=10 becomes
     * -11 and y=0 becomes -1, always negative, while later points keep y as is.
     */
    public ArrayList<Short> points = new ArrayList<Short>();
    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint = new Paint(Paint.DITHER_FLAG);

        // Turns on anti-aliasing
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(0xFF404040);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(8);

        // Define the shadow
        maskFilter = new EmbossMaskFilter(new float [] {1, 1, 1},0.4f, 6, 3.5f);
        MaskFilter maskFilter2 = new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL);
        paint.setMaskFilter(maskFilter);

    }

    public float lastX;
    public float lastY; 

    /**
     * Both lists are cleared together, so paths and recorded points stay consistent.
     */
    public void clearSignature() {
    	paths.clear();
    	points.clear();
    	invalidate();
    }
    /**
     * Called on ACTION_DOWN; sets currentPath, which extendStroke and endStroke then rely on.
     */
    public final void startStroke(float x, float y) {
        currentPath = new Path();
        paths.add(currentPath);

        currentPath.moveTo(x, y);
        lastX = x;
        lastY = y;

        points.add(new Short((short)x));
        points.add(new Short((short)(-y-1)));
    }
	 @Override
	 public void onDraw(Canvas canvas) {
	 	canvas.drawColor(0xffe0e0e0);
    	for(int i=0;i<paths.size();i++) {
    		canvas.drawPath(paths.get(i),paint);		
    	}	 	
	 }
	 @Override
	public void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		 super.onSizeChanged(w,h, oldw, oldh);
	}
    public String getSignatureString() {
    	return "";
    }
	public final void extendStroke(float x, float y) { // Add a point to the current stroke
        // Moves under 1 px on both axes are dropped, so neither path nor points grow for jitter.
        float dx = Math.abs(x - lastX);  
        float dy = Math.abs(y - lastY);
        
        if (dx >= 1 || dy >= 1) {
            // The curve uses the previous point as control and ends at the midpoint, e.g. from
            // (10,10) to (20,30) it ends at (15,20), which smooths the stroke.
            currentPath.quadTo(lastX, lastY, (x + lastX)/2, (y + lastY)/2);
            lastX = x;
            lastY = y;
            points.add(new Short((short)x));
            points.add(new Short((short)y));

        }

    }

    public final void endStroke() { // Finish the current stroke

        // The 1 px line makes a tap with no moves still draw a visible dot.
        currentPath.lineTo(lastX+1, lastY+1);        
    }    
	@Override
	    public boolean onTouchEvent(MotionEvent event) {

        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startStroke(x,y);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                extendStroke(x,y);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                endStroke();
                invalidate();
                break;
        }
        // Returning true for every event keeps the whole gesture, including moves and up, coming
        // to this view.
        return true;
    }
}
