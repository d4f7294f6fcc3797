package app.dive;

import android.content.Context;
import android.widget.ArrayAdapter;

public class SampleAdapter extends ArrayAdapter<String>  {
	public int i;
	
	public SampleAdapter(Context context, int resource, int i1) {
		super(context, resource);
		i = i1;
	}
	
	/**
	 * The count is the gap between the offsets of group i and group i+1, so positions needs an
	 * entry at i+1. For example, offsets 4 and 9 give 5 items.
	 */
	@Override
	public int getCount() 
	{
	    int result = 0;
		result = LogbookState.getInstance().cache.models.get(i+1).rank - 
				 LogbookState.getInstance().cache.models.get(i).rank;
		
	    return result;
	}
	
	@Override
	public String getItem(int position)
	{
	    String result = "";
	    result = LogbookState.getInstance().cache.getModelNameAt(i,position);
	    
	    return result;
	}

}
