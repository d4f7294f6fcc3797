/*
 * Imports dives from the selected diver's dive computer on a background thread and reports the
 * outcome on the UI thread. startThread launches run, which calls connectAndSync; that method
 * imports through the activity and forwards progress to the activity's transfer fragment. run then
 * posts the integer result through deliverResult to dispatchResult. A result of 0 refreshes the
 * logbook views and shows a summary of found, imported and skipped dives; any other result shows
 * the extension pack dialog. The activity is held through a WeakReference, so each step checks it
 * and does nothing once the activity is gone.
 */
package app.dive;

import android.os.Looper;
import android.text.TextUtils;

import app.dialogs.DialogManager;
import app.dialogs.InfoDialogFragment;
import app.dialogs.MessageDialog;
import app.dive.computers.DiveComputerInterface;

import com.brilalix.divemateusb.DiveCommonActivity;
import com.brilalix.divemateusb.R;

import java.lang.ref.WeakReference;

public class DiveConnectTask implements Runnable, ProgressListener {
    public WeakReference<DiveCommonActivity> activityRef;

    public DiveConnectTask(DiveCommonActivity diveCommonActivity) {
        activityRef = new WeakReference<>(diveCommonActivity);
    }

    public static void deliverResult(DiveConnectTask task, int result) {
        task.dispatchResult(result);
    }

    public final void onPrepare() {
    }

    /**
     * Starts a new thread at maximum priority on each call; onPrepare runs first, on the caller's
     * thread.
     */
    public void startThread() {
        onPrepare();
        Thread task = new Thread(this);
        task.setPriority(Thread.MAX_PRIORITY);
        task.start();
    }

    @Override
    public void onProgress(int progress) {
        if (activityRef.get() != null) {
            activityRef.get().getTransferFragment().onProgress(progress);
        }
    }

    @Override
    public void run() {
        // Gives this worker thread a Looper. Looper.prepare throws if the thread already has one,
        // which a freshly created Thread does not.
        Looper.prepare();
        int b = connectAndSync();
        // If the activity was collected in the meantime, the result is dropped and no dialog
        // appears.
        if (activityRef.get() != null) {
            activityRef.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DiveConnectTask.deliverResult(DiveConnectTask.this, b);
                }
            });
        }
    }

    /**
     * Returns 0 when the activity is gone; otherwise returns whatever importDives returns, with
     * this task passed in as the progress listener.
     */
    public final int connectAndSync() {
        DiveComputerInterface computer = LogbookState.getInstance().selectedDiver.geoPoint;
        int b = 0;
        if (activityRef.get() != null) {
            b = activityRef.get().importDives(computer, this);
            activityRef.get().writeLog("AThImDi\r\n");
        }
        return b;
    }

    public final void dispatchResult(int b) {
        boolean featureEnabled;

        try {
            // A finishing activity is skipped so that no dialog opens on a closing screen; any
            // Exception thrown in this method is swallowed.
            if (activityRef.get() != null && !activityRef.get().isFinishing()) {
                if (activityRef.get().getTransferFragment() != null) {
                    activityRef.get().getTransferFragment().resetTransfer();
                }
                // Only 0 counts as success; any other value leads to the extension pack message
                // below.
                if (b == 0) {
                    // LogbookState.onUpdate runs on both branches. With a data panel present, the
                    // panel reloads itself; otherwise a change notification with flag 4096 is
                    // sent.
                    if (ScreenNavigator.getInstance().getDataPanel() != null) {
                        LogbookState.getInstance().onUpdate(null);
                    }
                    if (ScreenNavigator.getInstance().getDataPanel() != null) {
                        ScreenNavigator.getInstance().getDataPanel().reloadData();
                        ScreenNavigator.getInstance().showInfoIfNeeded();
                    }
                    else {
                        LogbookState.getInstance().onUpdate(null);
                        ScreenNavigator.getInstance().onDataChanged(4096);
                    }
                    DiveComputerInterface computer = LogbookState.getInstance().selectedDiver.geoPoint;

                    // featureEnabled is true when the site's notes name an unlocked feature or the
                    // computer reports itself connected. When it is false, the summary gets the
                    // test-only suffix.
                    if ((LogbookState.getInstance().selectedDiver.site != null && PurchaseManager.getInstance().checkFeature(LogbookState.getInstance().selectedDiver.site.notes, 0, 0, 0)) || computer.isConnected()) {
                        featureEnabled = true;
                    } else {
                        featureEnabled = false;
                    }

                    // Dialog 148 may never have been shown, so any failure from dismissDialog is
                    // ignored.
                    try {
                        activityRef.get().dismissDialog(148);
                    } catch (Exception ignored) {
                    }

                    // Fills the template's placeholders in order: the computer's dive count, the
                    // activity's imported count, its skipped count, then the test-only text or an
                    // empty string. For example, 12 dives with 3 imported and 9 skipped and
                    // featureEnabled false fill all four slots.
                    CharSequence sequence = TextUtils.expandTemplate(activityRef.get().getText(R.string.dlg_new_dive_details)
                            , new CharSequence[]{
                                    Integer.valueOf(computer.getDives().size()).toString(),
                                    Integer.valueOf(activityRef.get().importedCount).toString(),
                                    Integer.valueOf(activityRef.get().skippedCount).toString(),
                                    (!featureEnabled) ? activityRef.get().getText(R.string.dlg_test_only) : ""});
                    InfoDialogFragment.newInstance(activityRef.get().getText(R.string.dlg_new_dive), sequence.toString())
                            .show(activityRef.get().getSupportFragmentManager(), "GenerateDlgFragment");
                }
                else {
                    // Joins three parts: the feature intro, the USB pack text from DialogManager
                    // and the not-installed notice.
                    CharSequence charSequence = TextUtils.concat(
                            new CharSequence[]{
                                    activityRef.get().getString(R.string.html_great_functions),
                                    DialogManager.getInstance().buildUsbPackText(activityRef.get()),
                                    activityRef.get().getString(R.string.html_usb_pack_not_installed)});
                    MessageDialog.newInstance(
                            R.drawable.ic_help_outline_black_24dp,
                            activityRef.get().getString(R.string.dlg_extension_pack),
                            charSequence,
                            R.string.cancel, R.string.more, 257)
                            .show(activityRef.get().getSupportFragmentManager(), "GenerateWebFragment");
                }
            }
        }
        catch (Exception ignored) {
        }
    }
}
