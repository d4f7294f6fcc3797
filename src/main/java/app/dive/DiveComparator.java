/*
 * Orders dive records chronologically, comparing year, month, day, hour, minute and second in
 * turn. The direction factor flips the result, so 1 gives ascending order and -1 gives descending
 * order.
 */
package app.dive;

import java.util.Comparator;

public class DiveComparator implements Comparator<DiveRecord> {
	
	public int direction=1;
	
	public DiveComparator(int direction) { this.direction = direction;	}
	
	@Override	
    public int compare(DiveRecord dive1, DiveRecord dive2) {
		// Defaults to 1 (dive1 later) and only becomes 0 or -1 below. For example, 2020-05-01
		// against 2020-06-01 differs first in month, so the result is -1, which becomes 1 when
		// direction is -1.
		int ret = 1;
		if ((dive1.year   == dive2.year     ) &&
			(dive1.month  == dive2.month    ) &&
			(dive1.day    == dive2.day      ) &&
			(dive1.hour   == dive2.hour     ) &&
			(dive1.minute == dive2.minute   ) &&
			(dive1.second == dive2.second   )) {
			ret = 0;
		}
		else 
		if ((dive1.year   <  dive2.year     ) ||
			((dive1.year   == dive2.year    ) &&
			 ((dive1.month  <  dive2.month   ) ||
			  ((dive1.month  == dive2.month   ) &&
			   ((dive1.day    <  dive2.day     ) ||
			    ((dive1.day    == dive2.day     ) &&
			     ((dive1.hour   <  dive2.hour    ) ||
			      ((dive1.hour   == dive2.hour    ) &&
			       ((dive1.minute <  dive2.minute  ) ||
			        ((dive1.minute == dive2.minute  ) &&
			         (dive1.second <  dive2.second  )))))))))
			)) {
			ret = -1;
		}
		return (ret * direction);
	}


}
