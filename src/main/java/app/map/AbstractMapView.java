/*
 * Holds the size, offset, scale and canvas shared by map views, and forwards redraw requests to
 * the tracking view, which invalidateView casts to AndroidTrackingView. Subclasses set themselves
 * up by overriding init(), which the constructor calls after the default fields are set.
 */
package app.map;

import android.graphics.Canvas;

import com.brilalix.mapengine.AndroidTrackingView;

public abstract class AbstractMapView {
	public Object trackingView;
    public int width;
    public int height;
    public int offsetX;
    public int offsetY;
    public boolean dirty;
    public float scale = 1;
    
    public Canvas canvas;
    
    public AbstractMapView (Object trackingView)
    {
    	this.trackingView = trackingView;
    	offsetX = 0;
    	offsetY = 0;
    	width = 100;
    	height = 200;
    	dirty = false;
    	init();
    }
    
    public void invalidateView(boolean full)
    {
    	((AndroidTrackingView)trackingView).postInvalidate();
    }
    public void refresh()
    {
    	invalidateView(true);
    }
    public void setTrackingView(Object view)
    {
    	trackingView = view;
    }
    
	public void init() {
		// hook for subclasses, called from the constructor
	}
	
	public void setViewSize(int sizeX, int sizeY)
	{
		// Only screens larger than 720 on both sides get scale 2, so 1440x1080 becomes a 720x540
		// logical view; any other size is kept as given.
		if ( sizeX > 720 && sizeY >720 )
			scale = 2;
		else
			scale = 1;
		
		width = (int)((float)sizeX/scale);
		height= (int)((float)sizeY/scale);
	}
	
	public void setCanvas(Canvas canvas)
	{
		this.canvas = canvas;
	}

}
