/*
 * Base fragment for a map pane. It takes the hosting activity as its MapEventListener, passes
 * commands up to it tagged with this fragment's number, and shows or hides a fixed set of
 * selection views. When the activity is created, fragment number 0 hides the selection views. Any
 * other number instead gets a two-layer forward-arrow drawable whose layer order follows the
 * mirrored display setting. Most listener callbacks are empty here, so a subclass overrides only
 * the ones it reacts to.
 */
package com.brilalix.mapengine;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageButton;

import com.brilalix.divemateusb.R;
import com.brilalix.mapbase.GeoPoint;

public class GeoFragment extends Fragment implements MapEventListener{


	public GeoFragment()
	{
		fragmentNumber=0;
	}
	
	
	/**
	 * Zero marks the primary fragment. MapFragment sets this from the "myNum" argument in
	 * onCreate, which runs before onActivityCreated branches on it.
	 */
	public 	int fragmentNumber=0;
	public  String fragmentTag;


	public MapEventListener listener;




	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try {
			// If the activity does not implement MapEventListener, the cast fails and the
			// exception is swallowed. listener then stays null and handleCommand returns false.
			listener=(MapEventListener)activity;
		}
		catch (Exception ex) {

		}
	}


	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);

	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        if (getTag()!=null)
            fragmentTag=getTag();        
		if (fragmentNumber==0)
		{
            // now hide selection views
			hideSelectionViews();
		}
		else
		{

            ImageButton btn = (ImageButton) getView().findViewById(R.id.imgbutforward);            
            // Indices into the two-layer drawable. A mirrored display swaps them, so the
            // highlighted arrow and the red arrow trade layers.
            int stateDown=0;
            int stateUp=1;  
            if (com.brilalix.mapbase.DisplayConfig.current.isMirrored())
            {
                stateDown=1;
                stateUp=0;
            }
			if (btn!=null)
			{
	        	Drawable[] d = new Drawable[2];
	        	d[stateDown] = com.brilalix.app.AppContext.context.getResources().getDrawable(R.drawable.arrow_right_highlighted);
	        	d[stateUp] = com.brilalix.app.AppContext.context.getResources().getDrawable(R.drawable.arrow_right_red);
	        	TransitionDrawable transition = new TransitionDrawable(d);
	        	btn.setImageDrawable(transition);
                // Unmirrored, an instant reverse transition is started; mirrored, only the
                // drawable level is set to 1.
                if (stateDown==0)
                    transition.reverseTransition(0);
                else
                    transition.setLevel(1);

			}
		}
	}
	

	
	@Override
	public void onResume() {
		super.onResume();
	}
	

	protected boolean selectionVisible=false;

	protected void setSelectionVisible(boolean vis)
	{
		selectionVisible=vis;
		// There are eight selection view ids. Any id not found in this layout is skipped, as are
		// all of them before the view exists, but the flag is still stored.
		int[] ids={R.id.view_fragsel1,R.id.view_fragsel2,R.id.view_fragsel3,R.id.view_fragsel4,R.id.view_fragsel5,R.id.view_fragsel6,R.id.view_fragsel7,R.id.view_fragsel8};
        for (int i=0;i<ids.length;i++)
        {
        	View v=null;
         	if (getView()!=null) 	
         		v = getView().findViewById(ids[i]);
        	if (v!=null)
        		v.setVisibility(vis?View.VISIBLE:View.INVISIBLE);
        }
	}

	
	
	public void setOptionsEnabled(boolean enabled)
	{
		setHasOptionsMenu(enabled);

		
		// Selection views appear only for a nonzero fragment number while options are enabled;
		// disabling always hides them.
		setSelectionVisible( (enabled&& (fragmentNumber!=0)) );
	}
	
	@Override
	public Object getMapInfo(MapEvent e,StringBuilder sb)
	{
		
		return null;
	}
	

	
	@Override
	public void onSelectionChanged(boolean sel)
	{

	}

	
	public void hideSelectionViews()
	{
		setSelectionVisible(false);
	}
	
	@Override
	public boolean handleCommand(int command,int number)
	{
		if (listener!=null)
		{
			// The number argument is not passed on; the listener always receives this fragment's
			// own number.
			return listener.handleCommand(command, fragmentNumber);
		}
		else
		return false;
	}
	

	@Override
	public void onFragmentPositionChanged(Fragment sender, GeoPoint position) {

		
	}

	@Override
	public void onFragmentMoved(Fragment sender, GeoPoint position, boolean teleport,boolean targetonly) {
	
		
	}
	

	@Override
	public void onFragmentScaleChanged(Fragment sender, int scale) {
	
		
	}



	@Override
	public void onNavigationChanged(boolean enabled) {
	
		
	}


	@Override
	public void onModeChanged(int mode) {
	
		
	}


	@Override
	public void onFragmentChanged(Fragment sender) {

		
	}

}
