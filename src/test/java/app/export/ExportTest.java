package app.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.brilalix.divemateusb.AppTestBase;
import com.brilalix.divemateusb.Dive;
import com.brilalix.divemateusb.R;
import com.google.android.material.tabs.TabLayout;

import app.dialogs.ActionModeManager;
import app.dialogs.ExportDialog;
import app.dialogs.MainScreenController;
import app.dive.DiveDatabase;
import app.dive.DiveRecord2;
import app.dive.GalmeDex;
import app.dive.ImportTest;
import app.dive.LogRecordCodec;
import app.dive.LogbookState;
import app.dive.PurchaseManager;
import app.dive.ScreenNavigator;
import app.dive.list.LogbookScreens;
import app.dive.settings.AppSettings;

/** The export dialog's writers read back by the matching importers, and sharing the ticked buddies or sites as a .ddb. */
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
            for (int k = 0; profile != null && k < profile.length() / 12; k++) s.append(' ').append(LogRecordCodec.readDepth(profile, k));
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

    /** A site name and notes with & and < come back from the UDDF file as typed; its pressure drop is start less end. */
    @Test
    public void uddfWithMarkupInSiteAndNotes() throws Exception {
        startWithTwoDives();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DiveDatabase.path, null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("UPDATE Place SET Place=?", new Object[] {"Rocks & <Reef>"});
        db.execSQL("UPDATE Logbook SET Comments=?", new Object[] {"Turtle & <shark>"});
        db.close();
        Message m = new Message();
        m.arg1 = 9750;
        activity.handler.sendMessage(m);
        idle();
        List<String> before = dives();
        File file = export(2, AppSettings.rootPath + "Export/");
        assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("<pressuredrop>15000000.0</pressuredrop>"));
        clearLogbook();
        assertTrue(file.renameTo(new File(AppSettings.rootPath + "Import/", file.getName())));
        ImportTest.importFromDrawer(activity);
        List<String> after = dives();
        after.sort(null);
        before.sort(null);
        assertEquals(before, after);
        assertTrue(after.toString(), after.toString().contains("Rocks & <Reef>"));
        assertEquals("Turtle & <shark>", LogbookState.getInstance().galmeDex.getDive(0).getNotes());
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

    /** Opens the list tab of this mode and long-presses the rows with these names: each press ticks one. */
    void longPress(int mode, String... names) {
        MainScreenController screen = ScreenNavigator.getInstance().getScreen();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        for (int i = 0; i < screen.enabledTabs.length; i++) if (screen.enabledTabs[i] == mode) tabs.getTabAt(i).select();
        idle();
        if (mode == 131072) screen.getSiteListFragment().groupAdapter.expandAllGroups();
        RecyclerView recycler = LogbookScreens.layout(screen.getFragmentForMode(mode).recycler);
        for (String name : names)
            for (int pos = 0; pos < recycler.getAdapter().getItemCount(); pos++) {
                View row = recycler.findViewHolderForAdapterPosition(pos).itemView;
                TextView text = row.findViewById(R.id.first_line);
                if (text != null && text.getText().toString().contains(name)) row.performLongClick();
            }
        idle();
    }

    /** The action mode's menu item with this id, tapped through the mode's own callback. */
    static void actionItem(int id) {
        ActionModeManager modes = ActionModeManager.getInstance();
        modes.callback.onActionItemClicked(modes.actionMode, modes.actionMode.getMenu().findItem(id));
        idle();
    }

    /**
     * The buddies' action mode offers Share: without the data pack only its info shows; with it the chooser gets a .ddb
     * holding exactly the ticked buddies. The divers' action mode offers Delete only.
     */
    @Test
    public void shareSelectedBuddies() throws Exception {
        start();
        for (String name : new String[] {"Ann", "Bob", "Cid"}) {
            DiveRecord2 buddy = new DiveRecord2();
            buddy.diveNumber = 1;
            buddy.name = name;
            buddy.subtitle = "Diver";
            DiveDatabase.getInstance().saveDiver(buddy);
        }
        LogbookState.getInstance().refreshTitles();
        longPress(262144, "Ann", "Cid");
        assertEquals(2, ActionModeManager.getInstance().getSelectedCount());

        actionItem(R.string.menu_share_divers);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(new File(AppSettings.exportPath + "DiveMate_shared.ddb").exists());

        PurchaseManager.dataFlag = true;
        actionItem(R.string.menu_share_divers);
        SQLiteDatabase shared = openShared(shadowOf(activity).getNextStartedActivity());
        assertEquals(List.of("Ann", "Cid"), rows(shared, "SELECT FirstName FROM Buddy ORDER BY FirstName"));
        assertEquals(0, rows(shared, "SELECT ID FROM Logbook").size());
        shared.close();
        assertNull(ActionModeManager.getInstance().actionMode);

        longPress(65536, LogbookState.getInstance().diverList.getAt(0).name);
        Menu menu = ActionModeManager.getInstance().actionMode.getMenu();
        assertNotNull(menu.findItem(R.string.menu_delete_divers));
        assertNull(menu.findItem(R.string.menu_share_divers));
    }

    /** The sites' action mode shares the ticked site as a .ddb. */
    @Test
    public void shareSelectedSites() throws Exception {
        startWithTwoDives();
        longPress(131072, "Blue Hole");
        actionItem(R.string.menu_share_places);
        SQLiteDatabase shared = openShared(shadowOf(activity).getNextStartedActivity());
        assertEquals(List.of("Blue Hole"), rows(shared, "SELECT Place FROM Place"));
        shared.close();
    }

    /** The export dialog's DiveMate format writes the diver's logbook as a .ddb; imported into an emptied logbook, the dives come back. */
    @Test
    public void diveMateDdb() throws Exception {
        roundTrip(0, "Export/", "Import/");
    }
}
