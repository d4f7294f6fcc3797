package app.dive.p1;

import android.view.View;

import app.map.SelectionFragment;

/**
 * Dive Detail
 */
public class DiveDetailView extends SelectionFragment implements View.OnTouchListener {

	/**
	 * Empty static hook; calling it changes no state.
	 */
	public static void setup()
	{
	}
	
}
