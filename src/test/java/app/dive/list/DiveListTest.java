package app.dive.list;

import static app.dive.list.LogbookScreens.idleFor;
import static app.dive.list.LogbookScreens.layout;
import static app.dive.list.LogbookScreens.row;
import static app.dive.list.LogbookScreens.screen;
import static app.dive.list.LogbookScreens.seedDives;
import static app.dive.list.LogbookScreens.swipe;
import static app.dive.list.LogbookScreens.toolbar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.brilalix.divemateusb.AppTestBase;
import com.brilalix.divemateusb.Dive;
import com.brilalix.divemateusb.Place;
import com.brilalix.divemateusb.R;

import app.adapter.ExpandableAdapter;
import app.dialogs.ActionModeManager;
import app.dialogs.DiveViewHolder;
import app.dialogs.InfoPagerController;
import app.dive.DiveDatabase;
import app.dive.LogbookState;
import app.dive.ScreenNavigator;
import app.dive.profile.DiveInfoAdapter;
import app.galmedex.SelectableDiveAdapter;

/** The dive list, grouped by month; expand and collapse, select all, a tap opens the info pages, a swipe the next dive. */
public class DiveListTest extends AppTestBase {

    @Test
    public void groupedListExpandsSelectsAndOpensTheInfoPages() {
        start();
        seedDives(new int[][] {{2020, 4, 3, 12}, {2020, 4, 5, 18}, {2021, 7, 1, 25}});
        GalmeDexFragment2 list = screen().getGalmeDexFragment();
        RecyclerView recycler = list.recycler;
        ExpandableAdapter<?, ?> adapter = (ExpandableAdapter<?, ?>) recycler.getAdapter();
        // two months: two group rows, collapsed
        assertEquals(2, adapter.getItemCount());
        assertEquals(ExpandableAdapter.TYPE_GROUP, adapter.getItemViewType(1));

        // the toolbar item expands every group, a second tap collapses them
        toolbar(R.string.menu_expcol);
        assertEquals(5, adapter.getItemCount());
        toolbar(R.string.menu_expcol);
        assertEquals(2, adapter.getItemCount());

        // a tap on a group row opens that group only
        row(recycler, 0).performClick();
        assertEquals(2 + adapter.getGroups().get(0).getItems().size(), adapter.getItemCount());

        // select all marks every dive and counts them in the action mode; again clears them
        toolbar(R.string.menu_selall);
        idle();
        assertEquals(3, ActionModeManager.getInstance().getSelectedCount());
        toolbar(R.string.menu_selall);
        idle();
        assertEquals(0, ActionModeManager.getInstance().getSelectedCount());

        // a tap on a dive row opens its info page
        View dive = row(recycler, 1);
        Dive tapped = ((SelectableDiveAdapter.DiveHolderPair) dive.getTag()).dive;
        dive.performClick();
        idleFor(300);
        assertTrue(ScreenNavigator.getInstance().isMapView());
        assertSame(screen().pageController.basicMode, screen().pageController.currentMode);
        assertSame(tapped, LogbookState.getInstance().galmeDex.getSelectedDive());
        int index = LogbookState.getInstance().galmeDex.getIndex();

        // a finger swipe to the next page shows the next dive of the list, and back the previous one
        swipe(1);
        assertEquals(index + 1, LogbookState.getInstance().galmeDex.getIndex());
        assertShown(LogbookState.getInstance().galmeDex.getDive(index + 1));
        swipe(-1);
        assertEquals(index, LogbookState.getInstance().galmeDex.getIndex());
        assertShown(tapped);
    }

    /** The info page in view shows this dive, and the title names it. */
    static void assertShown(Dive dive) {
        InfoPagerController pages = screen().pageController;
        assertSame(dive, ((DiveInfoAdapter) pages.fragments[pages.pager.getCurrentItem()].getRecyclerView().getAdapter()).getDive());
        assertEquals("#" + dive.number, ((AppCompatActivity) pages.activity).getSupportActionBar().getTitle().toString());
    }

    /** A dive at a site that has no name: its row gives the country and region, with no leading comma. */
    @Test
    public void theRowOfADiveAtASiteWithoutANameStartsWithTheCountry() {
        start();
        Place place = new Place();
        place.country = "Egypt";
        place.region = "Dahab";
        DiveDatabase.getInstance().savePlaceId(place);
        Dive dive = new Dive(LogbookState.getInstance().selectedDiver, true, false);
        dive.year = 2020;
        dive.setPlace(place);
        DiveDatabase.getInstance().saveDive(dive);
        LogbookScreens.send(9750, 0);
        RecyclerView recycler = screen().getGalmeDexFragment().recycler;
        row(recycler, 0).performClick();
        assertEquals("Egypt, Dahab", ((DiveViewHolder) layout(recycler).findViewHolderForAdapterPosition(1)).firstLine.getText().toString());
    }

    @Test
    public void theListFollowsTheDivesOfADiverActivatedAgain() {
        start();
        seedDives(new int[][] {{2020, 4, 3, 12}, {2020, 4, 5, 18}});
        GalmeDexFragment2 list = screen().getGalmeDexFragment();
        toolbar(R.string.menu_expcol);
        ExpandableAdapter<?, ?> adapter = (ExpandableAdapter<?, ?>) layout(list.recycler).getAdapter();
        assertEquals(3, adapter.getItemCount());
        // a download stores dives of another month and activates the diver again (DropboxSync does so)
        for (int day = 1; day <= 2; day++) {
            Dive dive = new Dive(LogbookState.getInstance().selectedDiver, true, false);
            dive.year = 2022;
            dive.day = day;
            app.dive.DiveDatabase.getInstance().saveDive(dive);
        }
        ScreenNavigator.getInstance().selectDive(LogbookState.getInstance().selectedDiver.timestamp, false);
        idle();
        layout(list.recycler);
        assertEquals(2, adapter.getGroups().size());
        for (int pos = 0; pos < adapter.getItemCount(); pos++)
            assertEquals(adapter.getItemViewType(pos) == ExpandableAdapter.TYPE_GROUP, adapter.rows.get(pos) instanceof app.dive.DiveGroup);
    }
}
