/*
 * Describes an indexed list. Callers read getCount and then ask for each index's display values,
 * and they can read and overwrite an int flag value kept per item.
 */
package app.dialogs;

/**
 * Interface for lists.
 */

public interface ListDataSource {
    int getCount();

    CharSequence getItemLabel(int index);

    String getItemText(int index);

    String getItemTitle(int index);

    int getItemIcon(int index);

    int getItemColor(int index);

    String getItemSubtitle(int index);

    public int getItemFlags(int index);

    public void setItemFlags(int index, int flags);
}
