/*
 * Keeps a sorted, duplicate-free list of map scale values between 100 and 500000000, plus a
 * selected entry stored both as its position (index) and its value (current). The constructor
 * seeds a 1-2.5-5 series and selects 25000. next, previous and stepBy move along the list, and the
 * select methods jump to a value. The insert and remove methods shift index so it keeps pointing
 * at the selected value when entries below it change. fillAround and pruneAround add or drop
 * series values near a given scale.
 */
package app.map;

import java.util.Vector;

public class ScaleList {
    public Vector<Integer> values;
    public int current, index;

    public ScaleList(int minScale, int maxScale) {

        values = new Vector<>();

        // Starting at 250 with pos 1, the factors cycle 2, 2, 2.5, giving 250, 500, 1000, 2500,
        // 5000 and so on up to 250000000; 500000000 is then added separately.
        double[] deltas = {2.5d, 2d, 2d};
        int pos = 1, l = 250;
        while (l <= 250000000) {
            insertValue(l);
            l = (int) (l * deltas[pos++]);
            if (pos >= deltas.length) pos = 0;
        }
        insertValue(500000000);
        // current was 0 during the inserts, so index was never shifted; the scan below moves it to
        // the position of 25000.
        current = 25000;
        index = 0;
        while ((index < values.size()) && (values.get(index) != current)) index++;
    }

    public void add( int a) {
        insertValue(a);
    }

    public void remove( int a) {
        removeValue(a);
    }

    /**
     * Selects the stored value nearest to a and makes it current.
     */
    public void select( int a) {
        selectNearest(a, true);
    }

    /**
     * Picks the value closest to a, and on a tie the strict comparison keeps the lower one: 1750,
     * between 1000 and 2500, picks 1000. With raw false, only index moves.
     */
    public void selectNearest( int a, boolean raw) {
        long d = Integer.MAX_VALUE;
        int j = 0;
        for (int i = 0; i < values.size(); i++)
            if ((Math.abs(values.get(i) - a) < d)) {
                d = Math.abs(values.get(i) - a);
                j = i;
            }
        index = j;
        if (raw)
            current = values.get(j);
    }

    /**
     * Stepping past the end stays on the last value. On an empty list the get throws and is
     * caught, so current comes back unchanged.
     */
    public int next() {
        try {
            index++;
            if (index >= values.size()) index = values.size() - 1;
            current = values.get(index);
        } catch (ArrayIndexOutOfBoundsException ex) {
        }
        return current;
    }

    public int previous() {
        try {
            if (index > 0) index--;
            current = values.get(index);
        } catch (ArrayIndexOutOfBoundsException ex) {
        }
        return current;
    }

    /**
     * A negative d steps down; zero or a positive d steps up.
     */
    public int stepBy( int d) {
        if (d < 0) return previous();
        else return next();
    }

    public void insertValue( int a) {

        // Values outside 100..500000000 are ignored.
        if (a < 100) return;
        if (a > 500000000) return;
        int pos = 0;
        try {
            while ((pos < values.size()) && (values.get(pos) < a)) pos++;
        } catch (IndexOutOfBoundsException ex) {
        }
        if ((pos == values.size()) || (values.get(pos) != a)) {
            values.add(pos, a);
            // Inserting below the selected value moves it one place right, so index follows.
            if (a < current) index++;
        }
    }

    public void removeValue(int a) {
        for (int i = 0; i < values.size(); i++) {
            if (values.get(i) == a) {
                values.remove(i);
                // Removing a value below the selected one moves it left; index never drops below
                // 0.
                if (a < current)
                    if (index != 0) index--;
                break;
            }
        }
    }

    public void fillAround(int scale) {
        double[] deltas = {2.5f, 2f, 2f};
        int pos = 1, l = 250;
        while (l <= 500000000) {
            // Only series values from scale/6 to scale*12 are added; for 25000, that is 5000
            // through 250000.
            if ((l>=scale/6)&&(l<=scale*12))
                insertValue(l);
            l = (int) (l * deltas[pos++]);
            if (pos >= deltas.length) pos = 0;
        }
    }

    public void pruneAround(int scale) {

        int i = 0;
        while (i < values.size()) {
            // Removals go through removeValue so that index stays aligned. If a removal emptied
            // the tail, get(i) throws, and the loop ends because i equals the size.
            try {
                if ((values.get(i) >= scale / 6) && (values.get(i) <= scale * 12))
                    removeValue(values.get(i));

                // the value that moved into this index is checked again
                if ((values.get(i) >= scale / 6) && (values.get(i) <= scale * 12))
                    continue;
                i++;
            } catch (Exception ex) {
            }
        }

    }

    /**
     * Only an exact match selects; an absent value leaves the selection unchanged.
     */
    public void selectValue(int xScale) {
        for (int i=0; i<values.size(); i++)
            if (values.get(i) == xScale) {
                index = i;
                current = values.get(index);
                break;
            }
    }

    public void selectIndex(int i) {
        // An index at or past the end is ignored.
        if (i < values.size()) {
            current = values.get(i);
            index = i;
        }
    }

    public void removeRange( int a,  int b) {
        for (int i = 0; i < values.size(); i++) {
            try {
                if ((values.get(i) >= Math.min(a,b)) && (values.get(i) <= Math.max(a,b))) {
                    removeValue(values.get(i));
                    // Stepping back rechecks the value that moved into position i. The bounds are
                    // inclusive and may be given in either order.
                    i--;
                }
            } catch (Exception ex) {
            }
        }
    }

}
