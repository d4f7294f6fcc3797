/*
 * Settings screen built on the platform PreferenceActivity, with an AppCompatDelegate taking the
 * content, toolbar, menu, title and lifecycle calls so the screen gets a support toolbar. onCreate
 * loads the preference XML, shows each list preference's stored index as a summary from its string
 * array, and installs listeners that keep those summaries, AppSettings fields and
 * SharedPreferences in step. Between onStart and onStop the activity is bound to GeoServiceBase;
 * the connection starts tracking when it arrives and onPause stops it. GPS state moves through the
 * static requestGps and refreshGpsState helpers, dialog 27, and the static gpsHandler, which
 * resyncs the pref_gps checkbox when it receives message 20003.
 */
package com.brilalix.mapbase;

import androidx.appcompat.app.AppCompatDelegate;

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
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;

import app.dialog.DialogManager;
import app.map.MapDialogs;
import app.dive.settings.AppSettings;

import com.brilalix.divemateusb.R;

public class Preferences extends PreferenceActivity {

	/**
	 * Created in onCreate, which runs before onStart calls bindGeoService with it.
	 */
	public ServiceConnection serviceConnection;
	/**
	 * Static and public; onCreate passes it to requestGps, which stores it in
	 * DialogManager.messageTarget, and onDestroy sets it back to null.
	 */
	public static Handler gpsHandler;
	/**
	 * Never assigned in this class; the pref_demofav click sends to it only when it is non-null.
	 */
	public static Handler demoHandler;
	/**
	 * True from bindGeoService until unbindGeoService, so unbindService runs at most once for each
	 * bind.
	 */
	public boolean bound = false;
	/**
	 * Set in onServiceConnected and cleared on disconnect or unbind; onPause checks it for null
	 * before stopping tracking.
	 */
	public GeoServiceBase geoService;
	/**
	 * Called from onStart. bound is set as soon as the bind is requested, not when the connection
	 * arrives, so onStop unbinds even if onServiceConnected has not run yet.
	 */
	public final void bindGeoService(){
        bindService(new Intent(this, GeoServiceBase.class), 
        		serviceConnection, Context.BIND_AUTO_CREATE);
        bound = true;
	}

	public final void unbindGeoService() {
		if (bound) {
			unbindService(serviceConnection);
			bound = false;
			geoService = null;
		}
	}

	
	/**
	 * Passing true disables the three info bar settings and false enables them again. Each
	 * findPreference result is used without a null check, so all three keys must exist in the
	 * loaded XML.
	 */
	public final void setInfoBarEnabled(boolean value) {
		Preference pref;
		pref=(Preference) findPreference("pref_infobartop");
		pref.setEnabled(!value);		
		pref=(Preference) findPreference("pref_infobarformat");
		pref.setEnabled(!value);		
		pref=(Preference) findPreference("pref_infobarmainvalue");
		pref.setEnabled(!value);	
	}
	
    @Override
	public Dialog onCreateDialog(int id) {
    	// DialogManager is asked first and MapDialogs only when it returns null, so an id both of
    	// them know is built by DialogManager. The showDialog(27) and showDialog(66) calls in this
    	// class arrive here.
    	Dialog result=DialogManager.getInstance().createDialog(this, id);
    	if (result==null)
    		result=MapDialogs.getInstance().createDialog(this,id);
    	return result;
    } 

    @Override
    public void setContentView(int resId) {
        // Content goes through the delegate so the AppCompat layout, and with it the toolbar, is
        // installed instead of the platform one.
        getDelegate().setContentView(resId);
    }

    /** Sets a {@link Toolbar} to act as the action bar for this activity. */
    public void setToolbar(Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);
    }

    
	@SuppressWarnings("deprecation")
	public static void refreshGpsState(Activity activity,int result) {
		if (result==27) {
			LocationManager lm = (LocationManager) activity
	                .getSystemService(Context.LOCATION_SERVICE);
			// A missing LocationManager counts as GPS off.
			AppSettings.showGpsStatus=(lm!=null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER));
			
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
			SharedPreferences.Editor spEd = sp.edit();

			spEd.putBoolean("pref_gps", AppSettings.showGpsStatus);
			spEd.putBoolean("pref_gpsuser",AppSettings.showCompass);
			spEd.commit();
		}
	}	
	
	@SuppressWarnings("deprecation")
	public static void requestGps(Activity activity,boolean value,Handler h) {
			LocationManager lm = (LocationManager) activity
	                .getSystemService(Context.LOCATION_SERVICE);
			if (value && lm!=null && !lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				AppSettings.showGpsStatus=false;
				DialogManager.messageTarget=h;
				activity.showDialog(27);
			} else {
				AppSettings.showGpsStatus=value;
			}
	}
	
	@Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }
    
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		// The request code is passed as refreshGpsState's result, so only request code 27 rereads
		// the provider, while the checkbox is resynced from showGpsStatus for every result.
		refreshGpsState(this, requestCode);
        CheckBoxPreference pref=(CheckBoxPreference)findPreference("pref_gps");
        if (pref!=null) 
            pref.setChecked(AppSettings.showGpsStatus);

	}
	
	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
        // The platform gets the new configuration first, then the delegate.
        getDelegate().onConfigurationChanged(configuration);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
	
		// AppSettings is pointed at this activity before any other setup runs.
		AppSettings.setActivity(this);
        // The delegate must install its view factory and run onCreate before super.onCreate;
        // setContentView has to come before setToolbar so the toolbar view can be found.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.preferences_w_toolbar);
        setToolbar((Toolbar) findViewById(R.id.toolbar));

        // Every findPreference below depends on keys from this XML; pref_gps, pref_gpspower,
        // pref_unit, pref_format and pref_myname are used without a null check.
        addPreferencesFromResource(R.xml.preferences);
		this.setTitle(R.string.prefcommon_title);
		
		    
		Preference pref=(Preference)findPreference("pref_gps");
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // showCompass records the user's choice only when it differs from the current GPS
                // state. Example: GPS off and the box is checked, so showCompass becomes true, is
                // saved as pref_gpsuser, and requestGps then either sets GPS on or shows dialog
                // 27.
                boolean on= (Boolean) newValue;
                if (on!=AppSettings.showGpsStatus) 
                	AppSettings.showCompass=on;
        		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Preferences.this);
        		SharedPreferences.Editor spEd = sp.edit();
    			spEd.putBoolean("pref_gpsuser", AppSettings.showCompass);
    			spEd.commit();
    			requestGps(Preferences.this,on,gpsHandler);
                // Returning true stores the new check even when requestGps left showGpsStatus
                // false; gpsHandler or onActivityResult set the box from showGpsStatus later.
                return true;
            }
        });

		pref=(Preference)findPreference("pref_gpspower");
    	// List preferences store their choice as an index string, and the default "0" picks the
    	// first array entry. Example: a stored "2" shows the third entry of R.array.pref_gpspower
    	// as the summary.
    	int gpspowermode=Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("pref_gpspower", "0"));
    	pref.setSummary(getResources().getStringArray(R.array.pref_gpspower)[gpspowermode]);
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// newValue is the chosen entry value string, parsed to index the same array that
				// gave the initial summary.
				int ind=Integer.parseInt((String)newValue);
	        	preference.setSummary(getResources().getStringArray(R.array.pref_gpspower)[ind]);
				return true;
			}
		});
		
        Preference prefGpsCorr=(Preference)findPreference("pref_corrgpsheight");
        if (prefGpsCorr!=null) {
        	prefGpsCorr.setTitle(getResources().getString(R.string.pref_title_corrgpsheight));
        	prefGpsCorr.setSummary(Integer.valueOf(AppSettings.sortOrder).toString());
        	prefGpsCorr.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference p, Object newValue) {
                	// The summary shows the new value exactly as entered.
                	p.setSummary((String)newValue);
                	return true;
        		}
        	});
        }
        
		// pref_compassfunc is looked up with a null check, so when the key is absent its summary
		// and listener are skipped.
		pref=(Preference)findPreference("pref_compassfunc");
		if (pref!=null) {
	    	int compassmode=Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("pref_compassfunc", "0"));
	    	pref.setSummary(getResources().getStringArray(R.array.pref_compassfunc)[compassmode]);
			pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					int ind=Integer.parseInt((String)newValue);
		        	preference.setSummary(getResources().getStringArray(R.array.pref_compassfunc)[ind]);
					return true;
				}
			});
		}

        Preference pref2=(Preference)findPreference("pref_unit");
    	int unit=Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("pref_unit", "0"));
    	pref2.setSummary(getResources().getStringArray(R.array.pref_unit)[unit]);
        pref2.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
            	int ind=Integer.parseInt((String)newValue);
	        	preference.setSummary(getResources().getStringArray(R.array.pref_unit)[ind]);
                return true;
            }
        }); 
		
		pref=(Preference)findPreference("pref_format");
    	int fmt=Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("pref_format", "0"));
    	pref.setSummary(getResources().getStringArray(R.array.pref_format)[fmt]);
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				int ind=Integer.parseInt((String)newValue);
	        	preference.setSummary(getResources().getStringArray(R.array.pref_format)[ind]);
				return true;
			}
		});

		Preference pref3=(Preference)findPreference("pref_myname");
        // The title is the title text followed by the saved name, or by
        // AppSettings.myNamePlaceholder when no name is stored. A change also overwrites that
        // placeholder, so later fallbacks use the newest name.
        String myname=PreferenceManager.getDefaultSharedPreferences(this).getString("pref_myname", AppSettings.myNamePlaceholder);
        pref3.setTitle(getResources().getString(R.string.pref_title_myname)+myname);
        pref3.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                preference.setTitle(getResources().getString(R.string.pref_title_myname)+(String)newValue);
                AppSettings.myNamePlaceholder=(String)newValue;
                return true;
            }
        });		    
        
        Preference prefSearchPath=(Preference)findPreference("pref_searchpath");
        if (prefSearchPath!=null) {
        	SPEditTextPreference editPref=(SPEditTextPreference)prefSearchPath;
        	prefSearchPath.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference p, Object newValue) {
                	// Reads the dialog views that SPEditTextPreference.onBindDialogView filled.
                	// Slot i is saved under pref_searchpath(i+1) and pref_searchpathEn(i+1), so
                	// i=0 writes pref_searchpath1 and pref_searchpathEn1. Every pathRoots slot is
                	// read, so editTexts and checkBoxes need at least pathRoots.length entries.
                	SPEditTextPreference editPref=(SPEditTextPreference)p;
            		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Preferences.this);
            		SharedPreferences.Editor spEd = sp.edit();
					for (int i=0;i<AppSettings.pathRoots.length;i++)  {
						AppSettings.pathRoots[i]=editPref.editTexts[i].getText().toString();
						String key="pref_searchpath"+Integer.valueOf(i+1).toString();
						spEd.putString(key, AppSettings.pathRoots[i]);
						key="pref_searchpathEn"+Integer.valueOf(i+1).toString();
						spEd.putBoolean(key, editPref.checkBoxes[i].isChecked());
					}
					spEd.putString("pref_searchpath1",AppSettings.pathRoots[0]);
					spEd.commit();
					// Set only after commit, so the new roots are already stored when the flag is
					// read.
					GeoServiceBase.mapsChanged=true;
                	return true;
        		}
        	});
        }
        
        Preference prefSet=(Preference)findPreference("pref_posmarker");
        if (prefSet!=null) {
        	prefSet.setEnabled(true);
        	// Enabled before its summary is set from the stored index, like the lists above.
        	int pos=Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("pref_posmarker", "0"));
        	prefSet.setSummary(getResources().getStringArray(R.array.pref_posmarker)[pos]);
        	prefSet.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference p, Object newValue) {
                	int ind=Integer.parseInt((String)newValue);
		        	p.setSummary(getResources().getStringArray(R.array.pref_posmarker)[ind]);
                	// Choices 1 and 2 both set debugLog and gpsMode 2, choice 2 also sets
                	// tileServer 1, and both save through GeoServiceBase.savePreferences with
                	// AppSettings.mainActivity as context. Any other choice only changes the
                	// summary.
                	if (ind==1) {
            			AppSettings.debugLog=true;
            			AppSettings.gpsMode=2;
            			GeoServiceBase.savePreferences(AppSettings.mainActivity);
                	} else if (ind==2) {
            			AppSettings.debugLog=true;
            			AppSettings.gpsMode=2;
            			AppSettings.tileServer=1;
            			GeoServiceBase.savePreferences(AppSettings.mainActivity);
                	}
                    return true;
                }
            });        	
        }
        prefSet=(Preference)findPreference("pref_webserver");
        if (prefSet!=null) {
        	int pos=Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("pref_webserver", "0"));
        	// This list shows its choice as the title, not as the summary.
        	prefSet.setTitle(getResources().getStringArray(R.array.pref_webserver)[pos]);
        	prefSet.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference p, Object newValue) {
                	int ind=Integer.parseInt((String)newValue);
		        	// The new title is also kept in AppSettings.lastError.
		        	AppSettings.lastError=getResources().getStringArray(R.array.pref_webserver)[ind];
                	p.setTitle(AppSettings.lastError);
                    return true;
                }
            });        	
        }
        
        prefSet=(Preference)findPreference("pref_fullscreen");
        if (prefSet!=null) {
        	// Stored fullscreen flag, default false. Applying it here and on every change keeps
        	// the info bar settings disabled exactly while fullscreen is on.
        	boolean fullscreen=PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_fullscreen", false);
        	setInfoBarEnabled(fullscreen);
        	prefSet.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference p, Object newValue) {
                	boolean fullscreen=(Boolean)newValue;
                	setInfoBarEnabled(fullscreen);
                    return true;
                }
            });        	
        }
        
        prefSet=(Preference)findPreference("pref_infobarformat");
        if (prefSet!=null) {
        	int pos=Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("pref_infobarformat", "0"));
        	// Same index to summary scheme as the other lists, using R.array.pref_infobar_formats.
        	prefSet.setSummary(getResources().getStringArray(R.array.pref_infobar_formats)[pos]);
        	prefSet.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference p, Object newValue) {
                	int ind=Integer.parseInt((String)newValue);
		        	p.setSummary(getResources().getStringArray(R.array.pref_infobar_formats)[ind]);
                    return true;
                }
            });        	
        }
        prefSet=(Preference)findPreference("pref_infobarmainvalue");
        if (prefSet!=null) {
        	int pos=Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("pref_infobarmainvalue", "0"));
        	// Same scheme with R.array.pref_infobar_mainvalues.
        	prefSet.setSummary(getResources().getStringArray(R.array.pref_infobar_mainvalues)[pos]);
        	prefSet.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference p, Object newValue) {
                	int ind=Integer.parseInt((String)newValue);
		        	p.setSummary(getResources().getStringArray(R.array.pref_infobar_mainvalues)[ind]);
                    return true;
                }
            });        	
        }
        
        prefSet=(Preference)findPreference("pref_demofav");
        if (prefSet!=null) {
        	prefSet.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference p) {
	                	// With no demoHandler the click is still consumed but nothing is sent.
	                	if (demoHandler!=null) {
	                		Message message=new Message();
	                		// Only arg1 is set, to 10004; what, obj and arg2 stay at their
	                		// defaults.
	                		message.arg1=10004;
	                		demoHandler.sendMessage(message);
	                	}
	                	return true;
                }
            });        	
        }
        
		// The handler is static; onDestroy clears it, so each new activity instance creates its
		// own and findPreference runs on the current instance.
		if (gpsHandler==null) {
			// Created on the main thread in onCreate, so the handler runs on that thread's looper
			// and may touch preferences.
			gpsHandler = new Handler() {	
					@Override
				public void handleMessage(final Message msg) {
					// Only arg1 20003 is handled. The box is set from showGpsStatus and not from
					// the message, so the sender has to update AppSettings before sending.
					if (msg.arg1==20003) {
						CheckBoxPreference pref=(CheckBoxPreference)findPreference("pref_gps");
						if (pref!=null) 
				            pref.setChecked(AppSettings.showGpsStatus);
					}
				}
			};
		}
		// A new connection is made on each onCreate; it fills geoService when the service is
		// bound.
		serviceConnection=new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				GeoServiceBase.LocalBinder binder = (GeoServiceBase.LocalBinder) service;
				geoService = binder.getService();
				// showTrack is true only while startTracking runs and false again afterwards.
				AppSettings.showTrack=true;
				geoService.startTracking();
				AppSettings.showTrack=false;
			}
			@Override
			public void onServiceDisconnected(ComponentName name) {
				geoService=null;
			}
		};
	}
	
	
    
    
	
	/**
	 * Called by a row's folder button, whose tag starts with the row number: tag "3" gives i=2 and
	 * R.id.id_edit_sp3. The edit field in the button's parent row goes to MapDialogs.folderEdit
	 * before dialog 66 is shown. A tag that does not start with 1 to 9 gives an index outside the
	 * nine ids and throws.
	 */
	public void onFindDir(View view) {
		String tag=(String) view.getTag();
		int i=tag.charAt(0)-'1';  //0..
		RelativeLayout row=(RelativeLayout) view.getParent();
		int[] ids=new int[] {R.id.id_edit_sp1,R.id.id_edit_sp2,R.id.id_edit_sp3,R.id.id_edit_sp4,
		 	     R.id.id_edit_sp5,R.id.id_edit_sp6,R.id.id_edit_sp7,R.id.id_edit_sp8,R.id.id_edit_sp9};
		MapDialogs.getInstance().folderEdit = (EditText) row.findViewById(ids[i]);
		showDialog(66);
	}
	
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (event.getAction() == KeyEvent.ACTION_DOWN) {
	    	if (keyCode==KeyEvent.KEYCODE_BACK) {
	    		// The key still goes on to the default handling below.
	    		AppSettings.errorCount=1;
	    	}
	    }
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The static handler is dropped after super.onDestroy and before the delegate is torn
		// down.
		gpsHandler=null;
		getDelegate().onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Clears the target set by requestGps, so the static DialogManager stops holding this
		// activity's handler once paused.
		DialogManager.messageTarget=null;
		AppSettings.resetTempFlags(this);
		// Tracking is stopped on every pause. Nothing here restarts it on resume; only a new
		// connection after onStart does.
		if (geoService!=null) {
			geoService.stopTracking();
		}
	}

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }
	        
	@Override
	public void onResume() {
		super.onResume();
		// Reapplied on each resume, after super.onResume.
		AppSettings.applyKeepScreenOn(this);
	}

    @Override
    public void onStart() {
        super.onStart();
        // Binding in onStart pairs with unbinding in onStop.
        bindGeoService();
    }

    @Override
    public void onStop() {
        super.onStop();
        getDelegate().onStop();
        // Unbinding comes after the delegate's onStop.
        unbindGeoService();
    }

    @Override
    public void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getDelegate().setTitle(title);
    }

    /**
     * Created on first use, which is the first line of onCreate, with no callback. The same
     * instance serves all the forwarding methods below.
     */
    public final AppCompatDelegate getDelegate() {
        if (delegate==null)
            delegate=AppCompatDelegate.create(this, null);
        return delegate;
    }
    
    public AppCompatDelegate delegate;

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        // The remaining overrides send content and menu work to the delegate instead of the
        // platform.
        getDelegate().addContentView(view,params);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }
}
