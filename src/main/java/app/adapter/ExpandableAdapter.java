package app.adapter;

import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.expandable.EquipmentSet;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter over a list of groups: one row per group, followed by one row per item of
 * each expanded group. With no groups it shows a single empty row. Subclasses create and bind the
 * group, item and empty rows.
 */
public abstract class ExpandableAdapter<GVH extends GroupViewHolder, CVH extends ItemViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** Told when a tap on a group row expands or collapses it. */
    public interface GroupListener {
        void onGroupExpanded(int groupPosition);

        void onGroupCollapsed(int groupPosition);
    }

    public static final int TYPE_GROUP = 0;
    public static final int TYPE_ITEM = 1;
    public static final int TYPE_EMPTY = 2;
    public static final String STATE_KEY = "ExpandableAdapter.expanded";

    public List<EquipmentSet> groups;
    public ArrayList<Boolean> expandedGroups = new ArrayList<Boolean>();
    // One entry per row: the group or item shown, and the index of its group.
    public ArrayList<Object> rows = new ArrayList<Object>();
    public ArrayList<Integer> rowGroups = new ArrayList<Integer>();
    public GroupListener groupListener;
    public RecyclerView recyclerView;

    public ExpandableAdapter(List<EquipmentSet> groups) {
        this.groups = groups;
        buildRows();
        // The lists refill their groups in place and then call notifyDataSetChanged: the rows
        // follow before the RecyclerView lays them out again.
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                buildRows();
            }
        });
    }

    public abstract GVH onCreateGroupViewHolder(ViewGroup parent);

    public abstract CVH onCreateChildViewHolder(ViewGroup parent);

    public abstract void onBindGroupViewHolder(GVH holder, int position, EquipmentSet group);

    public abstract void onBindChildViewHolder(CVH holder, int position, Object item);

    public abstract void onBindEmptyViewHolder(RecyclerView.ViewHolder holder, int position);

    public List<EquipmentSet> getGroups() {
        return groups;
    }

    public void setGroupListener(GroupListener listener) {
        this.groupListener = listener;
    }

    /** Rebuilds the rows after the groups or their items changed. */
    public void refreshData() {
        buildRows();
        notifyDataSetChanged();
    }

    public final void buildRows() {
        rows.clear();
        rowGroups.clear();
        if (groups == null) return;
        while (expandedGroups.size() > groups.size()) expandedGroups.remove(expandedGroups.size() - 1);
        for (int g = 0; g < groups.size(); g++) {
            EquipmentSet group = groups.get(g);
            if (expandedGroups.size() <= g) expandedGroups.add(group.isInitiallyExpanded());
            rows.add(group);
            rowGroups.add(g);
            if (expandedGroups.get(g) && group.getItems() != null) {
                for (Object item : group.getItems()) {
                    rows.add(item);
                    rowGroups.add(g);
                }
            }
        }
    }

    public boolean isEmpty() {
        return groups == null || groups.size() == 0;
    }

    @Override
    public int getItemCount() {
        return isEmpty() ? 1 : rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (isEmpty()) return TYPE_EMPTY;
        // a list rebuilt while hidden keeps its former group rows until its next refresh
        return rows.get(position) instanceof EquipmentSet ? TYPE_GROUP : TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_GROUP) {
            GVH holder = onCreateGroupViewHolder(parent);
            holder.adapter = this;
            return holder;
        } else if (viewType == TYPE_ITEM) {
            return onCreateChildViewHolder(parent);
        }
        TextView view = new TextView(parent.getContext());
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        int padding = (int) (16 * parent.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        view.setGravity(Gravity.CENTER);
        return new RecyclerView.ViewHolder(view) { };
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        if (type == TYPE_GROUP) {
            GVH groupHolder = (GVH) holder;
            groupHolder.setExpanded(isGroupExpanded(rowGroups.get(position)));
            onBindGroupViewHolder(groupHolder, position, (EquipmentSet) rows.get(position));
        } else if (type == TYPE_ITEM) {
            onBindChildViewHolder((CVH) holder, position, rows.get(position));
        } else {
            onBindEmptyViewHolder(holder, position);
        }
    }

    /** Index of the group that the row at this adapter position belongs to, or -1. */
    public int getGroupIndex(int position) {
        if (position < 0 || position >= rowGroups.size()) return -1;
        return rowGroups.get(position);
    }

    /** Adapter position of the group's row, or -1. */
    public int getGroupPosition(int groupIndex) {
        return groups != null && groupIndex >= 0 && groupIndex < groups.size() ? rows.indexOf(groups.get(groupIndex)) : -1;
    }

    public boolean isGroupExpanded(int groupIndex) {
        return groupIndex >= 0 && groupIndex < expandedGroups.size() && expandedGroups.get(groupIndex);
    }

    public boolean hasExpandedGroup() {
        return expandedGroups.contains(Boolean.TRUE);
    }

    public void expandGroup(int groupIndex) {
        setGroupExpanded(groupIndex, true);
    }

    public void collapseGroup(int groupIndex) {
        setGroupExpanded(groupIndex, false);
    }

    public void expandAllGroups() {
        for (int g = 0; groups != null && g < groups.size(); g++) expandedGroups.set(g, true);
        refreshData();
    }

    public void collapseAllGroups() {
        for (int g = 0; groups != null && g < groups.size(); g++) expandedGroups.set(g, false);
        refreshData();
    }

    /**
     * Inserts or removes the group's item rows. Only a tap on the row (GroupViewHolder) tells the
     * group listener; a call from code redraws the group row instead.
     */
    public void setGroupExpanded(int groupIndex, boolean expand) {
        setGroupExpanded(groupIndex, expand, false);
    }

    public void setGroupExpanded(int groupIndex, boolean expand, boolean byTap) {
        if (groupIndex < 0 || groupIndex >= expandedGroups.size() || expandedGroups.get(groupIndex) == expand) return;
        int position = getGroupPosition(groupIndex);
        List<?> items = groups.get(groupIndex).getItems();
        int count = items == null ? 0 : items.size();
        expandedGroups.set(groupIndex, expand);
        buildRows();
        if (expand) notifyItemRangeInserted(position + 1, count);
        else notifyItemRangeRemoved(position + 1, count);
        if (!byTap) notifyItemChanged(position);
        if (byTap && groupListener != null) {
            if (expand) groupListener.onGroupExpanded(groupIndex);
            else groupListener.onGroupCollapsed(groupIndex);
        }
    }

    public void saveState(Bundle state) {
        if (state == null) return;
        boolean[] flags = new boolean[expandedGroups.size()];
        for (int g = 0; g < flags.length; g++) flags[g] = expandedGroups.get(g);
        state.putBooleanArray(STATE_KEY, flags);
    }

    public void restoreState(Bundle state) {
        if (state == null || state.getBooleanArray(STATE_KEY) == null) return;
        boolean[] flags = state.getBooleanArray(STATE_KEY);
        for (int g = 0; g < flags.length && g < expandedGroups.size(); g++) expandedGroups.set(g, flags[g]);
        refreshData();
    }

    /** The view holder shown at this adapter position, or null when it is not laid out. */
    public RecyclerView.ViewHolder getViewHolder(int position) {
        return recyclerView != null ? recyclerView.findViewHolderForAdapterPosition(position) : null;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
    }
}
