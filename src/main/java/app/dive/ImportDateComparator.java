/*
 * Orders DiveRecords by importFlag first, then by year, month, day, hour, minute and second in
 * turn, with the first difference deciding. The final result is multiplied by order, so 1 gives
 * ascending order and -1 descending. Records that are equal in every field compare as 0.
 */
package app.dive;

import java.util.Comparator;

public class ImportDateComparator implements Comparator<DiveRecord> {
    /**
     * Any value other than 1 or -1 scales the result; 0 makes every pair compare equal.
     */
    public int order = 1;

    public ImportDateComparator(int order)
    {
        this.order = order;
    }

    public int compare(DiveRecord l, DiveRecord r) {
        int result = 0;

        if(l.importFlag > r.importFlag) result = 1;
        else if(l.importFlag < r.importFlag) result = -1;
        else {
            if(l.year == r.year && l.month == r.month && l.day == r.day &&
                    l.hour == r.hour && l.minute == r.minute && l.second == r.second)
            {
                result = 0;
            }
            else
            {
                if (l.year > r.year) result = 1;
                else if (l.year < r.year) result = -1;
                else {
                    if (l.month > r.month) result = 1;
                    else if (l.month < r.month) result = -1;
                    else {
                        if (l.day > r.day) result = 1;
                        else if (l.day < r.day) result = -1;
                        else {
                            if (l.hour > r.hour) result = 1;
                            else if (l.hour < r.hour) result = -1;
                            else {
                                if (l.minute > r.minute) result = 1;
                                else if (l.minute < r.minute) result = -1;
                                else {
                                    if (l.second > r.second) result = 1;
                                    else if (l.second < r.second) result = -1;
                                }
                            }
                        }
                    }
                }
            }
        }

        // With order -1, an earlier year gives -1 times -1 = 1, so newer records sort first.
        return result * order;
    }
}
