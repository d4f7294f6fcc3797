/*
 * Shows dive statistics in a list inside an alert dialog. newInstance stores whether only selected
 * dives count, and onCreate reads that flag back. onCreateDialog inflates the layout, hands the
 * list and progress bar to a StatsAdapter and starts its asynchronous load with the flag. It then
 * titles the dialog from the selected diver and, in the selected-only case, the selection count.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

import app.dive.settings.AppSettings;
import app.dive.LogbookState;

import com.brilalix.divemateusb.R;
import com.brilalix.divemateusb.view.MyTypefaceSpan;

/**
 * Dialog that calculates and shows statistics.
 */
public class StatisticsDialog extends DialogFragment {


    public boolean onlySelected = false;

    public static StatisticsDialog newInstance(boolean onlySelected) {
        // Create an instance of the dialog fragment
        StatisticsDialog dialog = new StatisticsDialog();

        Bundle args = new Bundle();

        args.putBoolean("onlySelectedDives", onlySelected);

        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments must be non-null, so the dialog has to come from newInstance. The flag
        // defaults to false.
        onlySelected = getArguments().getBoolean("onlySelectedDives", false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = null;
        AlertDialog.Builder alertDialogBuilder = null;
        SpannableStringBuilder sb;
        CharSequence title = "";

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialog_statistics, null);

        ListView listView = (ListView)view.findViewById(android.R.id.list);
        ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.stat_progress_bar);

        StatsAdapter adapter = new StatsAdapter(getActivity(), listView, progressBar);
        listView.setAdapter(adapter);
        // The load starts here, before the dialog is built. StatsAdapter holds the list and
        // progress bar it works with.
        adapter.loadStatsAsync(onlySelected);

        // TextUtils.expandTemplate puts the diver's label in place of ^1 in the menu_statistics_of
        // text. Without a selected diver the title is a single space.
        if (LogbookState.getInstance().selectedDiver != null) {
            title = LogbookState.getInstance().selectedDiver.getLabel();
            title = TextUtils.expandTemplate(getActivity().getText(R.string.menu_statistics_of), title);
        } else {
            title = " ";
        }


        // Example: with 3 selected dives the title gains a second line "3 <dives> <selected>",
        // built from the two string resources. The count comes from ActionModeManager, not from
        // the flag.
        if (onlySelected) {
            title = title + "\n" + Integer.toString(ActionModeManager.getInstance().getSelectedCount()) + " " + getActivity().getString(R.string.dives) + " " + getActivity().getString(R.string.selected);
        }

        sb = new SpannableStringBuilder(title);
        // The span covers the whole title, both lines included.
        sb.setSpan(new MyTypefaceSpan(AppSettings.font), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Icon id 0 gives the dialog no icon.
        alertDialogBuilder = new AlertDialog.Builder(getActivity())
                .setIcon(0)
                .setTitle(sb)
                .setView(view)
                .setPositiveButton(R.string.button_close, new DialogInterface.OnClickListener() {
                    // The empty listener is enough because AlertDialog dismisses itself after a
                    // button click.
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });

        dialog = alertDialogBuilder.create();

        return dialog;

    }

}
