/*
 * Adapts a list of items, optionally preceded by fixed Place header rows, to list and drop-down
 * views, and filters them by case-insensitive substring. items is the list the views display, and
 * originalItems is the full copy the filter reads; both are guarded by lock because Android runs
 * performFiltering on a worker thread. When places is set, the first places.length positions are
 * header rows with their own view types and styling. The filter always keeps these headers in
 * front, and when there are more than four, the last one shows the match count.
 * notifyDataSetChanged also forwards to registered WrappedListAdapter observers.
 */
package app.dialogs;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import com.brilalix.divemateusb.Place;
import com.brilalix.divemateusb.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

public class OptionArrayAdapter<T> extends BaseDropDownAdapter<T> {

    /**
     * Rows currently shown; publishResults replaces this list with each filter result.
     */
    public List<T> items;
    public int dropDownResource;
    public final Object lock = new Object();
    /**
     * Full list the filter searches; initialize creates it as a copy of items, so later edits land
     * here and not in the caller's list.
     */
    public ArrayList<T> originalItems;
    /**
     * Returned by getItemId for every position.
     */
    public int itemId;
    /**
     * Always 0 from both constructors, so createViewFromResource treats the whole row view as the
     * TextView.
     */
    public int textViewId = 0;
    public LayoutInflater inflater;
    /**
     * Checked by the edit methods before they notify; notifyDataSetChanged sets it back to true.
     */
    public boolean notifyOnChange = true;
    public ItemFilter filter;
    /**
     * Typeface of the first inflated label; it is restored on plain rows because a recycled view
     * may have been styled as a header.
     */
    public Typeface typeface = null;
    public Vector<WrappedListAdapter<T>> observers = new Vector<>();
    public boolean styleHeaders = false;
    /**
     * The list view that was last given header styling, so divider and scrollbar settings are
     * applied once per list.
     */
    public ListView lastListView = null;
    /**
     * Header rows that occupy the first positions; null when the adapter has none.
     */
    public Place[] places = null;

    public class ViewHolder {
        public TextView label;
        public TextView subtitle;
    }

    /**
     * Uses objects itself as the displayed list and copies it as the original list; this adapter
     * has no header places.
     */
    public OptionArrayAdapter(Context context, int resource, List<T> objects, int id,
            boolean styleColumns) {
        initialize(context, resource, 0, objects);
        itemId = id;
        styleHeaders = styleColumns;
        places = null;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Starts with no items and the given header places; entries are added later through the edit
     * methods.
     */
    public OptionArrayAdapter(Context context, int resource, int id, boolean styleColumns,
            Place[] p) {
        initialize(context, resource, 0, new ArrayList<T>());
        itemId = id;
        styleHeaders = styleColumns;
        places = p;
        inflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return items == null ? 0 : items.size();
    }

    public int getOriginalCount() {
        return originalItems == null ? 0 : originalItems.size();
    }

    /**
     * position indexes the filtered list, not originalItems.
     */
    public T getItem(int position) {
        return items.get(position);
    }

    public T getOriginalItem(int position) {
        return originalItems.get(position);
    }

    public void registerObserver(WrappedListAdapter<T> ad) {
        observers.add(ad);
    }

    @Override
    public long getItemId(int position) {
        return itemId;
    }

    /**
     * Positions inside places are headers. With four or fewer places, all of them are type 2; with
     * more, the last is type 1 and the rest are type 2. Later positions are type 0, so with 5
     * places rows 0 to 3 are type 2, row 4 is type 1 and row 5 onward is type 0.
     */
    public int getItemViewType(int pos) {
        if (places != null && pos < places.length) {
            return places.length <= 4 || pos != (places.length - 1) ? 2 : 1;
        }
        return 0;
    }

    /**
     * Covers every value that getItemViewType returns: 0, 1 and 2 with places, only 0 without.
     */
    public int getViewTypeCount() {
        return places != null ? 3 : 1;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        TextView label;
        ViewHolder holder;
        if (convertView == null) {

            // parent is cast to ListView, so this adapter must be attached to one.
            ListView listView = (ListView) parent;
            if (places != null && listView != lastListView) {
                lastListView = listView;
                lastListView.setDividerHeight(0);
                // Lists with header rows get no dividers and a scrollbar that stays visible;
                // errors from setScrollBarFadeDuration are ignored.
                lastListView.setScrollbarFadingEnabled(false);
                try {
                    lastListView.setScrollBarFadeDuration(0);
                } catch (Exception e) {
                } catch (NoSuchMethodError e) {
                }
            }
            // Place entries in the data part get the two-line place layout with a country
            // subtitle; header rows and other items get the single-line layout.
            if (getItemViewType(position) == 0
                    && getItem(position) instanceof Place) {
                convertView = inflater.inflate(R.layout.my_dropdown_place_item, parent, false);
            } else {
                convertView = inflater.inflate(R.layout.my_actv_item, parent, false);
            }
            holder = new ViewHolder();
            holder.label = convertView.findViewById(android.R.id.text1);
            holder.subtitle = convertView.findViewById(R.id.text2);
            // Read from the first label before any styling, so it holds the layout's default
            // typeface.
            if (typeface == null) {
                // Preload
                typeface = holder.label.getTypeface();
            }
            convertView.setTag(holder);
        } else {

            holder = (ViewHolder) convertView.getTag();
        }
        label = holder.label;

        // Header styling applies only when styleHeaders is set; otherwise header positions render
        // like plain rows.
        if (getItemViewType(position) == 2 && styleHeaders) {
            label.setBackgroundColor(0xFFFFF655);
            label.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
            label.setText(getItem(position).toString());
        } else if (getItemViewType(position) == 1 && styleHeaders) {
            label.setBackgroundColor(0xFF202020);
            label.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
            label.setTextColor(0xFFFFFFFF);
            label.setText(getItem(position).toString());
        } else {
            // Typeface and background are reset because a recycled view may have been styled as a
            // header.
            label.setTypeface(typeface);
            label.setBackgroundColor(0xFFFFFFFF);
            if (getItem(position) instanceof Place) {
                Place p = (Place) getItem(position);
                // A Place without a site shows ..., and a missing country leaves the subtitle
                // empty.
                label.setText(p.site == null ? "..." : p.site);
                holder.subtitle.setText(p.country == null ? "" : p.country);
            } else {
                label.setText(getItem(position).toString());
            }
        }
        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {

        // Also forwards the change to every registered observer, so wrapping adapters refresh
        // together with this one.
        super.notifyDataSetChanged();
        notifyOnChange = true;
        for (int i = 0; i < observers.size(); i++) {
            observers.get(i).notifyDataSetChanged();
        }
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        return createViewFromResource(position, convertView, parent, dropDownResource);
    }

    @Override
    public void setDropDownResource(int resource) {

        this.dropDownResource = resource;
    }

    /**
     * Edits go to originalItems whenever it exists, which initialize sets up, so the change
     * reaches the displayed rows only when the filter next publishes a result. The same rule holds
     * for removeItem, insertItem, clearItems and sortItems.
     */
    public void addItem(T object) {

        synchronized (lock) {
            if (originalItems != null) {
                originalItems.add(object);
            } else {
                items.add(object);
            }
        }
        if (notifyOnChange)
            notifyDataSetChanged();
    }

    /**
     * Removes the top-level data object from the collection provided to the adapter, if it exists.
     */
    public void removeItem(T object) {

        synchronized (lock) {
            if (originalItems != null) {
                originalItems.remove(object);
            } else {
                items.remove(object);
            }
        }
        if (notifyOnChange)
            notifyDataSetChanged();
    }

    /**
     * index is a position in originalItems and must lie between 0 and its size, or ArrayList
     * throws IndexOutOfBoundsException.
     */
    public void insertItem(T object, int index) {

        synchronized (lock) {
            if (originalItems != null) {
                originalItems.add(index, object);
            } else {
                items.add(index, object);
            }
        }
        if (notifyOnChange)
            notifyDataSetChanged();
    }

    /**
     * Remove all elements from the list.
     */
    public void clearItems() {

        synchronized (lock) {
            if (originalItems != null) {
                originalItems.clear();
            } else {
                items.clear();
            }
        }
        if (notifyOnChange)
            notifyDataSetChanged();
    }

    /**
     * Sorts the content of this adapter using the specified comparator.
     */
    public void sortItems(Comparator<? super T> comparator) {

        synchronized (lock) {
            if (originalItems != null) {
                Collections.sort(originalItems, comparator);
            } else {
                Collections.sort(items, comparator);
            }
        }
        if (notifyOnChange)
            notifyDataSetChanged();
    }

    /**
     * Sets the displayed list to objects itself and copies it into originalItems under lock.
     */
    public final void initialize(Context context, int resource, int textViewResourceId, List<T> objects) {

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dropDownResource = resource;
        items = objects;
        textViewId = textViewResourceId;
        synchronized (lock) {
            originalItems = new ArrayList<>(items);
        }
    }

    /**
     * Inflates resource unless a view is being recycled, finds the text view and fills it with the
     * item: CharSequence items are set directly and other items through toString. When textViewId
     * is 0 and the layout root is not a TextView, it raises IllegalStateException.
     */
    public final View createViewFromResource(int position, View convertView, ViewGroup parent,
            int resource) {

        View view;
        TextView text;

        if (convertView == null) {
            view = inflater.inflate(resource, parent, false);
        } else {
            view = convertView;
        }

        try {
            if (textViewId == 0) {
                // If no custom field is assigned, assume the whole resource is
                // a TextView
                text = (TextView) view;
            } else {
                // Otherwise, find the TextView field within the layout
                text = view.findViewById(textViewId);
            }
        } catch (ClassCastException e) {

            Log.e("OptionArrayAdapter", "You must supply a resource ID for a TextView");
            throw new IllegalStateException(
                    "OptionArrayAdapter requires the resource ID to be a TextView", e);
        }

        T item = getItem(position);
        if (item instanceof CharSequence) {
            text.setText((CharSequence) item);
        } else {
            text.setText(item.toString());
        }

        return view;
    }

    /**
     * Created once and reused, so filter state such as filterMode carries over between calls.
     */
    public Filter getFilter() {

        if (filter == null)
            filter = new ItemFilter();
        return filter;
    }

    /**
     * <p>
     * An array filter constrains the content of the array adapter with a
     * search text. Each item that does not contain the supplied text is removed
     * from the list.
     * </p>
     */
    public class ItemFilter extends Filter {

        /**
         * Bit flags: 0x200 matches Place rows by region and 0x400 by country, with 0x200 taking
         * precedence when both are set; with neither, rows match by site.
         */
        public int filterMode = 0;

        /**
         * Runs the filter synchronously on the calling thread with the given mode and returns the
         * result without publishing it; the mode stays set for later filter calls.
         */
        public FilterResults filterWithMode(int mode, CharSequence prefix) {

            filterMode = mode;
            return performFiltering(prefix);
        }

        public FilterResults performFiltering(CharSequence prefix) {

            FilterResults results = new FilterResults();

            // Falls back to a copy of the displayed list when originalItems is null.
            if (originalItems == null) {
                synchronized (lock) {
                    originalItems = new ArrayList<>(items);
                }
            }

            // An empty or null constraint returns a copy of every original item, headers included.
            if (prefix == null || prefix.length() == 0) {
                ArrayList<T> list;
                synchronized (lock) {
                    list = new ArrayList<>(originalItems);
                }
                results.values = list;
                results.count = list.size();
            } else {
                String prefixString = prefix.toString().toLowerCase();

                ArrayList<T> values;
                synchronized (lock) {
                    values = new ArrayList<>(originalItems);
                }

                final int count = values.size();
                final ArrayList<T> newValues = new ArrayList<>();

                // Header places are always kept at the front, and the loop below starts at index
                // places.length, so the original list is expected to begin with those headers.
                if (places != null) {
                    for (int i = 0; i < places.length; i++) {
                        newValues.add((T) places[i]);
                    }
                }

                for (int i = places == null ? 0 : places.length; i < count; i++) {
                    final T value = values.get(i);
                    final String valueText;
                    if (places != null && value instanceof Place) {
                        Place p = (Place) value;
                        if ((filterMode & 0x200) != 0)
                            valueText = p.region != null ? p.region.toLowerCase() : null;
                        else if ((filterMode & 0x400) != 0)
                            valueText = p.country != null ? p.country.toLowerCase() : null;
                        else
                            valueText = p.site != null ? p.site.toLowerCase() : null;
                    } else {
                        valueText = value.toString().toLowerCase();
                    }

                    // Match against the whole value
                    if (valueText != null && valueText.contains(prefixString)) {
                        newValues.add(value);
                    }

                }
                // With more than four headers, the last header's site becomes the match count: 5
                // headers and 17 entries in newValues give Filter: 12 Tauchplätze. This changes
                // the Place object held in places.
                if (places != null && places.length > 4)
                    ((Place) newValues.get(places.length - 1)).site = String.format(
                            "Filter: %d Tauchpl\u00e4tze", newValues.size() - places.length);
                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @SuppressWarnings("unchecked")
        public void publishResults(CharSequence constraint, FilterResults results) {

            // An empty result invalidates the views instead of reporting a change.
            items = (List<T>) results.values;
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
}
