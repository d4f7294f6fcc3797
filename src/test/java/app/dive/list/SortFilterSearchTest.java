package app.dive.list;

import static app.dive.list.LogbookScreens.NO;
import static app.dive.list.LogbookScreens.YES;
import static app.dive.list.LogbookScreens.answer;
import static app.dive.list.LogbookScreens.screen;
import static app.dive.list.LogbookScreens.seedDives;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.widget.RadioGroup;

import androidx.fragment.app.DialogFragment;

import com.brilalix.divemateusb.AppTestBase;
import com.brilalix.divemateusb.Dive;
import com.brilalix.divemateusb.R;

import app.dive.DiveDatabase;
import app.dive.GalmeDex;
import app.dive.LogbookState;
import app.dive.ScreenNavigator;

/** Sort the dives, filter them with the toolbar search, and the search suggestions (dives, sites, equipment). */
public class SortFilterSearchTest extends AppTestBase {

    @Before
    public void tasksInLine() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    void sort(int option, int button) {
        screen().getGalmeDexFragment().onOptionsItemSelected(new RoboMenuItem(R.string.menu_sort));
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DiveSortFragment");
        RadioGroup options = dialog.getDialog().findViewById(R.id.sort_radiogroup);
        options.check(options.getChildAt(option).getId());
        answer(activity, "DiveSortFragment", button);
    }

    static String depths() {
        GalmeDex dives = LogbookState.getInstance().galmeDex;
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < dives.getDiveCount(); i++) s.append((int) dives.getDive(i).maxDepth).append(' ');
        return s.toString().trim();
    }

    @Test
    public void divesAreSortedFilteredAndFoundBySuggestion() {
        start();
        seedDives(new int[][] {{2020, 4, 3, 30}, {2021, 7, 1, 10}, {2019, 0, 1, 20}}, "wreck", "reef wall", "house reef");

        // depth, descending: deepest first, one group per 10 m
        sort(6, NO);
        assertEquals("30 20 10", depths());
        assertEquals(3, LogbookState.getInstance().galmeDex.getGroupItems().size());
        assertEquals("< 40m", LogbookState.getInstance().galmeDex.getGroupTitle(0));
        // year, ascending: oldest first, grouped by year
        sort(1, YES);
        assertEquals("20 30 10", depths());
        assertEquals("2019", LogbookState.getInstance().galmeDex.getGroupTitle(0));

        // the toolbar search opens the result list; the query the search view sends filters the dives
        screen().getGalmeDexFragment().onOptionsItemSelected(new RoboMenuItem(R.string.menu_search));
        idle();
        assertSame(screen().getGalmeDexFragment().summaryAdapter, screen().getGalmeDexFragment().recycler.getAdapter());
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "reef"));
        idle();
        GalmeDex found = LogbookState.getInstance().galmeDexAlt;
        assertEquals(2, found.getDiveCount());
        // shown expanded: the two years and their dives
        assertEquals(2 + 2, screen().getGalmeDexFragment().summaryAdapter.getItemCount());

        // suggestions while typing: the dive with "wreck"; picking it opens its info page
        Cursor c = activity.getContentResolver().query(
                Uri.parse("content://com.brilalix.divemateusb.SearchProvider/search_suggest_query/wreck"), null, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("dives", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)));
        long id = c.getLong(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID));
        c.close();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("dives/" + id)));
        idle();
        Dive shown = LogbookState.getInstance().galmeDex.getSelectedDive();
        assertEquals("wreck", shown.notes);
        assertTrue(ScreenNavigator.getInstance().isMapView());
    }

    /** A search term that matches two buddies of a dive finds that dive. */
    @Test
    public void aTermMatchingTwoBuddiesFindsTheDive() {
        start();
        seedDives(new int[][] {{2020, 4, 3, 30}, {2021, 7, 1, 10}}, "wreck", "reef wall");
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DiveDatabase.path, null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("INSERT INTO Buddy (ID, FirstName, LastName) VALUES (101, 'Hans', 'Hass'), (102, 'Hans', 'Meier')");
        db.execSQL("UPDATE Logbook SET BuddyIDs='101,102' WHERE Comments='wreck'");
        db.close();
        LogbookState.getInstance().refreshLists();
        LogbookScreens.send(9750, 0);
        screen().getGalmeDexFragment().onOptionsItemSelected(new RoboMenuItem(R.string.menu_search));
        idle();
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "hans"));
        idle();
        GalmeDex found = LogbookState.getInstance().galmeDexAlt;
        assertEquals(1, found.getDiveCount());
        assertEquals("wreck", found.getDive(0).notes);
    }
}
