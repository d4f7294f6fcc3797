/*
 * Shows a dive profile as a horizontally scrolling graph and a main view, and keeps its display
 * settings in the default SharedPreferences. onActivityCreated finds the views and attaches this
 * fragment as their touch listener. onResume reads the unit mode, info-bar flags and marker
 * positions, then redraws. onPause writes zoom, scroll offset, markers and flags back. Touch down
 * and up events are forwarded to onTouchAction unless AppGlobals.touchLocked is set, and shared
 * state lives in AppGlobals statics.
 */
package com.brilalix.divemateusb.profile;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import com.brilalix.common.AppGlobals;
import com.brilalix.divemateusb.AppContext;
import com.brilalix.divemateusb.R;
import com.brilalix.divemateusb.view.MenuHelper;
import com.brilalix.divemateusb.view.Preferences;
import com.brilalix.mapengine.GeoFragment;

public class ProfileFragment extends GeoFragment implements View.OnTouchListener
{
	private ProfileViewLayout profileLayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance is retained across activity recreation, but onActivityCreated still runs
		// for each new view tree, so profileLayout is re-fetched there.
		setRetainInstance(true);
	}
	@Override 
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		// The full-screen button is only kept when layoutMode is 3 or more.
		if (AppGlobals.layoutMode<3) getView().findViewById(R.id.but_fullscr_profile).setVisibility(View.GONE);
		profileLayout=(ProfileViewLayout)getView().findViewById(R.id.layout_pvl);
		((ProfileHorizontalScrollView)getView().findViewById(R.id.profgraphscroll)).owner=this;
		// Only fragment number 0 enables options, and through setOptionsEnabled this also calls
		// onActivityReady.
		if (fragmentNumber == 0) {
			setOptionsEnabled(true);
		}
		// Both views share this listener; onTouch returns false, so their own scrolling and
		// context-menu handling still get the events.
		registerForContextMenu(getView().findViewById(R.id.profmain));
		getView().findViewById(R.id.profmain).setOnTouchListener(this);
		getView().findViewById(R.id.profgraphscroll).setOnTouchListener(this);
    }
	@Override
	public void onResume() {
	    super.onResume();
	    View rootView = (View) getView().getParent();
	    SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(getActivity());  
	    AppGlobals.infoBarTop=settings.getBoolean("pref_infobartop", AppGlobals.infoBarTop);
	    // The bottom bar always mirrors the top bar, so the pref_infobarbottom value saved in
	    // onPause is not used here.
	    AppGlobals.infoBarBottom=AppGlobals.infoBarTop;
	    // The unit is stored as a string; a non-numeric value makes parseInt throw.
	    AppGlobals.unitMode=Integer.parseInt(settings.getString("pref_unit", "0"));
	    // -1 means the marker is not placed, and onPause writes -1 for inactive markers so this
	    // round-trips.
	    profileLayout.graph.markerA.position=settings.getInt("prefprof_markerAx", -1);
	    profileLayout.graph.markerB.position=settings.getInt("prefprof_markerBx", -1);
	    profileLayout.graph.markerA.setActive((profileLayout.graph.markerA.position>-1));
	    profileLayout.graph.markerB.setActive((profileLayout.graph.markerB.position>-1));
	    // B stays hidden while A is unplaced; for example A=-1 and B=120 gives an active but
	    // hidden B.
	    profileLayout.graph.markerB.setHidden((profileLayout.graph.markerA.position<0));
	    refreshGraph();
	    refreshViews();
	    onActivityReady(getActivity());
	}
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		AppContext.getInstance().onFragmentAttached();
	}
	public void onDetach() {
		super.onDetach();
	}
	/**
	 * postInvalidate queues a redraw that also works off the UI thread, and requestLayout
	 * re-measures the container.
	 */
	private void refreshGraph() {
	    ((ProfileViewGraph)getView().findViewById(R.id.profgraph)).postInvalidate();
		if (profileLayout!=null) profileLayout.requestLayout();
	}
	
	/**
	 * Rebuilds the graph data before invalidating it; does nothing until the view exists.
	 */
	public void refreshViews() {
		if(getView()!=null) {
			ProfileViewGraph graph=(ProfileViewGraph)getView().findViewById(R.id.profgraph);
			if (graph!=null) {graph.rebuild();graph.invalidate();}
			ProfileViewMain main=(ProfileViewMain)getView().findViewById(R.id.profmain);
			if (main!=null) {main.invalidate();}
			
		}
	}
    @Override
    public void onPause() {
        super.onPause();
        View rootView = (View) getView().getParent();

		ProfileViewGraph profGraph=(ProfileViewGraph)getView().findViewById(R.id.profgraph);
		HorizontalScrollView profView=(HorizontalScrollView)getView().findViewById(R.id.profgraphscroll);
    	SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor editor=settings.edit();
		// The zoom and scroll offset are written back under data_ keys.
		editor.putInt("data_profzoom", profGraph.zoom);
		editor.putInt("data_profxpos", profView.getScrollX());
	    editor.putInt("prefprof_markerAx", (profileLayout.graph.markerA.isActive())?profileLayout.graph.markerA.position:-1);
	    editor.putInt("prefprof_markerBx", (profileLayout.graph.markerB.isActive())?profileLayout.graph.markerB.position:-1);
		editor.putBoolean("pref_infobartop",AppGlobals.infoBarTop);
		editor.putBoolean("pref_infobarbottom",AppGlobals.infoBarBottom);
		editor.putInt("pref_autostartact", 2);
        // commit writes synchronously, so the values are stored before AppContext is told the
        // fragment paused.
        editor.commit();
    	AppContext.getInstance().onFragmentPaused();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
		return null;
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only down and up are forwarded, always with 0 as the second argument; moves and other
		// actions are ignored.
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_DOWN:
			if (!AppGlobals.touchLocked) onTouchAction(event.getAction(),0);
			break;
		}
		// Returns false so the event is never consumed here.
		return false;
	}
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuHelper.getInstance().buildMenu(menu,MenuHelper.PROFILE_MENU);
    }
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
    	// Only the settings item is handled; any other id returns false so other handlers may take
    	// it.
    	switch (item.getItemId()) {
    	case R.string.menu_setting:{
    		Intent i = new Intent(getActivity(), Preferences.class);
    		// REORDER_TO_FRONT brings an existing Preferences activity forward instead of stacking
    		// a new one.
    		i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    		startActivity(i);
    		ret=true;
    		break;
    		}
    	}
    	return ret;
    }
	@Override
	public void setOptionsEnabled(boolean enabled) {
		super.setOptionsEnabled(enabled);
		// Enabling options also fires the onActivityReady hook, which is empty here.
		if (enabled) onActivityReady(getActivity());
	}
	public void onActivityReady(Activity activity) {
	}
}
