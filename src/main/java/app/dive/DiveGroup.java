/*
 * Groups dives under a title and index as one section of an expandable list. getItems hands back
 * the live dives list, selection reads and writes the checked field, and every group reports
 * itself as initially collapsed.
 */
package app.dive;

import androidx.recyclerview.widget.RecyclerView;

import com.brilalix.divemateusb.Dive;

import java.util.ArrayList;
import java.util.List;

import app.ui.expandable.EquipmentSet;

public class DiveGroup implements EquipmentSet {

    public String title;
    public boolean checked;
    public int index;
    public List<Dive> dives;
	public RecyclerView.ViewHolder viewHolder;
	public boolean expandable;

    public DiveGroup(String title, int index) {
        this.title = title;
        this.index = index;
        this.dives = new ArrayList<>();
    }

    @Override
    public List<Dive> getItems() {
        // Returns the backing list, not a copy, so dives added through it belong to this group.
        return dives;
    }

    @Override
    public boolean isSelected() {
        return checked;
    }

    @Override
    public void setSelected(boolean checked) {
        this.checked = checked;
    }

    @Override
    public boolean isInitiallyExpanded() {
        return false;
    }
}
