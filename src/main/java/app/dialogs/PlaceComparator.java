/*
 * Orders places by site name, ignoring case. Negative ids go first in id order, and null or empty
 * names go after named ones, so "" against "Reef" gives 1.
 */
package app.dialogs;

import com.brilalix.divemateusb.Place;

import java.util.Comparator;

public class PlaceComparator implements Comparator<Place> 
{
	@Override
	public int compare(Place arg0, Place arg1) 
	{
		if(arg0==null || arg1==null)
    		return -1;
    	if(arg0.id<0 || arg1.id<0)
    	{
    		if(arg0.id<arg1.id) return -1;
    		return 1;
    	}
		int cmp = 0;
		if(arg0.site==null)
		{
			if(arg1.site!=null)
				cmp=(arg1.site.equals("") ? 0 : 1);
		}
		else if(arg1.site==null)
			cmp=(arg0.site.equals("") ? 0 : -1);
		else
		{
			cmp=arg0.site.compareToIgnoreCase(arg1.site);
			if(cmp>0 && arg1.site.equals(""))
				cmp=-1;
			else if(cmp<0 && arg0.site.equals(""))
				cmp=1;
		}
		return cmp;
	}
}
