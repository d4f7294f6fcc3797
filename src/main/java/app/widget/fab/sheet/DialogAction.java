package app.widget.fab.sheet;

/**
 * An action picked on the FAB sheet of the main screen (MainScreenController.fabSheet): run() does the job once the
 * sheet has closed; onDismiss() is called instead when the queued action is dropped.
 */
public abstract class DialogAction implements Runnable {
	public abstract void run();

	public abstract void onDismiss();
}
