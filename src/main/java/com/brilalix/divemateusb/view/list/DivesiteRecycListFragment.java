/*
 * Shows dive places in a RecyclerView, either grouped through groupAdapter or as a flat list
 * through siteAdapter. Which groups are open is kept in three places together: the adapter, the
 * shared expansion state in AppContext, and default SharedPreferences. a() and b() adjust
 * expandDepth, update the shared expansion state and persist it at once, while restoreState reads
 * the saved keys back and reapplies them group by group. Menu items go to MenuHelper first and
 * reach the local switch only when it does not claim them, and the base class calls restoreState
 * on resume and saveState on pause.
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
import com.brilalix.common.AppGlobals;
import com.brilalix.divemateusb.AppConfig;
import com.brilalix.divemateusb.AppContext;
import com.brilalix.divemateusb.DiveCommonActivity;
import com.brilalix.divemateusb.GroupExpansionState;
import com.brilalix.divemateusb.Place;
import com.brilalix.divemateusb.R;
import com.brilalix.divemateusb.view.GeneralDlgFragment;
import com.brilalix.divemateusb.view.MenuHelper;
import com.brilalix.divemateusb.view.PlaceSortFragment;
import com.brilalix.divemateusb.view.Preferences;
import com.brilalix.divemateusb.view.adapter.PlaceListAdapter;

/**
 * This fragment shows the dive places list.
 */
public class DivesiteRecycListFragment extends RecycListFragment implements a_2.b_2 {
    public static boolean showAllSites = false;

    /**
     * groupAdapter is built over places.getItems() and is the adapter attached at first;
     * siteAdapter is built over allPlaces.getItems() and is only attached by switchAdapter(true).
     */
    private PlaceListAdapter groupAdapter;
    private PlaceListAdapter siteAdapter;

    // number of currently expanded groups
    private int expandDepth = 0;

    /**
     * toggleExpandAll uses this to pick a direction: zero open groups means the next toggle
     * expands everything.
     */
    public boolean isAllCollapsed() {
        return (expandDepth == 0);
    }

    public static DivesiteRecycListFragment newInstance() {
        DivesiteRecycListFragment f = new DivesiteRecycListFragment();
        return f;
    }

    /**
     * super.onCreate runs first so the base can retain the instance; listMode must hold the site
     * mode before applyMode and refreshView run, since both branch on it.
     */
    @Override
    public void onCreate(Bundle savedstate) {
        super.onCreate(savedstate);
        // dive site list mode
        listMode = 131072;
        initRecycler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.galmedex_recyc_fragment, container, false);
        // recyclerView has to be assigned here because the base onActivityCreated attaches a
        // layout listener to it.
        recyclerView = (RecyclerView) v.findViewById(R.id.dives_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Only groupAdapter receives the saved instance state; siteAdapter is given 0 in place of
        // an empty-list message. Both adapters receive this fragment through a(this).
        groupAdapter = new PlaceListAdapter(this.getActivity(), AppContext.getInstance().places.getItems(),
                R.string.empty_divesite_list);
        groupAdapter.a(savedInstanceState);
        groupAdapter.a(this);
        recyclerView.setAdapter(groupAdapter);

        siteAdapter = new PlaceListAdapter(this.getActivity(),
                AppContext.getInstance().allPlaces.getItems(), 0);
        siteAdapter.a(this);

        return v;
    }

    /**
     * A true argument attaches and reloads the flat site adapter; false reattaches the grouped
     * adapter and notifies it through refreshList, which acts on whichever adapter is attached.
     */
    public void switchAdapter(boolean listByGroup) {
        if (listByGroup) {
            recyclerView.setAdapter(siteAdapter);
            siteAdapter.reload();
        } else {
            recyclerView.setAdapter(groupAdapter);
            refreshList();
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // License levels below 3 get the basic menu, 3 and above the full one.
        MenuHelper.getInstance().setupMenu(menu,
                (AppGlobals.licenseLevel < 3) ?
                        MenuHelper.MENU_BASIC : MenuHelper.MENU_FULL);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Edit items are tried first, then common items. Every matched case in the switch,
        // including the empty menu_add case, reports the item as handled.
        boolean bRet = MenuHelper.getInstance().handleEditItem(item);
        if (!bRet) {
            bRet = MenuHelper.getInstance().handleCommonItem(item);
        }
        if (!bRet)
            switch (item.getItemId()) {
                case R.string.but_seldiver:
                    AppConfig.getInstance().switchList(1048576, true);
                    break;
                case R.string.menu_add_dive: {
                    Message msg = new Message();
                    // The request is posted to the current activity's handler rather than handled
                    // here, with the code carried in arg1.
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
                case R.string.menu_setting: {
                    Intent i = new Intent(getActivity(), Preferences.class);
                    // REORDER_TO_FRONT brings an existing Preferences activity forward instead of
                    // stacking a new one.
                    i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(i);
                    }
                    break;
                case R.string.menu_search:
                    getActivity().onSearchRequested();
                    break;
                case R.string.menu_sort: {
                    PlaceSortFragment f = PlaceSortFragment.newInstance(
                            R.layout.dlg_sortdives, R.string.dlg_sortby);
                    f.show(getActivity().getSupportFragmentManager(),
                            "PlaceSortFragment");
                    }
                    break;
                default:
                    return false;
            }
        return true;
    }


    /**
     * Updates the adapter and the shared expansion state together but leaves expandDepth as it is;
     * restoreState, which calls this for every group, zeroes expandDepth first.
     */
    public void setGroupExpanded(final int groupPosition, final boolean expand) {
        if (expand) {
            groupAdapter.h(groupPosition);
        } else {
            groupAdapter.i(groupPosition);
        }
        AppContext.getInstance().getExpansionState().setExpanded(groupPosition, expand);
    }


    public void refreshList() {
        recyclerView.getAdapter().f();
    }


    /**
     * The site adapter's data is reloaded before h() is called on it.
     */
    public void refreshSites() {
        siteAdapter.reload();
        siteAdapter.h();
    }

    /**
     * Loads the data set matching listMode: 1048576 loads divers with this fragment passed along,
     * the site mode loads places, and any other value loads dives. It then redraws and tells
     * AppConfig the list changed.
     */
    @Override
    public void applyMode() {
        if (listMode == 1048576) {
            AppContext.getInstance().loadDivers(this);
        } else if (listMode == 131072) {
            AppContext.getInstance().loadPlaces();
        } else {
            AppContext.getInstance().loadDives();
        }
        refreshView();
        AppConfig.getInstance().onListChanged();
    }

    /**
     * Does nothing while the fragment is not visible. In site mode the group adapter is reloaded,
     * and restoreState then reapplies the saved open groups and top row.
     */
    @Override
    public void refreshView() {
        int muff = listMode;
        if (listMode == 131072) {
            if (isVisible()) {
                groupAdapter.reload();
                restoreState();
            }
        } else {
            if (isVisible()) {
                refreshList();
            }
        }
    }

    @Override
    public void setAllSelected(boolean selectAll) {
        allSelected = selectAll;
        for (com.b.a.b.a_2 g : groupAdapter.c()) {
            g.a(allSelected);
            groupAdapter.updateGroup(g);
        }
        refreshList();
    }

    @Override
    public void restoreState() {
        // Starts from zero open groups and sets every group open or closed from the saved key
        // string, so any group missing from it ends up closed.
        expandDepth = 0;
        SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(getActivity());
        StringBuilder sb = keyBuilder;
        sb.setLength(0);
        sb.append("data_groupexpplace");
        // keys of the expanded groups, separated and enclosed by ';'
        String open = data.getString(sb.toString(), "");
        for (int i = 0; i < AppContext.getInstance().places.getGroupCount(); i++) {
            // Wrapping the key in ';' matches whole keys only: in the saved string ";1;12;" a
            // group with key 2 is not matched, although "2" alone is a substring.
            if (open.contains(";" + AppContext.getInstance().places.getGroupKey(i) + ";")) {
                setGroupExpanded(i, true);
            } else {
                setGroupExpanded(i, false);
            }
        }
        sb.setLength(0);
        sb.append("data_toprowplace");
        // Falls back to row 0 when nothing was saved; otherwise it is the value saveState wrote
        // from the layout manager's n().
        int n = data.getInt(sb.toString(), 0);
        recyclerView.a(n);
    }


    @Override
    public void saveState() {
        // Preferences need a Context, so nothing is written while the fragment is detached.
        if (getActivity() == null) return;
        SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor edit = data.edit();
        StringBuilder sb = keyBuilder;
        sb.setLength(0);
        sb.append("data_toprowplace");
        int n = ((LinearLayoutManager) recyclerView.getLayoutManager()).n();
        edit.putInt(sb.toString(), n);
        // Built as ';' followed by each open group's key and a ';', for example ";A;C;" when
        // groups A and C are open and ";" when none are. This is the form restoreState searches.
        String expans = ";";
        for (int i = 0; i < AppContext.getInstance().places.getGroupCount(); i++) {
            if (AppContext.getInstance().places.isGroupExpanded(i)) {
                expans += (AppContext.getInstance().places.getGroupKey(i) + ";");
            }
        }
        sb.setLength(0);
        sb.append("data_groupexpplace");
        edit.putString(sb.toString(), expans);
        // commit writes synchronously, so the state is stored before the method returns.
        edit.commit();
    }


    /**
     * Counts one more open group, marks it open in the shared state and persists at once. For the
     * last group, recyclerView.c receives groupAdapter.a() minus the size of that group's a()
     * list, for example 20 − 4 = 16. Any exception from that call is dropped, so saveState still
     * runs.
     */
    @Override
    public void a(int groupPosition) {
        expandDepth++;
        AppContext.getInstance().getExpansionState().setExpanded(groupPosition, true);
        if (groupPosition == groupAdapter.c().size() - 1) {
            int n = groupAdapter.c().get(groupPosition).a().size();
            n = groupAdapter.a() - n;
            try {
                recyclerView.c(n);
            } catch (Exception e) {
                // ignored
            }
        }
        saveState();
    }


    /**
     * Mirror of a(): counts one fewer open group, marks it closed in the shared state and persists
     * at once.
     */
    @Override
    public void b(int groupPosition) {
        expandDepth--;
        AppContext.getInstance().getExpansionState().setExpanded(groupPosition, false);
        saveState();
    }

    /**
     * Walks the groups until the next group's start passes the selected index, opens the found
     * group if it is closed, and turns the index into a row that counts header rows. Example:
     * groups start at 0, 3, 5 and 9, group 0 is open, group 1 is closed, and the selected index is
     * 6. Group 0 adds 3 child rows, group 1 adds none, and group 2 stops the walk with offset 1.
     * The row is 1 + 3 + 3 = 7.
     */
    public void scrollToSelected() {
        GroupExpansionState st = AppContext.getInstance().getExpansionState();
        int target = st.getSelectedIndex();
        int group = 0;
        // rows of the expanded groups before the current group
        int childRows = 0;
        while (true) {
            int next = group + 1;
            if (st.getGroupStart(next) > target) {
                int offset = target - st.getGroupStart(group);
                // check if group should be expanded
                if (!st.isExpanded(group)) {
                    this.groupAdapter.h(group);
                    st.setExpanded(group, true);
                }
                // one header row per group up to this one plus the child rows before
                int row = offset + next + childRows;
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int firstVisible = layoutManager.m();
                int lastVisible = layoutManager.o();
                // A row past the midpoint of the range from m() to o() is moved two further.
                if (row > (firstVisible + lastVisible)/2) {
                    row = row + 2;
                }
                // recyclerView.c is called only when the row lies on or outside that range, and
                // any exception it throws is ignored.
                if (row <= firstVisible || row >= lastVisible) {
                    try {
                        recyclerView.c(row);
                    } catch (Exception e) {
                        // ignored
                    }
                }
                return;
            }
            if (st.isExpanded(group)) {
                childRows = childRows + st.getGroupStart(next) - st.getGroupStart(group);
            }
            group = next;
        }
    }

    @Override
    protected void toggleExpandAll() {
        boolean expand = isAllCollapsed();
        if (expand) {
            groupAdapter.h();
        } else {
            groupAdapter.i();
            expandDepth = 0;
        }
        AppContext.getInstance().getExpansionState().setAllExpanded(expand);
    }

    @Override
    public boolean addNewPlace(int index) {

        Place p = new Place();
        p.setNew();
        if (!AppContext.getInstance().places.canAdd(p)) {
            GeneralDlgFragment f = GeneralDlgFragment.newInstance(
                    R.drawable.alert_dialog_icon,
                    R.string.dlg_limit, R.string.dlg_no_extension_pack);
            f.show(getActivity().getSupportFragmentManager(),
                    "GenerateDlgFragment");
            return false;
        }
        if (!AppConfig.getInstance().getSession().saving &&
                AppConfig.getInstance().getSession().autoSave && AppConfig.getInstance().canSave()) {
            AppConfig.getInstance().save();
        }
        AppContext.getInstance().places.add(p);
        AppContext.getInstance().update();

        AppConfig.getInstance().showView(-2147483642, true, true);
        return true;
    }
}
