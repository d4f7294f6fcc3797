/*
 * A RelativeLayout whose onDraw draws the layout normally and also writes a new blank 800x2000
 * ARGB bitmap to tmp/share_dlg.png under AppSettings.rootPath. Any exception from the file write
 * is swallowed.
 */
package com.brilalix.divemateusb.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import app.dive.settings.AppSettings;

import java.io.FileOutputStream;

public class TestRelLayout extends RelativeLayout {

	// ----------------------------------------------------------
	// Constructors
	// ----------------------------------------------------------
    public TestRelLayout(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
    	setup();
    }
    
    public TestRelLayout(Context context, AttributeSet attrs) {

        super(context, attrs);
    	setup();
    }
    
    public TestRelLayout(Context context) {

        super(context);
    	setup();
    }
    
    public final void setup() {

    }	
	@Override
	public void onDraw(Canvas canvas)
	{
		// A new 800x2000 ARGB_8888 bitmap is allocated on every draw call.
		Bitmap bitmap = Bitmap.createBitmap(800,2000, Bitmap.Config.ARGB_8888);
		canvas.isHardwareAccelerated();
		super.onDraw(canvas);
		canvas.isHardwareAccelerated();

		try {
			// The file is overwritten on each draw; any failure, such as a missing tmp folder, is
			// silently ignored.
			FileOutputStream out = new FileOutputStream(AppSettings.rootPath+"tmp/share_dlg.png");
	        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
	        out.close();
		} catch(Exception e) {}
	}

}
