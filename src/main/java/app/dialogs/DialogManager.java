/*
 * Builds the app's managed dialogs from integer ids (transfer progress, wait spinner, GPS
 * position, SMS, USB host) and updates them from other threads. createDialog creates a dialog for
 * an id, and updateDialog refreshes it before each showing. The transfer and wait dialogs are kept
 * in fields, so setProgress, setWaitMessage, setWaitProgress and the handler can reach them later.
 * Background code reaches the UI either through runOnUiThread on the main activity or through a
 * Message sent to handler, whose arg1 picks the dialog and arg2 carries the value. It also fills
 * HTML string resources with prices and a grouped list of computers.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.dive.ItemHolder;
import app.dive.LabelledItem;
import app.dive.LogbookState;
import app.dive.ScreenNavigator;
import app.dive.computers.DiveComputerBase;
import app.alvezo.GeoPoint;
import app.alvezo.SmsGateway;
import app.dive.settings.AppSettings;

import com.brilalix.divemateusb.Dive;
import com.brilalix.divemateusb.DiveCommonActivity;
import com.brilalix.divemateusb.R;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;

public class DialogManager {

    /**
     * Dialog ids used by createDialog and updateDialog; the transfer and wait ids also serve as
     * Message.arg1 codes for MessageHandler.
     */
    private static final int DIALOG_TRANSFER = 148;
    private static final int DIALOG_WAIT = 149;
    private static final int DIALOG_GPS_POSITION = 139;
    private static final int DIALOG_SMS_POSITION = 146;
    private static final int DIALOG_USBHOST = 152;

    /**
     * Shared instance, created lazily by getInstance.
     */
    public static DialogManager instance;

    /**
     * Set when createDialog builds the wait dialog; setWaitMessage and setWaitProgress dereference
     * it without a check, so that dialog must exist first.
     */
    public ProgressDialog waitDialog;
    /**
     * Set by createTransferDialog; setProgress and setProgressTitle skip their update while it is
     * null.
     */
    public ProgressDialog progressDialog;
    /**
     * Text the handler copies into waitDialog on a DIALOG_WAIT message, so a caller sets this
     * field before sending that message.
     */
    public String message = "";
    public boolean isPending;
    /**
     * Message resource the SMS dialog is created with; prepareSmsDialog replaces it with the
     * diver's operator before the dialog is shown.
     */
    public static int smsTitleId = R.string.threeq;

    /**
     * Handler created with the default constructor, so messages are handled on the looper of the
     * thread that constructed the manager.
     */
    public Handler handler = new MessageHandler(this);

    /**
     * Holds the manager only through a weak reference, so a queued message does not keep it
     * reachable.
     */
    public static class MessageHandler extends Handler {

        public WeakReference<DialogManager> owner;

        public MessageHandler(DialogManager object) {
            this.owner = new WeakReference<>(object);
        }

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            // arg1 selects the dialog to update; any other code is ignored.
            switch (msg.arg1) {
                case DIALOG_TRANSFER:

                    // arg2 is the new progress value, e.g. 37 moves the 0 to 100 transfer bar to
                    // 37.
                    owner.get().setProgress(msg.arg2);
                    break;
                case DIALOG_WAIT:

                    if (owner.get().waitDialog != null)
                        owner.get().waitDialog.setMessage(owner.get().message);
                    break;
            }
        }

    }

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static DialogManager getInstance() {

        if (instance == null)
            instance = new DialogManager();
        return instance;
    }

    public void setProgress(int value) {

        if (progressDialog != null)
            progressDialog.setProgress(value);
    }

    public void setWaitMessage(final String message) {

        // Posted to the UI thread because dialog views may only be changed there, while callers
        // can be worker threads.
        AppSettings.mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                waitDialog.setMessage(message);
            }
        });
    }

    public void setProgressTitle(final CharSequence title) {

        if (getInstance().progressDialog != null)
            AppSettings.mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    progressDialog.setTitle(title);
                }
            });
    }

    /**
     * A negative percent switches the wait dialog to an indeterminate spinner with no percent
     * label; 0 or more shows a determinate bar with a percent label, so -1 gives a spinner and 40
     * a bar at 40.
     */
    public void setWaitProgress(final int percent) {

        AppSettings.mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                waitDialog.setIndeterminate(percent < 0);
                waitDialog.setProgressPercentFormat(percent >= 0 ? NumberFormat.getPercentInstance() : null);
                waitDialog.setProgress(percent);
            }
        });

    }

    /**
     * Warns about USB host support; Try anyway opens the transfer screen on the main activity,
     * which is cast to DiveCommonActivity, and Close only dismisses.
     */
    public final Dialog createUsbHostDialog(final Context context) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setIcon(R.drawable.ab_rescue)
                .setTitle(R.string.dlg_dev_func_usbhost)
                .setMessage(R.string.dlg_dev_func_usbhost_body)
                .setPositiveButton(R.string.try_anyway, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((DiveCommonActivity) AppSettings.mainActivity).showDiveTransferFragment();
                    }
                })
                .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        return builder.create();
    }

    public Dialog createTransferDialog(final Context context) {

        // Kept in the field so setProgress, setProgressTitle and the handler can drive this dialog
        // after it is shown.
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        // Progress values are percentages from 0 to 100.
        progressDialog.setMax(100);
        progressDialog.setTitle(R.string.dlg_transfer);
        try {
            // Passing null hides the numeric count beside the bar; the errors are caught so the
            // dialog is still returned where this method or its class is missing.
            progressDialog.setProgressNumberFormat(null);
        } catch (NoClassDefFoundError e) {
        } catch (NoSuchMethodError e) {
        } catch (Exception e) {
        }

        return progressDialog;
    }

    /**
     * Fills the placeholders ^1 to ^4 of the prices HTML with two-decimal amounts and a euro sign,
     * e.g. 6.49f becomes 6.49€; String.format uses the default locale, so the decimal separator
     * follows it.
     */
    public String buildPricesText(Context context) {

        float usb80 = 6.49f;
        float usb90 = 6.49f;
        String price1 = String.format("%.2f€", usb80);
        String price2 = String.format("%.2f€", usb90);
        String price3 = String.format("%.2f€", usb90);
        String price4 = String.format("%.2f€", 15.580999450683596);
        String str = context.getString(R.string.html_prices);
        str = str.replace("^1", price1);
        str = str.replace("^2", price2);
        str = str.replace("^3", price3);
        str = str.replace("^4", price4);
        return str;
    }

    /**
     * Inserts the grouped computer list from buildGalmeDexText at the ^1 placeholder of the USB
     * pack HTML.
     */
    public String buildUsbPackText(Context context) {

        String str = context.getString(R.string.html_usb_pack);
        String list = buildGalmeDexText();
        str = str.replace("^1", list);
        return str;
    }

    /**
     * Builds one li per group, with the group name in bold followed by its entries separated by
     * commas. Groups are taken from the front of models in order, and entries are read from the
     * index after the last element's rank to the end. A new group opens on the first entry and
     * whenever the index reaches the rank stored on the next group.
     */
    public String buildGalmeDexText() {

        String result = "";
        int i = LogbookState.getInstance().cache.models.lastElement().rank + 1;
        // Index of the group currently open; -1 before the first one.
        int last = -1;
        while (i < LogbookState.getInstance().cache.models.size()) {
            boolean newComputer = false;
            // With the group at position 1 having rank 4 and i starting at 2: i=2 opens group 0,
            // i=3 stays in it because 3 < 4, and i=4 opens group 1, giving <li><b>A</b> x,
            // y</li><li><b>B</b> z.
            if ((last < 0) || (i >= LogbookState.getInstance().cache.models.get(last + 1).rank)) {
                newComputer = true;
                last++;
                ItemHolder group = LogbookState.getInstance().cache.models.get(last);
                String compName = group.name;
                if (result.length() > 0)
                    result += "</li>";
                result += "<li>" + "<b>" + compName + "</b> ";
            }
            ItemHolder h = LogbookState.getInstance().cache.models.get(i);
            DiveComputerBase dc = h.entry;
            // The first entry of a group follows the bold name directly; later entries get a comma
            // before them.
            if (newComputer == false)
                result += ", ";
            result += h.name;
            i++;
        }
        // Closes the last group; when no entry is read, the result is just </li>.
        result += "</li>";
        return result;
    }

    /**
     * The map button hides the soft keyboard, stores data_posmarker_vis as true and starts the
     * picker. It then opens the map panel at the pending item's position when that has a known
     * longitude, and with no location otherwise. The type button only closes the dialog.
     */
    public final Dialog createGpsPositionDialog(final Context context) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final Dialog dialog;

        builder.setIcon(0)
                .setTitle(R.string.dlg_gps_position)
                .setMessage(R.string.dlg_ask_gps_position)
                .setPositiveButton(R.string.dlg_gps_position_map, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        InputMethodManager imm = (InputMethodManager) context.getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(AppSettings.mainActivity.getWindow().getDecorView().findViewById(
                                android.R.id.content).getWindowToken(), 0);
                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AppSettings.mainActivity);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putBoolean("data_posmarker_vis", true);
                        // commit writes the preference synchronously, before the map is opened
                        // below.
                        editor.commit();
                        ScreenNavigator.getInstance().openItemFlag(null, null, true);
                        // A failure to start the picker is ignored, so the map still opens.
                        try {
                            SmsGateway.instance.startPicker(AppSettings.mainActivity);
                        } catch (Exception e) {

                        }
                        LabelledItem l = app.dive.dialogs.MapFragment.pendingGpsDialog;
                        // A longitude equal to Dive.UNKNOWN_GPSPOS marks an item without a stored
                        // position.
                        if (l != null && l.getDetail() != null
                                && l.getDetail().longitude != Dive.UNKNOWN_GPSPOS) {
                            ScreenNavigator.getInstance().getMapPanel().showFragmentWithOptions(null, app.dive.dialogs.MapFragment.pendingGpsDialog.getDetail(), true, false);
                        } else
                            ScreenNavigator.getInstance().getMapPanel().showFragmentAtLocation((Fragment) null, (GeoPoint) null);
                    }
                })
                .setNegativeButton(R.string.dlg_gps_position_type, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        dialog = builder.create();
        return dialog;
    }

    /**
     * All three buttons switch the compass and GPS status display off again, undoing
     * prepareSmsDialog. Only the first sends the SMS, using the selected diver's guide and
     * operator, and it shows a toast when sendSms returns true.
     */
    public final Dialog createSmsDialog(final Context context) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final Dialog dialog;

        // The title and message set here are placeholders; prepareSmsDialog overwrites both each
        // time the dialog is shown.
        builder.setIcon(R.drawable.ab_emergency)
                .setTitle("SMS")
                .setMessage(smsTitleId)
                .setPositiveButton(R.string.button_send_with_gps, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        if (SmsGateway.instance.sendSms(LogbookState.getInstance().selectedDiver.guide,
                                LogbookState.getInstance().selectedDiver.operator)) {
                            Toast.makeText(AppSettings.mainActivity, R.string.info_msgsent, Toast.LENGTH_LONG).show();
                        }
                        AppSettings.showCompass = false;
                        AppSettings.showGpsStatus = false;
                        ScreenNavigator.getInstance().getMapPanel().refreshTrackingState();
                    }
                })
                .setNeutralButton(R.string.button_send, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        AppSettings.showCompass = false;
                        AppSettings.showGpsStatus = false;
                        ScreenNavigator.getInstance().getMapPanel().refreshTrackingState();
                    }
                })
                .setNegativeButton(R.string.button_dont_send, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        AppSettings.showCompass = false;
                        AppSettings.showGpsStatus = false;
                        ScreenNavigator.getInstance().getMapPanel().refreshTrackingState();
                    }
                });
        dialog = builder.create();
        return dialog;
    }

    /**
     * Called through updateDialog before each showing. It titles the dialog boat(guide) from the
     * selected diver, so boat X with guide Y gives X(Y), and uses the operator as the message. It
     * also turns the compass and GPS status on. The dialog must be the androidx AlertDialog made
     * by createSmsDialog, or the cast fails.
     */
    public final void prepareSmsDialog(final Context context, Dialog dialog) {

        AlertDialog smsAlert = (AlertDialog) dialog;
        smsAlert.setTitle(LogbookState.getInstance().selectedDiver.boat + "(" +
                LogbookState.getInstance().selectedDiver.guide + ")");
        smsAlert.setMessage(LogbookState.getInstance().selectedDiver.operator);
        AppSettings.showCompass = true;
        AppSettings.showGpsStatus = true;
        ScreenNavigator.getInstance().getMapPanel().refreshTrackingState();
    }

    /**
     * Maps a dialog id to a new dialog, and an unknown id gives null. The wait dialog is built
     * inline and replaces waitDialog, so later wait updates go to the newest one.
     */
    public Dialog createDialog(final Activity context, int type) {
        Dialog dialog;
        switch (type) {
            case DIALOG_GPS_POSITION:
                dialog = createGpsPositionDialog(context);
                break;
            case DIALOG_SMS_POSITION:
                dialog = createSmsDialog(context);
                break;
            case DIALOG_TRANSFER:
                dialog = createTransferDialog(context);
                break;
            case DIALOG_WAIT:
                waitDialog = new ProgressDialog(context);
                waitDialog.setMessage(context.getString(R.string.dlg_wait));
                waitDialog.setIndeterminate(true);
                waitDialog.setCancelable(false);
                dialog = waitDialog;
                break;
            case DIALOG_USBHOST:
                dialog = createUsbHostDialog(context);
                break;
            default:
                dialog = null;
                break;
        }

        return dialog;
    }

    /**
     * Refreshes a dialog that was created earlier before it is shown again. The wait dialog's text
     * is reset to the default, which drops any message set before, and ids not listed are left as
     * they are.
     */
    public void updateDialog(final Activity context, int type, Dialog dialog) {
        switch (type) {
            case DIALOG_TRANSFER:
                dialog.setTitle(R.string.dlg_transfer);
                break;
            case DIALOG_WAIT:
                ProgressDialog progressDialog = (ProgressDialog) dialog;
                progressDialog.setMessage(context.getString(R.string.dlg_wait));
                break;
            case DIALOG_SMS_POSITION:
                prepareSmsDialog(context, dialog);
                break;
        }
    }

}
