/*
 * Dialog for PDF logbook options whose controls are loaded from the PrintSettings singleton. Every
 * control change writes the full set of six options back by reading all controls at once, so the
 * stored settings always match what is on screen. The print button runs only if the PRINTING
 * feature check passes, and then sends logbook type 0 to PrintSettings.print and every other type
 * to PdfPrinter. The dives-per-page and pictures controls are hidden but are still read and
 * written.
 */
package com.brilalix.divemateusb.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.brilalix.app.AppContext;
import com.brilalix.divemateusb.AppFlags;
import com.brilalix.divemateusb.R;
import com.brilalix.divemateusb.print.PdfPrinter;
import com.brilalix.divemateusb.print.PrintSettings;

public class PrintFragment extends GeneralLayoutFragment {

    public static PrintFragment newInstance() {
        PrintFragment fragment = new PrintFragment();
        Bundle args = new Bundle();
        // -1 because createView always inflates a fixed layout.
        args.putInt("layoutID", -1);
        args.putInt("titleID", -1);
        args.putInt("actionID", -1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = createView();
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(getActivity())
                                        .setView(view);

        // Declared final so every listener below can read all the controls when writing settings.
        final Spinner logbookTypeSpinner = (Spinner)view.findViewById(R.id.pdf_logbook_type);
        final Spinner pageSizeSpinner = (Spinner)view.findViewById(R.id.pdf_logbook_pagesize);
        final Spinner divesPerPageSpinner = (Spinner)view.findViewById(R.id.pdf_dives_per_page);
        final CheckBox divePhotoCheckBox = (CheckBox)view.findViewById(R.id.checkbox);
        final RadioButton longEdge = (RadioButton)view.findViewById(R.id.radio_longedge);
        final RadioButton shortEdge = (RadioButton)view.findViewById(R.id.radio_shortedge);
        final CheckBox picturesCheckBox = (CheckBox)view.findViewById(R.id.checkbox_pictures);

        ArrayAdapter<CharSequence> typeAdapter = ArrayAdapter.createFromResource(getActivity(),R.array.pdf_logbook_type_array, R.layout.dc_spinner_text);
        logbookTypeSpinner.setAdapter(typeAdapter);
        logbookTypeSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Logbook type 1 forces dives-per-page back to the first entry; only type 0 keeps
                // that spinner editable.
                if (position == 1)
                    divesPerPageSpinner.setSelection(0, false);
                divesPerPageSpinner.setEnabled(position == 0);
                // All six values are passed every time, so changing one control never leaves the
                // others stale in PrintSettings.
                PrintSettings.getInstance().setOptions(logbookTypeSpinner.getSelectedItemPosition(), pageSizeSpinner.getSelectedItemPosition(), divesPerPageSpinner.getSelectedItemPosition(), divePhotoCheckBox.isChecked(), longEdge.isChecked(),  picturesCheckBox.isChecked());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ArrayAdapter<CharSequence> pageSizeAdapter = ArrayAdapter.createFromResource(getActivity(),R.array.pdf_logbook_pagesize_array, R.layout.dc_spinner_text);
        pageSizeSpinner.setAdapter(pageSizeAdapter);
        pageSizeSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                PrintSettings.getInstance().setOptions(logbookTypeSpinner.getSelectedItemPosition(), pageSizeSpinner.getSelectedItemPosition(), divesPerPageSpinner.getSelectedItemPosition(), divePhotoCheckBox.isChecked(), longEdge.isChecked(),  picturesCheckBox.isChecked());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ArrayAdapter<CharSequence> divesPerPageAdapter = ArrayAdapter.createFromResource(getActivity(),R.array.pdf_dives_per_page_array, R.layout.dc_spinner_text);
        divesPerPageSpinner.setAdapter(divesPerPageAdapter);
        divesPerPageSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                PrintSettings.getInstance().setOptions(logbookTypeSpinner.getSelectedItemPosition(), pageSizeSpinner.getSelectedItemPosition(), divesPerPageSpinner.getSelectedItemPosition(), divePhotoCheckBox.isChecked(), longEdge.isChecked(),  picturesCheckBox.isChecked());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // This check box holds the duplex flag; the long and short edge choices only make sense
        // when it is checked, so they are enabled with it.
        divePhotoCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                longEdge.setEnabled(divePhotoCheckBox.isChecked());
                shortEdge.setEnabled(divePhotoCheckBox.isChecked());
                PrintSettings.getInstance().setOptions(logbookTypeSpinner.getSelectedItemPosition(), pageSizeSpinner.getSelectedItemPosition(), divesPerPageSpinner.getSelectedItemPosition(), divePhotoCheckBox.isChecked(), longEdge.isChecked(),  picturesCheckBox.isChecked());
            }
        });

        longEdge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PrintSettings.getInstance().setOptions(logbookTypeSpinner.getSelectedItemPosition(), pageSizeSpinner.getSelectedItemPosition(), divesPerPageSpinner.getSelectedItemPosition(), divePhotoCheckBox.isChecked(), longEdge.isChecked(),  picturesCheckBox.isChecked());
            }
        });

        shortEdge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PrintSettings.getInstance().setOptions(logbookTypeSpinner.getSelectedItemPosition(), pageSizeSpinner.getSelectedItemPosition(), divesPerPageSpinner.getSelectedItemPosition(), divePhotoCheckBox.isChecked(), longEdge.isChecked(),  picturesCheckBox.isChecked());
            }
        });

        picturesCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PrintSettings.getInstance().setOptions(logbookTypeSpinner.getSelectedItemPosition(), pageSizeSpinner.getSelectedItemPosition(), divesPerPageSpinner.getSelectedItemPosition(), divePhotoCheckBox.isChecked(), longEdge.isChecked(),  picturesCheckBox.isChecked());
            }
        });

        builder .setIcon(R.drawable.pdf_print)
                .setTitle(R.string.menu_pdf_logbook)
                .setPositiveButton(R.string.dlg_pdf_print, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // If the feature check returns false, the dialog closes without printing.
                        if (AppFlags.getInstance().checkFeature("PRINTING", R.string.printing_title, R.string.printing_text, 2))
                        {
                            if (PrintSettings.getInstance().getLogbookType() == 0)
                                PrintSettings.getInstance().print(AppContext.currentActivity);
                            else
                                PdfPrinter.getInstance().print(AppContext.currentActivity);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        // Replaces the title set above with one supplied by PrintSettings.
        builder.setTitle(PrintSettings.getInstance().getDialogTitle());

        // Listeners are already attached, so restored values go through the same handlers.
        // setChecked on the check boxes and radio buttons does not fire their click listeners, so
        // restoring them writes nothing back.
        logbookTypeSpinner.setSelection(PrintSettings.getInstance().getLogbookType(), false);
        pageSizeSpinner.setSelection(PrintSettings.getInstance().getPageSize(), false);
        divesPerPageSpinner.setSelection(PrintSettings.getInstance().getDivesPerPage(), false);
        divePhotoCheckBox.setChecked(PrintSettings.getInstance().isDuplex());
        longEdge.setChecked(PrintSettings.getInstance().isLongEdge());
        shortEdge.setChecked(!PrintSettings.getInstance().isLongEdge());
        picturesCheckBox.setChecked(PrintSettings.getInstance().isWithPictures());
        // Edge choices start enabled only if duplex was already on, matching the rule in the check
        // box listener.
        longEdge.setEnabled(PrintSettings.getInstance().isDuplex());
        shortEdge.setEnabled(PrintSettings.getInstance().isDuplex());
        picturesCheckBox.setEnabled(true);

        // Hidden controls still keep their restored values, which every setOptions call keeps
        // passing on.
        picturesCheckBox.setVisibility(View.GONE);
        divesPerPageSpinner.setVisibility(View.GONE);
        view.findViewById(R.id.pdf_dives_per_page_txt).setVisibility(View.GONE);

        AlertDialog dlg = builder.create();
        return dlg;
    }

    @Override
    protected View createView() {
        // The layout is fixed and ignores the layoutID argument.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dlg_printpdf, null);
        return view;
    }

    public static int lastType;
    public static int lastPageSize = -1;
}
