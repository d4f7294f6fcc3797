/*
 * Offers camera companion apps for importing photos, opening each app if installed or its store
 * page otherwise. onCreate builds the list of apps once, into a static Vector that all instances
 * share. onCreateView inflates the frameless layout and builds the click listener, and onResume
 * attaches that listener to each app's button and sets its label. The order matters: onResume
 * walks the list from onCreate and uses the listener from onCreateView.
 */
package com.brilalix.divemateusb.view;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.brilalix.divemateusb.AppConfig;
import com.brilalix.divemateusb.AppFlags;
import com.brilalix.divemateusb.DiveCommonActivity;
import com.brilalix.divemateusb.R;

import java.util.Vector;

public class SmartCameraImportFragment extends DialogFragment {

	/**
	 * Links a button id and a view tag to an app package; the click listener finds the entry by
	 * tag.
	 */
	static final class CameraApp {

		public int buttonId;
		public String tag;
		public String dataPath;
		public String packageName;
	}

	/**
	 * Null until the first onCreate; after that it is kept and reused by later instances.
	 */
	private static Vector<CameraApp> cameraApps = null;

	private View.OnClickListener importClickListener;
	private Toolbar toolbar;

	/**
	 * Writes a log line when an animation starts or ends.
	 */
	Animator.AnimatorListener animationLogger = new Animator.AnimatorListener() {
		@Override public void onAnimationStart(Animator animation) {	Log.i("anim", "start");}
		@Override public void onAnimationRepeat(Animator animation) {}
		@Override public void onAnimationEnd(Animator animation) {Log.i("anim", "end");}
		@Override public void onAnimationCancel(Animator animation) {}
	};

	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState ) {
		// Must run before super.onCreateDialog, which builds the dialog with this style.
		setStyle(STYLE_NO_FRAME, R.style.Theme_AppCompat_NoActionBar);
		Dialog dialog = super.onCreateDialog( savedInstanceState );
		// request a window without the title
		dialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
		return dialog;
	}

	@Override
	public View onCreateView ( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final DiveCommonActivity activity = (DiveCommonActivity)getActivity();

		View rootView = inflater.inflate(R.layout.smart_camera_import, null);
		// The custom background is used only when the settings turn off the default background.
		if ( !AppConfig.getInstance().getSettings().defaultBackground ) {
			rootView.setBackgroundResource( R.drawable._shape_background );
		}

		toolbar = (Toolbar) rootView.findViewById( R.id.toolbar );
		toolbar.setTitle( "Smart Camera Import" );

		importClickListener = new View.OnClickListener() {
			public void onClick(View v) { 
				// Nothing happens unless the feature check passes; its arguments are the feature
				// key, two string resources and the number 2.
				if ( AppFlags.getInstance().isFeatureAvailable("SMART_CAMERA_IMPORT", R.string.smart_camera_import, R.string.html_data_pack_not_installed, 2)) {

					// Each button's view tag must equal one of the CameraApp tags, or the loop
					// matches nothing.
					String tag = (String)v.getTag();
					for ( int i = 0; i < cameraApps.size(); i++ ) {
						CameraApp cameraApp = cameraApps.get(i);
						if ( tag.equals(cameraApp.tag) ) {
							Intent launchIntent;
							if ( activity.isAppInstalled(cameraApp.packageName) ) {
								launchIntent = activity.getPackageManager().getLaunchIntentForPackage(cameraApp.packageName);
							}else{
								launchIntent = new Intent(Intent.ACTION_VIEW,
										Uri.parse("market://details?id=" + cameraApp.packageName));
							}
							// The launch uses request code 101.
							startActivityForResult(launchIntent, 101);
							// Tags are unique in the list, so the first match ends the search.
							break;
						}
					}
				}
			} 
		};

		return rootView;	
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();

		DiveCommonActivity activity = (DiveCommonActivity)getActivity();

		// Skipped when onCreateView returned no view.
		if ( getView() != null ) {
			for ( int i = 0; i < cameraApps.size(); i++ ) {
				CameraApp cameraApp = cameraApps.get(i);
				Button button = (Button) getView().findViewById( cameraApp.buttonId );
				button.setOnClickListener( importClickListener );
				// Rechecked on every resume, so the label switches from Install to Open after the
				// user installs an app and comes back.
				button.setText( activity.isAppInstalled (cameraApp.packageName) ? R.string.menu_open : R.string.install );
			}
		}
	}

	@Override
	public void onCreate( Bundle savedInstanceState){

		super.onCreate( savedInstanceState );

		// Filled only once per process, so a fragment created again reuses the same entries.
		if ( cameraApps == null ) {
			cameraApps = new Vector<CameraApp>();

			// nikon
			CameraApp app = new CameraApp();
			app.buttonId = R.id.button_nikon;
			app.tag = "nikon";
			app.packageName = "com.nikon.wu.wmau"; 
			app.dataPath = Environment.getExternalStorageDirectory() + "/Nikon_WU/Cache/Transfer"; 
			cameraApps.add(app);

			// Canon 
			app = new CameraApp();
			app.buttonId = R.id.button_canon;
			app.tag = "canon";
			app.packageName = "jp.co.canon.ic.cameraconnect"; 
			app.dataPath = ""+ Environment.getExternalStorageDirectory() ;
			cameraApps.add(app);

			// Sony
			app = new CameraApp();
			app.buttonId = R.id.button_sony;
			app.tag = "sony";
			app.packageName = "com.sony.playmemories.mobile"; 
			app.dataPath = ""+ Environment.getExternalStorageDirectory() ; 
			cameraApps.add(app);

			// Panasonic
			app = new CameraApp();
			app.buttonId = R.id.button_panasonic;
			app.tag = "panasonic";
			app.packageName = "com.panasonic.avc.cng.imageapp"; 
			app.dataPath = Environment.getExternalStorageDirectory() + "/DCIM/ImageApp"; 
			cameraApps.add(app);

			// GoPro
			app = new CameraApp();
			app.buttonId = R.id.button_gopro;
			app.tag = "gopro";
			app.packageName = "com.gopro.smarty"; 
			app.dataPath = ""+ Environment.getExternalStorageDirectory() ;
			cameraApps.add(app);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
