/*
 * Groups a list of equipment items under a title at a given tree depth for an expandable list, and
 * keeps the view holder that shows it. Through EquipmentSet it reports its children and links
 * selection to its own expanded flag.
 */
package app.dive;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.expandable.EquipmentSet;

import java.util.ArrayList;
import java.util.List;

public class ExpandableNode implements EquipmentSet {
  public String title;
  public int depth;
  public RecyclerView.ViewHolder viewHolder;
  public List<EquipmentItem> children;
  public boolean expanded;
  public boolean highlighted;

  public ExpandableNode(String title, int depth) {
    this.title = title;
    this.depth = depth;
    children = new ArrayList<EquipmentItem>();
  }

  @Override
  public boolean isInitiallyExpanded() {
    return false;
  }

  @Override
  public List<EquipmentItem> getItems() {
    return children;
  }

  /**
   * Selection and expansion are the same flag here; nodes always start collapsed.
   */
  @Override
  public boolean isSelected() {
    return expanded;
  }

  @Override
  public void setSelected(boolean expanded) {
    this.expanded = expanded;
  }
}
