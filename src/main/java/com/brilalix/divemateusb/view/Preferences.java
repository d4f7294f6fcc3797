/*
 * Hosts the settings screen and binds to GeoService while the screen is visible. onCreate builds
 * the layout through an AppCompatDelegate and puts a SettingsFragment in R.id.pref_content. It
 * also creates the ServiceConnection that onStart later binds with. When the service connects, it
 * is handed to the fragment and tracking is started. onPause saves preferences, resets temporary
 * flags and has the service reload its settings. When finishOnPause is set, it also closes the
 * screen and marks DiveCommonActivity for recreation.
 */
package com.brilalix.divemateusb.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import app.dialog.DialogManager;
import app.map.MapDialogs;
import app.dialogs.FindDirDialog;
import app.dialogs.SettingsFragment;
import app.dive.settings.AppSettings;

import com.brilalix.divemateusb.DiveCommonActivity;
import com.brilalix.divemateusb.R;
import com.brilalix.gpsmate.GeoService;
import com.brilalix.mapbase.GeoServiceBase;

public class Preferences extends AppCompatActivity {
	/**
	 * Non-null only between onServiceConnected and an unbind or disconnect; callers must check for
	 * null.
	 */
	public GeoService geoService;
	public ServiceConnection serviceConnection;
	public AppCompatDelegate delegate;
	/**
	 * Tracks whether bindService was called, so onStop unbinds only once per bind.
	 */
	public boolean bound = false;
	/**
	 * Cleared in every onResume, so it takes effect only if set after the latest resume and before
	 * the next pause.
	 */
	public boolean finishOnPause = false;
		
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
		// Registered before anything else so AppSettings calls made during creation see this
		// activity.
		AppSettings.setActivity(this);		
		// The delegate's view factory must be installed before super.onCreate inflates anything,
		// or AppCompat views are not substituted.
		getDelegate().installViewFactory();
		getDelegate().onCreate(savedInstanceState);
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.preferences_w_toolbar);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		setTitle(R.string.prefcommon_title);
	    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(AppSettings.mainActivity);
		String thm = sharedPrefs.getString("pref_theme", "2");
	    setTheme(R.style.BrightTheme);
		getFragmentManager().beginTransaction().replace(R.id.pref_content, new SettingsFragment()).commit();
		setTitle(R.string.menu_setting);
		// Must exist before onStart, because bindGeoService passes it to bindService.
		serviceConnection = new ServiceConnection() {
	        public void onServiceConnected(ComponentName className,
	                IBinder service) {
	            GeoServiceBase.LocalBinder binder = (GeoServiceBase.LocalBinder) service;
	            geoService = (GeoService) binder.getService();
	            // the settings' map rescan runs on this service
	            ((SettingsFragment) getFragmentManager().findFragmentById(R.id.pref_content)).geoService = geoService;
	    		// showTrack is raised only around startTracking, so the call sees it as true while
	    		// the global is left false afterwards.
	    		AppSettings.showTrack = true;
	    		geoService.startTracking();
	    		AppSettings.showTrack = false;
	        }

	        public void onServiceDisconnected(ComponentName arg0) {
	        	geoService = null;
	        }
	    };				
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		getDelegate().onConfigurationChanged(newConfig);
	}
	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getDelegate().onPostCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		bindGeoService();
	}

	@Override
	public void onStop() {
		super.onStop();
		getDelegate().onStop();
		// Unbinding here pairs with the bind in onStart, so the service binding lasts only while
		// the screen is visible.
		unbindGeoService();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		getDelegate().onDestroy();
	}
	public void setContentView(int layoutResID) {
		getDelegate().setContentView(layoutResID);
	}
	public void setContentView(View view) {
		getDelegate().setContentView(view);
	}
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		getDelegate().setContentView(view, params);
	}
	public void addContentView(View view, ViewGroup.LayoutParams params) {
		getDelegate().addContentView(view, params);
	}

	@Override
	public void setSupportActionBar(Toolbar toolbar) {
		getDelegate().setSupportActionBar(toolbar);
	}

	@Override
	public ActionBar getSupportActionBar() {
		return getDelegate().getSupportActionBar();
	}

	public void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		getDelegate().setTitle(title);
	}
	@Override
	public AppCompatDelegate getDelegate() {
		// Created lazily because the overridden setContentView, setSupportActionBar and similar
		// methods may call it before any field initialisation elsewhere.
		if (delegate == null) {
			delegate = AppCompatDelegate.create(this,null);
		}
		return delegate;
	}
	public MenuInflater getMenuInflater() {
		return getDelegate().getMenuInflater();
	}
	@Override
	public void invalidateOptionsMenu() {
		getDelegate().invalidateOptionsMenu();
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{	
		// Every result is forwarded; updateGpsState ignores all request codes but 27.
		updateGpsState(this,requestCode);
	}
	//Check gps
	public static void updateGpsState(Activity act, int requestCode) {
		// Static so other activities can reuse it with their own activity as context.
		if (requestCode == 27) {
			LocationManager manager = (LocationManager) act.getSystemService( Context.LOCATION_SERVICE );
			// A missing LocationManager is treated as GPS disabled.
			AppSettings.showGpsStatus = manager != null && manager.isProviderEnabled( LocationManager.GPS_PROVIDER );
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(act);		
			SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
			prefsEditor.putBoolean("pref_gps", AppSettings.showGpsStatus);
			// The GPS state and the current compass flag are written together and committed
			// synchronously.
			prefsEditor.putBoolean("pref_gpsuser", AppSettings.showCompass);
			prefsEditor.commit();
		}
	}
	
	public final void bindGeoService() {
		Intent serviceIntent = new Intent(this, GeoService.class);
		// BIND_AUTO_CREATE starts the service if it is not running; bound is set right away,
		// before the connection callback arrives.
		bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		bound = true;
	}
	public final void unbindGeoService() {
		if(bound) {
			// geoService is cleared here as well, because onServiceDisconnected is not called on a
			// normal unbind.
			unbindService(serviceConnection);
			bound = false;
			geoService = null;
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				// Only a back key press sets errorCount; the key is still passed on to the default
				// handling.
				AppSettings.errorCount = 1;
			}
		}
		return super.onKeyDown(keyCode, event);
	}	
	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);		
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		// gpsMode is stored as a string under the pref_unitV30 key.
		prefsEditor.putString("pref_unitV30", String.valueOf(AppSettings.gpsMode));
		prefsEditor.commit();
		DialogManager.messageTarget = null;
    	AppSettings.resetTempFlags(this);
    	// The service re-reads the preferences just saved, if it is still bound at pause time.
    	if (geoService!=null) geoService.loadPreferences();

    	// Flag the common activity for recreation and close this screen
    	if (finishOnPause) {
    		DiveCommonActivity.recreatePending = true;
    		finish();
    	}
	}

	@Override
	public void onResume() {
		super.onResume();
		finishOnPause = false;
		AppSettings.applyKeepScreenOn(this);
	}

	@Override
	public Dialog onCreateDialog(int id) {
		// DialogManager is asked first, then MapDialogs; null is returned when neither knows the
		// id.
		Dialog dlg = DialogManager.getInstance().createDialog(this, id);
		if (dlg != null) return dlg;
		dlg = MapDialogs.getInstance().createDialog(this, id);
		if (dlg != null) return dlg;
		return null;
	}
	
	@Override
	public void onPostResume() {
		super.onPostResume();
		getDelegate().onPostResume();
	}
	public void onFindDir(View w) {
		int n;
		EditText field;
		int[] ids = {R.id.id_edit_sp1,R.id.id_edit_sp2,R.id.id_edit_sp3,R.id.id_edit_sp4,
				R.id.id_edit_sp5,R.id.id_edit_sp6,R.id.id_edit_sp7,R.id.id_edit_sp8,R.id.id_edit_sp9};
		// The tag's first character picks the field: '1' (code 49) gives index 0, so a tag
		// starting with '3' gives 51-49=2 and R.id.id_edit_sp3. Tags must start with '1' to '9',
		// or the ids lookup goes out of range.
		String id_index_s = ((String)w.getTag()).substring(0);
		id_index_s = id_index_s.substring(0,1);
		n = id_index_s.charAt(0)-49;
		RelativeLayout l = (RelativeLayout)w.getParent();
		// The EditText is looked up in the button's parent RelativeLayout, so each button finds
		// the field in its own row.
		field = 	(EditText) l.findViewById(ids[n]);
		FindDirDialog ddlg = FindDirDialog.newInstance();
		// The dialog receives the field itself and writes the chosen directory into it.
		ddlg.pathField = field; 
		ddlg.show(getSupportFragmentManager(), "FindDirFragment");
	}

}
