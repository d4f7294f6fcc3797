/*
 * Shows a radio list of sort keys with Ascending and Descending buttons and reports the choice to
 * the main activity's handler. newInstance packs the layout and title ids into the fragment
 * arguments. onCreateDialog builds the view through createContentView, and either button reads the
 * checked row's position and passes it to notifySortChanged with direction 1 or -1. The last
 * choice is kept in static fields, so the next dialog opens with the same key checked.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;

import app.dive.PurchaseManager;
import app.dive.settings.AppSettings;

import com.brilalix.divemateusb.DiveCommonActivity;
import com.brilalix.divemateusb.R;
import com.brilalix.divemateusb.view.MyTypefaceSpan;

public class SortDialogFragment extends InfoDialogFragment2 {

    /**
     * Static, so the last choice survives between dialogs; createContentView pre-checks this
     * index.
     */
    public static int selectedIndex = 0;
    /**
     * 1 for ascending, -1 for descending.
     */
    public static int sortDirection = -1;

    public static SortDialogFragment newInstance(int layoutID, int titleID) {

        SortDialogFragment sortDialogFragment = new SortDialogFragment();

        Bundle arg = new Bundle();
        arg.putInt("layoutID", layoutID);
        arg.putInt("titleID", titleID);
        arg.putInt("actionID", -1);
        sortDialogFragment.setArguments(arg);
        return sortDialogFragment;
    }

    /**
     * Records the choice, posts a message whose arg2 is the sort index to the main activity's
     * handler, then closes the dialog. The message carries only the index; the direction is left
     * in sortDirection.
     */
    public final void notifySortChanged(int index, int direction) {

        selectedIndex = index;
        sortDirection = direction;
        Message msg = new Message();
        msg.arg1 = 9730;
        msg.arg2 = index;

        ((DiveCommonActivity) AppSettings.mainActivity).handler.sendMessage(msg);
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View v = null;

        v = createContentView();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(v);

        // The title is drawn in the app font through a span; a titleRes of 0 or less leaves the
        // dialog without a title.
        if (titleRes > 0) {
            SpannableStringBuilder builderSb = new SpannableStringBuilder(getActivity().getText(titleRes));
            builderSb.setSpan(new MyTypefaceSpan(AppSettings.font), 0, builderSb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setTitle(builderSb);
        }

        final RadioGroup group = (RadioGroup) v.findViewById(R.id.sort_radiogroup);
        builder.setPositiveButton(R.string.ascending, new DialogInterface.OnClickListener(
        ) {
            public void onClick(DialogInterface dialog, int id) {

                // The sort key is the checked button's position in the group, which matches the
                // array index because createContentView adds the buttons in array order.
                int selectedId = group.getCheckedRadioButtonId();
                View rb = group.findViewById(selectedId);
                int selection = group.indexOfChild(rb);
                applySort(SortDialogFragment.this, selection, 1);
            }
        });
        builder.setNegativeButton(R.string.descending, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            	int selectedId = group.getCheckedRadioButtonId();
                View rb = group.findViewById(selectedId);
                int selection = group.indexOfChild(rb);
                applySort(SortDialogFragment.this, selection, -1);
            }
        });
        return builder.create();
    }

    public static void applySort(SortDialogFragment f, int pos, int dir) {
    	f.notifySortChanged(pos, dir);
    }

    @Override
    public View createContentView() {

        View v = LayoutInflater.from(getActivity()).inflate(layoutRes, null);

        String[] items = getActivity().getResources().getStringArray(R.array.dlg_array_sortnew);
        final RadioGroup group = (RadioGroup) v.findViewById(R.id.sort_radiogroup);
        for (int i = 0; i < items.length; i++) {

            RadioButton rb = new RadioButton(getActivity());
            // Gives every button a distinct id, so getCheckedRadioButtonId can identify the
            // checked one.
            rb.setId(10000 + i);
            rb.setText(items[i]);
            rb.setTypeface(AppSettings.font);
            rb.setTag(i);
            // The tenth option stays disabled unless PurchaseManager.smartCameraFlag is set.
            if (i == 9 && !PurchaseManager.smartCameraFlag)
                rb.setEnabled(false);
            group.addView(rb);
        }
        ((RadioButton) group.getChildAt(selectedIndex < items.length ? selectedIndex : 0)).setChecked(true);
        return v;
    }
}
