/*
 * Edit text preference whose dialog hides the standard field and inflates rows from
 * R.layout.pref_searchpaths, each holding a path field, an enable checkbox and a folder button.
 * onBindDialogView fills the rows from AppSettings.pathRoots and the saved preferences and keeps
 * them in editTexts and checkBoxes, which the Preferences change listener reads. On the positive
 * button onClick copies each visible field back into pathRoots and pref_searchpathN.
 */
package com.brilalix.mapbase;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import app.dive.settings.AppSettings;

import com.brilalix.divemateusb.R;

public class SPEditTextPreference extends EditTextPreference {

	public CheckBox[] checkBoxes;
	public Context context;
	public EditText[] editTexts;

	public SPEditTextPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Inflating a preference from XML uses this two-argument constructor, and only this one
	 * allocates the nine-slot arrays that onBindDialogView fills.
	 */
	public SPEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		editTexts=new EditText[9];
		checkBoxes=new CheckBox[9];
	}

	public SPEditTextPreference(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public void onBindDialogView(View view) {
		super.onBindDialogView(view);
		LayoutInflater li = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		EditText edit = (EditText) view.findViewById(android.R.id.edit);
		// The rows are inflated into the hidden field's parent, so they take its place in the
		// dialog.
		ViewGroup parent = (ViewGroup) edit.getParent();
 
		// the default edit field is replaced by the search path rows
		edit.setVisibility(View.GONE);
		li.inflate(R.layout.pref_searchpaths, parent);
		int[] ids=new int[] {R.id.id_edit_sp1,R.id.id_edit_sp2,R.id.id_edit_sp3,R.id.id_edit_sp4,
		 	     R.id.id_edit_sp5,R.id.id_edit_sp6,R.id.id_edit_sp7,R.id.id_edit_sp8,R.id.id_edit_sp9};
		int[] ids_chk=new int[] {R.id.id_chk_sp1,R.id.id_chk_sp2,R.id.id_chk_sp3,R.id.id_chk_sp4,
			     R.id.id_chk_sp5,R.id.id_chk_sp6,R.id.id_chk_sp7,R.id.id_chk_sp8,R.id.id_chk_sp9};
		int[] ids_but=new int[] {R.id.id_but_sp1,R.id.id_but_sp2,R.id.id_but_sp3,R.id.id_but_sp4,
			    R.id.id_but_sp5,R.id.id_but_sp6,R.id.id_but_sp7,R.id.id_but_sp8,R.id.id_but_sp9};
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		
		for (int i=0;i<9;i++) {
			checkBoxes[i]=(CheckBox)view.findViewById(ids_chk[i]);
			editTexts[i]=(EditText)view.findViewById(ids[i]);
			// Only the first row is shown: its checkbox defaults to checked under
			// pref_searchpathEn1 and its hint is the searchpath string followed by 1. Rows 2 to 9
			// have field, checkbox and button hidden.
			if (i<1) {
				checkBoxes[i].setChecked(sp.getBoolean("pref_searchpathEn"+Integer.valueOf(i+1).toString(),true));
				editTexts[i].setHint(String.format("%s %d", AppSettings.mainActivity
						.getString(R.string.searchpath), i + 1));
				editTexts[i].setText(AppSettings.pathRoots[i]);
				editTexts[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
			} else {
				checkBoxes[i].setVisibility(View.GONE);
				editTexts[i].setVisibility(View.GONE);
				View brs=view.findViewById(ids_but[i]);
				brs.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		super.onClick(dialog, which);
		if (which == DialogInterface.BUTTON_POSITIVE) {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(context);
			SharedPreferences.Editor spEd = sp.edit();
			for (int i=0;i<9;i++) {
				// Visibility picks the rows to save, so hidden rows leave their pathRoots values
				// and stored keys unchanged.
				if (editTexts[i].getVisibility()==View.VISIBLE) {
					AppSettings.pathRoots[i]=editTexts[i].getText().toString();
					String key="pref_searchpath"+Integer.valueOf(i+1).toString();
					spEd.putString(key, AppSettings.pathRoots[i]);
				}
			}
			spEd.commit();
		}
	}

}
