package app.dialogs;

/**
 * Callback for selected and removed items.
 */

public interface ItemCallback {
    /**
     * Called with the id of the chosen item.
     */
    void onItemSelected(int id);

    /**
     * Counterpart of onItemSelected for removal.
     */
    void onItemRemoved(int id);

}
