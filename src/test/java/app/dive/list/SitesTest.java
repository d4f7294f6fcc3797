package app.dive.list;

import static app.dive.list.LogbookScreens.YES;
import static app.dive.list.LogbookScreens.answer;
import static app.dive.list.LogbookScreens.idleFor;
import static app.dive.list.LogbookScreens.layout;
import static app.dive.list.LogbookScreens.query;
import static app.dive.list.LogbookScreens.screen;
import static app.dive.list.LogbookScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.RadioGroup;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brilalix.divemateusb.AppTestBase;
import com.brilalix.divemateusb.Dive;
import com.brilalix.divemateusb.Place;
import com.brilalix.divemateusb.R;
import com.google.android.material.tabs.TabLayout;

import app.dialogs.ActionModeManager;
import app.dialogs.DiveMenuHandler;
import app.dialogs.DiveViewHolder;
import app.dive.DiveDatabase;
import app.dive.LogbookState;
import app.dive.PlaceList;
import app.dive.ScreenNavigator;

/** J6: the dive-site list: add, edit, sort, delete, search (and its suggestions) and select the sites no dive uses. */
public class SitesTest extends AppTestBase {

    @Before
    public void tasksInLine() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static GalmeDexFragment3 sites() {
        return screen().getSiteListFragment();
    }

    static void openSitesTab(TabLayout tabs) {
        for (int i = 0; i < screen().enabledTabs.length; i++) if (screen().enabledTabs[i] == 131072) tabs.getTabAt(i).select();
        idle();
    }

    static void save() {
        DiveMenuHandler.getInstance().onActionSelected(new RoboMenuItem(R.string.save_info));
        idle();
    }

    /** The FAB of the sites tab: a new site in the editor, named and saved; then back to the list. */
    static void addSite(String name, String country) {
        screen().fabButton.performClick();
        idle();
        type("site", name);
        type("country", country);
        save();
        ScreenNavigator.getInstance().goBack();
        idle();
    }

    static String names(PlaceList list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getPlaceCount(); i++) s.append(list.getPlace(i).site).append(';');
        return s.toString();
    }

    void sort(int option, int button) {
        sites().onOptionsItemSelected(new RoboMenuItem(R.string.menu_sort));
        idle();
        RadioGroup options = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PlaceSortFragment")).getDialog().findViewById(R.id.sort_radiogroup);
        options.check(options.getChildAt(option).getId());
        answer(activity, "PlaceSortFragment", button);
    }

    /** The list row of the site with this name. */
    static RecyclerView.ViewHolder rowOf(String name) {
        RecyclerView recycler = layout(sites().recycler);
        if (!sites().groupAdapter.hasExpandedGroup()) {
            sites().groupAdapter.expandAllGroups();
            layout(recycler);
        }
        for (int pos = 0; pos < recycler.getAdapter().getItemCount(); pos++) {
            RecyclerView.ViewHolder h = recycler.findViewHolderForAdapterPosition(pos);
            if (h instanceof DiveViewHolder && ((DiveViewHolder) h).firstLine.getText().toString().contains(name)) return h;
        }
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void sitesAreAddedEditedSortedAndDeleted() {
        start();
        openSitesTab(activity.findViewById(R.id.tabs));
        assertTrue(ScreenNavigator.getInstance().isContentMode(131072));
        addSite("Blue Corner", "Palau");
        addSite("Abalone Reef", "Australia");
        addSite("Zebra Wall", "Egypt");
        assertEquals(3, query("SELECT ID FROM Place").size());
        assertEquals(3, LogbookState.getInstance().siteList.getPlaceCount());

        // sort by name, ascending; then by country, descending
        sort(Place.SORT_PLACE, YES);
        assertEquals("Abalone Reef;Blue Corner;Zebra Wall;", names(LogbookState.getInstance().siteList));
        sort(Place.SORT_COUNTRY_PLACE, LogbookScreens.NO);
        assertEquals("Blue Corner;Zebra Wall;Abalone Reef;", names(LogbookState.getInstance().siteList));

        // a tap opens the site card; edit, save
        rowOf("Zebra Wall").itemView.performClick();
        idleFor(300);
        assertTrue(ScreenNavigator.getInstance().isInfoShown());
        DiveMenuHandler.getInstance().onActionSelected(new RoboMenuItem(R.string.menu_edit_dives));
        idle();
        type("region", "Red Sea");
        save();
        assertEquals("Red Sea", query("SELECT Region FROM Place WHERE Place=?", "Zebra Wall").get(0)[0]);
        ScreenNavigator.getInstance().goBack();
        idle();

        // select two sites and delete them
        ((DiveViewHolder) rowOf("Blue Corner")).avatarNumTick.performClick();
        ((DiveViewHolder) rowOf("Abalone Reef")).avatarNumTick.performClick();
        idle();
        assertEquals(2, ActionModeManager.getInstance().getSelectedCount());
        ActionModeManager.getInstance().onMenuItemSelected(new RoboMenuItem(R.string.menu_delete_places));
        idle();
        answer(activity, "GenerateDlgFragmentYesNo", YES);
        List<String[]> left = query("SELECT Place FROM Place");
        assertEquals(1, left.size());
        assertEquals("Zebra Wall", left.get(0)[0]);
        assertEquals("Zebra Wall;", names(LogbookState.getInstance().siteList));
    }

    @Test
    public void sitesAreSearchedAndTheUnusedOnesSelected() {
        start();
        for (String[] s : new String[][] {{"House Reef", "Egypt"}, {"Shark Reef", "Egypt"}, {"Thistlegorm", "Egypt"}}) {
            Place p = new Place();
            p.site = s[0];
            p.country = s[1];
            DiveDatabase.getInstance().savePlaceId(p);
        }
        LogbookState.getInstance().siteList.restoreSelection();
        Dive dive = new Dive(LogbookState.getInstance().selectedDiver, true, false);
        dive.setPlace(LogbookState.getInstance().siteList.findById(2));
        DiveDatabase.getInstance().saveDive(dive);
        LogbookScreens.send(9750, 0);
        openSitesTab(activity.findViewById(R.id.tabs));

        // on the sites tab the suggestions are sites only; picking one opens its card
        Cursor c = activity.getContentResolver().query(
                Uri.parse("content://com.brilalix.divemateusb.SearchProvider/search_suggest_query/thistle"), null, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("divesites", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)));
        long id = c.getLong(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID));
        c.close();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("divesites/" + id)));
        idle();
        assertTrue(ScreenNavigator.getInstance().isInfoShown());
        assertEquals("Thistlegorm", LogbookState.getInstance().siteList.getSelectedPlace().site);
        ScreenNavigator.getInstance().goBack();
        idle();

        // the toolbar search on the sites tab lists the matching sites
        sites().onOptionsItemSelected(new RoboMenuItem(R.string.menu_search));
        idle();
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "reef"));
        idle();
        assertEquals("House Reef;Shark Reef;", names(LogbookState.getInstance().siteListAlt));
        screen().switchTo(2048, false);
        idle();

        // select the sites no dive uses: all but "Shark Reef"
        ((DiveViewHolder) rowOf("House Reef")).avatarNumTick.performClick();
        idle();
        ActionModeManager.getInstance().onMenuItemSelected(new RoboMenuItem(R.string.menu_select_unused_places));
        idle();
        StringBuilder selected = new StringBuilder();
        for (int i = 0; i < LogbookState.getInstance().siteList.getPlaceCount(); i++)
            if (LogbookState.getInstance().siteList.getPlace(i).selected) selected.append(LogbookState.getInstance().siteList.getPlace(i).site).append(';');
        assertEquals("House Reef;Thistlegorm;", selected.toString());
        assertEquals(2, ActionModeManager.getInstance().getSelectedCount());
    }
}
