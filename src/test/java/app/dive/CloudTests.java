package app.dive;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Message;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import com.brilalix.divemateusb.DiveMateActivity;
import com.brilalix.divemateusb.R;

import app.dialogs.InfoDialogFragment;

/** What the cloud tests share: the background thread of the sync tasks, the paid state, the dialogs. */
class CloudTests {
    static ExecutorService background;

    static void setUp() {
        background = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(background);
        PurchaseManager.dataFlag = false;
        SyncService.changed = false;
        SyncService.ready = true;
        GoogleDriveSync.instance3 = null;
    }

    static void tearDown() {
        ShadowPausedAsyncTask.reset();
        background.shutdownNow();
        DropboxSync.httpRequestor = com.dropbox.core.http.StandardHttpRequestor.INSTANCE;
        GoogleDriveSync.rootUrl = com.google.api.services.drive.Drive.DEFAULT_ROOT_URL;
        DiviacUploader.syncUrl = "https://logbook.diviac.com/api/v1/sync/";
        PurchaseManager.dataFlag = false;
        SyncService.changed = false;
    }

    /** A new dive of the selected diver saved the way the dive editor saves it, and the lists reloaded (handler message 9750). */
    static void addDive(DiveMateActivity activity, String notes) {
        com.brilalix.divemateusb.Dive dive = new com.brilalix.divemateusb.Dive(LogbookState.getInstance().selectedDiver, true, false);
        dive.setNew();
        dive.notes = notes;
        DiveDatabase.getInstance().saveDive(dive);
        reload(activity);
    }

    /** Deletes every dive of the logbook, and reloads the lists. */
    static void deleteDives(DiveMateActivity activity) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DiveDatabase.path, null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("DELETE FROM Logbook");
        db.close();
        reload(activity);
    }

    static void reload(DiveMateActivity activity) {
        Message m = new Message();
        m.arg1 = 9750;
        activity.handler.sendMessage(m);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The notes of the dives in the list. */
    static List<String> notes() {
        List<String> notes = new ArrayList<>();
        GalmeDex dex = LogbookState.getInstance().galmeDex;
        for (int i = 0; i < dex.getDiveCount(); i++) notes.add(dex.getDive(i).getNotes());
        return notes;
    }

    /** The notes of the dives in the Logbook table of a .ddb file. */
    static List<String> notesIn(File ddb) {
        List<String> notes = new ArrayList<>();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(ddb.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("SELECT Comments FROM Logbook", null);
        while (c.moveToNext()) notes.add(c.getString(0));
        c.close();
        db.close();
        return notes;
    }

    /** Rewrites the notes of every dive in a .ddb file, as an edit made on another device (newer Updated). */
    static void changeNotes(File ddb, String notes) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(ddb.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("UPDATE Logbook SET Comments=?, Updated=?", new Object[] {notes, "2099-01-01T00:00:00"});
        db.close();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("divemate", Context.MODE_PRIVATE);
    }

    /** Test code only: the data pack bought, as the store would report it. */
    static void paid() {
        PurchaseManager.getInstance().purchasedKeys = new HashSet<>(Arrays.asList("data_pack"));
    }

    /** Lets the sync tasks run to their end: the background thread and what it posted to the main thread. */
    static void finishBackground() throws Exception {
        for (int i = 0; i < 4; i++) {
            background.submit(() -> { }).get(60, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /** Opens the FAB sheet of the dive list and taps its item with the given label; returns the dialog shown under tag. */
    static DialogFragment openFromFab(DiveMateActivity activity, int label, String tag) {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(0).select(); // the dive list
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        activity.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ViewGroup sheet = activity.findViewById(R.id.fab_sheet_layout);
        for (int i = 0; i < sheet.getChildCount(); i++) {
            Button b = (Button) sheet.getChildAt(i);
            if (b.getText().toString().equals(activity.getString(label))) b.performClick();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static void click(DialogFragment dialog, int id) {
        dialog.getDialog().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the message dialogs shown. */
    static List<String> shownTexts(DiveMateActivity activity) {
        List<String> texts = new ArrayList<>();
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof InfoDialogFragment) {
                InfoDialogFragment d = (InfoDialogFragment) f;
                texts.add(d.textId > 0 ? activity.getString(d.textId) : String.valueOf(d.text));
            }
        return texts;
    }
}
