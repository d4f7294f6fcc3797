/*
 * Shows either the diver list or the buddy list in a RecyclerView backed by DiverListAdapter, with
 * the mode taken from the "type" argument; 65536 selects divers and 262144 buddies, as selectAll
 * and addNewEntry show. Selection, new entries and contact import act on AppContext's divers or
 * buddies collections, and selection changes are counted in SelectionCounter per list. The top row
 * is saved to and restored from the default SharedPreferences under one key per list. onCreate
 * needs the argument bundle that newInstance sets, and onCreateView must run before anything uses
 * recyclerView or diverAdapter.
 */
package com.brilalix.divemateusb.view.list;

import android.Manifest;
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

import com.brilalix.app.AppGlobals;
import com.brilalix.divemateusb.AppConfig;
import com.brilalix.divemateusb.AppContext;
import com.brilalix.divemateusb.DiveCommonActivity;
import com.brilalix.divemateusb.DiveComputerSession;
import com.brilalix.divemateusb.R;
import com.brilalix.divemateusb.view.GeneralDlgFragment;
import com.brilalix.divemateusb.view.MenuHelper;
import com.brilalix.divemateusb.view.Preferences;
import com.brilalix.divemateusb.view.SelectionCounter;
import com.brilalix.divemateusb.view.adapter.DiverListAdapter;

public class DiverRecycListFragment extends RecycListFragment {

    private DiverListAdapter diverAdapter;
    /**
     * Initialised to false and not read by any method in this class.
     */
    private boolean selectionPending = false;

    /**
     * The list mode travels in the arguments bundle under "type" so onCreate can read it after the
     * fragment is recreated.
     */
    public static DiverRecycListFragment newInstance(int nListMode) {
        DiverRecycListFragment newFrag = new DiverRecycListFragment();
        Bundle args = new Bundle();
        args.putInt("type", nListMode);
        newFrag.setArguments(args);
        return newFrag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing "type" key falls back to 65536, the diver list.
        listMode = getArguments().getInt("type", 65536);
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
        // The second argument is true for every mode except 65536, so it is true for the buddy
        // list.
        diverAdapter = new DiverListAdapter(getActivity(), listMode != 65536);
        recyclerView.setAdapter(diverAdapter);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Inflate the menu; this adds items to the action bar if it is present.
        MenuHelper menuHelper = MenuHelper.getInstance();
        menuHelper.setupMenu(menu, AppGlobals.screenSize < 3 ? MenuHelper.DIVER_MENU_SMALL : MenuHelper.DIVER_MENU);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bRet = true;
        MenuHelper menuHelper = MenuHelper.getInstance();
        // MenuHelper handles items first; menu_expcol and menu_add are consumed without action,
        // and unknown ids return false.
        if (!menuHelper.handleItem(item)) {
            switch (item.getItemId()) {
                case R.string.but_seldiver:
                    AppConfig.getInstance().switchList(1048576, true);
                    break;
                case R.string.menu_search:
                    getActivity().onSearchRequested();
                    break;
                case R.string.menu_setting:
                    Intent intent = new Intent(getActivity(), Preferences.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                    break;
                case R.string.menu_expcol:
                    break;
                case R.string.menu_selall:
                    selectAll(!allSelected);
                    break;
                case R.string.menu_add:
                    break;
                case R.string.menu_add_dive:
                    Message msg = new Message();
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

    @Override
    public void setAllSelected(boolean bAllSelected) {

    }

    /**
     * applyMode, refreshView and selectAll all finish through this single adapter call.
     */
    public void initLayout() {
        diverAdapter.f();
    }

    @Override
    public void applyMode() {
        // 262144 loads buddies, and every mode not matched above, including 65536, falls through
        // to loading divers.
        if (listMode == 1048576)
            AppContext.getInstance().loadDives(this);
        else if (listMode == 131072)
            AppContext.getInstance().reloadLists();
        else if (listMode == 262144)
            AppContext.getInstance().loadBuddies();
        else
            AppContext.getInstance().loadDivers();
        initLayout();
        refreshView();
        AppConfig.getInstance().refreshUi();
    }

    @Override
    public void refreshView() {
        // In dive mode the saved top row is applied before the adapter call; the other modes make
        // only the adapter call, and neither runs while hidden.
        if (listMode == 1048576) {
            if (isVisible()) {
                restoreState();
                initLayout();
            }
        } else {
            if (isVisible())
                initLayout();
        }
    }


    @Override
    protected void toggleExpandAll() {
    }

    /**
     * The counter changes only for entries whose flag actually flips, so it keeps the number
     * selected: with 5 divers of which 2 are selected, selecting all adds 3 and clearing all
     * subtracts 5.
     */
    public void selectAll(boolean bAllSelected) {
        allSelected = bAllSelected;

        // Only 65536 uses the divers collection; any other mode works on buddies and counts under
        // 262144.
        if (listMode == 65536) {
            for (int i = 0; i < AppContext.getInstance().divers.size(); i++) {
                DiveComputerSession session = AppContext.getInstance().divers.get(i);
                if (allSelected && !session.selected)
                    SelectionCounter.getInstance().addCount(65536, 1);
                else if (!allSelected && session.selected)
                    SelectionCounter.getInstance().addCount(65536, -1);
                AppContext.getInstance().divers.get(i).selected = allSelected;
            }
        } else {
            for (int i = 0; i < AppContext.getInstance().buddies.size(); i++) {
                DiveComputerSession session = AppContext.getInstance().buddies.get(i);
                if (allSelected && !session.selected)
                    SelectionCounter.getInstance().addCount(262144, 1);
                else if (!allSelected && session.selected)
                    SelectionCounter.getInstance().addCount(262144, -1);
                AppContext.getInstance().buddies.get(i).selected = allSelected;
            }
        }
        initLayout();
    }

    /**
     * The target is the current entry's index; with first 10 and last 20, index 25 exceeds the
     * midpoint 15 and becomes 27 and is scrolled to, while index 12 stays and is left alone
     * because it lies between first and last.
     */
    public void scrollToCurrent() {
        int n = 0;
        if (listMode == 65536)
            n = AppContext.getInstance().divers.getCurrentIndex();
        else
            n = AppContext.getInstance().buddies.getCurrentIndex();

        n += 0;

        LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
        int first = layoutManager.m();
        int last = layoutManager.o();
        if (n > ((first+last) / 2))
            n += 2;

        if ((n <= first) || (n >= last)) {
            try {
                // Exceptions from recyclerView.c are swallowed so a stale index cannot end the
                // caller.
                recyclerView.c(n);
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public boolean addNewPlace(int nId) {
        boolean bRet = false;
        switch (nId) {
            case R.string.from_address_book:
                AppConfig.getInstance().getUi().fabMenu.collapse();
                // The buddy flag chooses both the permission request code and whether contacts are
                // imported as buddies; the import runs here only when checkPermission returns
                // true.
                boolean bBuddy = (listMode == 262144);
                if (((DiveCommonActivity)getActivity()).checkPermission(Manifest.permission.READ_CONTACTS, bBuddy ? 39218 : 39217))
                    ((DiveCommonActivity)getActivity()).importContacts(bBuddy);
            break;
            case R.string.fab_create_manual:
                    // Type 0 adds a diver and type 1 a buddy; on success the floating menu hides
                    // and the editor opens, and on refusal it only collapses, since addNewEntry
                    // has already shown the limit dialog.
                    bRet = listMode == 65536 ? addNewEntry(0) : addNewEntry(1);
                    if (bRet) {
                        AppConfig.getInstance().getUi().fabMenu.hide();
                        AppConfig.getInstance().openEditor(listMode == 65536 ? -2147483646 : -2147483640, true, true);
                    } else
                        AppConfig.getInstance().getUi().fabMenu.collapse();
            break;
        }
        return bRet;
    }

    @Override
    public void restoreState() {
        // The key depends only on the list, not on sort mode or diver, so each list keeps one
        // saved row, defaulting to 0.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        keyBuilder.setLength(0);
        if (listMode == 65536)
            keyBuilder.append("data_toprowdiver");
        else
            keyBuilder.append("data_toprowbuddy");
        int n = settings.getInt(keyBuilder.toString(), 0);
        recyclerView.a(n);
    }

    @Override
    public void saveState() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = settings.edit();
        keyBuilder.setLength(0);
        // Save top row
        keyBuilder.setLength(0);
        if (listMode == 65536)
            keyBuilder.append("data_toprowdiver");
        else
            keyBuilder.append("data_toprowbuddy");
        LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
        // Stored under the same key restoreState reads, and commit writes it synchronously.
        int row = layoutManager.n();
        editor.putInt(keyBuilder.toString(), row);
        editor.commit();
    }

    /**
     * Returns true only when the target collection's canAdd accepts the new session; the name
     * comes from the diver or buddy string and the note is empty.
     */
    public boolean addNewEntry(int nType) {
        boolean bRet = false;
        DiveComputerSession s = new DiveComputerSession();
        s.init();
        s.type = nType;
        if (nType == 0) {
            if (AppContext.getInstance().divers.canAdd(s)) {
                bRet = true;
                s.name = AppGlobals.mainActivity.getString(nType == 0 ? R.string.diver : R.string.txt_buddy);
                s.note = "";
                AppContext.getInstance().divers.add(s);
            } else {
                GeneralDlgFragment dlg = GeneralDlgFragment.newInstance(R.drawable.alert_dialog_icon, R.string.dlg_limit, R.string.dlg_no_extension_pack);
                dlg.show(getActivity().getSupportFragmentManager(), "GenerateDlgFragment");
            }
        } else {
            if (AppContext.getInstance().buddies.canAdd(s)) {
                bRet = true;
                s.name = AppGlobals.mainActivity.getString(nType == 0 ? R.string.diver : R.string.txt_buddy);
                s.note = "";
                AppContext.getInstance().buddies.add(s);
                // Only the buddies branch calls onBuddiesChanged after adding.
                AppContext.getInstance().onBuddiesChanged();
            } else {
                // A refused add shows the limit dialog and returns false, leaving both collections
                // unchanged.
                GeneralDlgFragment dlg = GeneralDlgFragment.newInstance(R.drawable.alert_dialog_icon, R.string.dlg_limit, R.string.dlg_no_extension_pack);
                dlg.show(getActivity().getSupportFragmentManager(), "GenerateDlgFragment");
            }
        }
        return bRet;
    }
}
