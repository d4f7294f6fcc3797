/*
 * Builds and refreshes the app's dialogs through a single shared instance whose public fields
 * carry state between callers and dialog callbacks. createDialog maps integer ids to builder
 * methods, and prepareDialog applies the text, titles and web content that can change between
 * showings of the same dialog. Callers therefore set fields such as dialogTitle, titleResId or
 * messageTarget before they show a dialog. Button callbacks report back in three ways: they send a
 * Message to the one-shot messageTarget handler, they write shared Settings or AppSettings fields,
 * or they end the process. The share flow chains the SMS dialog through a date picker and a time
 * picker, using pendingClickListener to run the send step at the end.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import app.dive.PurchaseManager;
import app.dive.settings.AppSettings;
import app.alvezo.DateTime;
import app.alvezo.InfoSharer;
import app.alvezo.PositionSharer;
import app.alvezo.Settings;
import app.alvezo.TimeUtil;

import com.brilalix.divemateusb.R;
import com.brilalix.divemateusb.view.MyTypefaceSpan;
import com.brilalix.mapbase.GeoServiceBase;

import java.io.InputStream;
import java.util.Locale;

public class DialogManager
{
    /**
     * Lazily filled by getInstance. Because progressHandler is created in a field initializer, the
     * first call to getInstance must run on a thread that has a Looper, or the Handler constructor
     * throws.
     */
    public static DialogManager instance = null;
    /**
     * A one-shot receiver for button results. The delete and GPS dialogs send their result code to
     * it and then set it back to null, so a caller must set it again before each showing.
     */
    public static Handler messageTarget = null;            // for messages from dialog buttons

    public  boolean busy = false;
    /**
     * The base URL that prepareDialog passes when it loads helpPage into the help web view, so
     * relative links in that HTML resolve under this folder.
     */
    public  String helpPath = AppSettings.rootPath + "help/";
    /**
     * The HTML content for the help dialog (id 32). createDialog replaces it with the html1 string
     * resource, and prepareDialog loads it as page data, not as a file name.
     */
    public  String helpPage = "1.html";
    /**
     * Text put in front of the standard demo text by updateDemoMessage for dialog id 21.
     */
    public  CharSequence prefix;
    /**
     * Used as the title by the progress (16), delete (29) and text (23) dialogs. prepareDialog
     * applies it again on each showing, so setting it before showDialog is enough.
     */
    public  CharSequence dialogTitle;
    public  CharSequence dialogMessage;
    /**
     * Resource ids for the message dialog (id 24). refreshDialog reads them on every showing;
     * progressHandler sets both to describe the tour-point limit before it shows id 24.
     */
    public  int titleResId   = R.string.threeq;
    public  int messageResId = R.string.threeq;
    /**
     * The help web dialog that is currently open. The close button sets it to null.
     */
    public  Dialog webDialog;

    /**
     * The action the time picker's apply button runs at the end of the date and time chain.
     * buildSmsDialog sets it before it shows the date picker (id 14).
     */
    public  DialogInterface.OnClickListener  pendingClickListener;
    /**
     * The progress dialog that progressHandler and setProgressTitle update. buildProgressDialog
     * sets it, and prepareDialog for id 16 sets it again to the dialog being shown.
     */
    public  ProgressDialog   progressDialog;
    public  ProgressDialog   licenseDialog;
    public  ProgressDialog   scanDialog;
    /**
     * Read from inside the SMS dialog's own listeners. It is assigned before any of them can fire,
     * and it always points at the most recently built SMS dialog.
     */
    public  AlertDialog      smsDialog;

    public DialogManager()
    {

    }

    /**
     * Creates a horizontal progress bar on a 0 to 100 scale, so the percentages that
     * progressHandler passes in msg.arg1 map straight onto it. The text argument is not read here.
     */
    public Dialog buildProgressDialog(Context context, String text)
    {
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(dialogTitle);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(100);
        progressDialog.setCancelable(false);
        return progressDialog;
    }

    /**
     * An indeterminate spinner that cannot be cancelled, shown while the license check runs (id
     * 18).
     */
    public final Dialog buildLicenseProgressDialog(Context context)
    {
        licenseDialog = new ProgressDialog(context);
        licenseDialog.setMessage(context.getString(R.string.info_checklicense));
        licenseDialog.setIndeterminate(true);
        licenseDialog.setCancelable(false);
        return licenseDialog;
    }

    /**
     * A placeholder alert for id 21. Its empty message is filled in by updateDemoMessage when
     * prepareDialog runs.
     */
    public final Dialog buildEmptyDialog(final Context context)
    {
        return new AlertDialog.Builder(context).setIcon(R.drawable.divemate)
                .setTitle("DiveMate")
                .setMessage("")
                .setCancelable(false)
                .setPositiveButton(R.string.info_ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                    }
                }).create();
    }

    /**
     * Builds the terms dialog that the user must accept or decline. The body text comes from a
     * resource and its links can be tapped through LinkMovementMethod.
     */
    public final Dialog buildAcceptDialog(final Context context)
    {
        LayoutInflater li = LayoutInflater.from(context);
        View view = li.inflate(R.layout.dialog_info, null);
        TextView accept = view.findViewById(R.id.id_dlg_edit_comment);
        accept.setMovementMethod(LinkMovementMethod.getInstance());
        accept.setText(context.getString(R.string.spotty_info_body));
        // The version name is appended to this prefix. If the package lookup throws, the exception
        // is swallowed and the title stays as the bare prefix.
        String title = "DiveMate V";
        PackageManager pmanager = context.getPackageManager();
        try
        {
            PackageInfo info = pmanager.getPackageInfo(context.getPackageName(), 0);
            title += info.versionName;
        }
        catch (Exception e)
        {
        }
        return new AlertDialog.Builder(context).setIcon(R.drawable.divemate)
                .setTitle(title)
                .setView(view)
                .setCancelable(false)
                .setPositiveButton(R.string.info_accept, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                    }
                })
                .setNegativeButton(R.string.info_decline, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Declining finishes the main activity. Accepting only closes the dialog.
                        AppSettings.mainActivity.finish();
                    }
                }).create();
    }

    /**
     * The only button ends the whole process, so the app cannot go on after a failed license
     * check.
     */
    public final Dialog buildLicenseFailedDialog(final Context context)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        return builder.setIcon(R.drawable.divemate)
                .setTitle("DiveMate")
                .setCancelable(false)
                .setMessage(R.string.info_licensecheckfailed)
                .setNegativeButton("OK", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        killProcess();
                    }
                }).create();
    }

    /**
     * Every button ends the process. The two link buttons first start a view intent, one for a web
     * page and one for the store listing of this package.
     */
    public final Dialog buildRegistrationDialog(final Context context)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        return builder.setIcon(R.drawable.divemate)
                .setMessage("www.vendor.example")
                .setTitle("DiveMate")
                .setCancelable(false)
                .setPositiveButton("vendor.example", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        Intent viewIntent = new Intent().setAction(Intent.ACTION_VIEW);
                        viewIntent.setData(Uri.parse("http://www.vendor.example/de/produkte/product/registrierung.php"));
                        context.startActivity(viewIntent);
                        killProcess();
                    }
                })
                .setNeutralButton("Play Store", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        Intent viewIntent = new Intent().setAction(Intent.ACTION_VIEW);
                        viewIntent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
                        context.startActivity(viewIntent);
                        killProcess();
                    }
                })
                .setNegativeButton(R.string.info_decline, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        killProcess();
                    }
                }).create();
    }

    public final Dialog buildSpottyDialog(final Context context)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        return builder.setIcon(R.drawable.divemate)
                .setMessage(context.getString((AppSettings.depthUnit < 2) ? R.string.info_spottypersonalrequired : R.string.info_spottyrequired))
                .setTitle("DiveMate")
                .setCancelable(false)
                .setPositiveButton("Website", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        Intent viewIntent = new Intent().setAction(Intent.ACTION_VIEW);
                        viewIntent.setData(Uri.parse("http://www.partner.example/spot/1010"));
                        context.startActivity(viewIntent);
                    }
                })
                .setNegativeButton("OK", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                    }
                }).create();
    }

    /**
     * Copies dialogTitle and dialogMessage onto an alert that was already built. A field that is
     * null leaves the dialog's current text as it is. The dialog must be an AlertDialog, or the
     * cast throws.
     */
    public final void updateDialog(Dialog dialog)
    {
        AlertDialog ad = (AlertDialog) dialog;
        if (dialogTitle != null)   ad.setTitle(dialogTitle.toString());
        if (dialogMessage != null) ad.setMessage(dialogMessage);
    }

    /**
     * Import progress uses the standard horizontal progress dialog (id 16).
     */
    public Dialog buildImportDialog(Context context)
    {
        return buildProgressDialog(context, "Importing...");
    }

    public final Dialog buildMessageDialog(final Context context, int title, int message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setIcon(R.drawable.del_dialog)
                .setMessage(message)
                .setPositiveButton(R.string.info_ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                    }
                });
        // A title id of 0 or below falls back to a single space instead of leaving the title
        // unset. refreshDialog follows the same rule.
        if (title > 0) builder.setTitle(title);
        else           builder.setTitle(" ");
        return builder.create();
    }

    public final void updateDemoMessage(Dialog dialog)
    {
        Resources res = AppSettings.mainActivity.getResources();
        AlertDialog ad = (AlertDialog) dialog;
        // TextUtils.concat keeps any spans in prefix, so styled text before the demo text stays
        // styled.
        ad.setMessage(TextUtils.concat(prefix, res.getText(R.string.demo_std)));
    }

    /**
     * Needed for id 24 because the dialog is built only once with the ids current at that time.
     * Applying titleResId and messageResId again here shows the values set for each new showing.
     */
    public final void refreshDialog(Context context, Dialog dialog)
    {
        AlertDialog ad = (AlertDialog) dialog;
        if (titleResId > 0) ad.setTitle(context.getString(titleResId));
        else                ad.setTitle(" ");
        ad.setMessage(context.getString(messageResId));
    }

    public final Dialog buildRateAppDialog(final Context context)
    {
        // The format string receives the app name twice, once for each of its two placeholders.
        final String text    = String.format(context.getString(R.string.dlg_rate_app_text),"DiveMate", "DiveMate");
        SpannableStringBuilder title = new SpannableStringBuilder("DiveMate");
        // The typeface span covers the whole title, from 0 to length, and the next span does the
        // same for the message, so both use AppSettings.font.
        title.setSpan(new MyTypefaceSpan(AppSettings.font), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableStringBuilder message = new SpannableStringBuilder(text);
        message.setSpan(new MyTypefaceSpan(AppSettings.font), 0, message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return new AlertDialog.Builder(context).setIcon(R.drawable.divemate)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.dlg_rate_app_button, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        Intent viewIntent = new Intent().setAction(Intent.ACTION_VIEW);
                        viewIntent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
                        context.startActivity(viewIntent);
                        // Setting this to -1 after the user opens the store listing marks the
                        // rating prompt as done. The later button leaves it unchanged.
                        GeoServiceBase.nextRateAppTime = -1;
                    }
                })
                .setNegativeButton(R.string.later, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                    }
                }).create();
    }

    /**
     * Receives import progress in arg1. The value 200 means finished, -1 switches the bar to
     * indeterminate, and any other value is a percentage. For example, arg1 = 42 sets the bar to
     * 42 out of 100.
     */
    public Handler progressHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            if (msg.arg1 == 200)
            {
                try
                {
                    // The import dialog may already be gone or may never have been shown, so a
                    // failure to dismiss is ignored and the finish steps still run.
                    AppSettings.secondActivity.dismissDialog(16);
                }
                catch (Exception e)
                {
                }
                // A nonzero arg2 means the import hit the tour-point limit. The message ids are
                // set before showDialog(24) so that refreshDialog shows this text.
                if (msg.arg2 != 0)
                {
                    DialogManager.getInstance().titleResId = R.string.info;
                    DialogManager.getInstance().messageResId = R.string.dlg_max_tourpoints;
                    AppSettings.secondActivity.showDialog(24);
                }
                // Saves AppSettings.maxTimeLimit under data_import_num once the import has
                // finished. commit writes it synchronously before the handler returns.
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(AppSettings.mainActivity);
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt("data_import_num", AppSettings.maxTimeLimit);
                editor.commit();
            }
            else if (msg.arg1 == -1) progressDialog.setIndeterminate(true);
            else
            {
                progressDialog.setIndeterminate(false);
                progressDialog.setProgress(msg.arg1);
            }
        }
    };

    /**
     * Ends the app's own process at once. No activity lifecycle callbacks run, so anything that is
     * not already saved is lost.
     */
    public final void killProcess()
    {
        int pid = android.os.Process.myPid();
        android.os.Process.killProcess(pid);
    }

    /**
     * A confirm dialog for deletion. Only the confirm button sends code 20004, while cancel just
     * clears messageTarget, so the receiver hears nothing when the user cancels.
     */
    public final Dialog buildDeleteDialog(Context context)
    {
        return new AlertDialog.Builder(context).setIcon(R.drawable.del_dialog)
                .setTitle(dialogTitle)
                .setMessage(R.string.dlg_delete_favorites)
                .setPositiveButton(R.string.menu_delete, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        if (messageTarget != null)
                        {
                            Message msg = new Message();
                            msg.arg1 = 20004;       // delete confirmed
                            messageTarget.sendMessage(msg);
                            messageTarget = null;
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        messageTarget = null;
                    }
                }).create();
    }

    /**
     * A null title or message is replaced by a single space.
     */
    public final Dialog buildTextDialog(final Context context, CharSequence title, CharSequence message)
    {
        return new AlertDialog.Builder(context).setIcon(R.drawable.del_dialog)
                .setTitle(title != null ? title: " ")
                .setMessage(message != null ? message : " ")
                .setPositiveButton(R.string.info_ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                    }
                }).create();
    }

    /**
     * Loads a fixed raw HTML resource and installs PageReloadClient with this manager. For id 32,
     * prepareDialog later replaces the content with helpPage. The title argument is not read here.
     */
    public final Dialog buildWebDialog(final Context context, String title)
    {
        LayoutInflater li = LayoutInflater.from(context);
        View view = li.inflate(R.layout.dialog_webview, null);
        WebView webView = (WebView) view.findViewById(R.id.webview);
        webView.loadUrl("file:///android_res/raw/g0.html");
        webView.setWebViewClient(new PageReloadClient(webView, this));
        // The dialog is kept in webDialog so that other code can reach it while it is open. The
        // close button sets the field back to null.
        webDialog = new AlertDialog.Builder(context).setView(view)
                .setNeutralButton(R.string.menu_close, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        webDialog = null;
                    }
                }).create();
        return webDialog;
    }

    /**
     * Overwrite dialog.
     * @param context   android context
     * @param message   dialog title
     * @param listener  Listener for pressing the yes button
     */
    public Dialog buildOverwriteDialog(final Context context, final String message, DialogInterface.OnClickListener listener)
    {
        Dialog dialog = new AlertDialog.Builder(context).setIcon(R.drawable.del_dialog)
                .setTitle(message)
                .setMessage(R.string.dlg_overwrite)
                .setPositiveButton(R.string.yes, listener)
                .setNeutralButton(R.string.no, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                    }
                }).create();
        return dialog;
    }

    /**
     * Asks the user to turn on system location. The settings button uses request code 27, the same
     * as this dialog's id, so the activity's result handler can tell where the result came from.
     */
    public final Dialog buildGpsDialog(final Activity activity)
    {
        return new AlertDialog.Builder(activity).setIcon(R.drawable.del_dialog)
                .setTitle("GPS")
                .setMessage(R.string.dlg_systemgps)
                .setPositiveButton(R.string.dlg_opensettings, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Opening settings clears messageTarget without sending anything. Only the
                        // cancel path reports 20003.
                        messageTarget = null;
                        activity.startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), 27);
                    }
                })
                .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Cancelling also turns off the GPS status display in AppSettings.
                        AppSettings.showGpsStatus = false;
                        if (messageTarget != null)
                        {
                            Message msg = new Message();
                            msg.arg1 = 20003;       // enabling GPS cancelled
                            messageTarget.sendMessage(msg);
                            messageTarget = null;
                        }
                    }
                }).create();
    }

    /**
     * Lets the user pick a share text from the menu_smsinfo list or type their own. The last list
     * entry stands for the typed text in the edit field. For example, with four entries lastIndex
     * is 3, and checking entry 3 means the text comes from editText.
     */
    public final Dialog buildSmsDialog(final Context context)
    {
        LayoutInflater li = LayoutInflater.from(context);
        View view = li.inflate(R.layout.dialog_smsinfo, null);
        final EditText editText  = (EditText)view.findViewById(R.id.id_dlg_smsinfo);
        final int      lastIndex = context.getResources().getStringArray(R.array.menu_smsinfo).length - 1;

        // Moving focus into the edit field selects the last list entry, so typing always means
        // custom text is chosen.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            public void onFocusChange(View view, boolean hasFocus)
            {
                if (hasFocus)
                {
                    ListView listView = smsDialog.getListView();
                    listView.clearChoices();
                    listView.setItemChecked(lastIndex, true);
                }
            }
        });

        smsDialog = new AlertDialog.Builder(context).setIcon(0)
                .setTitle(context.getString(R.string.dlg_title_smsinfo) + Settings.getInstance().comment
                        +  " (" + Settings.getInstance().placeName + ")")
                .setView(view)
                .setSingleChoiceItems(R.array.menu_smsinfo, 0, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Tapping a list entry moves focus to the list, away from the edit field,
                        // so the focus and key listeners stop forcing the custom-text entry.
                        smsDialog.getListView().requestFocus();
                    }
                })
                .setPositiveButton(R.string.dlg_send, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        int i;
                        // positionText is cleared first. If nothing is checked, it stays empty.
                        Settings.getInstance().sendInProgress = false;
                        Settings.getInstance().positionText = "";
                        ListView listView = smsDialog.getListView();
                        if (listView.isItemChecked(lastIndex))
                        {
                            Settings.getInstance().positionText = editText.getText().toString();
                        }
                        else
                        {
                            // Only reached when the last entry is not checked. The single-choice
                            // list has at most one checked entry, and its array text becomes the
                            // message.
                            for (i = 0; i <= lastIndex; i++)
                            {
                                if (listView.isItemChecked(i))
                                    Settings.getInstance().positionText = context.getResources().getStringArray(R.array.menu_smsinfo)[i];
                            }
                        }

                        // this message type asks for date and time before sending
                        if ((Settings.getInstance().optionFlags & 0xf) == 2)
                        {
                            // Runs later from the time picker's apply button. By then
                            // onDateChanged and onTimeChanged have written the chosen values into
                            // Settings, or the starting values remain if the user changed nothing.
                            pendingClickListener = new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    DateTime dateTime = new DateTime();
                                    dateTime.year = Settings.getInstance().year;
                                    dateTime.month = Settings.getInstance().month;
                                    dateTime.dayOfMonth = Settings.getInstance().dayOfMonth;
                                    // listLimit and selectedIndex hold the picked hour and minute,
                                    // because TimeSetDialog.onTimeChanged writes them there.
                                    dateTime.hour = Settings.getInstance().listLimit;
                                    dateTime.minute = Settings.getInstance().selectedIndex;
                                    dateTime.second = 0;
                                    Settings.getInstance().selectedWaypoint.timestamp = TimeUtil.toTimestamp(dateTime);
                                    // Values below 16 send through PositionSharer. Values of 16 or
                                    // more share through InfoSharer, which matches the title rule
                                    // in prepareDialog for id 12.
                                    if (Settings.getInstance().optionFlags < 16)
                                        PositionSharer.getInstance().sendCurrentMessage();
                                    else InfoSharer.getInstance().shareLastPosition();
                                }
                            };
                            // Starts the chain: the date picker (14) opens the time picker (15),
                            // and the time picker's apply button runs pendingClickListener.
                            AppSettings.secondActivity.showDialog(14);
                        }
                        else if (Settings.getInstance().optionFlags < 16) PositionSharer.getInstance().sendCurrentMessage();
                        else InfoSharer.getInstance().shareLastPosition();
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        Settings.getInstance().sendInProgress = false;
                        // Cancelling resets optionFlags to 0, so the next showing starts with no
                        // message type set.
                        Settings.getInstance().optionFlags = 0;
                    }
                }).setOnKeyListener(new DialogInterface.OnKeyListener()
                {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                    {
                        // Any key pressed while the edit field has focus selects the custom-text
                        // entry again. Returning false lets the key event continue normally, so
                        // typing still works.
                        if (event.getAction() == KeyEvent.ACTION_DOWN)
                        {
                            if (editText.hasFocus())
                            {
                                ListView listView = smsDialog.getListView();
                                listView.clearChoices();
                                listView.setItemChecked(lastIndex, true);
                            }
                        }
                        return false;
                    }
                }).create();
        return smsDialog;
    }

    /**
     * An indeterminate spinner that cannot be cancelled, shown during a scan (id 17).
     */
    public final Dialog buildScanDialog(Context context)
    {
        scanDialog = new ProgressDialog(context);
        scanDialog.setMessage(context.getString(R.string.info_scanning));
        scanDialog.setIndeterminate(true);
        scanDialog.setCancelable(false);
        return scanDialog;
    }

    /**
     * Shows the feature description from assets in the device language when that file exists, and
     * in English otherwise. For example, a device language of "de" tries html/de/gpsmate.html
     * first.
     */
    public final Dialog buildFullFeatureDialog(final Context context)
    {
        String fileName = "html/en/gpsmate.html";
        LayoutInflater li = LayoutInflater.from(context);
        View view = li.inflate(R.layout.dlg_generalscroll, null);
        WebView webView = (WebView) view.findViewById(R.id.webview);
        String locale = Locale.getDefault().getLanguage();
        String localeName = "html/" + locale + "/gpsmate.html";
        AssetManager manager = context.getResources().getAssets();
        try
        {
            // AssetManager.open throws when the asset is missing, and the catch below then keeps
            // the English file name. Opening the file only checks that it exists, so the stream is
            // closed right away.
            InputStream in = manager.open(localeName);
            if (in != null)
            {
                in.close();
                fileName = localeName;
            }
        }
        catch (Exception e)
        {
        }
        webView.loadUrl("file:///android_asset/" + fileName);
        return new AlertDialog.Builder(context).setIcon(R.drawable.divemate)
                .setView(view)
                .setTitle(R.string.full_feature_pack)
                .setPositiveButton(R.string.buy, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Starts the purchase of the gm_fullfeature_pack item through
                        // PurchaseManager's billing object, using the main activity.
                        PurchaseManager.getInstance().billing.purchase(AppSettings.mainActivity, "gm_fullfeature_pack");
                    }
                })
                .setNegativeButton(R.string.close, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                    }
                }).create();
    }

    /**
     * Can be called from any thread, because the title change is posted to the main activity's UI
     * thread. progressDialog is read again inside run when the change is applied.
     */
    public void setProgressTitle(final String title)
    {
        if (progressDialog != null)
        {
            AppSettings.mainActivity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    progressDialog.setTitle(title);
                }
            });
        }
    }

    /**
     * Maps a dialog id to a new dialog, and returns null for an unknown id. Text that changes
     * between showings is set in prepareDialog for the same id, not here.
     */
    public Dialog createDialog(Activity activity, int id)
    {
        switch (id)
        {
            case 1:        // info dialog with accept and decline
                LayoutInflater li = LayoutInflater.from(activity);
                View view = li.inflate(R.layout.dialog_info, null);
                TextView accept = view.findViewById(R.id.id_dlg_edit_comment);
                accept.setMovementMethod(LinkMovementMethod.getInstance());
                // The body is left empty here and filled by prepareDialog for id 1, which picks
                // the demo or normal text.
                accept.setText("");
                String title = "DiveMate V";
                PackageManager pmanager = activity.getPackageManager();
                try
                {
                    PackageInfo info = pmanager.getPackageInfo(activity.getPackageName(), 0);
                    title += info.versionName;
                }
                catch (Exception e)
                {
                }
                // The title is wrapped in a span so that it uses AppSettings.font.
                SpannableStringBuilder span = new SpannableStringBuilder(title);
                span.setSpan(new MyTypefaceSpan(AppSettings.font), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                return new AlertDialog.Builder(activity).setIcon(R.drawable.divemate)
                        .setTitle(span)
                        .setView(view)
                        .setCancelable(false)
                        .setPositiveButton(R.string.info_accept, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // Accepting closes the activity only when tileCount has reached
                                // mapTileSize, and the counter is reset at the same time.
                                // Otherwise accept just closes the dialog.
                                if (AppSettings.tileCount >= AppSettings.mapTileSize)
                                {
                                    AppSettings.tileCount = 0;
                                    activity.finish();
                                }
                            }
                        })
                        .setNegativeButton(R.string.info_decline, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // Declining always ends the process. The counter is reset first
                                // only when it has reached the limit.
                                if (AppSettings.tileCount >= AppSettings.mapTileSize)
                                {
                                    AppSettings.tileCount = 0;
                                }
                                killProcess();
                            }
                        }).create();

            case 25:
                return buildAcceptDialog(activity);

            case 20:
                return buildLicenseFailedDialog(activity);

            case 16:
                return buildImportDialog(activity);

            case 18:
                return buildLicenseProgressDialog(activity);

            case 19:
                return buildRegistrationDialog(activity);

            case 24:
                return buildMessageDialog(activity, titleResId, messageResId);

            case 21:
                return buildEmptyDialog(activity);

            case 23:
                return buildTextDialog(activity, dialogTitle, dialogMessage);

            case 14:
                // Settings.month is 1-based, and DateSetDialog turns it into the picker's 0-based
                // month.
                return new DateSetDialog(activity, null, Settings.getInstance().year, Settings.getInstance().month, Settings.getInstance().dayOfMonth);

            case 15:
                // Uses a 24-hour picker that starts from the hour and minute saved in listLimit
                // and selectedIndex.
                return new TimeSetDialog(activity, null, Settings.getInstance().listLimit, Settings.getInstance().selectedIndex, true);

            case 29:
                return buildDeleteDialog(activity);

            case 31:
                return buildSpottyDialog(activity);

            case 27:
                return buildGpsDialog(activity);

            case 32:
                // The help content is taken from a string resource. buildWebDialog first loads a
                // fixed page, and prepareDialog then shows this content.
                helpPage = activity.getString(R.string.html1);
                return buildWebDialog(activity, helpPage);

            case 12:
                return buildSmsDialog(activity);

            case 17:
                return buildScanDialog(activity);

            case 33:       // tour planning info
                LayoutInflater li2 = LayoutInflater.from(activity);
                View view2 = li2.inflate(R.layout.dialog_tourplan, null);
                TextView message = view2.findViewById(R.id.id_dlg_edit_comment);
                message.setMovementMethod(LinkMovementMethod.getInstance());
                message.setText(activity.getText(R.string.info_tourplanning));
                return new AlertDialog.Builder(activity).setIcon(R.drawable.active_plan_dialog_title)
                        .setTitle(activity.getText(R.string.gm_start_actions_tourplan))
                        .setView(view2)
                        .setCancelable(false)
                        .setPositiveButton(R.string.dlg_posbut_tomap, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // The to-map button passes result code 1 to AppSettings only when
                                // rotationLock or localeCode is set.
                                if (AppSettings.rotationLock || AppSettings.localeCode) AppSettings.handleResultCode(1);
                            }
                        }).setNegativeButton(R.string.close, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                            }
                        }).create();
            case 34:
                return buildRateAppDialog(activity);
            case 35:
                return buildFullFeatureDialog(activity);
            default:
                return null;
        }
    }

    /**
     * Runs before each showing of a dialog that was already built, and applies the state that can
     * change since it was created. Ids without a case here keep the content they were built with.
     */
    public void prepareDialog(Activity activity, int id, Dialog dialog)
    {
        switch (id)
        {
            case 32:
                WebView webView = (WebView) dialog.findViewById(R.id.webview);
                if (webView != null)
                {
                    // helpPage is passed as the page data and helpPath as the base URL, so
                    // relative links in that HTML resolve under the help folder.
                    webView.loadDataWithBaseURL(helpPath, helpPage, "text/html", "utf-8", null);
                }
                break;

            case 1:
                TextView accept = dialog.findViewById(R.id.id_dlg_edit_comment);
                Resources res = activity.getResources();
                CharSequence text;
                if (AppSettings.localeCode) text = res.getText(R.string.info_demobody);
                else                        text = res.getText(R.string.info_body);
                // expandTemplate puts pendingMessage into the ^1 placeholder of the chosen body
                // text.
                accept.setText(TextUtils.expandTemplate(text, AppSettings.pendingMessage));
                break;

            case 24:
                refreshDialog(activity, dialog);
                break;

            case 23:
                updateDialog(dialog);
                break;

            case 12:
                // An optionFlags value of 16 or more means an info share, and any lower value
                // means an SMS share. The SMS title adds the comment and the place name in
                // parentheses.
                if (Settings.getInstance().optionFlags >= 16)
                {
                    dialog.setTitle(activity.getString(R.string.dlg_title_infotext));
                }
                else  dialog.setTitle(activity.getString(R.string.dlg_title_smsinfo) + Settings.getInstance().comment
                        +  " (" + Settings.getInstance().placeName + ")");
                Button button = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_NEUTRAL);
                if (button != null) { boolean enable = Settings.getInstance().sendInProgress; button.setVisibility(View.INVISIBLE); }
                break;

            case 21:
                updateDemoMessage(dialog);
                break;

            case 29:
                dialog.setTitle(dialogTitle);
                break;

            case 16:
                // The dialog being shown becomes the target of progressHandler, so progress
                // updates reach the dialog that is actually on screen.
                progressDialog = (ProgressDialog) dialog;
            dialog.setTitle(dialogTitle);
            break;
        }

    }

    /**
     * Creates the instance on the first call, with no locking.
     */
    public static DialogManager getInstance()
    {
        if (instance == null) instance = new DialogManager();
        return instance;
    }

    /**
     * An inner class, so it reads pendingClickListener from the enclosing manager. onClick reads
     * the current field value, not the value it had when the constructor ran.
     */
    public class TimeSetDialog extends TimePickerDialog
    {
        public TimeSetDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourView)
        {
            super(context, callBack, hourOfDay, minute, is24HourView);
            setTitle(R.string.title_time);
            // Uses pendingClickListener as it is at construction time. The onClick override below
            // covers the case where this value is not the one that ends up being run.
            setButton(BUTTON_POSITIVE, context.getString(R.string.dlg_apply), pendingClickListener);
        }

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // From Android 8 on, TimePickerDialog.show() routes the positive button here instead
            // of to the listener set above.
            if (which == BUTTON_POSITIVE && pendingClickListener != null) pendingClickListener.onClick(dialog, which);
            else super.onClick(dialog, which);
        }

        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
        {
            // Saves every change of the picker into Settings at once, so pendingClickListener
            // reads the chosen hour and minute from there.
            Settings.getInstance().listLimit = hourOfDay;
            Settings.getInstance().selectedIndex = minute;
        }
    }

    /**
     * Converts between the 1-based month in Settings and the 0-based month of the picker. For
     * example, a stored 3 (March) opens the picker at month 2, and picking month 2 stores 3 again.
     */
    public class DateSetDialog extends DatePickerDialog
    {
        public DateSetDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth)
        {
            super(context, callBack, year, monthOfYear - 1, dayOfMonth);
            setTitle(R.string.title_date);
            setButton(BUTTON_POSITIVE, context.getString(R.string.dlg_apply),
                    new OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    // Apply opens the time picker (id 15) to continue the chain, not a date-set
                    // callback. The chosen date is already in Settings through onDateChanged.
                    AppSettings.secondActivity.showDialog(15);
                }
            });
        }

        @Override
        public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth)
        {
            Settings.getInstance().year = year;
            // Adds 1 so that Settings keeps a 1-based month, the form the constructor and the
            // DateTime built in buildSmsDialog both expect.
            Settings.getInstance().month = monthOfYear + 1;
            Settings.getInstance().dayOfMonth = dayOfMonth;
        }
    }

}
