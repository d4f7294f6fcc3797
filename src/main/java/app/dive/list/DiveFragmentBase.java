/*
 * Base for list fragments that show a RecyclerView and leave data loading, mode switching, scroll
 * saving and adding to subclasses. The lifecycle ties these together: onAttach stores the host
 * activity, onActivityCreated registers the fragment under its tag and installs a one-shot layout
 * listener, onPause saves the scroll position, and onResume restores it before reloading.
 * refreshAll wraps applyMode in the same save and restore pair. A subclass must assign recycler in
 * onCreateView, because onActivityCreated uses it without a null check.
 */
package app.dive.list;

import android.app.Activity;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.dialogs.DiveMenuHandler;
import app.dialogs.ActionModeManager;
import app.dialogs.MainScreenController;
import app.dive.LogbookState;
import app.dive.RefreshListener;
import app.dive.ScreenNavigator;
import app.dive.settings.AppSettings;

import com.brilalix.divemateusb.DiveCommonActivity;

public abstract class DiveFragmentBase extends Fragment implements RefreshListener {

    public DiveCommonActivity activity;
	/**
	 * Mode value that subclasses compare by exact equality, not by bit tests; GalmeDexFragment3
	 * replaces this default in its onCreate.
	 */
	public int menuMode = 0x00010000;
    public RecyclerView recycler;

	private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

	/**
	 * Toggled by the select-all menu entry in subclasses and reset by clearSelectAll.
	 */
	public boolean selectAll = false;

	/**
	 * Scratch builder reused for preference keys; each use first clears it with setLength(0).
	 */
	public StringBuilder textBuffer = new StringBuilder();

	abstract public void reloadData();

	abstract public void applyMode();
	
	public void clearSelectAll()
	{
		selectAll = false;
	}
	
	/**
	 * The position is saved before applyMode because applyMode may reload data and rebuild rows,
	 * which would lose the current scroll.
	 */
	public void refreshAll() {
		saveScrollPosition();
		applyMode();
		restoreScrollPosition(); 
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		AppSettings.setActivity((DiveCommonActivity) getActivity());
		setHasOptionsMenu(ScreenNavigator.getInstance().hasMainContent());
		// Registering under the fragment's tag lets the screen object find this fragment again.
		ScreenNavigator.getInstance().getScreen().registerFragment(this, getTag());
        // The listener is kept in a field so onDestroyView can remove the same instance from the
        // observer.
        recycler.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                                                                     @Override
                                                                     public void onGlobalLayout() {
                                                                         try {
                                                                             // The flag is cleared after one notification,
                                                                             // because notifyItemChanged causes another layout
                                                                             // pass that fires this listener again.
                                                                             if (MainScreenController.layoutReady) {
                                                                                 recycler.getAdapter().notifyItemChanged(0);
                                                                                 MainScreenController.layoutReady = false;
                                                                             }
                                                                         }
                                                                         catch (Exception e) {

                                                                         }
                                                                     }
                                                                 }
        );
        onViewsReady();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        LogbookState.getInstance().updateTitle();
        // The host must be a DiveCommonActivity, or this cast throws ClassCastException.
        this.activity=(DiveCommonActivity)activity;
        onAttachHook();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps its fields, such as adapters and menuMode, across
        // configuration changes, while its views are rebuilt.
        setRetainInstance(true);

    }

    @Override
	public boolean onContextItemSelected(MenuItem item) {
		return ActionModeManager.getInstance().onMenuItemSelected(item);
	}

    @Override
	public void onDestroy() {
		super.onDestroy();

	}

    @Override
    public void onDestroyView() {
        // Detaching the listener here stops the old view's observer from calling into the fragment
        // after the view is gone.
        if (recycler != null && layoutListener != null) {
            recycler.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        }
        layoutListener = null;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

	@Override
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPause() {
		super.onPause();
        // The subclass hook runs before the scroll position is saved.
        onPauseHook();
		saveScrollPosition();
	}
	
	@Override
	public void onPrepareOptionsMenu (Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Menu item visibility is decided centrally each time the menu is prepared.
		DiveMenuHandler.getInstance().updateMenuVisibility(menu);
	}	
	 
	@Override
	public void onResume() {
		super.onResume();
		// The scroll position is restored before reloadData, so reloadData in a subclass can
		// restore it again after refreshing.
		restoreScrollPosition();
		LogbookState.getInstance().updateTitle();
        onAttachHook();
		reloadData();
	}

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    abstract public void saveScrollPosition();
	
	abstract public void restoreScrollPosition();


    public void onPauseHook() {
    }
	
	public void onAttachHook() {
	}	

	public final void onViewsReady() {
	}

    /**
     * Returns whether the new entry was added.
     */
    public abstract boolean onAddDive(int id);


}
