/*
 * Nitrox calculator dialog that links three seek bars: oxygen percent, maximum ppO2 and maximum
 * depth. Moving the oxygen or ppO2 bar computes the depth through updateFromOxygen. Moving the
 * depth bar computes the oxygen percent through updateFromMod, clamped to 21–100 %. The getters
 * and setters convert between bar progress and real values, and the static fields carry the last
 * oxygen and ppO2 values into the next dialog.
 */
package com.brilalix.divemateusb.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brilalix.divemateusb.R;
import com.brilalix.mapbase.NumberFormatter;

public class ModCalculatorFragment extends DialogFragment {

	/**
	 * These are static so the last chosen values reappear when the dialog is opened again.
	 */
	private static float oxygenPercent=21;	
	private static float maxPpo2=1.4f;
	
	private String oxygenFormat;
	private String maxPpo2Format;
	private String modFormat;
	
	public static ModCalculatorFragment newInstance() {
		ModCalculatorFragment f = new ModCalculatorFragment();
		return f;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// The format strings are loaded once and filled by String.format on every update.
		oxygenFormat=getActivity().getString(R.string.dlg_format_oxygen);
		maxPpo2Format=getActivity().getString(R.string.dlg_format_maxppo2);
		modFormat=getActivity().getString(R.string.dlg_format_mod);
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    // Use the Builder class for convenient dialog construction
		Activity a=getActivity();
		
		LayoutInflater factory = LayoutInflater.from(a);
		final View textEntryView = factory.inflate(R.layout.dlg_mod_calculator, null);

		final SeekBar bar_oxygen=(SeekBar)textEntryView.findViewById(R.id.bar_oxygen);
		final SeekBar bar_maxppo2=(SeekBar)textEntryView.findViewById(R.id.bar_maxppo2);
		final SeekBar bar_mod=(SeekBar)textEntryView.findViewById(R.id.bar_mod);

		final TextView text_oxygen=(TextView)textEntryView.findViewById(R.id.text_oxygen);
		final TextView text_maxppo2=(TextView)textEntryView.findViewById(R.id.text_maxppo2);
		final TextView text_mod=(TextView)textEntryView.findViewById(R.id.text_mod);		
		
		// The bars are restored from the static values before any listener is attached, so these
		// setProgress calls trigger no updates.
		setOxygenProgress(bar_oxygen);
		setMaxPpo2Progress(bar_maxppo2);

		// updateFromOxygen sets the depth bar and texts; updateFromMod then derives the oxygen
		// shown from that rounded depth.
		updateFromOxygen(bar_oxygen, bar_maxppo2, bar_mod, text_oxygen, text_maxppo2, text_mod);
		updateFromMod(bar_oxygen, bar_maxppo2, bar_mod, text_oxygen, text_maxppo2, text_mod);
		
		bar_oxygen.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				updateFromOxygen(bar_oxygen, bar_maxppo2, bar_mod, text_oxygen, text_maxppo2, text_mod);
			}
		});
		
		bar_maxppo2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				updateFromOxygen(bar_oxygen, bar_maxppo2, bar_mod, text_oxygen, text_maxppo2, text_mod);
			}
		});		
		
		bar_mod.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				updateFromMod(bar_oxygen, bar_maxppo2, bar_mod, text_oxygen, text_maxppo2, text_mod);
			}
		});			
	    
	    return new AlertDialog.Builder(getContext())
		.setTitle(R.string.dlg_nitrox_mod)
		.setView(textEntryView)
		.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		})
	    .create();
	}
	
	/**
	 * Ambient pressure in bar is ppO2/FO2. The depth bar holds tenths of a metre: 32 % at 1.4
	 * gives pAmb 4.375, so 337.5 rounds to progress 338, which is 33.75 m.
	 */
	private void updateFromOxygen(SeekBar bar_o2,SeekBar bar_maxppo2, SeekBar bar_mod,TextView text_o2,TextView text_maxppo2,TextView text_mod) {
		oxygenPercent=getOxygenPercent(bar_o2);		
		maxPpo2=getMaxPpo2(bar_maxppo2);

		float pAmb=maxPpo2*100/oxygenPercent;

		float depthFactor=(pAmb-1)*100;
		// When the value changes, setProgress fires bar_mod's listener as well, so updateFromMod
		// also runs.
		bar_mod.setProgress((int)(depthFactor+0.5f));
		

		depthFactor=depthFactor/10;
		// This is the equivalent air depth, (D+10)·FN2/0.79−10: for 33.75 m on 32 % it is about
		// 27.7 m. Results below zero show as 0.
		float mod=(10+depthFactor)*(100-oxygenPercent)/79 - 10;
		
		if(mod<0) {
			mod=0;
		}
		
		text_o2.setText(String.format(oxygenFormat, oxygenPercent));
		text_maxppo2.setText(String.format(maxPpo2Format, maxPpo2));
		text_mod.setText(String.format(modFormat, NumberFormatter.format(depthFactor),NumberFormatter.format(mod)));
		
		
	}
	
	private void updateFromMod(SeekBar bar_o2,SeekBar bar_maxppo2, SeekBar bar_mod,TextView text_o2,TextView text_maxppo2,TextView text_mod) {
		// getDepthFactor already returns metres, and the local maxPpo2 shadows the static field,
		// which keeps its last value.
		float depthFactor=getDepthFactor(bar_mod);		
		
		float maxPpo2=getMaxPpo2(bar_maxppo2);		
		
		// The oxygen percent comes from FO2 = ppO2/pAmb: 33.8 m at 1.4 gives 1.4/4.38, about 32 %.
		oxygenPercent=maxPpo2/(depthFactor/10+1)*100;
		// When out of range, the percent is pinned and the depth recomputed from it; for example
		// 21 % at 1.4 gives progress 566, which is truncated rather than rounded, so 56.6 m.
		if(oxygenPercent<21) {
			oxygenPercent=21;
			float pAmb=maxPpo2*100/oxygenPercent;
			depthFactor=(pAmb-1)*100;
			bar_mod.setProgress((int)(depthFactor));
			depthFactor=depthFactor/10;
		} else {
			if(oxygenPercent>100) {
				oxygenPercent=100;
				float pAmb=maxPpo2*100/oxygenPercent;
				depthFactor=(pAmb-1)*100;
				bar_mod.setProgress((int)(depthFactor));
				depthFactor=depthFactor/10;
			}
		}
		
		float mod=(10+depthFactor)*(100-oxygenPercent)/79 - 10;
		
		if(mod<0) {
			mod=0;
		}

		// Changing the oxygen bar fires its listener, which runs updateFromOxygen again whenever
		// the rounded value differs.
		setOxygenProgress(bar_o2);
		
		text_o2.setText(String.format(oxygenFormat, oxygenPercent));
		text_mod.setText(String.format(modFormat, NumberFormatter.format(depthFactor),NumberFormatter.format(mod)));		
	}	
	

	private float getOxygenPercent(SeekBar bar_o2) {
		// Progress 0 stands for 21 %, the lowest mix offered.
		return bar_o2.getProgress()+21;
	}
	
	private void setOxygenProgress(SeekBar bar_o2) {
		// Adding 0.5 before the int cast rounds to the nearest step.
		bar_o2.setProgress((int)(oxygenPercent-21+0.5f));	
	}	

	private float getMaxPpo2(SeekBar bar_o2) {
		// Progress is in hundredths above 1.0, so 40 means 1.40.
		return bar_o2.getProgress()/100f+1;
	}
	
	private void setMaxPpo2Progress(SeekBar bar_o2) {
		bar_o2.setProgress((int)((maxPpo2-1)*100+0.5f));	
	}	

	private float getDepthFactor(SeekBar bar_mod) {
		// Progress is in tenths of a metre, so 338 becomes 33.8 m.
		return bar_mod.getProgress()/10.0f;
	}
}
