/*
 * Abstract base for list adapters that are also filterable, adding a setter that subclasses
 * implement for the drop-down layout resource.
 */
package app.dialogs;

import android.widget.BaseAdapter;
import android.widget.Filterable;

/**
 * Base class for filterable drop-down adapters.
 */
public abstract class BaseDropDownAdapter<T> extends BaseAdapter implements Filterable {

    public abstract void setDropDownResource(int resource);

    @Override
    public void notifyDataSetChanged() {

        super.notifyDataSetChanged();
    }
}
