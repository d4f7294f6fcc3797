/*
 * Shows a dialog with a caller-chosen layout and title that offers sharing by email or through the
 * app's own channel. newInstance puts the layout, title and an actionID of -1 into the arguments.
 * createView inflates the layout and wires its two buttons, and onCreateDialog wraps that view in
 * an AlertDialog with a Close button. Each share button closes the dialog and then calls the
 * hosting DiveCommonActivity.
 */
package com.brilalix.divemateusb.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.brilalix.divemateusb.DiveCommonActivity;
import com.brilalix.divemateusb.R;

public class ShareFragment extends GeneralLayoutFragment {

	private static int instanceCount = 0;

	public static ShareFragment newInstance( int layoutID, int titleID ) {
		final ShareFragment f = new ShareFragment();
		Bundle bundle = new Bundle();
		bundle.putInt( "layoutID", layoutID );
		bundle.putInt( "titleID", titleID );
		bundle.putInt( "actionID", -1 );
		f.setArguments(bundle);
		return f;
	}

	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState ) {

		final View v = createView();
		AlertDialog.Builder builder = new AlertDialog.Builder(	getActivity() ).setView(v);
		// A title of zero or below leaves the dialog untitled.
		if ( titleID > 0 ) builder.setTitle( titleID );
		builder.setPositiveButton( R.string.button_close , new DialogInterface.OnClickListener() {
			// An empty handler is enough, since the dialog closes itself on a button click.
			public void onClick( DialogInterface dialog, int id ) { }  
		});        

		AlertDialog dialog = builder.create();
		return dialog;
	}		

	@Override
	protected View createView() {

		final LayoutInflater inflater = LayoutInflater.from(getActivity());
		View v = inflater.inflate( layoutID , null );

		final View.OnClickListener emailListener = new View.OnClickListener() { public void onClick(View v) { 
			final ShareFragment objnewFrag = ShareFragment.this;
			objnewFrag.dismiss();
			DiveCommonActivity activity = (DiveCommonActivity) getActivity();
			// The flag is true only when this dialog was opened with the divers share title, so
			// one layout serves both share modes.
			activity.onShareEmail( titleID == R.string.menu_share_divers );
		} };

		final View.OnClickListener diveMateListener = new View.OnClickListener() { public void onClick(View v) { 
			final ShareFragment objnewFrag = ShareFragment.this;
			objnewFrag.dismiss();
			DiveCommonActivity activity = (DiveCommonActivity) getActivity();
			activity.onShareDiveMate( titleID == R.string.menu_share_divers );
		} };

		// The layout must contain both button ids, because the results are used without a null
		// check.
		Button button = (Button) v.findViewById( R.id.button_share_email );
		button.setOnClickListener(emailListener);
		
		button = (Button) v.findViewById( R.id.button_share_dmu );
		button.setOnClickListener(diveMateListener);
		return v;	
	}

}
