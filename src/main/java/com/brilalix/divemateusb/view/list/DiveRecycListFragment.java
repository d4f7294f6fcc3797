/*
 * Shows the dive list in a RecyclerView through two GalmeDexAdapter instances, one over
 * AppContext's dive groups and one over its other groups, and setBuddyMode swaps which of them is
 * attached. Menu items and floating-button actions are routed to MenuHelper, AppConfig, dialogs or
 * a message to the main activity's handler. Group expansion is mirrored into AppContext's group
 * state and persisted, with the top row, in the default SharedPreferences under keys built from
 * the sort mode and the current diver's name, so restoreState and saveState must build identical
 * keys. onCreateView must run before anything that touches recyclerView or the adapters.
 */
package com.brilalix.divemateusb.view.list;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.b.a.a.a_2;
import com.brilalix.app.AppGlobals;
import com.brilalix.divemateusb.AppConfig;
import com.brilalix.divemateusb.AppContext;
import com.brilalix.divemateusb.DiveCommonActivity;
import com.brilalix.divemateusb.R;
import com.brilalix.divemateusb.view.DiveSortFragment;
import com.brilalix.divemateusb.view.LayoutFlags;
import com.brilalix.divemateusb.view.MenuHelper;
import com.brilalix.divemateusb.view.Preferences;
import com.brilalix.divemateusb.view.adapter.GalmeDexAdapter;

public class DiveRecycListFragment extends RecycListFragment implements a_2.b_2 {
    /**
     * Built over the dive groups with an empty-list message; this is the adapter that initLayout
     * returns, even while otherAdapter is attached.
     */
    private GalmeDexAdapter diveAdapter;
    /**
     * Built over the other groups with 0 instead of an empty-list string, and attached only while
     * setBuddyMode(true) is in effect.
     */
    private GalmeDexAdapter otherAdapter;

    public GalmeDexAdapter initLayout() {
        return diveAdapter;
    }


    public static DiveRecycListFragment newInstance() {
        return new DiveRecycListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // dive list mode
        listMode = 1048576;
        initRecycler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.galmedex_recyc_fragment, container, false);

        // recycler view
        recyclerView = (RecyclerView) rootView.findViewById(R.id.dives_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        diveAdapter = new GalmeDexAdapter(getActivity(), AppContext.getInstance().diveGroups.getGroups(), R.string.empty_dive_list);
        // The saved instance state goes only to diveAdapter; otherAdapter is rebuilt fresh each
        // time.
        diveAdapter.a(savedInstanceState);
        diveAdapter.a(this);
        recyclerView.setAdapter(diveAdapter);
        // Created alongside diveAdapter so setBuddyMode can swap adapters without rebuilding the
        // view.
        otherAdapter = new GalmeDexAdapter(getActivity(), AppContext.getInstance().otherGroups.getGroups(), 0);
        otherAdapter.a(this);
        return rootView;
    }

    /**
     * Leaving buddy mode refreshes through refreshAdapter, which acts on whatever is attached at
     * that moment, so the adapter is set first.
     */
    public void setBuddyMode(boolean bIsBuddyMode) {
        if (bIsBuddyMode) {
            recyclerView.setAdapter(otherAdapter);
            otherAdapter.reloadGroups();
        } else {
            recyclerView.setAdapter(diveAdapter);
            refreshAdapter();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Inflate the menu; this adds items to the action bar if it is present.
        MenuHelper menuHelper = MenuHelper.getInstance();
        // Screen size classes below 3 get the small variant of the dive menu.
        menuHelper.setupMenu(menu, AppGlobals.screenSize < 3 ? MenuHelper.DIVE_MENU_SMALL : MenuHelper.DIVE_MENU);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Called on every menu preparation, but showTapTarget acts only while its state is still
        // pending.
        showTapTarget();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bRet = true;
        MenuHelper menuHelper = MenuHelper.getInstance();
        // MenuHelper gets the item first; the switch only sees items it declined, and the default
        // case returns false so the framework keeps dispatching.
        if (!menuHelper.handleItem(item)) {
            switch (item.getItemId()) {
                case R.string.but_seldiver:
                    AppConfig.getInstance().switchList(1048576, true);
                    break;
                case R.string.menu_setting:
                    Intent intent = new Intent(getActivity(), Preferences.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                    break;
                case R.string.menu_sort:
                    DiveSortFragment dlg = DiveSortFragment.newInstance(R.layout.dlg_sortdives, R.string.dlg_sortby);
                    dlg.show(getActivity().getSupportFragmentManager(), "DiveSortFragment");
                    break;
                case R.string.menu_expcol:
                    toggleExpandAll();
                    break;
                case R.string.menu_selall:
                    // Inverts the current selection flag, so repeated taps alternate between
                    // select all and select none.
                    setAllSelected(!allSelected);
                    break;
                case R.string.menu_search:
                    getActivity().onSearchRequested();
                    break;
                case R.string.menu_add:
                    break;
                case R.string.menu_add_dive:
                    Message msg = new Message();
                    // The same arg1 value is posted from addNewPlace for the manual-dive button,
                    // so both entries reach the same branch of the activity's handler.
                    msg.arg1 = 9710;
                    ((DiveCommonActivity) AppGlobals.mainActivity).handler.sendMessage(msg);
                    break;
                case R.string.menu_toolsinfo:
                    AppConfig.getInstance().openPage(3);
                    break;
                default:
                    bRet = false;
                    break;
            }
        }
        return bRet;
    }

    /**
     * Updates the adapter and AppContext's group state together; restoreState depends on both
     * being set for each group index.
     */
    public void setGroupExpanded(int groupPosition, boolean bExpanded) {
        if (bExpanded) {
            diveAdapter.h(groupPosition);
        } else {
            diveAdapter.i(groupPosition);
        }
        AppContext.getInstance().getGroupState().setExpanded(groupPosition, bExpanded);
    }

    public void refreshAdapter() {
        // Acts on the currently attached adapter, so in buddy mode this refreshes otherAdapter
        // rather than diveAdapter.
        recyclerView.getAdapter().f();
    }

    public void refreshOtherAdapter() {
        otherAdapter.reloadGroups();
        otherAdapter.h();
    }

    @Override
    public void applyMode() {
        // Loads data for the current mode first, then refreshes this view, then the surrounding
        // UI.
        if (listMode == 1048576)
            AppContext.getInstance().loadDives(this);
        else if (listMode == 131072)
            AppContext.getInstance().reloadLists();
        else
            AppContext.getInstance().loadDivers();
        refreshView();
        AppConfig.getInstance().refreshUi();
    }

    @Override
    public void refreshView() {
        // Nothing happens while the fragment is hidden; in dive mode the groups are reloaded and
        // restoreState then reapplies saved expansion and top row to them.
        if (listMode == 1048576) {
            if (isVisible()) {
                diveAdapter.reloadGroups();
                restoreState();
            }
        } else {
            if (isVisible())
                refreshAdapter();
        }
    }

    @Override
    public void setAllSelected(boolean bAllSelected) {
        allSelected = bAllSelected;
        // Walks diveAdapter's groups whatever adapter is attached, refreshing each group, then
        // refreshes the attached adapter once at the end.
        for (com.b.a.b.a_2 group : diveAdapter.c()) {
            group.a(allSelected);
            diveAdapter.refreshGroup(group);
        }
        refreshAdapter();
    }

    @Override
    public void restoreState() {
        // The expansion key is "data_groupexp" followed by the sort mode and diver name, e.g. sort
        // mode 2 and diver "X" give "data_groupexp2X".
        if ((listMode == 1048576) && AppContext.getInstance().currentDiver != null) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Restore expanded groups
            keyBuilder.setLength(0);
            keyBuilder.append("data_groupexp");
            keyBuilder.append(AppContext.getInstance().diveGroups.getSortMode());
            keyBuilder.append(AppContext.getInstance().currentDiver.name);
            String buf = settings.getString(keyBuilder.toString(), "");
            for (int i = 0; i < AppContext.getInstance().diveGroups.getGroupCount(); i++) {
                // Keys are matched with surrounding semicolons so key "1" does not match inside
                // ";11;"; with no saved string the default "" collapses every group.
                setGroupExpanded(i, buf.contains(";" + AppContext.getInstance().diveGroups.getGroupKey(i) + ";"));
            }
            // Restore top row
            keyBuilder.setLength(0);
            keyBuilder.append("data_toprow");
            keyBuilder.append(AppContext.getInstance().diveGroups.getSortMode());
            keyBuilder.append(AppContext.getInstance().currentDiver.name);
            // Falls back to 0 when no top row was saved for this sort mode and diver.
            int pos = settings.getInt(keyBuilder.toString(), 0);

            recyclerView.a(pos);
        }
    }

    @Override
    public void saveState() {
        // getActivity is needed for the preferences, and the diver name is part of both keys, so
        // nothing is saved without both.
        if ((listMode == 1048576) && (getActivity() != null) && (AppContext.getInstance().currentDiver != null)) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = settings.edit();
            keyBuilder.setLength(0);
            keyBuilder.append("data_toprow");
            keyBuilder.append(AppContext.getInstance().diveGroups.getSortMode());
            keyBuilder.append(AppContext.getInstance().currentDiver.name);
            LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
            // The row from the layout manager is stored under the same "data_toprow" key that
            // restoreState reads.
            int row = layoutManager.n();
            editor.putInt(keyBuilder.toString(), row);
            // Save expanded groups
            String buf = ";";
            for (int i = 0; i < AppContext.getInstance().diveGroups.getGroupCount(); i++) {
                if (AppContext.getInstance().diveGroups.isGroupExpanded(i))
                    buf += (AppContext.getInstance().diveGroups.getGroupKey(i) + ";");
            }
            keyBuilder.setLength(0);
            keyBuilder.append("data_groupexp");
            keyBuilder.append(AppContext.getInstance().diveGroups.getSortMode());
            keyBuilder.append(AppContext.getInstance().currentDiver.name);
            editor.putString(keyBuilder.toString(), buf);

            // commit writes synchronously, so the state is stored before the next callback can
            // call saveState again.
            editor.commit();
        }
    }


    // Called by the adapter when a group has been expanded
    @Override
    public void a(int groupPosition) {
        // For the last group, pos is diveAdapter.a() minus the size of that group's list, e.g. 40
        // and 5 give 35; any exception from recyclerView.c is swallowed so expansion still
        // completes and is saved.
        AppContext.getInstance().getGroupState().setExpanded(groupPosition, true);
        // See if it is the last group
        if (groupPosition == diveAdapter.c().size()-1) {
            int size = diveAdapter.c().get(groupPosition).a().size();
            int pos = diveAdapter.a()-size;
            try {
                recyclerView.c(pos);
            } catch (Exception ignored) {}
        }
        saveState();
    }

    // Called by the adapter when a group has been collapsed
    @Override
    public void b(int groupPosition) {
        // Mirrors the collapse into group state and persists it right away, as the expand callback
        // does.
        AppContext.getInstance().getGroupState().setExpanded(groupPosition, false);
        saveState();
    }

    /**
     * Converts the current row, counted across all groups' children, into an adapter position:
     * e.g. groups starting at 0, 3 and 8, row 5, group 0 expanded: the loop adds 3 and stops at
     * n=1, row becomes 2, and top = 3 + (1+1+2) = 7.
     */
    public void scrollToCurrentDay() {
        System.currentTimeMillis();

        int row = AppContext.getInstance().getGroupState().getCurrentRow();
        int top = 0;
        int n = 0;
        // Advances n while the next group starts at or before row; only expanded groups add their
        // child count to top, since collapsed children take no positions.
        while (AppContext.getInstance().getGroupState().getGroupStart(n+1) <= row) {
            if (AppContext.getInstance().getGroupState().isExpanded(n)) {
                top += AppContext.getInstance().getGroupState().getGroupStart(n + 1) - AppContext.getInstance().getGroupState().getGroupStart(n);
            }
            n++;
        }
        row -= AppContext.getInstance().getGroupState().getGroupStart(n);
        // The target group is expanded if needed so the computed position exists in the list.
        if (!AppContext.getInstance().getGroupState().isExpanded(n)) {
            diveAdapter.h(n);
            AppContext.getInstance().getGroupState().setExpanded(n, true);
        }
        // n+1 counts one header for each group up to and including n, plus the row's offset inside
        // its group.
        top += (n+1+row);

        LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
        int first = layoutManager.m();
        int last = layoutManager.o();
        // With first 10 and last 20, a target of 17 exceeds the midpoint 15 and becomes 19; the
        // scroll is issued only when the target is at or beyond first or last.
        if (top > ((first+last) / 2))
            top += 2;

        if ((top <= first) || (top >= last)) {
            try {
                recyclerView.c(top);
            } catch (Exception ignored) {}
        }
    }

    @Override
    protected void toggleExpandAll() {
        // The adapter decides whether this toggle expands or collapses, and the same choice is
        // copied to the shared group state.
        boolean expand = initLayout().shouldExpandAll();
        if (expand)
            diveAdapter.h();
        else
            diveAdapter.i();
        AppContext.getInstance().getGroupState().setAllExpanded(expand);
    }

    public void showTapTarget() {
        // The state moves to shown before the delayed post, so further menu preparations do not
        // schedule it again.
        if (LayoutFlags.tapTargetState == LayoutFlags.TAP_TARGET_PENDING) {
            LayoutFlags.tapTargetState = LayoutFlags.TAP_TARGET_SHOWN;
            final View anchor = AppConfig.getInstance().getUi().getToolbarView(1);
            Runnable showNext = new Runnable() {
                @Override
                public void run() {
                    diveAdapter.showTapTarget(anchor, R.drawable.ic_hamburger, R.string.taptarget_mainmenu, R.string.taptarget_mainmenu_text);
                }
            };
            // The 800 ms delay is in milliseconds and runs on the toolbar anchor view.
            anchor.postDelayed(showNext, 800);
        }
    }

    @Override
    public boolean addNewPlace(int nId) {
        // Each branch collapses or hides the floating menu before starting its action.
        boolean bRet = false;
        switch (nId) {
            case R.string.menu_usbdownload:
            {
                // download dives
                AppConfig.getInstance().getUi().fabMenu.collapse();
                AppConfig.getInstance().openPage(2);
             }
             break;
             case R.string.fab_dropbox:
             {
                 AppConfig.getInstance().getUi().fabMenu.collapse();
                 ((DiveCommonActivity)getActivity()).onDropbox(null);
             }
             break;
            case R.string.fab_gdrive:
             {
                 AppConfig.getInstance().getUi().fabMenu.collapse();
                 ((DiveCommonActivity)getActivity()).onGoogleDrive(null);
             }
             break;
            case R.string.menu_import:
             {
                 AppConfig.getInstance().getUi().fabMenu.collapse();
                 ((DiveCommonActivity)getActivity()).onFileImport(null);
             }
             break;
            case R.string.fab_manual:
             {
                 // open dive dlg
                 if ((AppContext.getInstance().currentDiver == null) || (AppContext.getInstance().currentDiver.type != 0))
                     AppConfig.getInstance().getUi().fabMenu.collapse();
                 else
                     AppConfig.getInstance().getUi().fabMenu.hide();
                 Message msg = new Message();
                 msg.arg1 = 9710;
                 ((DiveCommonActivity) getActivity()).handler.sendMessage(msg);
             }
             break;
        }
        return bRet;
    }
}
