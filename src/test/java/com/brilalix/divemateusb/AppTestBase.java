package com.brilalix.divemateusb;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.LooperMode;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.brilalix.gpsmate.GeoService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that start the app: Robolectric keeps the app's static singletons from one test to the
 * next, so each test begins with them cleared, as on a fresh start of the process.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestBase {

    static final String[] SINGLETONS = {
        "app.dive.DiveDatabase", "app.dive.LogbookState", "app.dive.ScreenNavigator", "app.dive.PurchaseManager",
        "app.dive.MediaIndex", "app.dive.SuggestionCache", "app.dive.DiviacUploader", "app.dive.SyncService",
        "app.dialogs.ActionModeManager", "app.dialogs.DialogManager", "app.dialogs.DiveMenuHandler",
        "app.dialog.DialogManager", "app.dialog.GpxParser", "app.dialog.MarkerRenderer", "app.map.MapDialogs",
        "app.export.DiveExporter", "app.fenvetix.print.PageStyle", "app.alvezo.GpsState", "app.alvezo.SessionManager",
    };

    protected ActivityController<DiveMateActivity> controller;
    protected DiveMateActivity activity;
    /** A first start with user hints on opens the onboarding pages, whose logo animates without end (idle() would
     *  run it forever): tests start with hints off unless they set this (OnboardingTest). */
    protected boolean userHints = false;

    @Before
    public void clearSingletons() throws Exception {
        for (String name : SINGLETONS) {
            Class.forName(name).getField("instance").set(null, null);
        }
        // The map's online tiles and geonames go to a closed local port unless a test starts their stand-ins.
        app.map.TileMapLayer.serverBase = "http://127.0.0.1:9";
        app.map.GeoService2.geonamesHost = "127.0.0.1:9";
        // FileProvider keeps the storage roots it read first (an earlier test's folders) for the life of the process.
        Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void finish() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Starts the launcher activity the way Android does and runs what it posted. */
    protected DiveMateActivity start() {
        // Robolectric hands bound services a null binder: give the activity the real GeoService's binder, as Android does.
        Application app = RuntimeEnvironment.getApplication();
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_user_hints), userHints).commit();
        // The service is created after the activity's onCreate bound it, as on a device.
        ServiceController<GeoService> service = Robolectric.buildService(GeoService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GeoService.class),
                service.get().onBind(new Intent(app, GeoService.class)));
        controller = Robolectric.buildActivity(DiveMateActivity.class).setup();
        activity = controller.get();
        service.create();
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
