package app.dialogs;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;

/**
 * Thin wrapper that forwards every list call to the source adapter. It adds only its own filter,
 * which filters in the source adapter by filterMode.
 */
public class WrappedListAdapter<T> extends BaseDropDownAdapter<T>
{

    public WrappedListAdapter(OptionArrayAdapter<T> sourceAdapter,int filterMode)
    {
        this.sourceAdapter=sourceAdapter;
        this.filterMode=filterMode;
        sourceAdapter.registerObserver(this);

    }

    public OptionArrayAdapter<T> sourceAdapter;

    @Override
    public void setDropDownResource(int pos) {
        sourceAdapter.setDropDownResource(pos);
    }

    @Override
    public int getCount() {
        return sourceAdapter.getCount();
    }

    @Override
    public T getItem(int position) {
        return sourceAdapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return sourceAdapter.getItemId(position);
    }

    @Override
    public int getViewTypeCount() {
        return sourceAdapter.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        return sourceAdapter.getItemViewType(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return sourceAdapter.getView(position,convertView,parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
       return sourceAdapter.getDropDownView(position, convertView, parent);
    }

    public WrapperFilter filter;

    public int filterMode;

    public static OptionArrayAdapter getSourceAdapter(WrappedListAdapter adapter)
    {
        return adapter.sourceAdapter;

    }

    public static int getFilterMode(WrappedListAdapter adapter)
    {
        return adapter.filterMode;
    }

    // Delegates filtering to the source adapter's filter and refreshes this wrapper.
    public class WrapperFilter extends Filter {

        @Override
        public FilterResults performFiltering(CharSequence prefix) {

            FilterResults res;
            // The filtering work runs in the source's ItemFilter using this wrapper's mode. The
            // cast throws ClassCastException if the source returns any other Filter type.
            res=((OptionArrayAdapter.ItemFilter) getSourceAdapter(WrappedListAdapter.this).getFilter()).filterWithMode(getFilterMode(WrappedListAdapter.this),prefix);
            return res;
        }

        @Override
        public void publishResults(CharSequence constraint, FilterResults results) {

            ((OptionArrayAdapter.ItemFilter) getSourceAdapter(WrappedListAdapter.this).getFilter()).publishResults(constraint,results);

            // An empty result invalidates the list instead of refreshing it, so attached views
            // treat the data as gone.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }

        }



    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

   @Override
   public Filter getFilter() {
        // Created lazily and then reused, so every getFilter call returns the same Filter
        // instance.
        if (filter == null) {
            filter = new WrapperFilter();
        }
        return filter;
    }
}
