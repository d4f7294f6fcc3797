package app.dive;

import androidx.recyclerview.widget.RecyclerView;

import b.b.a.b.a_2;

import com.brilalix.divemateusb.Place;

import java.util.ArrayList;
import java.util.List;

public class PlaceGroup implements a_2  	{	
	public List<Place> places;
	public int level=0;
	public boolean selected=false;
	public boolean expanded=false;
	public String name;
	public RecyclerView.b0 holder; 
	/**
	 * A named group at a nesting level that starts empty and collapsed. a() returns the list
	 * itself, so callers' changes to it show up here.
	 */
	public PlaceGroup(String n, int l) {
		name = n;
		level = l;
		places = new ArrayList<Place>();
	}
	
    @Override
    public List<Place> a() {
        return places;
    }

	@Override
	public boolean b() {
		return false;
	}

	@Override
	public boolean c() {
		return expanded;
	}

	@Override
	public void a(boolean expanded) {
		this.expanded = expanded;
	}
}
