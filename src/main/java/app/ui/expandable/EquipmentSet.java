package app.ui.expandable;

import java.util.List;

/**
 * A group row of an expandable list (dive groups, place sections, equipment groups): the items
 * shown under it and the group's tick state. app.adapter.ExpandableAdapter lays the groups out.
 */
public interface EquipmentSet {

    /** The live list of items shown under the group. */
    List<?> getItems();

    /** Whether the group starts expanded when the adapter first lays it out. */
    boolean isInitiallyExpanded();

    /** The group's tick (selection) state. */
    boolean isSelected();

    void setSelected(boolean selected);
}
