/*
 * Wraps the view from createView in an AlertDialog, adding an icon, title and positive button only
 * when the matching argument is positive. Subclasses either override createView, as GDriveFragment
 * does, or replace onCreateDialog entirely, as FindDirFragment does.
 */
package com.brilalix.divemateusb.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;

public class GeneralLayoutFragment extends DialogFragment {
  
  protected int layoutID = -1;
  protected int iconID = -1;
  protected int titleID = -1;
  protected int actionID = -1;
  private int flagsA = -1;
  private int flagsB = -1;
  private int counter = 0;
  
  
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing keys default to -1, which disables the matching icon, title or button in
        // onCreateDialog.
        layoutID = getArguments().getInt("layoutID", -1);
        titleID = getArguments().getInt("titleID", -1);
        iconID = getArguments().getInt("iconID", -1);
        actionID = getArguments().getInt("actionID", -1);
    }    
  
    /**
     * Subclasses that keep this version must supply a layoutID argument.
     */
    protected View createView() {
        return LayoutInflater.from(getActivity()).inflate(layoutID, null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        
    	AlertDialog.Builder b = new AlertDialog.Builder(getActivity())
            .setView(createView());
    	
		if (iconID > 0) b.setIcon(iconID);
		if (titleID > 0) b.setTitle(titleID);
    
		// The listener is empty; the button only closes the dialog, which AlertDialog does after
		// any button click.
		if (actionID > 0) b.setPositiveButton(actionID, new DialogInterface.OnClickListener() {
               @Override
              public void onClick(DialogInterface dialog, int id) {
              }
          });
		
        return b.create();
    } 
}
