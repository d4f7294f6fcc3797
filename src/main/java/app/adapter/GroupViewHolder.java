package app.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * View holder of a group row of an ExpandableAdapter. A tap on the row expands or collapses the
 * group.
 */
public class GroupViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public boolean expanded;
    public ExpandableAdapter<?, ?> adapter;

    public GroupViewHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(this);
    }

    public boolean isExpanded() {
        return expanded;
    }

    /** Sets the state without animation; the adapter calls it on every bind. */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    /**
     * Called after a tap changed the state, with the state from before the tap, so subclasses can
     * animate from it.
     */
    public void onExpansionToggled(boolean expanded) {
    }

    @Override
    public void onClick(View v) {
        int position = getAdapterPosition();
        if (adapter == null || position == RecyclerView.NO_POSITION) return;
        boolean wasExpanded = expanded;
        int group = adapter.getGroupIndex(position);
        if (wasExpanded) adapter.setGroupExpanded(group, false, true);
        else adapter.setGroupExpanded(group, true, true);
        setExpanded(!wasExpanded);
        onExpansionToggled(wasExpanded);
    }
}
