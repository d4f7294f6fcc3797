/*
 * Equipment list screen: a linear RecyclerView over the equipment store's items, grouped into rows
 * that expand and collapse. Expansion is tracked both in the adapter and in AppContext's
 * equipmentStore. saveState stores the top position and a ";key;key;" string of expanded group
 * keys in default preferences, with keys suffixed by the logbook id, and restoreState reads them
 * back. The a and b callbacks count expansions, update the store and save each change. Menu items
 * are passed to MenuHelper first, and addNewPlace adds store entries through an EquipmentSelector.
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
import com.brilalix.divemateusb.EquipmentSelector;
import com.brilalix.divemateusb.R;
import com.brilalix.divemateusb.view.GeneralDlgFragment;
import com.brilalix.divemateusb.view.MenuHelper;
import com.brilalix.divemateusb.view.Preferences;
import com.brilalix.divemateusb.view.equipment.EquipmentListAdapter;

public class DiveEquipmentRecycListFragment extends  RecycListFragment implements a_2.b_2 {
	  private EquipmentListAdapter adapter;
	
	  /**
	   * Incremented by a, decremented by b, set to the group count or 0 by toggleExpandAll, and
	   * reset to 0 by restoreState; initLayout treats zero as nothing expanded.
	   */
	  private int expandCounter = 0;
	  
	  /**
	   * toggleExpandAll expands everything when this is true and collapses everything otherwise.
	   */
	  public boolean initLayout(){
		  return expandCounter==0;
	  }

    public static DiveEquipmentRecycListFragment newInstance() {
    	DiveEquipmentRecycListFragment fragmentFirst = new DiveEquipmentRecycListFragment();
        return fragmentFirst;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Set before initRecycler. refreshView compares listMode with this same value to pick a
		// full reload.
		listMode = 524288;
        initRecycler();    	
    }
 

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View v = inflater.inflate(R.layout.galmedex_recyc_fragment, container, false); 
        recyclerView = (RecyclerView) v.findViewById(R.id.dives_recycler_view);   
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter is built over the equipment store's current items.
        adapter = new EquipmentListAdapter(getActivity(), AppContext.getInstance().equipmentStore.getItems());
        adapter.a(savedInstanceState);
        adapter.a(this);
        recyclerView.setAdapter(adapter);
	    return v;
	}	 
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		if (AppGlobals.screenSize<3)
			MenuHelper.getInstance().createMenu(menu, MenuHelper.equipmentMenuCompact);
		else
			MenuHelper.getInstance().createMenu(menu, MenuHelper.equipmentMenu);
	}
	 
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Common and list handlers get the item first; the switch below only sees items they did
		// not handle.
		boolean res = MenuHelper.getInstance().handleCommonItem(item);
		if (!res)
		 	res = MenuHelper.getInstance().handleListItem(item);		
		if (res){
			return true;
		}
		switch (item.getItemId()) {
		    case R.string.menu_add:
		    {
		    	// menu_add is consumed without any action and still returns true.
		    	break;
		    }
 		    case R.string.menu_add_dive:
		    {
		    	Message msg = new Message();
	    		msg.arg1 = 9710;
		    	((DiveCommonActivity)AppGlobals.activity).handler.sendMessage(msg);
				break;			     	     		
		    }
		    case R.string.menu_toolsinfo:
		    	AppConfig.getInstance().showPage(3);	    	
		    	break;
		    case R.string.menu_setting: {
				Intent i = new Intent(getActivity(), Preferences.class);
				// Brings an existing Preferences activity to the front instead of stacking a new
				// one.
				i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(i);
				break;
		    } 
		    case R.string.but_seldiver:
		    	AppConfig.getInstance().showMode(1048576, true); 
		    	break;
		    case R.string.menu_selall:
		    	setAllSelected(!allSelected);
		    	break;
		    case R.string.menu_expcol:
		    	toggleExpandAll();
		    	break;
		    case R.string.menu_search:
		    	getActivity().onSearchRequested();
		    	break;
		    default:
		    	return false;
		}
		return true;
	}	
	
    /**
     * Updates the adapter and the store together so the two views of expansion stay in step.
     */
    public void setRowExpanded(int row, boolean expand){
    	if (expand){
            adapter.h(row);    		
    	}else{	
            adapter.i(row);
    	}
        AppContext.getInstance().equipmentStore.setExpanded(row, expand);
    }	
    
    public void notifyAdapter(){
   	    adapter.f(); 
    }	
	
    /**
     * The data is reloaded before the list is refreshed, so the refresh sees the new store
     * contents.
     */
    @Override    
	public void applyMode(){
		// update data store	    	
		AppContext.getInstance().reloadData();
	  	// update list	  		
		refreshView();
		AppConfig.getInstance().updateViews();
	}		
	
    @Override
	public void refreshView(){
    	int lmode = listMode;
    	if (listMode==524288){
    		if (isVisible()){
    			adapter.reload();
    			restoreState();
    		}
    	}else{
    		if (isVisible()){
    		    notifyAdapter(); 	
    		}
    	}	
	}	

	@Override
	public void setAllSelected(boolean selected){
		allSelected = selected;
		// Sets each item's state, passes each item to the adapter, and then notifies once at the
		// end.
		for(com.b.a.b.a_2 item :  adapter.c()) {
			    item.a(allSelected);
     			adapter.c(item);
		}
		notifyAdapter();
	}  	
	
	@Override
	public void restoreState(){
	    	// Reset first so it reads zero even when there is no logbook and the method returns
	    	// early.
	    	expandCounter = 0;
    	if (AppContext.getInstance().logbook==null)
    		return;
	    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());	    	
	    	keyBuilder.setLength(0);
	    	keyBuilder.append("data_groupexpequip");
	    	keyBuilder.append(AppContext.getInstance().logbook.id);
	    	// With groups A, B and C and a saved ";A;C;", A and C are expanded and B is collapsed.
	    	// The delimiters keep key A from matching inside AB; the empty default collapses every
	    	// group.
	    	String rows = settings.getString(keyBuilder.toString(), "");
		    for (int i = 0;i<AppContext.getInstance().equipmentStore.getGroupCount();i++){
	    	    boolean exp = rows.contains(";"+AppContext.getInstance().equipmentStore.getGroupKey(i)+";");
	    	    setRowExpanded(i, exp);
		    }
	    	keyBuilder.setLength(0);
	    	keyBuilder.append("data_toprowequip");
	    	keyBuilder.append(AppContext.getInstance().logbook.id);
	    	int topPos = settings.getInt(keyBuilder.toString(), 0);	
	    	// The saved top position defaults to 0.
	    	recyclerView.a(topPos);			
	}	
	
    @Override
	public void saveState(){
    	// Saves nothing without an activity or a logbook, since both the preferences and the keys
    	// depend on them.
    	if (getActivity()==null || AppContext.getInstance().logbook==null)
    		return;
	    	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();	    
	    	keyBuilder.setLength(0);
	    	keyBuilder.append("data_toprowequip");
	    	keyBuilder.append(AppContext.getInstance().logbook.id);
	    	int topPos = ((LinearLayoutManager)recyclerView.getLayoutManager()).n();
	    	editor.putInt(keyBuilder.toString(), topPos);
	    	
	    	// Starts with ";" so that every key has a delimiter on both sides: groups A and C
	    	// expanded give ";A;C;", and none expanded gives ";".
	    	String value = ";";
	    	for (int i=0;i<AppContext.getInstance().equipmentStore.getGroupCount();i++){
	    		if (AppContext.getInstance().equipmentStore.isExpanded(i)){
	    			String key = AppContext.getInstance().equipmentStore.getGroupKey(i);
	    			value = value+key+";";	    			
	    		}
		    }
	    	keyBuilder.setLength(0);
	    	keyBuilder.append("data_groupexpequip");
	    	keyBuilder.append(AppContext.getInstance().logbook.id);
	    	editor.putString(keyBuilder.toString(), value);
	    	// commit stores the values before returning, which matters because a and b call this
	    	// on every change.
	    	editor.commit();	    	

	}	
	
	@Override
	public void a(int row){ 
    	expandCounter++;
    	
    	AppContext.getInstance().equipmentStore.setExpanded(row, true);
		if (row == adapter.c().size() -1){
			int n = adapter.c().get(row).a().size();
			int r = adapter.a() - n;
			try{
		    	recyclerView.c(r);
			}catch(Exception e){}
		}	 
		saveState();		
	}
	
	@Override
	public void b(int row){
    	// Undoes a's count and saves the collapsed state at once.
    	expandCounter--;
		AppContext.getInstance().equipmentStore.setExpanded(row, false);
		saveState();
	}	
    

 
    /**
     * Walks the groups until the next group's start passes the top row, adding the sizes of
     * expanded groups. With starts 0, 4, 10 and 15 and a top row of 12, only group 0 expanded
     * gives pos 4, i 2 and rOffset 2, so rr is 2+2+1+4=9. Each group before it adds one row, and
     * its own row adds the +1.
     */
    public void scrollToTopRow(){
		int rcnt = AppContext.getInstance().equipmentStore.getTopRow();
		
		int i=0;
		int pos = 0;
		// find the group containing the top row, counting rows of expanded groups before it
		while (!(AppContext.getInstance().equipmentStore.getGroupStart(i+1)>rcnt)){
			if (AppContext.getInstance().equipmentStore.isExpanded(i))
				pos = pos + AppContext.getInstance().equipmentStore.getGroupStart(i+1)-AppContext.getInstance().equipmentStore.getGroupStart(i);
			i++;
		}
		int rOffset = rcnt - AppContext.getInstance().equipmentStore.getGroupStart(i);
		// The target group is expanded so the computed row actually exists in the list.
		if (!AppContext.getInstance().equipmentStore.isExpanded(i)){
	        adapter.h(i);
	        AppContext.getInstance().equipmentStore.setExpanded(i, true);
		}
		int rr = rOffset + i + 1 + pos;
		
        LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
        int pos1 = llm.m();
        int pos2 = llm.o();

        // A target past the midpoint of the two layout positions is moved 2 rows further, and the
        // list scrolls only when the target lies outside them.
        if (rr>(pos1 + pos2)/2)
        	rr+=2;
        if (rr<=pos1 || rr>=pos2)
			try{
		    	recyclerView.c(rr);
			}catch(Exception e){}

	}
	
  
    
    @Override
    protected void toggleExpandAll(){
    	// Expands all when the counter says nothing is expanded, otherwise collapses all. Both the
    	// counter and the store are then set to match.
    	boolean expandAll = initLayout();
    	if (expandAll){
    		    adapter.h();
    		    expandCounter = AppContext.getInstance().equipmentStore.getGroupCount();
    	}else{
    		    adapter.i(); 
    		    expandCounter = 0;
    	}
    	AppContext.getInstance().equipmentStore.setAllExpanded(expandAll);
    	return;
    }  	

	@Override
	public boolean addNewPlace(int resid){
		 boolean ok = true;
		 EquipmentSelector equipmentSelector = new EquipmentSelector(AppContext.getInstance().logbook, true);
		 equipmentSelector.reset();
		 
		    if (resid==R.string.diveinfo_hint_computer){
			    	  equipmentSelector.selectComputer();
		    }else if (resid==R.string.tank){
			    	  equipmentSelector.selectTank();
		    }else if (resid==R.string.stat_weight){
			    	  equipmentSelector.selectWeight();
		    }else if (resid==R.string.equipment_set){
			    	  equipmentSelector.selectEquipmentSet();
			}
		    
			if (AppContext.getInstance().equipmentStore.canAdd(equipmentSelector)){		     
			    	  AppConfig.getInstance().getMainActivity().feedback.success();
					  AppContext.getInstance().equipmentStore.setFilter((String)null);
					  AppContext.getInstance().equipmentStore.add(equipmentSelector);
					  AppContext.getInstance().update();
					  AppConfig.getInstance().setMode(-2147483638, true, true);
					  AppConfig.getInstance().getMainActivity().refresh(true, true);
			}else{
					AppConfig.getInstance().getMainActivity().feedback.failure();
				    GeneralDlgFragment.newInstance(R.drawable.alert_dialog_icon, 
				    		R.string.dlg_limit, R.string.dlg_no_extension_pack)
				    		.show(getActivity().getSupportFragmentManager(), "GenerateDlgFragment");
				    return false; 
			}
		return ok;
	} 		
	
}
