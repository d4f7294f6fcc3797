package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.brilalix.divemateusb.AppTestBase;
import com.brilalix.divemateusb.DiveCommonActivity;
import com.brilalix.divemateusb.R;
import com.brilalix.divemateusb.view.Preferences;
import com.brilalix.mapbase.SPEditTextPreference;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import app.dive.settings.AppSettings;
import app.map.MapManager;

import static org.robolectric.Shadows.shadowOf;

/** The settings screen (menu "settings"): units, theme, search path and map rescan take effect. */
public class SettingsTest extends AppTestBase {

    @Before
    @After
    public void metricAndSystemThemeAsInANewProcess() {
        AppSettings.gpsMode = 0;
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    ActivityController<Preferences> openSettings() {
        activity.onNavigationItem(3, -1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Preferences.class.getName(), intent.getComponent().getClassName());
        controller.pause();
        ActivityController<Preferences> settings = Robolectric.buildActivity(Preferences.class, intent).setup();
        idle();
        return settings;
    }

    static void choose(ListPreference p, String value) {
        // as the list's dialog does on a choice
        if (p.getOnPreferenceChangeListener().onPreferenceChange(p, value)) p.setValue(value);
    }

    String modText() {
        activity.onNavigationItem(2, 2);
        idle();
        ModCalculatorDialog mod = (ModCalculatorDialog) activity.getSupportFragmentManager().findFragmentByTag("ModFragment");
        String text = ((TextView) mod.getDialog().findViewById(R.id.text_mod)).getText().toString();
        mod.dismiss();
        idle();
        return text;
    }

    @Test
    public void feetAndTheDarkThemeShowOnTheScreensAfterTheSettings() {
        start();
        assertTrue(modText().matches("MOD [0-9.]+m, END [0-9.]+m"));
        ActivityController<Preferences> settings = openSettings();
        SettingsFragment fragment = (SettingsFragment) settings.get().getFragmentManager().findFragmentById(R.id.pref_content);
        choose((ListPreference) fragment.findPreference("pref_unit_distance"), "1");
        choose((ListPreference) fragment.findPreference("pref_theme"), "1");
        assertEquals("Feet", fragment.findPreference("pref_unit_distance").getSummary());
        settings.pause().stop().destroy();
        controller.resume();
        idle();
        activity = controller.get();
        assertTrue(modText().matches("MOD [0-9]+ft, END [0-9]+ft"));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(Configuration.UI_MODE_NIGHT_YES, DiveCommonActivity.uiModeType);

        // the next start reads the stored units and theme
        controller.pause().stop().destroy();
        controller = null;
        metricAndSystemThemeAsInANewProcess();
        try {
            clearSingletons();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        start();
        assertTrue(modText().contains("ft"));
        assertEquals(Configuration.UI_MODE_NIGHT_YES, DiveCommonActivity.uiModeType);
    }

    @Test
    public void aNewSearchPathIsScannedForMaps() throws Exception {
        start();
        File maps = new File(AppSettings.rootPath, "MoreMaps");
        assertTrue(new File(maps, "OSMTopo").mkdirs());
        ActivityController<Preferences> settings = openSettings();
        SettingsFragment fragment = (SettingsFragment) settings.get().getFragmentManager().findFragmentById(R.id.pref_content);
        SPEditTextPreference search = (SPEditTextPreference) fragment.findPreference("pref_searchpath");
        search.performClick(fragment.getPreferenceScreen());
        idle();
        search.editTexts[0].setText(maps.getPath());
        ((AlertDialog) search.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(maps.getPath(), AppSettings.pathRoots[0]);
        assertEquals(maps.getPath(), PreferenceManager.getDefaultSharedPreferences(activity).getString("pref_searchpath1", null));

        fragment.findPreference("pref_rescan").getOnPreferenceClickListener().onPreferenceClick(fragment.findPreference("pref_rescan"));
        for (int i = 0; i < 100 && settings.get().geoService.scanning; i++) {   // the scan runs on its own thread
            Thread.sleep(50);
            idle();
        }
        boolean found = false;
        for (Object m : MapManager.getInstance().allMaps[0]) found |= ((app.map.TileMapLayer) m).name.equals("Topo");
        assertTrue(found);
    }
}
