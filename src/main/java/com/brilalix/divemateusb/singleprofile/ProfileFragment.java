/*
 * Shows a single dive profile from an inflated layout, routing every activity lookup through
 * getHostActivity so a subclass can run the same logic on another fragment's view and activity.
 * onResume calls reloadSettings, which loads unit mode and info-bar flags into AppGlobals,
 * redraws, then calls onHostReady. onPause calls savePreferences, which stores zoom, scroll offset
 * and marker positions for the current zoom, plus the info-bar flags. The view fields are
 * null-checked at each use, so refreshing and saving skip any that are unset.
 */
package com.brilalix.divemateusb.singleprofile;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.brilalix.common.AppGlobals;
import com.brilalix.divemateusb.AppContext;
import com.brilalix.divemateusb.Dive;
import com.brilalix.divemateusb.R;
import com.brilalix.divemateusb.view.MenuHelper;
import com.brilalix.mapengine.GeoFragment;

public class ProfileFragment extends GeoFragment implements View.OnTouchListener {
	/**
	 * All preference and hook calls use this instead of getActivity, so an override redirects
	 * them.
	 */
	public FragmentActivity getHostActivity() {
		return getActivity();
	}
	protected static boolean initialized;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dl_profile_fragment_layout,
                container, false);
        return rootView;
    }
	@Override 
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
    }
	@Override
	public void onResume() {
	    super.onResume();
	    // Settings are reloaded and the views redrawn on every resume.
	    reloadSettings();
	}
	public void reloadSettings() {
	    View rootView = (View) getView().getParent();
	    SharedPreferences settings = PreferenceManager
	            .getDefaultSharedPreferences(getHostActivity());
	    AppGlobals.infoBarTop=settings.getBoolean("pref_infobartop", AppGlobals.infoBarTop);
	    // The bottom bar is forced to match the top bar.
	    AppGlobals.infoBarBottom=AppGlobals.infoBarTop;
	    // A non-numeric pref_unit value makes parseInt throw.
	    AppGlobals.unitMode=Integer.parseInt(settings.getString("pref_unit", "0"));
        refreshGraph();
	    refreshViews();
	    // The hook runs only after the redraw requests are issued.
	    onHostReady(getHostActivity());
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		AppContext.getInstance().onFragmentAttached();
	}
    public RelativeLayout layout;
    private ProfileViewGraph graphView;
    private ProfileViewMain mainView;
    private ProfileHorizontalScrollView scrollView;
    private Dive dive = null;
    /**
     * Starts true and is set back to true by resetDirty whenever the view is destroyed.
     */
    public boolean dirty = true;
    private ProfileState state = new ProfileState();

	/**
	 * postInvalidate allows the call from any thread; requestLayout re-measures the container.
	 */
	private void refreshGraph() {
    	if (graphView!=null) graphView.postInvalidate();
    	if (layout!=null) layout.requestLayout();		
	}
	/**
	 * Rebuilds the graph before invalidating it; does nothing without a view.
	 */
	public void refreshViews() {
		if(getView()!=null) {
		    if (graphView!=null) {
		        graphView.rebuild();
		        graphView.invalidate();
		    }
            if (mainView!=null) {
                mainView.invalidate();
            }
			
		}
	}
    @Override
    public void onPause() {
        super.onPause();
        savePreferences();
	}
    public void savePreferences() {
        View rootView = (View) getView().getParent();
    	SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(getHostActivity());
		SharedPreferences.Editor editor=settings.edit();
        if (graphView != null) {
            // Zoom is taken from the graph's profile paths.
            editor.putInt("data_profzoom", graphView.getProfilePaths().zoom);
        }
        if (scrollView != null) {
            editor.putInt("data_profxpos", scrollView.getScrollX());
        }
        // Markers are saved as floats converted for the current zoom, under keys ending in f; an
        // inactive marker is stored as -1.
        if (layout != null && graphView != null) {
            editor.putFloat("prefprof_markerAxf", (graphView.markerA.isActive()) ? graphView.markerA
                    .positionFor(graphView.getProfilePaths().zoom) : -1);
            editor.putFloat("prefprof_markerBxf", (graphView.markerB.isActive()) ? graphView.markerB
                    .positionFor(graphView.getProfilePaths().zoom) : -1);
        }
		editor.putBoolean("pref_infobartop",AppGlobals.infoBarTop);
		editor.putBoolean("pref_infobarbottom",AppGlobals.infoBarBottom);
		editor.putInt("pref_autostartact", 2);
        // commit is synchronous, so values are written before AppContext is notified.
        editor.commit();
		// Unlike onAttach, which always notifies AppContext, the pause notice is sent only when
		// layoutMode is 3 or more.
		if (AppGlobals.layoutMode>=3) AppContext.getInstance().onFragmentPaused();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }	
    @Override
	public void onDestroyView() {
    	super.onDestroyView();
    	resetDirty();
    }
    public void resetDirty() {
        dirty = true;
    }
    @Override
	public boolean onTouch(View v, MotionEvent event) {
        // Only down and up go to onTouchAction, with 0 as the second argument; returning false
        // leaves the event unconsumed.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_DOWN:
                if (!AppGlobals.touchLocked)
                    onTouchAction(event.getAction(), 0);
                break;
        }
        return false;
    }
	public static void clearStatic() {
	}
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuHelper.getInstance().buildMenu(menu,MenuHelper.PROFILE_MENU);
    }
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Item handling is delegated entirely to MenuHelper.
        return MenuHelper.getInstance().onMenuItemSelected(item);
    }
    @Override
	public void setOptionsEnabled(boolean enabled) {
		super.setOptionsEnabled(enabled);
		// Enabling options also fires onHostReady for the host activity.
		if (enabled) onHostReady(getHostActivity());
	}
	public void onHostReady(Activity activity) {}
}
