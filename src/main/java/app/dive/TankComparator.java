/*
 * Orders tanks by ascending count. Equal counts, or a null on either side, compare as 0.
 */
package app.dive;

import java.util.Comparator;

public class TankComparator implements Comparator<TankInfo> {
    @Override
    public int compare(TankInfo firstTank, TankInfo secondTank) {
        if (firstTank != null && secondTank !=null) {
            if (firstTank.count < secondTank.count)
                return -1;
            else if (firstTank.count > secondTank.count)
                return 1;
        }
        return 0;
    }
}
