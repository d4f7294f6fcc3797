/*
 * Backs the app's preference screen. onCreate loads the preference XML, shows each stored list
 * value as its summary, and attaches listeners that update AppSettings fields, shared preferences
 * or other singletons. Unit choices are kept as bits of AppSettings.gpsMode, which onPause writes
 * back as a string under pref_unitV30. Language, theme and hint changes set settingsChanged, which
 * onResume clears and onPause turns into DiveCommonActivity.recreatePending. The static
 * messageHandler and onActivityResult both re-sync the GPS check box from
 * AppSettings.showGpsStatus, which refreshGpsState reads from the location service.
 */
package app.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import app.dive.MediaIndex;
import app.dialog.DialogManager;
import app.dive.settings.AppSettings;
import com.brilalix.divemateusb.DiveCommonActivity;
import com.brilalix.divemateusb.R;
import com.brilalix.gpsmate.GeoService;
import com.brilalix.mapbase.GeoServiceBase;
import com.brilalix.mapbase.SPEditTextPreference;

// Preference screen of the app's settings
public class SettingsFragment extends PreferenceFragment
{
	/**
	 * Null by default; the rescan click and onPause skip it while it is null.
	 */
	public GeoService           geoService = null;
	/**
	 * Set by the language, theme and hints listeners and cleared in onResume, so onPause only sees
	 * changes made since the last resume.
	 */
	public boolean              settingsChanged = false;
	/**
	 * Static, and cleared in onDestroy. onCreate builds it only while it is still null.
	 */
	public static Handler       messageHandler = null;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// refreshGpsState ignores any request code other than 27; in that case the check box is
		// just reset from the current AppSettings.showGpsStatus.
		Activity activity = getActivity();
		// update showGpsStatus if this is the GPS settings result
		refreshGpsState(activity, requestCode);
	    CheckBoxPreference gpsPref = (CheckBoxPreference) findPreference("pref_gps");
	    if (gpsPref != null)
	    {
		    gpsPref.setChecked(AppSettings.showGpsStatus);
	    }
	}	
	
    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		final Activity activity = getActivity();
		addPreferencesFromResource(R.xml.preferences);

		// Language
		Preference languagePref = findPreference("pref_language");
		// List values are stored as strings. parseInt turns the value into an index into the
		// matching string array, so the stored value must be a number inside that array's range.
		// The default "0" picks the first entry.
		int languagePreference = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(activity)
				.getString("pref_language", "0"));
		languagePref.setSummary(getResources().getStringArray(R.array.pref_language)[languagePreference]);
		languagePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				// newValue is the string value of the chosen entry, parsed the same way as the
				// stored value above.
				final int listPreferenceIndex = Integer.parseInt((String) newValue);
				preference.setSummary(getResources().getStringArray(R.array.pref_language)[listPreferenceIndex]);
				settingsChanged = true;
				return true;
			}
		});

        // Theme chooser
		String themePreference = PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("pref_theme", "2");
		Preference themePref = findPreference("pref_theme");
		int index;
		index = Integer.parseInt(themePreference);
		if (index > 2) // the summary shows at most the third theme
			index = 2;
		themePref.setSummary(getResources().getStringArray(R.array.pref_theme)[index]);
        themePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
        	@Override
        	public boolean onPreferenceChange(Preference preference, Object newValue)
        	{
        		final int listPreferenceIndex = Integer.parseInt((String) newValue);
        		preference.setSummary(getResources().getStringArray(R.array.pref_theme)[listPreferenceIndex]);
    			settingsChanged = true;
        		return true;
        	}
        });


		// Units, kept as bits of AppSettings.gpsMode
		Preference distance = findPreference("pref_unit_distance");	// Distance
		// Distance, temperature, pressure, volume and weight each own one bit of gpsMode: bit 1,
		// 2, 0, 4 and 3 respectively. The summaries read the stored strings, while the listeners
		// write gpsMode.
		int distHi = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(activity)
				.getString("pref_unit_distance", "0"));
		distance.setSummary(getResources().getStringArray(R.array.pref_unit_distance)[distHi]);
		distance.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() 
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				final int listPreferenceIndex = Integer.parseInt((String)newValue);
				// Clears bit 1 and ORs in the index shifted by one. For example, gpsMode 5 with
				// index 1 gives (5 & ~2) | 2 = 7. Only indices 0 and 1 stay inside bit 1.
				AppSettings.gpsMode = (AppSettings.gpsMode & ~2)|(listPreferenceIndex << 1); // bit number 1 is distance
				preference.setSummary(getResources().getStringArray(R.array.pref_unit_distance)[listPreferenceIndex]);
				return true;
			}
		});
		Preference temperature = findPreference("pref_unit_temperature");	// Temperature
		int unitMid = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(activity)
				.getString("pref_unit_temperature", "0"));
		temperature.setSummary(getResources().getStringArray(R.array.pref_unit_temperature)[unitMid]);
		temperature.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() 
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				final int listPreferenceIndex = Integer.parseInt((String)newValue);
				// Same pattern on bit 2, e.g. gpsMode 7 with index 0 gives (7 & ~4) | 0 = 3.
				AppSettings.gpsMode = (AppSettings.gpsMode & ~4)|(listPreferenceIndex << 2); // bit number 2 is Temperature
				preference.setSummary(getResources().getStringArray(R.array.pref_unit_temperature)[listPreferenceIndex]);
				return true;
			}
		});
		Preference pressure = findPreference("pref_unit_pressure");	// Pressure
		int unitLow = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(activity)
				.getString("pref_unit_pressure", "0"));
		pressure.setSummary(getResources().getStringArray(R.array.pref_unit_pressure)[unitLow]);
		pressure.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() 
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				final int listPreferenceIndex = Integer.parseInt((String)newValue);
				// No shift is needed for bit 0, so index 1 sets it and index 0 leaves it cleared.
				AppSettings.gpsMode = (AppSettings.gpsMode & ~1)|listPreferenceIndex; // bit number 0 is pressure
				preference.setSummary(getResources().getStringArray(R.array.pref_unit_pressure)[listPreferenceIndex]);
				return true;
			}
		});
		Preference volume = findPreference("pref_unit_volume");	// Volume
		int vol = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(activity)
				.getString("pref_unit_volume", "0"));
		volume.setSummary(getResources().getStringArray(R.array.pref_unit_volume)[vol]);
		volume.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() 
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				final int listPreferenceIndex = Integer.parseInt((String)newValue);
				// 0x10 is bit 4, e.g. gpsMode 3 with index 1 gives 3 | 16 = 19.
				AppSettings.gpsMode = (AppSettings.gpsMode &~ 0x10)|(listPreferenceIndex << 4); // bit number 4 is volume
				preference.setSummary(getResources().getStringArray(R.array.pref_unit_volume)[listPreferenceIndex]);
				return true;
			}
		});
		Preference weight = findPreference("pref_unit_weight");	// Weight
		int wt = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(activity)
				.getString("pref_unit_weight", "0"));
		weight.setSummary(getResources().getStringArray(R.array.pref_unit_weight)[wt]);
		weight.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() 
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				final int listPreferenceIndex = Integer.parseInt((String)newValue);
				AppSettings.gpsMode = (AppSettings.gpsMode&~8)|(listPreferenceIndex << 3);	// bit number 3 is weight
				preference.setSummary(getResources().getStringArray(R.array.pref_unit_weight)[listPreferenceIndex]);
				return true;
			}
		});

		
		// Format
		Preference format = findPreference("pref_format");
		int formatv = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(activity)
				.getString("pref_format", "0"));
		format.setSummary(getResources().getStringArray(R.array.pref_format)[formatv]);
		format.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() 
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				final int listPreferenceIndex = Integer.parseInt((String)newValue);
				// Format only updates its summary and touches no AppSettings field. Returning true
				// lets the preference framework store the new value.
				preference.setSummary(getResources().getStringArray(R.array.pref_format)[listPreferenceIndex]);
				return true;
			}
		});
		
        // Media path, edited with an SPEditTextPreference
		Preference mediapref = findPreference("pref_mediapath");
		if (mediapref != null)
		{
			// The first check box and edit text of the SPEditTextPreference decide the path. An
			// unchecked box stores an empty path, and both the text and the box state are written
			// under the keys ending in 1. commit writes them before the media index is rebuilt.
			final SPEditTextPreference mediapref_ = (SPEditTextPreference)mediapref; 
			mediapref_.setSummary(AppSettings.mapPath);
			mediapref_.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					SPEditTextPreference spPref = (SPEditTextPreference) preference;
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
					SharedPreferences.Editor editor = prefs.edit();
					// an unchecked path is stored as empty
					String text = "";
					if (spPref.checkBoxes[0].isChecked())
					{
						text = spPref.editTexts[0].getText().toString();
					}
					AppSettings.mapPath = text;
					editor.putString("pref_mediapath1", text);
					editor.putBoolean("pref_mediapathEn1", spPref.checkBoxes[0].isChecked());
					editor.commit();
					preference.setSummary(AppSettings.mapPath);
					// Rebuilds the media index from the new path, which may be empty.
					MediaIndex.getInstance().rebuild(AppSettings.mapPath);
					return true;
				}
			});				
		}
		
		// Search path: one, edited with an SPEditTextPreference
		Preference searchpref = findPreference("pref_searchpath");
		if (searchpref != null)
		{
			final SPEditTextPreference searchpref_ = (SPEditTextPreference)searchpref; 
			searchpref.setSummary(AppSettings.pathRoots[0]);
			searchpref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					SPEditTextPreference spPref = (SPEditTextPreference) preference;
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
					SharedPreferences.Editor editor = prefs.edit();
					// Runs for index 0 only, so the keys end in 1. Unlike the media path, the edit
					// text is stored whether or not its check box is checked.
					for (int i=0;i<1;i++)
					{
						AppSettings.pathRoots[i] = spPref.editTexts[i].getText().toString();
						editor.putString("pref_searchpath"+Integer.valueOf(i+1).toString(), AppSettings.pathRoots[i]);
						editor.putBoolean("pref_searchpathEn"+Integer.valueOf(i+1).toString(), spPref.checkBoxes[i].isChecked());
					}
					editor.putString("pref_searchpath1", AppSettings.pathRoots[0]);
					editor.commit();
					preference.setSummary(AppSettings.pathRoots[0]);
					// After the root is saved, updateMapPath runs and GeoServiceBase.mapsChanged
					// is raised.
					AppSettings.updateMapPath();
					GeoServiceBase.mapsChanged = true;
					return true;
				}
			});				
		}

		// Rescan
		Preference button = (Preference)findPreference("pref_rescan");
		button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
		{
			@Override
			public boolean onPreferenceClick(Preference arg0) 
			{
				// Does nothing while geoService is null, but still reports the click as handled.
				if (geoService != null) geoService.startScan();
				return true;
			}
		});

		// Copy language XML files
		Preference langpref = findPreference("pref_copylangxml");
		if (langpref != null)
		{
			langpref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(Preference arg0)
				{
					DiveCommonActivity.copyLanguageFiles(); // trigger copy of new language XML files
					return true;
				}
			});
		}

		// Restore hints
		Preference hintspref = findPreference(AppSettings.userHints);
		// Resets the tap-target hints. It clears the dc spinner closed flag, sets the main
		// tap-target step back to stepStart both in memory and in preferences, and sets the two
		// other tap-target flags to true. newValue is ignored, so any change, on or off, does
		// this.
		hintspref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
				SharedPreferences.Editor ed = sharedPref.edit();
				ed.putBoolean("data_dc_spinner_closed", false);
				MainScreenController.tapTargetStep = MainScreenController.stepStart;
				ed.putInt("pref_taptarget_main", MainScreenController.stepStart);
				ed.putBoolean("pref_taptarget_activate_diver", true);
				ed.putBoolean("pref_taptarget_backup_sync", true);
				ed.commit();
				settingsChanged = true;
				return true;
			}
		});

		Preference exhibpref = findPreference("pref_exhibition");
		if (exhibpref != null)
		{
			exhibpref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					// The new boolean value is copied straight into DiveCommonActivity.dataReady.
					DiveCommonActivity.dataReady=((Boolean)newValue);
					return true;
				}
			});
		}


		// Built only while the static field is null. onDestroy nulls it, so the next fragment
		// instance creates a new one. The anonymous handler calls findPreference on the fragment
		// that created it.
		if (messageHandler == null)
			messageHandler = new Handler()
			{
				public void handleMessage(Message msg)
				{
					// Only a message whose arg1 is 20003 is acted on; any other message is
					// ignored.
					if (msg.arg1 == 20003)
					{
						CheckBoxPreference gpsPref = (CheckBoxPreference) findPreference("pref_gps");
						if (gpsPref != null)
						{
							gpsPref.setChecked(AppSettings.showGpsStatus);
						}
					}
				}
			};

	}

	@Override
	public void onPause()
	{
		super.onPause();
		SharedPreferences prefs;
		SharedPreferences.Editor editor;
		// Unit bits are persisted here rather than in each listener, e.g. gpsMode 19 is stored as
		// the string "19". The preferences come from the main activity's context.
		prefs = PreferenceManager.getDefaultSharedPreferences(AppSettings.mainActivity);
		editor = prefs.edit();
		editor.putString("pref_unitV30", String.valueOf(AppSettings.gpsMode));
		editor.commit();

		// Each pause also clears DialogManager.messageTarget and resets the AppSettings temp
		// flags.
		DialogManager.messageTarget = null;
		AppSettings.resetTempFlags(this.getActivity());

		if(geoService != null)
		{
			geoService.loadPreferences();
		}
		// Only ever sets recreatePending. When nothing changed, the flag is left as it was.
		if (settingsChanged) DiveCommonActivity.recreatePending = true;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Starts each visible period with no change recorded.
		settingsChanged = false;
        AppSettings.applyKeepScreenOn(getActivity());
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		// The static handler is dropped before the fragment goes away, so later code sees null
		// rather than a handler for a destroyed fragment.
		messageHandler = null;
		super.onDestroy();
	}

    public void onFindDir(View v)
    {
    	// The tag's first character '1' to '9' picks one of nine edit fields in the same
    	// RelativeLayout, e.g. tag "3" gives index 2 and id_edit_sp3. Any other character reaches
    	// the default case and throws ArrayIndexOutOfBoundsException.
    	int index = ((String) v.getTag()).charAt(0)-'1';
    	RelativeLayout root = (RelativeLayout)v.getParent();
    	FindDirDialog dialog = FindDirDialog.newInstance();
    	View vv = null;
    	switch(index)
    	{
	    	case 0: vv = root.findViewById(R.id.id_edit_sp1); break;
	    	case 1: vv = root.findViewById(R.id.id_edit_sp2); break;
	    	case 2: vv = root.findViewById(R.id.id_edit_sp3); break;
	    	case 3: vv = root.findViewById(R.id.id_edit_sp4); break;
	    	case 4: vv = root.findViewById(R.id.id_edit_sp5); break;
	    	case 5: vv	= root.findViewById(R.id.id_edit_sp6); break;
			case 6: vv	= root.findViewById(R.id.id_edit_sp7); break;
			case 7: vv	= root.findViewById(R.id.id_edit_sp8); break;
			case 8: vv	= root.findViewById(R.id.id_edit_sp9); break;
			default: throw new ArrayIndexOutOfBoundsException(index);
		}
		// The chosen field is handed to the FindDirDialog as pathField.
		dialog.pathField = (EditText)vv;
		// The activity must be a DiveCommonActivity, because the dialog is shown through its
		// support fragment manager.
		dialog.show(((DiveCommonActivity)getActivity()).getSupportFragmentManager(), "FindDirFragment");

    }

	/**
	 * Static, so it can be called with any activity. It only acts for request code 27. It stores
	 * whether the GPS provider is enabled (false if there is no LocationManager) in
	 * AppSettings.showGpsStatus. It then writes that flag to pref_gps and AppSettings.showCompass
	 * to pref_gpsuser.
	 */
	public static void refreshGpsState(Activity activity, int requestCode)
	{
		if (requestCode == 27)
		{
			LocationManager locationManager = (LocationManager)
					activity.getSystemService(Context.LOCATION_SERVICE);
			AppSettings.showGpsStatus = (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("pref_gps", AppSettings.showGpsStatus);
			editor.putBoolean("pref_gpsuser", AppSettings.showCompass);
			editor.commit();
		}
	}
}
