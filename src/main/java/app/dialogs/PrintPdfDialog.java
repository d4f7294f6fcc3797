/*
 * Builds the PDF logbook print dialog from three spinners, a landscape check box, two radio
 * buttons and a pictures check box, and keeps the PageStyle singleton in step with them. Each
 * widget listener calls PageStyle.layoutCell with the current state of all six inputs, not just
 * the one that changed. After the listeners are attached, the controls are set from PageStyle's
 * current values. The print button asks PurchaseManager about the PRINTING feature, then prints
 * through PageStyle or DiveRowRenderer depending on the stored logbook type.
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
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;

import app.dive.PurchaseManager;
import app.dive.settings.AppSettings;
import app.fenvetix.print.DiveRowRenderer;
import app.fenvetix.print.PageStyle;
import com.brilalix.divemateusb.R;
import com.brilalix.divemateusb.view.MyTypefaceSpan;

public class PrintPdfDialog extends InfoDialogFragment2
{
    /**
     * Factory to use instead of the constructor; it stores -1 under layoutID, titleID and
     * actionID.
     */
    public static PrintPdfDialog newInstance() {
        PrintPdfDialog frag = new PrintPdfDialog();
        Bundle args = new Bundle();
        args.putInt("layoutID", -1);
        args.putInt("titleID",  -1);
        args.putInt("actionID", -1);
        frag.setArguments(args);
        return frag;
    }

    // ............................................................
    // InfoDialogFragment2 overrides
    
    @Override
    public View createContentView()
    {
		LayoutInflater inflater = (LayoutInflater) LayoutInflater.from(getActivity()); 
		View layout = inflater.inflate(R.layout.dlg_printpdf, null);
		return layout;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
	    View layout = createContentView();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(layout);
	    // Declared final so the anonymous listeners below can read them; every listener reads all
	    // of these widgets, not only its own.
	    final Spinner logbookTypeSpinner = (Spinner) layout.findViewById(R.id.pdf_logbook_type);
	    final Spinner pageSizeSpinner = (Spinner) layout.findViewById(R.id.pdf_logbook_pagesize);
	    final Spinner divesPerPageSpinner = (Spinner) layout.findViewById(R.id.pdf_dives_per_page);
	    final CheckBox landscapeCheckBox = (CheckBox) layout.findViewById(R.id.checkbox);
	    // The radio_longedge button feeds the color argument of layoutCell. The radio_shortedge
	    // button is only its opposite: its own state is never passed on.
	    final RadioButton radioColorButton = (RadioButton) layout.findViewById(R.id.radio_longedge);
	    final RadioButton radioBWButton = (RadioButton) layout.findViewById(R.id.radio_shortedge);
	    final CheckBox picturesCheckBox = (CheckBox) layout.findViewById(R.id.checkbox_pictures);
    	landscapeCheckBox.setTypeface(AppSettings.font); // force application font
	    
	    // Logbook type Spinner
	    ArrayAdapter<CharSequence> logtypeadapter = ArrayAdapter.createFromResource(getActivity(), 
				R.array.pdf_logbook_type_array, R.layout.dc_spinner_text);
	    logbookTypeSpinner.setAdapter(logtypeadapter);
	    OnItemSelectedListener logtypeSpinnerListener = new OnItemSelectedListener()
	    {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) 
			{
				// Choosing the second logbook type resets dives-per-page to its first entry,
				// without animation. Any type other than the first disables that spinner, and the
				// first type enables it again. For pos 1, layoutCell therefore receives 0 as
				// dives-per-page.
				if (pos == 1)
				{
					divesPerPageSpinner.setSelection(0, false);
				}
				divesPerPageSpinner.setEnabled(pos == 0);
				// Reads getSelectedItemPosition instead of pos. This works because the new
				// position is already applied when onItemSelected runs.
				PageStyle.getInstance()
					.layoutCell(
							logbookTypeSpinner.getSelectedItemPosition(),
							pageSizeSpinner.getSelectedItemPosition(),
							divesPerPageSpinner.getSelectedItemPosition(), 
							landscapeCheckBox.isChecked(),
							radioColorButton.isChecked(),
					        picturesCheckBox.isChecked());
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {			
			}
		};		
		logbookTypeSpinner.setOnItemSelectedListener(logtypeSpinnerListener);
		
	    // Paper size Spinner
	    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), 
				R.array.pdf_logbook_pagesize_array, R.layout.dc_spinner_text);
		pageSizeSpinner.setAdapter(adapter);
		OnItemSelectedListener subjectSpinnerListener = new OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) 
			{
				// Same layoutCell call as for the logbook type; only the page size position
				// differs between calls.
				PageStyle.getInstance()
					.layoutCell(
							logbookTypeSpinner.getSelectedItemPosition(), 
							pageSizeSpinner.getSelectedItemPosition(), 
							divesPerPageSpinner.getSelectedItemPosition(), 
							landscapeCheckBox.isChecked(),
							radioColorButton.isChecked(),
					        picturesCheckBox.isChecked());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {			
			}
		};		
		pageSizeSpinner.setOnItemSelectedListener(subjectSpinnerListener);

		// Dives/page Spinner
		ArrayAdapter<CharSequence> divesPerPageSpinnerAdapter = ArrayAdapter.createFromResource(getActivity(), 
				R.array.pdf_dives_per_page_array, R.layout.dc_spinner_text);
		divesPerPageSpinner.setAdapter(divesPerPageSpinnerAdapter);		
		OnItemSelectedListener divesPerPageSpinnerListener = new OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) 
			{
				// Dives-per-page changes take the same path, even though this spinner is hidden
				// further down.
				PageStyle.getInstance()
					.layoutCell(
							logbookTypeSpinner.getSelectedItemPosition(), 
							pageSizeSpinner.getSelectedItemPosition(), 
							divesPerPageSpinner.getSelectedItemPosition(), 
							landscapeCheckBox.isChecked(),
							radioColorButton.isChecked(),
					        picturesCheckBox.isChecked());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {			
			}
		};		
		divesPerPageSpinner.setOnItemSelectedListener(divesPerPageSpinnerListener);

	    
		//Landscape
		landscapeCheckBox.setOnClickListener(new OnClickListener()
	    {
			@Override
			public void onClick(View v) 
			{
				// The radio buttons are enabled only while landscape is checked. Their checked
				// state is still passed to layoutCell when they are disabled.
				radioColorButton.setEnabled(landscapeCheckBox.isChecked());
				radioBWButton.setEnabled(landscapeCheckBox.isChecked());
				PageStyle.getInstance()
					.layoutCell(
							logbookTypeSpinner.getSelectedItemPosition(), 
							pageSizeSpinner.getSelectedItemPosition(), 
							divesPerPageSpinner.getSelectedItemPosition(), 
							landscapeCheckBox.isChecked(),
							radioColorButton.isChecked(),
					        picturesCheckBox.isChecked());
			}
	    });
		// Long edge and short edge radio buttons
		radioColorButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				PageStyle.getInstance()
					.layoutCell(
							logbookTypeSpinner.getSelectedItemPosition(), 
							pageSizeSpinner.getSelectedItemPosition(), 
							divesPerPageSpinner.getSelectedItemPosition(), 
							landscapeCheckBox.isChecked(),
							radioColorButton.isChecked(),
					        picturesCheckBox.isChecked());
			}
		});
		radioBWButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// Clicking either radio button sends the same state, since only
				// radioColorButton.isChecked is read.
				PageStyle.getInstance()
					.layoutCell(
							logbookTypeSpinner.getSelectedItemPosition(), 
							pageSizeSpinner.getSelectedItemPosition(), 
							divesPerPageSpinner.getSelectedItemPosition(), 
							landscapeCheckBox.isChecked(),
							radioColorButton.isChecked(),
					        picturesCheckBox.isChecked());
			}
		});           	

		// picturesCheckBox
		picturesCheckBox.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				PageStyle.getInstance()
						.layoutCell(
								logbookTypeSpinner.getSelectedItemPosition(),
								pageSizeSpinner.getSelectedItemPosition(),
								divesPerPageSpinner.getSelectedItemPosition(),
								landscapeCheckBox.isChecked(),
								radioColorButton.isChecked(),
								picturesCheckBox.isChecked());
			}
		});

		
    	builder
    	 	.setIcon(R.drawable.pdf_print)
	    	.setPositiveButton(R.string.dlg_pdf_print, new DialogInterface.OnClickListener() 
	    	{
				@Override
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					// Gets the feature key, title and text resources and the number 2. Printing
					// runs only if checkFeature returns true, otherwise the click just closes the
					// dialog.
					if (PurchaseManager.getInstance().checkFeature(
							"PRINTING",
							R.string.printing_title, 
							R.string.printing_text,
							2)
						)
					{
						// getColumnsPerPage is the value the logbook type spinner is set from
						// below. Thus the first type (0) prints through PageStyle, and any other
						// type prints through DiveRowRenderer, both with the main activity.
						if (PageStyle.getInstance().getColumnsPerPage() == 0)
							PageStyle.getInstance().print2(AppSettings.mainActivity);
						else
							DiveRowRenderer.getInstance().print2(AppSettings.mainActivity);
					}
				}
	    	})
    		.setNegativeButton (R.string.cancel, new DialogInterface.OnClickListener() 
		    {
				@Override
				public void onClick(DialogInterface dialog, int which) {}
		    } );

		    // getPageHeight2 returns a string resource id here, which is resolved with getString
		    // and styled with the app font.
		    int titleID =  PageStyle.getInstance().getPageHeight2();			    
		    SpannableStringBuilder ssb = new  SpannableStringBuilder(getString(titleID));
		    ssb.setSpan(new MyTypefaceSpan(AppSettings.font), 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
		    builder.setTitle(ssb);			        	
	    
	    // initialize GUI components with current values
	    logbookTypeSpinner.setSelection        (PageStyle.getInstance().getColumnsPerPage(), false);
    	pageSizeSpinner.setSelection           (PageStyle.getInstance().getDiveCount(), false);
    	divesPerPageSpinner.setSelection       (PageStyle.getInstance().getPageWidth2(), false);
    	landscapeCheckBox.setChecked           (PageStyle.getInstance().isLandscape());
    	radioColorButton.setChecked            (PageStyle.getInstance().isColorMode());
    	radioBWButton.setChecked               (!PageStyle.getInstance().isColorMode());
    	picturesCheckBox.setChecked            (PageStyle.getInstance().isSelected());
    	// Keeps the radio enabled state consistent with the landscape box from the start, as the
    	// landscape click listener does later.
    	radioColorButton.setEnabled            (PageStyle.getInstance().isLandscape());
	    radioBWButton.setEnabled               (PageStyle.getInstance().isLandscape());
		// The pictures box is enabled but then hidden, as are the dives-per-page spinner and its
		// label. Their current values are still passed to every layoutCell call.
		picturesCheckBox.setEnabled            (true);
		picturesCheckBox.setVisibility(View.GONE);
		divesPerPageSpinner.setVisibility(View.GONE);
		layout.findViewById(R.id.pdf_dives_per_page_txt).setVisibility(View.GONE);

	    return builder.create();
    }
}
