/*
 * Builds an informational AlertDialog from resource IDs passed in the fragment arguments: a
 * content layout, an optional icon, a title drawn in AppSettings.font and an optional button.
 * onCreate copies the IDs into fields and onCreateDialog reads them, so the arguments bundle must
 * be set before the fragment is created.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import app.dive.settings.AppSettings;

import com.brilalix.divemateusb.view.MyTypefaceSpan;

public class InfoDialogFragment2 extends DialogFragment {
	public int layoutRes = -1;
	public int iconRes = -1;
	public int titleRes = -1;
	public int actionRes = -1;

	public View createContentView(){
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		return inflater.inflate(layoutRes, null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing key yields -1, and onCreateDialog treats any icon, title or action ID that is
		// not positive as absent.
		layoutRes = getArguments().getInt("layoutID",-1);
		titleRes = getArguments().getInt("titleID",-1);
		iconRes = getArguments().getInt("iconID",-1);
		actionRes = getArguments().getInt("actionID",-1);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder =
				new AlertDialog.Builder(getActivity()).setView(createContentView());
		if(iconRes>0)
			builder.setIcon(iconRes);
		if(titleRes>0){
			SpannableStringBuilder builderTitle = new SpannableStringBuilder(getActivity().getText(titleRes));
			// The span covers the whole title, from 0 to its length, so every character uses
			// AppSettings.font.
			builderTitle.setSpan (new MyTypefaceSpan(AppSettings.font), 0, builderTitle.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			builder.setTitle(builderTitle);
		}
		if(actionRes>0){
			// The listener does nothing; the AlertDialog closes itself when the button is pressed,
			// so the button only dismisses.
			builder.setPositiveButton(actionRes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// do nothing
				}
			});
		}
		return builder.create();
	}

}
