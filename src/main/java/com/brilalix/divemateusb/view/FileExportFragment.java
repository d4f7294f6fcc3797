/*
 * Offers a choice of four export formats. When the export button is pressed, it closes and calls
 * the matching export handler on the hosting DiveCommonActivity, passing null. The chosen radio
 * index is kept in a static field, so the next dialog opens with it preselected.
 */
package com.brilalix.divemateusb.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.brilalix.divemateusb.DiveCommonActivity;
import com.brilalix.divemateusb.R;

public class FileExportFragment extends GeneralLayoutFragment
{
	private static int selectedIndex = 0;
	
	public static FileExportFragment newInstance(int layoutId, int title_id)
	{
		FileExportFragment exp = new FileExportFragment();
		Bundle args = new Bundle();
		args.putInt("layoutID", layoutId);
		args.putInt("titleID", title_id);
		args.putInt("actionID", -1);
		exp.setArguments(args);
		return exp;	
	}

	@Override
	protected View createView()
	{
        // Whatever layout is used must contain radio_export, with RadioButton children, and
        // button_export_download.
        View view = LayoutInflater.from(getActivity()).inflate(layoutID, null);
        
        final RadioGroup radio = (RadioGroup)view.findViewById(R.id.radio_export);
        ((RadioButton)radio.getChildAt(selectedIndex)).setChecked(true);

        View.OnClickListener clickListener = new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
			{
        		// Only the first checked child is acted on. With none checked nothing is exported,
        		// and an index past 3 is only remembered.
        		dismiss();
        		DiveCommonActivity activity = (DiveCommonActivity)getActivity();
				
				for (int i=0; i<radio.getChildCount(); i++)
				{
	        		RadioButton rb = (RadioButton)radio.getChildAt(i);
	        		if (rb.isChecked())
	        		{
	        			selectedIndex = i;
	        			switch (i)
	        			{
	        			case 0:
	        				activity.onExportDiveMate(null);
	        				break;
	        			case 1:
	        				activity.onExportDivingLog(null);
	        				break;
	        			case 2:
	        				activity.onExportUDDF(null);
	        				break;
	        			case 3:
	        				activity.onExportSubsurface(null);
	        				break;
	        			}
	        			break;
	        		}
				}
            }
        };
       
		Button downloadButton = (Button)view.findViewById(R.id.button_export_download);
		downloadButton.setOnClickListener(clickListener);
		
		return view;
	}
}
