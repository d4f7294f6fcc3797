/*
 * Abstract base for the list fragments that maps lifecycle callbacks onto the state hooks each
 * list mode implements. onAttach and onResume refresh AppContext and call initRecycler, onResume
 * also restores state and redraws through refreshView, and onPause saves UI state and then list
 * state. A subclass's saveState and restoreState therefore bracket every pause and resume.
 * onActivityCreated registers the fragment with the session under its tag and installs a layout
 * listener that calls the adapter's a_(0) once per LayoutFlags.resetPending request.
 */
package com.brilalix.divemateusb.view.list;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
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
import com.brilalix.divemateusb.DiveCommonActivity;
import com.brilalix.divemateusb.ListHost;
import com.brilalix.divemateusb.R;
import com.brilalix.divemateusb.view.ContextMenuHelper;
import com.brilalix.divemateusb.view.LayoutFlags;
import com.brilalix.divemateusb.view.MenuHelper;

/**
 * Base fragment for the recycler lists of the different list modes.
 */
public abstract class RecycListFragment extends Fragment implements ListHost {

    /**
     * Set in onAttach, so it is only valid while the fragment is attached.
     */
    protected DiveCommonActivity diveActivity;
    /**
     * Left null here; subclasses must assign it in onCreateView because onActivityCreated
     * dereferences it.
     */
    protected RecyclerView recyclerView;

    private boolean initialized = false;
    private int savedPosition = 0;
    // dive list mode by default
    protected int listMode = 65536;
    public boolean selectPending = false;
    /**
     * Inverted by the select-all menu item through setAllSelected(!allSelected); clearAllSelected
     * resets only this flag.
     */
    protected boolean allSelected = false;
    /**
     * Shared scratch buffer for preference keys, reset to length 0 before each key is appended.
     */
    protected StringBuilder keyBuilder = new StringBuilder();

    public void clearAllSelected() {
        allSelected = false;
    }

    /**
     * Returns no view; subclasses supply the layout and recyclerView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
    }

    /**
     * Refreshes the shared context and then caches the activity; the cast throws for a host that
     * is not a DiveCommonActivity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        AppContext.getInstance().update();
        diveActivity = (DiveCommonActivity) activity;
        initRecycler();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps fields such as listMode and the subclass adapters across
        // activity re-creation.
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Publishes the activity globally, and shows the options menu only when AppConfig says
        // menus are enabled.
        AppGlobals.setActivity((DiveCommonActivity) getActivity());
        setHasOptionsMenu(AppConfig.getInstance().isMenuEnabled());
        AppConfig.getInstance().getSession().registerFragment(this, getTag());
        // The listener fires on every layout pass but acts only while the static flag is set,
        // clearing it afterward so each request triggers one call. Any exception is swallowed,
        // such as the one from a missing adapter.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        try {
                            if (LayoutFlags.resetPending) {
                                recyclerView.getAdapter().a_(0);
                                LayoutFlags.resetPending = false;
                            }
                        } catch (Exception e) {
                        }
                    }
                });
        initLayout();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // restoreState runs before the context update and redraw. In the site list, refreshView
        // calls restoreState again when the fragment is visible.
        restoreState();
        AppContext.getInstance().update();
        initRecycler();
        refreshView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // UI state is saved before list state.
        saveUiState();
        saveState();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuHelper.getInstance().prepareMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Same routing as the site list without the edit items, settings and sort; the site list
        // overrides this method without calling it.
        boolean bRet = MenuHelper.getInstance().handleCommonItem(item);
        if (!bRet)
            switch (item.getItemId()) {
                case R.string.but_seldiver:
                    AppConfig.getInstance().switchList(1048576, true);
                    break;
                case R.string.menu_add_dive: {
                    Message msg = new Message();
                    msg.arg1 = 9710;
                    ((DiveCommonActivity) AppGlobals.activity).handler.sendMessage(msg);
                }
                break;
                case R.string.menu_toolsinfo:
                    AppConfig.getInstance().showTools(3);
                    break;
                case R.string.menu_expcol:
                    toggleExpandAll();
                    bRet = true;
                    break;
                case R.string.menu_selall:
                    setAllSelected(!allSelected);
                    break;
                case R.string.menu_add:
                    break;
                case R.string.menu_search:
                    getActivity().onSearchRequested();
                    break;
                default:
                    return false;
            }
        return true;
    }

    public void refreshAll() {
        // State is saved before applyMode reloads the data and restored afterward, so a full
        // refresh keeps the saved expansion and top row.
        saveState();
        applyMode();
        restoreState();
    }

    /**
     * Hooks each list mode implements; the lifecycle methods and menu routing above call them.
     */
    protected abstract void toggleExpandAll();

    public abstract void applyMode();

    public abstract void refreshView();

    public abstract void setAllSelected(boolean selectAll);

    public abstract void restoreState();

    public abstract void saveState();

    public abstract boolean addNewPlace(int index);

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context menu selections are passed entirely to ContextMenuHelper.
        return ContextMenuHelper.getInstance().onItemSelected(item);
    }

    /**
     * Runs from onAttach and onResume, and in the site list also from onCreate; it does nothing
     * here.
     */
    public void initRecycler() {
    }

    public void onRefreshRequested() {
    }

    /**
     * Called from onPause before saveState; empty here.
     */
    public void saveUiState() {
    }

    /**
     * Private and empty, run at the end of onActivityCreated.
     */
    private void initLayout() {
    }
}
