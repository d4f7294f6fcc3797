/*
 * Main activity that applies the saved theme and language before the shared base setup, and saves
 * pending data and logbook preferences each time it is paused.
 */
package com.brilalix.divemateusb;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import app.dive.LogbookState;

public class DiveMateActivity extends DiveCommonActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme preference defaults to "2" when unset; theme and language are both applied
        // before super.onCreate runs.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String theme = sharedPref.getString("pref_theme", "2");
        applyDayNightMode(theme);
        applyLanguage();
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onPause() {
        super.onPause();
        this.flushData();
        LogbookState.getInstance().savePreferences();
    }



    @Override
    public void onDestroy() {
        shortMonthNames = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
