package app.dialog;

import java.util.Comparator;

/**
 * Orders strings ignoring case. Null on either side compares as less.
 */
public final class CaseInsensitiveComparator implements Comparator<String> {
    @Override
    public int compare(String x, String y) {
        if (x != null && y != null) {
            return x.compareToIgnoreCase(y);
        }
        return -1;
     }
}
