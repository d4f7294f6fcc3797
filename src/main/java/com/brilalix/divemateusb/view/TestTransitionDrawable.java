/*
 * Logs each bounds change of a TransitionDrawable, then applies it as the superclass would.
 */
package com.brilalix.divemateusb.view;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.Log;

public class TestTransitionDrawable extends TransitionDrawable {
	
	
	public TestTransitionDrawable(Drawable[] layers) {
		super(layers);
	}

	@Override
	public void onBoundsChange(Rect bounds)
	{
		Log.i("test td", String.format(
				"l=%d, r=%d, t=%d, b=%d",
                bounds.left, bounds.right,
                bounds.top, bounds.bottom 
                ));
		super.onBoundsChange(bounds);
	}


}
