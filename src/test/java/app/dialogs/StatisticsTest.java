package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brilalix.divemateusb.AppTestBase;
import com.brilalix.divemateusb.Dive;
import com.brilalix.divemateusb.R;

import app.alvezo.Units;
import app.dive.DiveDatabase;
import app.dive.GalmeDex;
import app.dive.LogbookState;
import app.dive.p1.ProfileDives;

/** The statistics dialog, from the drawer (all dives) and from the action mode (the selected dives). */
public class StatisticsTest extends AppTestBase {

    /** Waits for the statistics task and returns the rows the dialog's list shows, label to value. */
    Map<String, String> rows(StatisticsDialog dialog) throws Exception {
        ListView list = dialog.getDialog().findViewById(android.R.id.list);
        StatsAdapter adapter = (StatsAdapter) list.getAdapter();
        for (int i = 0; i < 200 && list.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(View.VISIBLE, list.getVisibility());
        Map<String, String> rows = new LinkedHashMap<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView value = row.findViewById(R.id.stat_value);
            rows.put(((TextView) row.findViewById(R.id.stat_text)).getText().toString(), value == null ? null : value.getText().toString());
        }
        return rows;
    }

    String label(int id) {
        return activity.getString(id);
    }

    @Test
    public void theDrawersStatisticsSumUpAllDives() throws Exception {
        start();
        ProfileDives.seed(3);
        idle();
        activity.onNavigationItem(2, 1);
        idle();
        Map<String, String> rows = rows((StatisticsDialog) activity.getSupportFragmentManager().findFragmentByTag("StatisticsFragment"));
        // dives of 40, 50 and 60 minutes, 18, 21 and 24 m deep, all in 2020
        assertEquals("3", rows.get(label(R.string.stat_num_dives)));
        assertEquals("3", rows.get("2020"));
        assertEquals("2h 30min", rows.get(label(R.string.stat_total_dive_time)));
        assertEquals("1h 00min", rows.get(label(R.string.stat_max_dive_time)));
        assertEquals("0h 40min", rows.get(label(R.string.stat_min_dive_time)));
        assertEquals("0h 50min", rows.get(label(R.string.stat_avg_dive_time)));
        assertEquals(Units.formatLength(24f), rows.get(label(R.string.stat_max_depth)));
        assertEquals(Units.formatLength(18f), rows.get(label(R.string.stat_min_depth)));
        assertEquals(Units.formatLength(21f), rows.get(label(R.string.stat_avg_depth)));
        // RMV: each dive's value from its profile; the dives used gas 1, 2 and 3 times as fast
        GalmeDex dex = LogbookState.getInstance().galmeDex;
        float max = 0, min = Float.MAX_VALUE, sum = 0;
        for (int i = 0; i < 3; i++) {
            float rmv = dex.getDive(i).multiTankRMV;
            assertTrue(rmv > 0);
            max = Math.max(max, rmv);
            min = Math.min(min, rmv);
            sum += rmv;
        }
        assertEquals(Units.formatGasRate(max), rows.get(label(R.string.stat_max_rmv)));
        assertEquals(Units.formatGasRate(min), rows.get(label(R.string.stat_min_rmv)));
        assertEquals(Units.formatGasRate(sum / 3), rows.get(label(R.string.stat_avg_rmv)));
        assertFalse("no heart rate rows without heart-rate data", rows.containsKey(label(R.string.stat_heartrate)));
    }

    @Test
    public void theActionModesStatisticsCountOnlyTheSelectedDives() throws Exception {
        start();
        ProfileDives.seed(3);
        idle();
        GalmeDex dex = LogbookState.getInstance().galmeDex;
        Dive newest = dex.getDive(0), oldest = dex.getDive(2);
        ProfileDives.select(newest);
        ProfileDives.select(oldest);
        idle();
        ActionModeManager.getInstance().onMenuItemSelected(new RoboMenuItem(R.string.menu_statistics));
        idle();
        Map<String, String> rows = rows((StatisticsDialog) activity.getSupportFragmentManager().findFragmentByTag("StatisticsFragment"));
        assertFalse(rows.containsKey(label(R.string.stat_num_dives)));
        assertEquals("1h 40min", rows.get(label(R.string.stat_total_dive_time)));
        assertEquals(Units.formatLength(18f), rows.get(label(R.string.stat_min_depth)));
        assertEquals(Units.formatLength(21f), rows.get(label(R.string.stat_avg_depth)));
    }

    /** A dive computer that reports a maximum heart rate but no minimum: the minimum row shows no value. */
    @Test
    public void aHeartRateWithoutMinimumShowsNoMinimum() throws Exception {
        start();
        ProfileDives.seed(2);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DiveDatabase.path, null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("UPDATE Logbook SET MaxHR=150, AvgHR=120, MinHR=0");
        db.close();
        LogbookState.getInstance().onUpdate(null);
        idle();
        activity.onNavigationItem(2, 1);
        idle();
        Map<String, String> rows = rows((StatisticsDialog) activity.getSupportFragmentManager().findFragmentByTag("StatisticsFragment"));
        assertEquals("150bpm", rows.get(label(R.string.diveinfo_hint_heartrate_max)));
        assertEquals("---", rows.get(label(R.string.diveinfo_hint_heartrate_min)));
    }

    @Test
    public void aDiverWithoutDivesGetsNoValues() throws Exception {
        start();
        activity.onNavigationItem(2, 1);
        idle();
        Map<String, String> rows = rows((StatisticsDialog) activity.getSupportFragmentManager().findFragmentByTag("StatisticsFragment"));
        assertEquals("0", rows.get(label(R.string.stat_num_dives)));
        for (int id : new int[] {R.string.stat_total_dive_time, R.string.stat_max_dive_time, R.string.stat_min_dive_time,
                R.string.stat_avg_dive_time, R.string.stat_min_depth, R.string.stat_avg_depth, R.string.stat_max_rmv,
                R.string.stat_min_rmv, R.string.stat_avg_rmv})
            assertEquals(label(id), "---", rows.get(label(id)));
    }
}
