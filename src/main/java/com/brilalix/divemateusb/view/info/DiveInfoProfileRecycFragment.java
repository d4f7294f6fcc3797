/*
 * Shows a dive's info or profile page as a RecyclerView in a fragment that is kept across
 * configuration changes. In onActivityCreated it registers with the main activity, shares the info
 * pager's scroll listener, and takes its adapter by finding itself among the pager's three
 * fragments. setDataAdapter then builds a staggered grid with the adapter's column count. A global
 * layout listener refreshes the adapter when LayoutFlags asks for it and shows a one-time hint on
 * the menu. animateAlpha fades the list and reports the end through the ProfileCallback stored in
 * a field. Menu items are shown or hidden from AppConfig state.
 */
package com.brilalix.divemateusb.view.info;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.brilalix.common.AppGlobals;
import com.brilalix.divemateusb.AppConfig;
import com.brilalix.divemateusb.AppContext;
import com.brilalix.divemateusb.R;
import com.brilalix.divemateusb.view.LayoutFlags;
import com.brilalix.divemateusb.view.MenuHelper;
import com.brilalix.divemateusb.view.rows.ExpandableRowAdapter;

public class  DiveInfoProfileRecycFragment extends Fragment {

	/**
	 * Static, so every instance shares it; it is loaded from preferences in onActivityCreated and
	 * cleared once the hint is shown, and the stored false keeps the hint from coming back.
	 */
	static private boolean tapTargetActivateDiver = false;
	private RecyclerView recyclerView;
	/**
	 * Lets restoreSelection pass its checks once per view: restoreSelection clears it and
	 * onDestroyView sets it again, so a rebuilt view loads again.
	 */
	private boolean needsLoad = true;
	/**
	 * Width recorded by configureLayout; -1 until the first configuration.
	 */
	private int lastWidth = -1;

	public RecyclerView getRecyclerView(){
		return recyclerView;
	}
	
    public static DiveInfoProfileRecycFragment newInstance() {
    	DiveInfoProfileRecycFragment fragmentFirst = new DiveInfoProfileRecycFragment();
        return fragmentFirst;
    }    

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Keeps this instance across configuration changes, so fields such as needsLoad survive
        // while only the view is rebuilt.
        setRetainInstance(true);
    } 
	
	public void scrollToPosition(int position){
		try{
			// Any exception is swallowed, so a call before onActivityCreated has set recyclerView
			// does nothing.
			recyclerView.c(position);
		}catch(Exception e){} 
	}
	
	public void scrollToOffset(int pos){
		try{
			// Scrolls by the gap between the wanted and the current offset: with a target of 500
			// and a current offset of 320 it scrolls down 180, and with a target of 100 it scrolls
			// up 220.
			recyclerView.scrollBy(0, pos - recyclerView.computeVerticalScrollOffset());
		}catch(Exception e){}
	}
	
    /**
     * Requires onActivityCreated to have run first, since recyclerView is only set there and this
     * call has no guard.
     */
    public int getScrollOffset(){
    	return recyclerView.computeVerticalScrollOffset();
    }	
    
    /**
     * Does nothing while the fragment has no view; showing the list first gives restoreSelection
     * its chance to run.
     */
    public void setListVisible(boolean visible) {
        if (getView() != null) {
            if (visible) {
            	restoreSelection();
            }
            recyclerView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
    
    /**
     * Only restores the selection when asked to scroll; otherwise it does nothing.
     */
    public void refreshIfVisible(boolean scroll) {
        if (getView() != null) {
            if (scroll) {
            	restoreSelection();
            }
         }
    }	

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.diveinfo_recyc, container, false);
    }  
    
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Defaults to true, so the hint is wanted until showActivateDiverTapTarget stores false.
        tapTargetActivateDiver = PreferenceManager.getDefaultSharedPreferences(AppGlobals.activity).getBoolean("pref_taptarget_activate_diver", true);
        AppConfig.getInstance().getMainActivity().registerFragment(this, getTag());
        setHasOptionsMenu(AppConfig.getInstance().isOptionsMenuEnabled());
        // getView is non-null here because onCreateView returned the inflated layout.
        recyclerView = (RecyclerView)getView().findViewById(R.id.diveinfo_recycler_view); 
        recyclerView.setHasFixedSize(false);
        // Runs after every layout pass. needsRefresh is cleared only after the adapter call
        // succeeds, so while the adapter is still null the exception skips the clearing and a
        // later pass tries again.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				try{
			        if (LayoutFlags.needsRefresh){
			        	recyclerView.getAdapter().a_(0);
			        	LayoutFlags.needsRefresh = false;
			        }
				}catch(Exception e){}
		        // Checked on each layout pass until the hint has been shown, which covers passes
		        // where the menu item view does not exist yet.
		        if (tapTargetActivateDiver){
		        	showActivateDiverTapTarget();
		        }        
			}}); 
        // Uses the pager's single scroll listener, so all pages report scrolling to the same
        // object.
        recyclerView.setOnScrollListener(AppConfig.getInstance().getMainActivity().infoPager.scrollListener);

        // attach the adapter that belongs to this fragment's page
        for (int r=0;r<3;r++){
        	// Matches by identity, so a fragment that is not in the pager's array gets no adapter
        	// here.
        	if (AppConfig.getInstance().getMainActivity().infoPager.fragments[r] == this){
        		setDataAdapter(AppConfig.getInstance().getMainActivity().infoPager.adapterSet.adapters[r], false);
        	}
        }
	}
    
    /**
     * The bottom padding equals the bottom bar's height only when not fullscreen, the bar is
     * visible and the config uses bottom padding; otherwise the padding is zero.
     */
    public void updatePadding(){ 	
   	 if (!AppConfig.getInstance().getMainActivity().fullscreen && AppConfig.getInstance().getMainActivity().bottomBarVisible && AppConfig.getInstance().usesBottomPadding()){   		 
   	     recyclerView.setPadding(0, 0, 0, AppConfig.getInstance().getMainActivity().bottomBarHeight);
   	 }else{
   	     recyclerView.setPadding(0, 0, 0, 0);
   	 }
    }
    
    /**
     * Returns without storing anything when the activity or the menu item view is missing, so the
     * flag stays set and a later layout pass retries.
     */
    private void showActivateDiverTapTarget(){
    	if (AppConfig.getInstance().getMainActivity() == null)
    		return;
        View v = AppConfig.getInstance().getMainActivity().findMenuItemView(R.string.menu_activate_diver); 
        if (v==null)
        	return;
    	AppConfig.getInstance().getMainActivity().showTapTarget(v, R.drawable.ic_check_white_48dp, R.string.taptarget_activatediver, R.string.taptarget_activatediver_text);
    	// Written with commit, which stores the value before returning.
    	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(AppGlobals.activity).edit();
    	editor.putBoolean("pref_taptarget_activate_diver", false);
    	editor.commit();
    	tapTargetActivateDiver = false;
    }
	
	 /**
	  * The layout manager is rebuilt on every call. pos forces setAdapter even when the same
	  * adapter is already set; onActivityCreated passes false, so an adapter that is already in
	  * place is not set again.
	  */
	 public void setDataAdapter(ExpandableRowAdapter mAdapter, boolean pos) {    
		    if (recyclerView==null || mAdapter == null)
		    	return;
		    (mAdapter.getLayoutHelper()).attach(recyclerView);    
			configureLayout(mAdapter, mAdapter.getColumnCount(), true);	
		    // The empty statement is the branch that skips setAdapter.
		    if (recyclerView.getAdapter()==mAdapter && !pos);
		    else
		    	recyclerView.setAdapter(mAdapter);
	}  
	 
	/**
	 * With pos true it installs a new vertical staggered grid with col spans. An exception from
	 * setLayoutManager is swallowed.
	 */
	private void configureLayout(ExpandableRowAdapter mAdapter, int col, boolean pos) {
		if (pos){	
			StaggeredGridLayoutManager lm = new StaggeredGridLayoutManager(col, StaggeredGridLayoutManager.VERTICAL);
			lm.d(false);
            lm.f(2);
            lm.c(true);
            try{
            	recyclerView.setLayoutManager(lm);
            }catch(Exception e){}
		}
		lastWidth = recyclerView.getWidth();
	}	
	 
	/**
	 * Passes only once per view, and only while the profile or info page is shown.
	 */
	private void restoreSelection(){
		if (!needsLoad || getView()==null)
			return;
		
		if (!AppConfig.getInstance().getMainActivity().isProfileShown() && !AppConfig.getInstance().getMainActivity().isInfoShown())
			return;

		// Cleared before the parsing below, so a failing parse does not let this run again.
		needsLoad = false;
		int pos = AppConfig.getInstance().getMainActivity().selectedDive;

        // page index is the part of the fragment tag after the last ':'
        final int i = Integer.parseInt(getTag().substring(getTag().lastIndexOf(':')+1));	
		  
	}
	
	/**
	 * Only the end of an animation is acted on; a cancelled fade does not notify the callback.
	 */
	private Animator.AnimatorListener fadeListener = new Animator.AnimatorListener() {
		
		@Override
		public void onAnimationStart(Animator arg0) {
		}
		
		@Override
		public void onAnimationRepeat(Animator arg0) {
		}
		
		@Override
		public void onAnimationEnd(Animator arg0) {
			profileCallback.onFadeFinished();
		}
		
		@Override
		public void onAnimationCancel(Animator arg0) {
		}
	};	
	
	/**
	 * The fade lasts 200 ms and does not repeat. forward fades in from alpha 0 to 1, otherwise
	 * from 1 to 0.
	 */
	public void animateAlpha(ProfileCallback callback, int mode, int count, boolean forward){
		// The callback is stored before starting because the shared listener reads this field. A
		// second call before the first fade ends replaces it, and both fades then report to the
		// newer callback.
		profileCallback = callback;
		ObjectAnimator fadeAnim;
		if (forward)
            fadeAnim = ObjectAnimator.ofFloat(recyclerView, "alpha", new float[] {0.0F, 1.0F });
		else
            fadeAnim = ObjectAnimator.ofFloat(recyclerView, "alpha", new float[] {1.0F, 0.0F });
        fadeAnim.setRepeatCount(0);
        fadeAnim.setDuration(200);
        fadeAnim.addListener(fadeListener);  
        fadeAnim.start();	   	
	}	
	
	private ProfileCallback profileCallback;
	
	@Override
	public void onResume(){
		super.onResume();

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	    // Updates AppContext whenever the fragment is attached to an activity.
	    AppContext.getInstance().update();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Screen size values below 3 get the compact profile menu.
		if (AppGlobals.screenSize<3)
			MenuHelper.getInstance().createMenu(menu, MenuHelper.profileMenuCompact);
		else
			MenuHelper.getInstance().createMenu(menu, MenuHelper.profileMenu);
	}	
	
	@Override
	public void onPrepareOptionsMenu (Menu menu){
		super.onPrepareOptionsMenu(menu);
 		// Only items that belong to the profile menu are changed. Activate diver needs
 		// canActivateDiver and no editing; save shows only while editing; share and edit dives
 		// need not restricted, not locked and not editing; any other item needs not locked and not
 		// editing.
 		try{
			for (int i=0;i<menu.size();i++){
				MenuItem item = menu.getItem(i);
				if (MenuHelper.getInstance().belongsTo(item, MenuHelper.profileMenu)){
					if (item.getItemId()==R.string.menu_activate_diver)
	 			    	item.setVisible(AppConfig.getInstance().canActivateDiver() && !AppConfig.getInstance().isEditing());
					else if (item.getItemId()==R.string.save_info)   	
	 			    	item.setVisible(AppConfig.getInstance().isEditing());
					else if (item.getItemId()==R.string.menu_share)   	
	 			    	item.setVisible(!AppConfig.getInstance().isRestricted() && !AppConfig.getInstance().isLocked() && !AppConfig.getInstance().isEditing());
					else if (item.getItemId()==R.string.menu_edit_dives)   	
	 			    	item.setVisible(!AppConfig.getInstance().isRestricted() && !AppConfig.getInstance().isEditing() && !AppConfig.getInstance().isLocked());
					else
						item.setVisible(!AppConfig.getInstance().isLocked() && !AppConfig.getInstance().isEditing());					
				}
			}
		}catch(Exception e){}
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	 	return MenuHelper.getInstance().handleItem(item);
	}	
	
	@Override
	public void onPause(){
		super.onPause();
	}
	@Override
	public void onDestroyView(){
		super.onDestroyView();
		// Lets restoreSelection pass its checks again for the next view of this retained instance.
		needsLoad = true;
	}

}
