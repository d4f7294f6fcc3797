package app.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Message;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.core.content.FileProvider;

import com.brilalix.divemateusb.AppTestBase;
import com.brilalix.divemateusb.Dive;
import com.brilalix.divemateusb.Place;
import com.brilalix.divemateusb.R;

import app.dialogs.ActionModeManager;
import app.dialogs.ExportDialog;
import app.dive.DiveDatabase;
import app.dive.DiveRecord2;
import app.dive.GalmeDex;
import app.dive.ImportTest;
import app.dive.LogRecordCodec;
import app.dive.LogbookState;
import app.dive.PurchaseManager;
import app.dive.settings.AppSettings;

/** J16: the export dialog's writers read back by the matching importers, and sharing selected divers or places as a .ddb. */
public class ExportTest extends AppTestBase {

    @After
    public void storeForgetsTheTestPurchase() {
        PurchaseManager.dataFlag = false;
    }

    /** Starts with the data pack bought and two dives imported: one at a site (Subsurface), one without (FenveTix CSV). */
    void startWithTwoDives() throws Exception {
        start();
        PurchaseManager.dataFlag = true;
        ImportTest.write(AppSettings.importPath, "log.ssrf", ImportTest.SUBSURFACE.getBytes("UTF-8"));
        ImportTest.write(AppSettings.importPath, "dive.csv", ImportTest.FENVETIX.getBytes("ISO-8859-1"));
        ImportTest.importFromDrawer(activity);
        assertEquals(2, LogbookState.getInstance().galmeDex.getDiveCount());
        for (File f : new File(AppSettings.importPath).listFiles()) f.delete();
    }

    /** Date, time, depth, duration, site and profile depths of each dive in the list. */
    static List<String> dives() {
        List<String> list = new ArrayList<>();
        GalmeDex dex = LogbookState.getInstance().galmeDex;
        for (int i = 0; i < dex.getDiveCount(); i++) {
            Dive d = dex.getDive(i);
            StringBuilder s = new StringBuilder(String.format("%d-%d-%d %d:%d %.1f m %.1f min %s:", d.year, d.month + 1, d.day,
                    d.hour, d.minute, d.maxDepth, d.duration, d.site));
            String profile = DiveDatabase.getInstance().loadProfile(d);
            for (int k = 0; profile != null && k < profile.length() / 12; k++) s.append(' ').append(LogRecordCodec.readYear(profile, k));
            list.add(s.toString());
        }
        return list;
    }

    /** The drawer's export item, the format's radio button and the dialog's button; returns the one file written. */
    File export(int format, String dir) {
        activity.onNavigationItem(1, 1);
        idle();
        ExportDialog dlg = (ExportDialog) activity.getSupportFragmentManager().findFragmentByTag("FileExportFragment");
        RadioGroup formats = dlg.getDialog().findViewById(R.id.radio_export);
        ((RadioButton) formats.getChildAt(format)).setChecked(true);
        dlg.getDialog().findViewById(R.id.button_export_download).performClick();
        idle();
        File[] files = new File(dir).listFiles();
        assertEquals(1, files.length);
        return files[0];
    }

    /** Deletes every dive, tank and site, as if the logbook were new, and lets the lists reload. */
    void clearLogbook() {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DiveDatabase.path, null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("DELETE FROM Logbook");
        db.execSQL("DELETE FROM Tank");
        db.execSQL("DELETE FROM Place");
        db.close();
        Message m = new Message();
        m.arg1 = 9750;
        activity.handler.sendMessage(m);
        idle();
        assertEquals(0, LogbookState.getInstance().galmeDex.getDiveCount());
    }

    /** Exports in a format, empties the logbook, puts the file in the import folder and imports it: the same dives come back. */
    void roundTrip(int format, String exportFolder, String importFolder) throws Exception {
        startWithTwoDives();
        String dir = AppSettings.rootPath + exportFolder, importDir = AppSettings.rootPath + importFolder;
        List<String> before = dives();
        File file = export(format, dir);
        clearLogbook();
        assertTrue(file.renameTo(new File(importDir, file.getName())));
        ImportTest.importFromDrawer(activity);
        List<String> after = dives();
        after.sort(null);
        before.sort(null);
        assertEquals(before, after);
    }

    @Test
    public void subsurfaceXml() throws Exception {
        roundTrip(3, "Export/", "Import/");
    }

    @Test
    public void uddf() throws Exception {
        roundTrip(2, "Export/", "Import/");
    }

    /** The Diving Log file goes to the folder the import scans for .sql files. */
    @Test
    public void divingLogSql() throws Exception {
        roundTrip(1, "DivingLog/", "DivingLog/");
    }

    /** Checks the chooser's intent carries the shared .ddb through the FileProvider, and opens that file. */
    static SQLiteDatabase openShared(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        File file = new File(AppSettings.exportPath + "DiveMate_shared.ddb");
        Uri uri = FileProvider.getUriForFile(AppSettings.appContext, "com.brilalix.divemateusb.fileprovider", file);
        assertEquals(List.of(uri), send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        return SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
    }

    static List<String> rows(SQLiteDatabase db, String sql) {
        List<String> list = new ArrayList<>();
        android.database.Cursor c = db.rawQuery(sql, null);
        while (c.moveToNext()) list.add(c.getString(0));
        c.close();
        return list;
    }

    /**
     * Share from the action mode: without the data pack only its info shows; with it the chooser gets a .ddb holding the
     * selected divers (buddies) only.
     */
    @Test
    public void shareSelectedDivers() throws Exception {
        start();
        for (String name : new String[] {"Ann", "Bob"}) {
            DiveRecord2 buddy = new DiveRecord2();
            buddy.diveNumber = 1;
            buddy.name = name;
            buddy.subtitle = "Diver";
            DiveDatabase.getInstance().saveDiver(buddy);
        }
        LogbookState.getInstance().refreshTitles();
        LogbookState.getInstance().buddyList.getBuddy(1).verified = true;
        String selected = LogbookState.getInstance().buddyList.getBuddy(1).name;

        ActionModeManager.getInstance().onMenuItemSelected(new RoboMenuItem(R.string.menu_share_divers));
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(new File(AppSettings.exportPath + "DiveMate_shared.ddb").exists());

        PurchaseManager.dataFlag = true;
        ActionModeManager.getInstance().onMenuItemSelected(new RoboMenuItem(R.string.menu_share_divers));
        idle();
        SQLiteDatabase shared = openShared(shadowOf(activity).getNextStartedActivity());
        assertEquals(List.of(selected), rows(shared, "SELECT FirstName FROM Buddy"));
        assertEquals(0, rows(shared, "SELECT ID FROM Logbook").size());
        shared.close();
    }

    /**
     * The export dialog's DiveMate format shares the selected sites as a .ddb; imported into an emptied logbook, the
     * site comes back.
     */
    @Test
    public void diveMateDdbOfTheSelectedSites() throws Exception {
        startWithTwoDives();
        Place place = LogbookState.getInstance().getActiveSiteList().getPlace(0);
        place.selected = true;
        export(0, AppSettings.exportPath);
        SQLiteDatabase shared = openShared(shadowOf(activity).getNextStartedActivity());
        assertEquals(List.of("Blue Hole"), rows(shared, "SELECT Place FROM Place"));
        shared.close();

        clearLogbook();
        assertTrue(new File(AppSettings.exportPath + "DiveMate_shared.ddb").renameTo(new File(AppSettings.importPath + "DiveMate_shared.ddb")));
        ImportTest.importFromDrawer(activity);
        assertEquals("Blue Hole", ImportTest.query("SELECT Place FROM Place"));
        assertNotNull(LogbookState.getInstance().siteList.findById(Long.parseLong(ImportTest.query("SELECT ID FROM Place"))));
    }
}
