package app.dive;

import android.content.Context;
import android.widget.ArrayAdapter;

public class SampleAdapter extends ArrayAdapter<String>  {
	public int manufacturerIndex;
	
	public SampleAdapter(Context context, int resource, int manufacturerIndex) {
		super(context, resource);
		this.manufacturerIndex = manufacturerIndex;
	}
	
	/**
	 * The count is the gap between the offsets of group manufacturerIndex and group
	 * manufacturerIndex+1, so positions needs an entry at manufacturerIndex+1. For example,
	 * offsets 4 and 9 give 5 items.
	 */
	@Override
	public int getCount() 
	{
	    int result = 0;
		result = LogbookState.getInstance().cache.models.get(manufacturerIndex+1).rank - 
				 LogbookState.getInstance().cache.models.get(manufacturerIndex).rank;
		
	    return result;
	}
	
	@Override
	public String getItem(int position)
	{
	    String result = "";
	    result = LogbookState.getInstance().cache.getModelNameAt(manufacturerIndex,position);
	    
	    return result;
	}

}
