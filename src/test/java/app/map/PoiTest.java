package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.brilalix.divemateusb.R;
import com.brilalix.mapoverlay.SelectPOI;

import app.dialog.MapItem;
import app.dialog.Waypoint;
import app.dialog.MarkerRenderer;
import app.dive.ScreenNavigator;
import app.dive.settings.AppSettings;

/**
 * A POI added at the GPS fix goes into the running tour, and one added after the POI picker
 * has closed sits at the later fix; a double tap on it on the map edits its name and note.
 */
public class PoiTest extends MapTestBase {

    @Test
    public void aPoiAddedAtTheFixGoesIntoTheTourAndIsRenamedOnTheMap() throws Exception {
        File symbols = new File(mapFolder().getParentFile(), "POISymbols");
        symbols.mkdirs();
        for (String name : new String[] {"Buoy", "Wreck"}) {
            try (FileOutputStream out = new FileOutputStream(new File(symbols, name + ".png"))) {
                out.write(TileServer.png(0x808080));
            }
        }
        start();
        TrackLogger earlier = new TrackLogger(AppSettings.tourPath + "Dive day.TUR");
        earlier.addPoint(1, 1, 0, 0, false, 0, point(27.19, 33.84));
        earlier.finish();
        String tourFile = earlier.getRecord().filePath;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        prefs.edit().putString("data_curtour", tourFile).commit();
        controller.pause().stop().destroy();
        controller = null;
        clearSingletons();
        gpsOn();
        start();
        for (int i = 0; i < 50 && MarkerRenderer.getInstance().bitmaps.size() < 2; i++) Thread.sleep(50);

        ScreenNavigator.getInstance().openItem(null, site("Dive day", 0, 0));
        idle();
        gpsFix(27.2, 33.85, 0);
        addPoi(1); // Wreck
        Waypoint poi = waypoint(tourFile, "Wreck");
        assertEquals((int) (27.2 * RAD), poi.position.latitude, 2);
        assertEquals((int) (33.85 * RAD), poi.position.longitude, 2);
        // the GPS goes on after the picker: the next POI sits at the next fix
        Thread.sleep(900);
        gpsFix(27.21, 33.86, 0);
        addPoi(0); // Buoy
        assertEquals((int) (27.21 * RAD), waypoint(tourFile, "Buoy").position.latitude, 2);
        assertEquals((int) (27.21 * RAD), mapLayout().trackingModel.cameraState.positionY, 2); // the map's position too

        // the POI on the map: a double tap on it opens its editor
        View map = mapLayout().trackingView;
        render(map);
        MapItem shown = null;
        for (MapItem m : PlacemarkStore.getInstance().markers) if ("Wreck".equals(m.title)) shown = m;
        assertNotNull(shown);
        doubleTap(map, shown.bounds.centerX(), shown.bounds.centerY());
        Dialog editor = ShadowDialog.getLatestDialog();
        ((EditText) editor.findViewById(R.id.id_dlg_edit_name)).setText("Coral garden");
        ((EditText) editor.findViewById(R.id.id_dlg_edit_comment)).setText("Anchor on the east side");
        editor.findViewById(R.id.dlg_id_apply).performClick();
        idle();
        poi = waypoint(tourFile, "Wreck");
        assertEquals("Coral garden", poi.label);
        assertEquals("Anchor on the east side", poi.hint);

        // a name with a č (U+010D: its low byte is that of a carriage return) is read back as stored
        editor = edit(map, "Wreck");
        ((EditText) editor.findViewById(R.id.id_dlg_edit_name)).setText("Rt Ma\u010dak");
        editor.findViewById(R.id.dlg_id_apply).performClick();
        idle();
        edit(map, "Wreck");
        // what the editor is filled with (Robolectric's showDialog prepares a kept dialog only once)
        assertEquals("Rt Ma\u010dak", MapManager.getInstance().recordName);
    }

    /** A double tap on the map's POI of this symbol: its editor. */
    static Dialog edit(View map, String symbol) {
        render(map);
        MapItem shown = null;
        for (MapItem m : PlacemarkStore.getInstance().markers) if (symbol.equals(m.title)) shown = m;
        doubleTap(map, shown.bounds.centerX(), shown.bounds.centerY());
        return ShadowDialog.getLatestDialog();
    }

    /** The map's "add POI to the tour" action; the symbol of this row picked in SelectPOI, which closes as on a device. */
    void addPoi(int row) {
        mapAction(1);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SelectPOI.class.getName(), pick.intent.getComponent().getClassName());
        controller.pause();
        ActivityController<SelectPOI> select = Robolectric.buildActivity(SelectPOI.class, pick.intent).setup();
        assertEquals(2, select.get().getListView().getAdapter().getCount());
        shadowOf(select.get().getListView()).performItemClick(row);
        select.pause();
        controller.resume();
        select.stop().destroy();
        idle();
    }

    static Waypoint waypoint(String tourFile, String symbol) {
        WaypointSelector stored = new WaypointSelector();
        stored.load(new TrackOverlay("Dive day", tourFile));
        for (Waypoint w : stored.waypoints) if (symbol.equals(w.detail.title)) return w;
        throw new AssertionError(symbol + " not in the tour");
    }

    static void doubleTap(View view, int x, int y) {
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        for (int i = 0; i < 4; i++) {
            long down = i < 2 ? t : t + 100;
            MotionEvent e = MotionEvent.obtain(down, t + 50 * i, actions[i], x, y, 0);
            view.dispatchTouchEvent(e);
            e.recycle();
        }
        idle();
    }
}
