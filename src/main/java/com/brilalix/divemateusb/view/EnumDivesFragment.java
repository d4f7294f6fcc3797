/*
 * Shows a small dialog that asks for a number. On OK it posts that number as arg2 of a message
 * with arg1 9740 to the main activity's handler; input that does not parse only produces a toast.
 * AppConfig is saved when the fragment is destroyed.
 */
package com.brilalix.divemateusb.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.brilalix.app.AppContext;
import com.brilalix.divemateusb.AppConfig;
import com.brilalix.divemateusb.DiveCommonActivity;
import com.brilalix.divemateusb.R;

public class EnumDivesFragment extends GeneralLayoutFragment
{
	public static EnumDivesFragment newInstance()
    {
        EnumDivesFragment frag = new EnumDivesFragment();
        Bundle args = new Bundle();
		// layoutID is -1 because createView inflates dialog_heightdiff directly.
		args.putInt("layoutID", -1);
		args.putInt("titleID", -1);
		args.putInt("actionID", -1);
        frag.setArguments(args);
        return frag;
    }
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
    {
        // Overridden so the dialog is an AlertDialog wrapped around the inflated view, with the OK
        // and Cancel buttons added here.
        View view = createView();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(view);
        final EditText heightEdit = (EditText)view.findViewById(R.id.id_dlg_edit_height);

        builder.setTitle(R.string.menu_enumerate_dives).setPositiveButton(R.string.info_ok, new DialogInterface.OnClickListener()
        	{
        		public void onClick(DialogInterface dialog, int id) 
        		{
        			try
        			{
        				// Diagnostic log only; nothing below depends on it.
        				String mess = String.format("DLGMSG_ENUM_DIVES %s %s", ((DiveCommonActivity)AppContext.mainActivity).handler, ((DiveCommonActivity)AppContext.mainActivity).handler);
        				Log.i("EnumFrag", mess);
        				
    			        Message msg = new Message();
    	        		msg.arg1 = 9740;
    	        		// parseInt throws on empty or non-numeric text. The catch below logs it
    	        		// and tells the user, so no message is sent.
    	        		msg.arg2 = Integer.parseInt(heightEdit.getText().toString());
    	        		((DiveCommonActivity)AppContext.mainActivity).handler.sendMessage(msg);
        			} catch (Exception e)
        			{
        				String mess = e.getMessage();
        				Log.i("EnumFrag", mess);
        				Toast.makeText(getActivity(), R.string.dlg_enter_number, Toast.LENGTH_SHORT).show();
        			}
        		}
        	})
       	    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        	{
                // Cancel does nothing beyond the dialog closing.
                public void onClick(DialogInterface dialog, int id) 
                {
                }
            });

        return builder.create();
    }
    
	@Override
	protected View createView()
	{	
        return LayoutInflater.from(getActivity()).inflate(R.layout.dialog_heightdiff, null);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// AppConfig is saved on every destroy, whether OK or Cancel closed the dialog.
		AppConfig.getInstance().save();
	}
}
