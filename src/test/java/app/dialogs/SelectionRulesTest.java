package app.dialogs;

import static app.dive.list.LogbookScreens.YES;
import static app.dive.list.LogbookScreens.answer;
import static app.dive.list.LogbookScreens.layout;
import static app.dive.list.LogbookScreens.query;
import static app.dive.list.LogbookScreens.screen;
import static app.dive.list.LogbookScreens.seedDives;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brilalix.divemateusb.AppTestBase;
import com.brilalix.divemateusb.Dive;
import com.brilalix.divemateusb.Place;
import com.brilalix.divemateusb.R;
import com.google.android.material.tabs.TabLayout;

import app.dive.DiveDatabase;
import app.dive.GalmeDex;
import app.dive.LogbookState;
import app.dive.list.GalmeDexFragment3;
import app.dive.list.LogbookScreens;

/** The rules under the selection actions: what they refuse, and what ending a selection clears. */
public class SelectionRulesTest extends AppTestBase {

    @Before
    public void tasksInLine() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void mergeWantsTwoDivesAndEnumerateANumber() {
        start();
        seedDives(new int[][] {{2020, 4, 3, 12}, {2020, 4, 5, 18}});
        SelectedDivesTest.select(1);
        // one dive cannot be merged: the error is shown and both dives stay
        SelectedDivesTest.action(R.string.menu_merge_dives);
        answer(activity, "GenerateDlgFragmentYesNo", YES);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("GenerateDlgFragment"));
        assertEquals(2, query("SELECT ID FROM Logbook").size());

        // a number that is no number renumbers nothing
        SelectedDivesTest.select(1, 2);
        SelectedDivesTest.action(R.string.menu_enumerate_function);
        DialogFragment enumerate = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("EnumDivesFragment");
        ((EditText) enumerate.getDialog().findViewById(R.id.id_dlg_edit_height)).setText("ten");
        answer(activity, "EnumDivesFragment", YES);
        assertEquals(2, query("SELECT ID FROM Logbook WHERE Number IN (1, 2)").size());
    }

    @Test
    public void endingTheSelectionClearsTheDivesAndTheirGroupTick() {
        start();
        seedDives(new int[][] {{2020, 4, 3, 12}, {2020, 4, 5, 18}});
        RecyclerView list = layout(screen().getGalmeDexFragment().recycler);
        ((DiveGroupViewHolder) list.findViewHolderForAdapterPosition(0)).avatarTick.performClick();
        idle();
        assertEquals(2, ActionModeManager.getInstance().getSelectedCount());
        ActionModeManager.getInstance().finishActionMode();
        idle();
        GalmeDex dives = LogbookState.getInstance().galmeDex;
        assertFalse(dives.getDive(0).selected || dives.getDive(1).selected);
        assertFalse(dives.getGroupItems().get(0).isSelected());
        // so the next tap on the group tick selects its dives again
        ((DiveGroupViewHolder) layout(list).findViewHolderForAdapterPosition(0)).avatarTick.performClick();
        idle();
        assertEquals(2, ActionModeManager.getInstance().getSelectedCount());
    }

    @Test
    public void replacingSitesMovesTheirDivesToTheSiteKept() {
        start();
        for (String name : new String[] {"Kept Reef", "Old Reef"}) {
            Place p = new Place();
            p.site = name;
            DiveDatabase.getInstance().savePlaceId(p);
        }
        LogbookState.getInstance().siteList.restoreSelection();
        Place old = LogbookState.getInstance().siteList.findById(2);
        Dive dive = new Dive(LogbookState.getInstance().selectedDiver, true, false);
        dive.setPlace(old);
        DiveDatabase.getInstance().saveDive(dive);
        LogbookScreens.send(9750, 0);
        TabLayout tabs = activity.findViewById(R.id.tabs);
        for (int i = 0; i < screen().enabledTabs.length; i++) if (screen().enabledTabs[i] == 131072) tabs.getTabAt(i).select();
        idle();

        // the site ticked first is the one kept
        GalmeDexFragment3 sites = screen().getSiteListFragment();
        sites.groupAdapter.expandAllGroups();
        RecyclerView list = layout(sites.recycler);
        for (String name : new String[] {"Kept Reef", "Old Reef"})
            for (int pos = 0; pos < list.getAdapter().getItemCount(); pos++) {
                RecyclerView.ViewHolder h = layout(list).findViewHolderForAdapterPosition(pos);
                if (h instanceof DiveViewHolder && ((DiveViewHolder) h).firstLine.getText().toString().equals(name))
                    ((DiveViewHolder) h).avatarNumTick.performClick();
            }
        idle();
        assertTrue(ActionModeManager.getInstance().actionMode.getMenu().findItem(R.string.menu_replace_places).isVisible());
        SelectedDivesTest.action(R.string.menu_replace_places);
        answer(activity, "GenerateDlgFragmentYesNo", YES);
        assertEquals(1, query("SELECT ID FROM Place").size());
        assertEquals("1", query("SELECT PlaceID FROM Logbook").get(0)[0]);
        assertEquals(1, LogbookState.getInstance().siteList.getPlaceCount());
    }
}
