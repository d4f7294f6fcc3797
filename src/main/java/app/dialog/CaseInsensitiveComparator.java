package app.dialog;

import java.util.Comparator;

/**
 * Orders strings ignoring case. Null compares as less than any non-null string.
 */
public final class CaseInsensitiveComparator implements Comparator<String> {
    @Override
    public int compare(String x, String y) {
        if (x != null && y != null) {
            return x.compareToIgnoreCase(y);
        }
        if (x == y) {
            return 0;
        }
        return x == null ? -1 : 1;
     }
}
