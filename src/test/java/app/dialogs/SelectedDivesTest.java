package app.dialogs;

import static app.dive.list.LogbookScreens.YES;
import static app.dive.list.LogbookScreens.answer;
import static app.dive.list.LogbookScreens.idleFor;
import static app.dive.list.LogbookScreens.layout;
import static app.dive.list.LogbookScreens.query;
import static app.dive.list.LogbookScreens.screen;
import static app.dive.list.LogbookScreens.seedDives;
import static app.dive.list.LogbookScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brilalix.divemateusb.AppTestBase;
import com.brilalix.divemateusb.Dive;
import com.brilalix.divemateusb.R;

import app.dive.LogbookState;
import app.dive.ScreenNavigator;
import app.dive.list.GalmeDexFragment2;

/** The action mode on selected dives: delete, merge, enumerate, multi-edit, share. */
public class SelectedDivesTest extends AppTestBase {

    @Before
    public void tasksInLine() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Taps the check mark of the dives with these numbers (all groups expanded). */
    static void select(int... numbers) {
        GalmeDexFragment2 list = screen().getGalmeDexFragment();
        if (!list.getDiveAdapter().hasExpandedGroup()) list.onOptionsItemSelected(new RoboMenuItem(R.string.menu_expcol));
        RecyclerView recycler = layout(list.recycler);
        for (int n : numbers) {
            for (int pos = 0; pos < recycler.getAdapter().getItemCount(); pos++) {
                RecyclerView.ViewHolder h = recycler.findViewHolderForAdapterPosition(pos);
                if (h instanceof DiveViewHolder && ((app.galmedex.SelectableDiveAdapter.DiveHolderPair) h.itemView.getTag()).dive.number == n)
                    ((DiveViewHolder) h).avatarNumTick.performClick();
            }
        }
        idle();
    }

    static void action(int item) {
        ActionModeManager.getInstance().onMenuItemSelected(new RoboMenuItem(item));
        idle();
    }

    static List<String[]> dives() {
        return query("SELECT Number, Depth, Divetime, Weather FROM Logbook ORDER BY Divedate");
    }

    @Test
    public void selectedDivesAreEnumeratedMergedAndDeleted() {
        start();
        seedDives(new int[][] {{2020, 4, 3, 12}, {2020, 4, 5, 18}, {2021, 7, 1, 25}, {2021, 8, 1, 9}});
        select(1, 3);
        ActionModeManager modes = ActionModeManager.getInstance();
        assertEquals(2, modes.getSelectedCount());
        // the dive actions are offered, with the ones for several dives
        assertTrue(modes.actionMode.getMenu().findItem(R.string.menu_merge_dives).isVisible());
        assertNotNull(modes.actionMode.getMenu().findItem(R.string.menu_delete_dives));

        // enumerate: the selected dives get numbers from 100 on, oldest first
        action(R.string.menu_enumerate_function);
        DialogFragment enumerate = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("EnumDivesFragment");
        ((EditText) enumerate.getDialog().findViewById(R.id.id_dlg_edit_height)).setText("100");
        answer(activity, "EnumDivesFragment", YES);
        List<String[]> rows = dives();
        assertEquals("100", rows.get(0)[0]);
        assertEquals("2", rows.get(1)[0]);
        assertEquals("101", rows.get(2)[0]);
        assertEquals(0, ActionModeManager.getInstance().getSelectedCount());

        // merge: the oldest selected dive takes the deeper depth and both times; the other goes
        select(100, 101);
        action(R.string.menu_merge_dives);
        answer(activity, "GenerateDlgFragmentYesNo", YES);
        rows = dives();
        assertEquals(3, rows.size());
        assertEquals("100", rows.get(0)[0]);
        assertEquals(25, Double.parseDouble(rows.get(0)[1]), 0.01);
        assertEquals(60, Double.parseDouble(rows.get(0)[2]), 0.01);
        assertEquals(3, LogbookState.getInstance().galmeDex.getDiveCount());

        // delete: asked first, then gone from the database and the list
        select(2, 4);
        action(R.string.menu_delete_dives);
        answer(activity, "GenerateDlgFragmentYesNo", YES);
        rows = dives();
        assertEquals(1, rows.size());
        assertEquals("100", rows.get(0)[0]);
        assertEquals(1, LogbookState.getInstance().galmeDex.getDiveCount());
        assertEquals(0, modes.getSelectedCount());
    }

    @Test
    public void multiEditCopiesTheEditToTheOtherSelectedDivesAndShareStopsAtItsPack() {
        start();
        seedDives(new int[][] {{2020, 4, 3, 12}, {2020, 4, 5, 18}, {2021, 7, 1, 25}});
        select(1, 2);
        action(R.string.menu_multiedit_dives);
        assertTrue(ActionModeManager.getInstance().multiEdit);
        assertTrue(ScreenNavigator.getInstance().isModeLocked());
        type("weather", "sunny");
        DiveMenuHandler.getInstance().onActionSelected(new RoboMenuItem(R.string.save_info));
        idle();
        List<String[]> rows = dives();
        assertEquals("sunny", rows.get(0)[3]);
        assertEquals("sunny", rows.get(1)[3]);
        assertEquals(null, rows.get(2)[3]);

        // sharing the selection needs the data pack: unpaid, its page is offered instead
        select(3);
        action(R.string.menu_share_dives);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("GenerateWebFragment"));
    }

    @Test
    public void aDiveSelectedAgainWhileItsTickShrinksShowsTheTick() {
        start();
        seedDives(new int[][] {{2020, 4, 3, 12}, {2020, 4, 5, 18}});
        select(1, 2);
        ShadowChoreographer.setPaused(true); // frames come only as the clock moves on
        select(2);
        idleFor(50); // the tick is still shrinking
        select(2);
        idleFor(300);
        RecyclerView recycler = layout(screen().getGalmeDexFragment().recycler);
        for (int pos = 0; pos < recycler.getAdapter().getItemCount(); pos++)
            if (recycler.findViewHolderForAdapterPosition(pos) instanceof DiveViewHolder)
                assertEquals(View.VISIBLE, ((DiveViewHolder) recycler.findViewHolderForAdapterPosition(pos)).tickImage.getVisibility());
    }
}
