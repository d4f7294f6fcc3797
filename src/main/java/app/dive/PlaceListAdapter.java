/*
 * Feeds a string list from the shared LogbookState equipment list, showing only items whose
 * typeCode is 11. Position 0 is an empty entry, and position n maps to the (n-1)th such item,
 * counted in list order.
 */
package app.dive;

import android.content.Context;
import android.widget.ArrayAdapter;

public class PlaceListAdapter extends ArrayAdapter<String> {
	
	public PlaceListAdapter(Context context, int resource) {
		super(context, resource);
	}
	
	// One extra entry for the empty selection at index 0
	@Override
	public int getCount() 
	{
	    int result = 1;
		// For example, a list of three items where two have typeCode 11 gives a count of 3.
		for (int i=0; i<LogbookState.getInstance().equipmentList.count(); i++) {
			if (LogbookState.getInstance().equipmentList.getAt(i).typeCode == 11) {
				result++;
			}
		}
		
	    return result;
	}
	
	/**
	 * index counts only typeCode 11 items, so index 0 is the first of them. Returns null when
	 * fewer than index+1 such items exist.
	 */
	public EquipmentItem getTypedItem(int index) {
		EquipmentItem place;
		int n=0;
		for (int i=0; i<LogbookState.getInstance().equipmentList.count(); i++) 
		{
			place = LogbookState.getInstance().equipmentList.getAt(i);
			if (place.typeCode == 11) {
				if (index==n) {
					return place;
				}
				n++;
			}
		}
		return null;
	}

	
	@Override
	public String getItem(int index)
	{
	    String result = "";
	    if (index==0) {
	    	return ("");
	    }
	    // Shifts past the empty entry, so getItem(1) returns the first matching item's
	    // displayName, and an index past the end returns "".
	    EquipmentItem item = getTypedItem(index-1);
	    if (item!=null) {
	    	result = item.displayName;
	    }
	    return result;
	}
	
}
