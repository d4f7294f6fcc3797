package app.dialogs;

import android.view.View;

import com.brilalix.divemateusb.view.DMFabButton;
import com.gordonwong.materialsheetfab.MaterialSheetFab;
import com.gordonwong.materialsheetfab.MaterialSheetFabEventListener;

import app.support.dialog.callbacks.DialogCallback;
import app.widget.fab.sheet.DialogAction;

import java.util.ArrayList;

/**
 * The FAB sheet of the main screen (MainScreenController.fabSheet and confirmQueue): a MaterialSheetFab that keeps
 * the actions picked on it and runs them once the sheet has closed.
 */
public class FabSheet extends MaterialSheetFab<DMFabButton> {
	public final ArrayList<DialogAction> actions = new ArrayList<DialogAction>();
	public final ArrayList<DialogCallback> callbacks = new ArrayList<DialogCallback>();
	public boolean animating = false;

	public FabSheet(DMFabButton fab, View sheet, View overlay, int sheetColor, int fabColor) {
		super(fab, sheet, overlay, sheetColor, fabColor);
		setEventListener(new MaterialSheetFabEventListener() {
			@Override
			public void onShowSheet() {
				animating = true;
			}

			@Override
			public void onSheetShown() {
				animating = false;
			}

			@Override
			public void onHideSheet() {
				animating = true;
			}

			@Override
			public void onSheetHidden() {
				animating = false;
				runPending();
			}
		});
	}

	public boolean isAnimating() {
		return animating;
	}

	public boolean isOpen() {
		return isSheetVisible();
	}

	public void close() {
		hideSheet();
	}

	// queues the action; it runs when the sheet has closed
	public void addAction(DialogAction action) {
		actions.add(action);
		if (isSheetVisible())
			hideSheet();
		else
			runPending();
	}

	// runs the action at once and closes the sheet
	public void addActionDirect(DialogAction action) {
		if (isSheetVisible())
			hideSheet();
		action.run();
	}

	public void clearActions() {
		for (DialogAction action : actions)
			action.onDismiss();
		actions.clear();
		if (isSheetVisible())
			hideSheet();
	}

	public void enqueue(DialogCallback callback) {
		callbacks.add(callback);
		if (isSheetVisible())
			hideSheet();
		else
			runPending();
	}

	public void enqueueRejected(DialogCallback callback) {
		enqueue(callback);
	}

	public void runPending() {
		ArrayList<DialogAction> runActions = new ArrayList<DialogAction>(actions);
		actions.clear();
		for (DialogAction action : runActions)
			action.run();
		ArrayList<DialogCallback> runCallbacks = new ArrayList<DialogCallback>(callbacks);
		callbacks.clear();
		for (DialogCallback callback : runCallbacks)
			callback.onConfirm();
	}
}
