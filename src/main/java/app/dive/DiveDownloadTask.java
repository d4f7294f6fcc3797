/*
 * Downloads dives from the selected diver's dive computer on a background thread and keeps the
 * screen on until the result is handled. run calls downloadDives, which reads the dive index and,
 * on code 9500, exports the downloaded dives into the database. run then posts the code to
 * dispatchResult on the UI thread. dispatchResult clears the keep-screen-on flag, sets the spinner
 * state or shows an error dialog according to the code, and may then email the zipped log folder.
 * Progress goes to the activity's transfer fragment while that fragment exists.
 */
package app.dive;

import android.os.Looper;
import android.view.WindowManager;

import app.dialogs.InfoDialogFragment;
import app.dialogs.MessageDialog;
import app.dialogs.TransferDialog;
import app.dive.computers.DiveComputerInterface;
import app.dive.settings.AppSettings;
import app.alvezo.DateTime;
import app.alvezo.PathUtil;

import com.brilalix.divemateusb.DiveCommonActivity;
import com.brilalix.divemateusb.R;

import java.lang.ref.WeakReference;

public class DiveDownloadTask implements Runnable, ProgressListener {
    public WeakReference<DiveCommonActivity> activityRef;

    public DiveDownloadTask(DiveCommonActivity diveCommonActivity) {
        activityRef = new WeakReference<>(diveCommonActivity);
    }

    public static void deliverResult(DiveDownloadTask task, int result) {
        task.dispatchResult(result);
    }

    /**
     * Needs a live activity, since enableScreenLock calls it directly before the thread starts.
     */
    public void startThread() {
        enableScreenLock();
        Thread task = new Thread(this);
        task.setPriority(Thread.MAX_PRIORITY);
        task.start();
    }

    @Override
    public void onProgress(int progress) {
        if (activityRef.get() != null && activityRef.get().getTransferFragment() != null) {
            activityRef.get().getTransferFragment().onProgress(progress);
        }
    }

    @Override
    public void run() {
        Looper.prepare();
        int b = downloadDives();
        DiveCommonActivity activity = activityRef.get();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DiveDownloadTask.deliverResult(DiveDownloadTask.this, b);
                }
            });
        }
    }

    /**
     * Returns 9509 when no computer is selected. Otherwise returns the code from getDiveIndex,
     * which receives the result of DiveDatabase.checkDiver for the selected diver and a fresh
     * DateTime.
     */
    public final int downloadDives() {
        DiveComputerInterface computer = LogbookState.getInstance().selectedDiver.geoPoint;
        int b;
        if (computer != null) {
            // Registers this task with the catalog settings through setModel before the transfer,
            // then reports 0 percent.
            ComputerCatalog.settings.setModel(this);
            onProgress(0);
            DateTime serverTime = new DateTime();
            b = computer.getDiveIndex(DiveDatabase.getInstance().checkDiver(LogbookState.getInstance().selectedDiver, serverTime));
            if (activityRef.get() != null) {
                activityRef.get().writeLog(String.format("AThTrDi ret=%d\r\n", Integer.valueOf(b)));
            }
            // Only 9500 continues to the export step, and the progress text switches to the
            // logbook check first.
            if (b == 9500) {
                if (activityRef.get() != null && activityRef.get().getTransferFragment() != null) {
                    activityRef.get().getTransferFragment().setProgressInfoRes(R.string.dlg_check_logbook);
                }
                DiveDatabase.getInstance().exportSelected(computer.getDives(), computer, this);
            }
        }
        else {
            b = 9509;
        }
        return b;
    }

    public final void dispatchResult(int b) {
        try {
            if (activityRef.get() != null && !activityRef.get().isFinishing()) {
                activityRef.get().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                // The specific codes 9508, 9503 and 9504 are tested before the general b > 9500
                // branch; moving that branch up would hide them. For example, 9509 from a missing
                // computer reaches ErrorCodes, and a dialog appears only when it maps to a
                // positive string resource.
                if (b == 9508) {
                    DiveCommonActivity.bootFlag = true;
                    activityRef.get().getTransferFragment().resetTransfer();
                }
                else if (b == 9503) {
                    activityRef.get().expandTransferSpinner();
                }
                else if (b == 9504) {
                    activityRef.get().expandTransferSpinner();
                    InfoDialogFragment.newInstance(R.drawable.ic_error_outline_black_24dp,
                            R.string.dlg_error, R.string.otherDCfound)
                            .show(activityRef.get().getSupportFragmentManager(), "GeneralDlgFragment");

                }
                else if (b > 9500) {
                    int errStringRes = ErrorCodes.getErrorStringRes(b);
                    if (errStringRes > 0) {
                        activityRef.get().expandTransferSpinner();
                        MessageDialog.newInstance(
                                R.drawable.ic_error_outline_black_24dp,
                                R.string.dlg_error,
                                errStringRes)
                                .show(activityRef.get().getSupportFragmentManager(), "GeneralWebViewFragment");
                    }
                }
                else if (b == 9500) {
                    // 9500 is the success code from downloadDives; any other value below 9500
                    // changes no UI here.
                    activityRef.get().collapseTransferSpinner();
                }

                // The log zip is sent for any result except -1, but only when TransferDialog
                // reports unlocked and the zip was written.
                if (b != -1) {
                    if (TransferDialog.isUnlocked()) {
                        // The log folder is zipped into tmp under rootPath before the mail is
                        // composed, and that single zip path is passed as the attachment.
                        PathUtil.zipFolder(AppSettings.rootPath + "log", AppSettings.rootPath + "tmp/DiveMate_logfiles.zip");

                        String[] fileList = new String[] { AppSettings.rootPath + "tmp/DiveMate_logfiles.zip" };

                        activityRef.get().sendEmailWithAttachment("DiveMate log files", "Hello DiveMate,\n\nhere are some log files.", fileList[0]);
                    }
                }


            }
        }
        catch (Exception ignored) {
        }
    }

    /**
     * Keeps the display awake during the transfer; dispatchResult clears the flag again.
     */
    public final void enableScreenLock() {
        activityRef.get().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
