/*
 * Shows a nitrox calculator with three seek bars for oxygen percentage, maximum oxygen partial
 * pressure and maximum operating depth, each bar moving the others. Moving the oxygen or
 * partial-pressure bar computes the depth from both; moving the depth bar computes the oxygen
 * percentage, held within 21 to 100 with the depth recomputed at a limit. Each update also prints
 * an equivalent air depth, floored at zero. The oxygen and partial-pressure values live in static
 * fields, so a reopened dialog starts from the last values.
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
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.brilalix.divemateusb.R;
import com.brilalix.divemateusb.view.MyTypefaceSpan;

import app.dive.settings.AppSettings;
import app.alvezo.Units;

public class ModCalculatorDialog extends DialogFragment {
    /**
     * Shared across instances; 21 percent is air and the bottom of the oxygen bar.
     */
    public static float oxygenPercent = 21f;
    /**
     * Shared across instances; the bar holds it as hundredths above 1.0.
     */
    public static float maxPpO2 = 1.4f;

    public String modFormat;
    public String oxygenFormat;
    public String maxPpO2Format;

    public static ModCalculatorDialog newInstance() {
        ModCalculatorDialog dialog = new ModCalculatorDialog();
        return dialog;
    }

    /**
     * Progress is in tenths of a metre: 338 reads as 33.8 m.
     */
    public final float readMod(SeekBar mb)
    {
        return (float)(mb.getProgress()) / 10;
    }

    public final float readOxygen(SeekBar ob)
    {
        // Progress 11 reads as 32 percent.
        return (float)ob.getProgress() + 21; // 21%
    }

    public final void setOxygenBar(SeekBar ob)
    {
        // Adding 0.5 rounds to the nearest step, so 32 percent becomes progress 11.
        ob.setProgress((int)(oxygenPercent - 21f + 0.5f));
    }

    public final void setMaxPpO2Bar(SeekBar pb)
    {
        // Adding 0.5 absorbs float error: 1.4f gives 39.999998 here, which would truncate to 39;
        // with it the progress is 40.
        pb.setProgress((int)(((maxPpO2 - 1f) * 100f + 0.5f)));
    }

    public final float readMaxPpO2(SeekBar mb)
    {
        return (float)(mb.getProgress()) / 100f + 1 ;
    }

    public final void updateFromOxygen(SeekBar bar_oxygen, SeekBar bar_maxpp0_2, SeekBar bar_mod, TextView text_oxygen, TextView text_maxppo2, TextView text_mod)
    {
        oxygenPercent = readOxygen(bar_oxygen);
        maxPpO2 = readMaxPpO2(bar_maxpp0_2);
        // Depth in tenths of a metre from ppO2 over the oxygen fraction, less one atmosphere at 10
        // m each. Example: 32 percent and 1.4 give 100 × (140 / 32 − 1) = 337.5, so the bar gets
        // 338 and the depth is 33.75 m.
        float mod_m = 100 * (maxPpO2 * 100 / oxygenPercent - 1);
        int bar_value = (int)(mod_m + 0.5f);
        // The bar calls its listener only when the progress changes, so this may run updateFromMod
        // in turn.
        bar_mod.setProgress(bar_value);
        float mod = mod_m / 10f;
        // Equivalent air depth from the nitrogen fraction against air's 79; for 32 percent at
        // 33.75 m it is 43.75 × 68 / 79 − 10 ≈ 27.66 m. Rich mixes would go below zero, e.g. 100
        // percent gives −10, hence the floor at 0.
        float end = Math.max((10f + mod) * (100f - oxygenPercent) / 79f - 10f, 0f);
        text_oxygen.setText(String.format(oxygenFormat, oxygenPercent));
        text_maxppo2.setText(String.format(maxPpO2Format, maxPpO2));
        text_mod.setText(String.format(modFormat, Units.formatLength(mod), Units.formatLength(end)));
    }

    public final void updateFromMod(SeekBar bar_oxygen, SeekBar bar_maxpp0_2, SeekBar bar_mod, TextView text_oxygen, TextView text_maxppo2, TextView text_mod)
    {
        float mod = readMod(bar_mod);
        float ppO2 = readMaxPpO2(bar_maxpp0_2);
        // Inverse of the depth formula: 30 m at 1.4 gives 1.4 / 4 × 100 = 35 percent.
        oxygenPercent = ppO2 / ((mod / 10f) + 1f) * 100f;
        // Below 21 percent, oxygen is held at 21 and the depth pulled back to the deepest
        // reachable at this ppO2; 60 m at 1.2 gives 17.1 percent, so the bar moves to 471, 47.1 m.
        // The progress is truncated here, not rounded.
        if(oxygenPercent < 21f)
        {
            oxygenPercent = 21f;
            float mod_m = 100 * (ppO2 * 100 / oxygenPercent - 1);
            int bar_value = (int)mod_m;
            bar_mod.setProgress(bar_value);
            mod = mod_m / 10f;
        }
        else if(oxygenPercent > 100f)
        {
            // Above 100 percent, oxygen is held at 100; 0 m at 1.4 gives 140 percent, so the depth
            // becomes 100 × (1.4 − 1) = 40 tenths, 4 m.
            oxygenPercent = 100f;
            float mod_m = 100 * (ppO2 * 100 / oxygenPercent - 1);
            int bar_value = (int)mod_m;
            bar_mod.setProgress(bar_value);
            mod = mod_m / 10f;
        }
        float end = Math.max((10f + mod) * (100f - oxygenPercent) / 79f - 10f, 0f);
        // Only the oxygen bar moves here; the partial-pressure bar is an input and keeps its
        // value.
        setOxygenBar(bar_oxygen);
        text_oxygen.setText(String.format(oxygenFormat, oxygenPercent));
        text_mod.setText(String.format(modFormat, Units.formatLength(mod), Units.formatLength(end)));
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded in onCreate, which runs before onCreateDialog formats with them.
        oxygenFormat = getActivity().getString(R.string.dlg_format_oxygen);
        maxPpO2Format = getActivity().getString(R.string.dlg_format_maxppo2);
        modFormat = getActivity().getString(R.string.dlg_format_mod);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View customView = LayoutInflater.from(getActivity()).inflate(R.layout.dlg_mod_calculator, null);
        final SeekBar bar_oxygen;
        final SeekBar bar_maxpp0_2;
        final SeekBar bar_mod;
        final TextView text_oxygen;
        final TextView text_maxppo2;
        final TextView text_mod;
        bar_oxygen = customView.findViewById(R.id.bar_oxygen);
        bar_maxpp0_2 = customView.findViewById(R.id.bar_maxppo2);
        bar_mod = customView.findViewById(R.id.bar_mod);
        text_oxygen = customView.findViewById(R.id.text_oxygen);
        text_maxppo2 = customView.findViewById(R.id.text_maxppo2);
        text_mod = customView.findViewById(R.id.text_mod);
        // Bars are filled from the static values before any listener is attached, so this setup
        // calls no listener. updateFromOxygen derives the depth, then updateFromMod brings the
        // oxygen value in line with the rounded depth bar.
        setOxygenBar(bar_oxygen);
        setMaxPpO2Bar(bar_maxpp0_2);
        updateFromOxygen(bar_oxygen, bar_maxpp0_2, bar_mod, text_oxygen, text_maxppo2, text_mod);
        updateFromMod(bar_oxygen, bar_maxpp0_2, bar_mod, text_oxygen, text_maxppo2, text_mod);

        bar_oxygen.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                ModCalculatorDialog.this.updateFromOxygen(bar_oxygen, bar_maxpp0_2, bar_mod, text_oxygen, text_maxppo2, text_mod);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        bar_maxpp0_2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                ModCalculatorDialog.this.updateFromOxygen(bar_oxygen, bar_maxpp0_2, bar_mod, text_oxygen, text_maxppo2, text_mod);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        bar_mod.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                ModCalculatorDialog.this.updateFromMod(bar_oxygen, bar_maxpp0_2, bar_mod, text_oxygen, text_maxppo2, text_mod);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // The title is drawn in the app font over its whole length.
        CharSequence title = new SpannableStringBuilder(getActivity().getText(R.string.dlg_nitrox_mod));
        ((SpannableStringBuilder) title).setSpan(new MyTypefaceSpan(AppSettings.font), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // An AlertDialog closes itself when a button is pressed, so Close needs no action of its
        // own.
        return new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setView(customView)
                .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })
                .create();
    }
}
