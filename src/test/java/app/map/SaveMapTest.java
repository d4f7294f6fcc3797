package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.graphics.Rect;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.brilalix.divemateusb.R;
import com.brilalix.divemateusb.util.IabHelper;
import com.brilalix.divemateusb.util.Purchase;

/**
 * "save map" stores the online map's tiles of the view in an .NMAP file behind the SAVE_MAP
 * purchase, and the saved map draws them with no server; "delete map" removes a map file and its
 * entry in the map chooser.
 */
public class SaveMapTest extends MapTestBase {

    @Test
    public void unpaidTheSaveMapItemStopsAtThePurchase() throws Exception {
        IabHelper.owned.clear();
        start();
        openMap();
        chooseMap("OpenStreetMap (online)");
        shadowOf(activity).clickMenuItem(R.string.menu_savemap);
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("SaveMapFragment"));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("GenerateDlgFragment"));
    }

    @Test
    public void paidTheVisibleAreaIsSavedForOfflineUseAndTheSavedMapCanBeDeleted() throws Exception {
        Purchase bought = new Purchase();
        bought.sku = "data_pack";
        bought.purchaseTime = 1600000000000L;
        IabHelper.owned.put(bought.sku, bought);
        try {
            start();
            openMap();
            chooseMap("OpenStreetMap (online)");
            MapFragment engine = mapLayout().trackingModel;
            shadowOf(activity).clickMenuItem(R.string.menu_savemap);
            idle();
            DialogFragment save = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SaveMapFragment");
            assertNotNull(save);
            AlertDialog dialog = (AlertDialog) save.getDialog();
            ((EditText) dialog.findViewById(R.id.id_dlg_edit_name)).setText("Dahab topo");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            MapObject saved = null;
            for (int i = 0; i < 200 && saved == null; i++) {
                Thread.sleep(50);
                idle();
                saved = MapManager.getInstance().findMapByGroup(0, "Dahab topo");
            }
            assertNotNull(saved);
            File file = new File(saved.filePath);
            assertTrue(file.exists());
            // every tile of the view on levels 12 and 13 (the default range) came from the tile server into the file
            int expected = ((TileMapLayer) saved).countTiles(new Rect(engine.viewRect), new Point(12, 13), new Point());
            SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            assertEquals(expected, android.database.DatabaseUtils.queryNumEntries(db, "tiles"));
            db.close();
            assertTrue(tiles.requests.toString(), tiles.requests.stream().anyMatch(r -> r.startsWith("/12/")));

            // no server: the saved map draws its own tiles, on both of its levels
            tiles.stop();
            chooseMap("Dahab topo");
            assertTileShown(13);
            for (int i = 0; i < 5 && OsmProjection.zoomForWorldSize(engine.cameraState.scale) > 12; i++) mapLayout().zoomOutButton.performClick();
            assertTileShown(12);

            shadowOf(activity).clickMenuItem(R.string.menu_deletemap);
            idle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertFalse(file.exists());
            assertNull(MapManager.getInstance().findMapByGroup(0, "Dahab topo"));
            assertEquals(-1, row(chooser(), "Dahab topo"));
        } finally {
            IabHelper.owned.clear();
        }
    }
}
