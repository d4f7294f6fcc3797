/*
 * Single-method callback that receives one int argument.
 */
package app.dialogs;

public interface ChangeCallback {
    void onItemChanged(int i);
}
