/*
 * Selection fragment that doubles as a touch listener and lets every touch pass through; its
 * static setup hook is empty.
 */
package app.dive.p1;

import android.view.MotionEvent;
import android.view.View;

import app.map.SelectionFragment;

/**
 * Dive Detail
 */
public class DiveDetailView extends SelectionFragment implements View.OnTouchListener {

	public static void setup()
	{
	}

	/**
	 * Touches are not consumed.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		return false;
	}
	
}
