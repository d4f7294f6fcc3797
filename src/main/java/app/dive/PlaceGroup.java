/*
 * A named, levelled group of places that an expandable list shows as one section. Its selection
 * state, as seen through the EquipmentSet interface, is the expanded flag.
 */
package app.dive;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.expandable.EquipmentSet;

import com.brilalix.divemateusb.Place;

import java.util.ArrayList;
import java.util.List;

public class PlaceGroup implements EquipmentSet  	{	
	public List<Place> places;
	public int level=0;
	public boolean selected=false;
	public boolean expanded=false;
	public String name;
	public RecyclerView.ViewHolder holder; 
	public PlaceGroup(String n, int l) {
		name = n;
		level = l;
		places = new ArrayList<Place>();
	}
	
    @Override
    public List<Place> getItems() {
        // Returns the live list, so changes the caller makes to it change the group.
        return places;
    }

	@Override
	public boolean isInitiallyExpanded() {
		return false;
	}

	@Override
	public boolean isSelected() {
		// Reads expanded, not selected; the selected field is not used by these interface methods.
		return expanded;
	}

	@Override
	public void setSelected(boolean expanded) {
		this.expanded = expanded;
	}
}
