package app.support.dialog.callbacks;

/**
 * Result callback queued on MainScreenController.confirmQueue: onConfirm() runs once the FAB sheet has closed,
 * onCancel() when the queued callback is dropped.
 */
public abstract class DialogCallback {
	public abstract void onConfirm();

	public abstract void onCancel();
}
