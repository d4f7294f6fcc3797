package com.brilalix.divemateusb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ExpandableListView;

import com.google.android.material.tabs.TabLayout;

import app.dive.DiveDatabase;
import app.dive.LogbookState;

/** The launcher opens the main screen on a new data folder and on an existing one. */
public class StartTest extends AppTestBase {

    static List<String> tables(String path) {
        List<String> names = new ArrayList<>();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        while (c.moveToNext()) names.add(c.getString(0));
        c.close();
        db.close();
        return names;
    }

    @Test
    public void firstStartCreatesTheLogbookAndShowsTheMainScreen() {
        start();
        assertTrue(new File(DiveDatabase.path).exists());
        List<String> tables = tables(DiveDatabase.path);
        for (String t : new String[] {"Logbook", "Place", "Personal", "Buddy", "Equipment", "Tank", "Brevets", "Pictures"}) {
            assertTrue(t + " in " + tables, tables.contains(t));
        }
        // dives, sites, buddies, divers; equipment stays behind its purchase (the store answers unpaid)
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(4, tabs.getTabCount());
        ExpandableListView drawer = activity.findViewById(R.id.nav_list);
        assertTrue(drawer.getExpandableListAdapter().getGroupCount() > 5);
    }

    @Test
    public void pauseAndResumeKeepTheDataAndASecondStartOpensTheSameLogbook() {
        start();
        String path = DiveDatabase.path;
        int divers = LogbookState.getInstance().diverList.count();
        controller.pause().resume();
        idle();
        assertEquals(divers, LogbookState.getInstance().diverList.count());
        controller.pause().stop().destroy();
        controller = null;
        clearSingletonsQuietly();
        start();
        assertEquals(path, DiveDatabase.path);
        assertEquals(divers, LogbookState.getInstance().diverList.count());
    }

    void clearSingletonsQuietly() {
        try {
            clearSingletons();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
