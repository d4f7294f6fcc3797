/*
 * Lets the user pick a sort key for places from a radio list and apply it ascending or descending.
 * createContentView adds one radio button per entry of the sort string array and checks the one at
 * Place.sortMode. Each dialog button reads the checked index and passes it, with order 1 or -1, to
 * saveSort. saveSort stores both values on Place, posts a message with arg1 9780 and the sort type
 * to the main activity's handler, and closes the dialog.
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

import app.dive.settings.AppSettings;
import com.brilalix.divemateusb.DiveCommonActivity;
import com.brilalix.divemateusb.Place;
import com.brilalix.divemateusb.R;
import com.brilalix.divemateusb.view.MyTypefaceSpan;

public class SortDialog extends InfoDialogFragment2
{
	public static SortDialog newInstance(int layoutID, int titleID) 
	{
		SortDialog dialog = new SortDialog();
		Bundle args = new Bundle();
		args.putInt("layoutID", layoutID);
		args.putInt("titleID", titleID);
		args.putInt("actionID", -1);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		View v = createContentView();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(v);

	    if (titleRes > 0) 
	    {
	    	SpannableStringBuilder title_txt = new SpannableStringBuilder(getActivity().getText(titleRes));
	    	title_txt.setSpan(new MyTypefaceSpan(AppSettings.font), 0, title_txt.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    	builder.setTitle(title_txt);
	    }

	    final RadioGroup sortGroup = (RadioGroup)v.findViewById(R.id.sort_radiogroup);
	    
	    builder.setPositiveButton(R.string.ascending, 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) 
				{
					int selectedId = sortGroup.getCheckedRadioButtonId();
					View radioButton = sortGroup.findViewById(selectedId);
					// The button's position in the group becomes the sort type, matching the order
					// of the string array.
					int index = sortGroup.indexOfChild(radioButton);
					applySort(SortDialog.this, index, 1);
				}
			});

	    builder.setNegativeButton(R.string.descending, 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) 
				{
					int selectedId = sortGroup.getCheckedRadioButtonId();
					View radioButton = sortGroup.findViewById(selectedId);
					int index = sortGroup.indexOfChild(radioButton);
					applySort(SortDialog.this, index, -1);
				}
			});
	    
		Dialog dialog = builder.create();
		return dialog;
	}
	
	public final void saveSort(int sortType, int sortOrder)
	{
		// Stored in Place's static fields, so the next opening of this dialog checks the same
		// entry.
		Place.sortMode = sortType;
		Place.sortOrder = sortOrder;
		Message message = new Message();
		message.arg1 = 9780;
		message.arg2 = sortType;
		DiveCommonActivity mainActivity = ((DiveCommonActivity) AppSettings.mainActivity);
		mainActivity.handler.sendMessage(message);
		dismiss();
	}
	
    public static void applySort(final SortDialog dlg, int sortType, int sortOrder)
    {
    	dlg.saveSort(sortType, sortOrder);
    }
    
    @Override
    public View createContentView()
    {
		View v = LayoutInflater.from(getActivity()).inflate(layoutRes, null);
	    final String[] arrays = getActivity().getResources().getStringArray(R.array.dlg_array_sort_placenew);

	    final RadioGroup radiogroup = (RadioGroup)v.findViewById(R.id.sort_radiogroup);

	    for(int i=0; i<arrays.length; i++)
	    {
	    	RadioButton button = new RadioButton(getActivity());
	    	// Ids start at 10000 so that each generated button gets its own id; the tag holds the
	    	// same index.
	    	button.setId(10000+i);
	    	button.setText(arrays[i]);
	    	button.setTypeface(AppSettings.font);
	    	button.setTag(i);
	    	radiogroup.addView(button);
	    }
	    
		int n = Place.sortMode;
		// A stored mode past the end of the array falls back to the first entry; for example, mode
		// 7 with five entries checks entry 0.
		if(n>=arrays.length)
			n=0;
		RadioButton button = (RadioButton)radiogroup.getChildAt(n);
		button.setChecked(true);
		
		return v;
    }
}
