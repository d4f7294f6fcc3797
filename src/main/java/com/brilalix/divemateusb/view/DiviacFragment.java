/*
 * Builds the upload dialog and asks for an access token only when the current session has none,
 * meaning the session or token is null or the token is empty. The positive button is rewired after
 * the dialog is shown so that it can stay open on invalid input. With the field shown, an empty
 * entry sets an error; otherwise the token is stored in the session and saved through
 * FenveTixManager, and a message with arg1 9790 is sent to the current activity's handler. With a
 * token already present, that message is sent directly. Either way the dialog is then dismissed.
 */
package com.brilalix.divemateusb.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brilalix.common.AppGlobals;
import com.brilalix.divemateusb.AppContext;
import com.brilalix.divemateusb.DiveCommonActivity;
import com.brilalix.divemateusb.FenveTixManager;
import com.brilalix.divemateusb.R;

public class DiviacFragment extends GeneralLayoutFragment {
    private static int tokenState = 0;
    public static DiviacFragment newInstance() {
		DiviacFragment f = new DiviacFragment();
		Bundle b = new Bundle();
		// createView inflates a fixed layout, so no layout id is passed.
		b.putInt("layoutID", -1);
		b.putInt("titleID", R.string.dlg_diviac_upload_title);
		b.putInt("iconID", R.drawable.logo_diviac2);
		b.putInt("actionID", -1);
		f.setArguments(b);
		return f;
	}
	@Override
	protected View createView() {
		final View v = LayoutInflater.from(getActivity()).inflate(
				R.layout.dialog_diviac_upload, null);
		TextView enterToken = (TextView) v.findViewById(R.id.enter_token);
		final EditText et = (EditText) v.findViewById(R.id.edit_token);
		// The token counts as present only if the session exists and the token is non-null and
		// non-empty.
		boolean noToken = true;
		if (AppContext.getInstance().diveSession != null
				&& AppContext.getInstance().diveSession.diviacToken != null
				&& !AppContext.getInstance().diveSession.diviacToken.equals("")) {
			noToken = false;
		}
		// The prompt and field are shown only when no token is present.
		enterToken.setVisibility(noToken ? View.VISIBLE : View.GONE);
		et.setVisibility(noToken ? View.VISIBLE : View.GONE);
		return v;
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final View v = createView();
		AlertDialog.Builder b=new AlertDialog.Builder(getActivity()).setView(v);
		if (iconID > 0)
			b.setIcon(iconID);
		if (titleID > 0)
			b.setTitle(titleID);
		TextView enterToken = (TextView) v.findViewById(R.id.enter_token);
		final EditText et = (EditText) v.findViewById(R.id.edit_token);
		// The same check is repeated here to choose the positive button's label, matching the
		// field visibility set in createView.
		boolean noToken = true;
		if (AppContext.getInstance().diveSession != null
				&& AppContext.getInstance().diveSession.diviacToken != null
				&& !AppContext.getInstance().diveSession.diviacToken.equals("")) {
			noToken = false;
		}
		b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		final DialogInterface.OnClickListener onPositive = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Field visibility records whether a token was missing when the dialog was built.
				if (et.getVisibility() == View.VISIBLE) {
					// An empty entry only sets an error, and the dialog stays open because the
					// button no longer auto-dismisses.
					if (et.getText().toString().equals("")) {
						et.setError(getActivity().getString(
								R.string.dlg_please_enter));
					} else {
						// With no session the token is dropped and no message is sent, but the
						// dialog is still dismissed.
						if (AppContext.getInstance().diveSession != null) {
							AppContext.getInstance().diveSession.diviacToken = et
									.getText().toString();
							FenveTixManager.getInstance().saveSession(
									AppContext.getInstance().diveSession);
							Message msg = new Message();
							msg.arg1 = 9790;
							((DiveCommonActivity) AppGlobals.currentActivity).handler
									.sendMessage(msg);
						}
						dialog.dismiss();
					}
				} else {
					Message msg = new Message();
					msg.arg1 = 9790;
					((DiveCommonActivity) AppGlobals.currentActivity).handler
							.sendMessage(msg);
					dialog.dismiss();
				}
			}
		};
		// A null listener here is replaced in onShow; the label reflects whether a token must be
		// entered.
		b.setPositiveButton((noToken) ? R.string.dlg_save_upload
				: R.string.dlg_upload, null);
		final AlertDialog d = b.create();
		// The button exists only once the dialog is shown, and replacing its click listener
		// bypasses AlertDialog's automatic dismiss, so validation can keep the dialog open.
		d.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								onPositive.onClick(d, DialogInterface.BUTTON_POSITIVE);
							}
						});
			}
		});
		return d;
    }
}
