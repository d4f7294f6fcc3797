/*
 * Puts entries whose path contains "Signature" before those without it; all other pairs, including
 * null entries, compare equal and keep their relative order under a stable sort.
 */
package app.dive;

import java.util.Comparator;

public class SignatureComparator implements Comparator<Entry> {
    public int compare(Entry left, Entry right) {

        if(left != null && right != null)
        {
            if(left.path.contains("Signature") && !right.path.contains("Signature"))
            {
                return -1;
            }
            else if(!left.path.contains("Signature") && right.path.contains("Signature"))
            {
                return 1;
            }
        }
        return 0;
    }
}
