/*
 * Collects a token for the selected diver when none is stored, saves it in the diver's visibility
 * field, and posts a message with arg1 9790 to the main activity's handler. The token prompt and
 * field appear only when that field is empty, and the positive button then reads save-and-upload
 * instead of upload. onCreateDialog builds the AlertDialog itself and replaces the positive
 * button's click handler once the dialog is shown, so an empty entry shows an error instead of
 * closing the dialog.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.dive.DiveDatabase;
import app.dive.LogbookState;
import app.dive.settings.AppSettings;
import com.brilalix.divemateusb.DiveCommonActivity;
import com.brilalix.divemateusb.R;
import com.brilalix.divemateusb.view.MyTypefaceSpan;

public class DiviacTokenDialog extends InfoDialogFragment2 {

    public static DiviacTokenDialog newInstance() {
        DiviacTokenDialog dialog = new DiviacTokenDialog();
        Bundle args = new Bundle();
        args.putInt("layoutID", -1);
        args.putInt("titleID", R.string.dlg_diviac_upload_title);
        args.putInt("iconID", R.drawable.logo_diviac2);
        args.putInt("actionID", -1);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View createContentView() {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_diviac_upload, null);

        TextView enterToken = (TextView) v.findViewById(R.id.enter_token);
        EditText editToken = (EditText) v.findViewById(R.id.edit_token);

        // True when no diver is selected or the diver's visibility is null or empty;
        // onCreateDialog repeats the same test to pick the positive button label.
        boolean showGetToken = LogbookState.getInstance().selectedDiver == null || LogbookState.getInstance().selectedDiver.visibility == null
                || LogbookState.getInstance().selectedDiver.visibility.equals("");

        enterToken.setVisibility((showGetToken ? View.VISIBLE : View.GONE));
        editToken.setVisibility((showGetToken ? View.VISIBLE : View.GONE));
        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The content view is built here before the builder, so the token views already have their
        // visibility set when the click handler reads it.
        View v = createContentView();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(v);

        // iconRes and titleRes come from the base class; a value of 0 or less skips the icon or
        // the title.
        if (iconRes > 0) builder.setIcon(iconRes);

        if (titleRes > 0) {
            SpannableStringBuilder title_txt = new SpannableStringBuilder(getActivity().getText(titleRes));
            title_txt.setSpan(new MyTypefaceSpan(AppSettings.font), 0, title_txt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setTitle(title_txt);
        }

        final TextView enterToken = (TextView) v.findViewById(R.id.enter_token);
        final EditText editToken = (EditText) v.findViewById(R.id.edit_token);

        boolean showGetToken = LogbookState.getInstance().selectedDiver == null || LogbookState.getInstance().selectedDiver.visibility == null
                || LogbookState.getInstance().selectedDiver.visibility.equals("");

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        final DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The field's visibility decides the path: visible means a token must be entered
                // first, hidden means one is already stored and the message is sent at once.
                if(editToken.getVisibility()==View.VISIBLE) {
                    // An empty entry sets an error on the field and leaves the dialog open, which
                    // works only because onShow below replaces the button's handler.
                    if(editToken.getText().toString().equals("")) {
                        editToken.setError(getActivity().getString(R.string.dlg_please_enter));
                    } else {
                        // With no diver selected the token is not saved and no message is sent,
                        // but the dialog still closes.
                        if(LogbookState.getInstance().selectedDiver != null) {
                            LogbookState.getInstance().selectedDiver.visibility = editToken.getText().toString();
                            DiveDatabase.getInstance().saveDiver(LogbookState.getInstance().selectedDiver);

                            Message message = new Message();
                            message.arg1 = 9790;
                            DiveCommonActivity mainActivity = ((DiveCommonActivity) AppSettings.mainActivity);
                            mainActivity.handler.sendMessage(message);
                        }
                        dialog.dismiss();
                    }
                } else {
                    Message message = new Message();
                    message.arg1 = 9790;
                    DiveCommonActivity mainActivity = ((DiveCommonActivity) AppSettings.mainActivity);
                    mainActivity.handler.sendMessage(message);
                    dialog.dismiss();
                }
            }
        };
        builder.setPositiveButton((showGetToken ? R.string.dlg_save_upload : R.string.dlg_upload), positiveListener);

        final AlertDialog dialog = builder.create();
        // AlertDialog closes itself after a click on a default button handler; setting a plain
        // OnClickListener on the button after show stops that, and the replacement calls
        // positiveListener, which dismisses only when the input is valid or not needed.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface d) {
                Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positive.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        positiveListener.onClick(dialog, AlertDialog.BUTTON_POSITIVE);
                    }
                });
            }
        });
        return dialog;
    }
}
