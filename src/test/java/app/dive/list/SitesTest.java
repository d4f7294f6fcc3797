package app.dive.list;

import static app.dive.list.LogbookScreens.YES;
import static app.dive.list.LogbookScreens.actionItem;
import static app.dive.list.LogbookScreens.toolbar;
import static app.dive.list.LogbookScreens.answer;
import static app.dive.list.LogbookScreens.idleFor;
import static app.dive.list.LogbookScreens.layout;
import static app.dive.list.LogbookScreens.query;
import static app.dive.list.LogbookScreens.screen;
import static app.dive.list.LogbookScreens.tapSheetButton;
import static app.dive.list.LogbookScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brilalix.divemateusb.AppTestBase;
import com.brilalix.divemateusb.Dive;
import com.brilalix.divemateusb.Place;
import com.brilalix.divemateusb.R;
import com.google.android.material.tabs.TabLayout;

import app.dialogs.ActionModeManager;
import app.dialogs.DiveViewHolder;
import app.dive.DiveDatabase;
import app.dive.LogbookState;
import app.dive.PlaceList;
import app.dive.ScreenNavigator;

/** The dive-site list: add, edit, sort, delete, search (and its suggestions) and select the sites no dive uses. */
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
        toolbar(R.string.save_info);
    }

    /** Focuses the site field of the dive page (its drop-down opens once the suggestions are filtered) and taps an entry. */
    static AutoCompleteTextView pickSite(int position) throws InterruptedException {
        AutoCompleteTextView field = (AutoCompleteTextView) LogbookScreens.field("site");
        field.requestFocus();
        for (int i = 0; i < 50 && !field.isPopupShowing(); i++) {
            Thread.sleep(20);
            idle();
        }
        idleFor(100); // the drop-down lays out its rows
        field.setListSelection(position);
        field.performCompletion();
        idle();
        return field;
    }

    /** The pick mode's snackbar button. */
    static void confirm() {
        screen().snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        idle();
    }

    /** The texts of a list row. */
    static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + ";";
        StringBuilder s = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s.append(texts(((ViewGroup) v).getChildAt(i)));
        return s.toString();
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

        // the toolbar item expands every group, a second tap collapses them
        toolbar(R.string.menu_expcol);
        assertTrue(sites().groupAdapter.hasExpandedGroup());
        toolbar(R.string.menu_expcol);
        assertFalse(sites().groupAdapter.hasExpandedGroup());

        // a tap opens the site card; edit, save
        rowOf("Zebra Wall").itemView.performClick();
        idleFor(300);
        assertTrue(ScreenNavigator.getInstance().isInfoShown());
        toolbar(R.string.menu_edit_dives);
        type("region", "Red Sea");
        // degrees below zero with minutes; the compact form with decimal minutes and the east letter O
        type("latitude", "-33 52.5");
        type("longitude", "O15112.5");
        save();
        assertEquals("Red Sea", query("SELECT Region FROM Place WHERE Place=?", "Zebra Wall").get(0)[0]);
        assertEquals("33°52'30.00\"S", query("SELECT Lat FROM Place WHERE Place=?", "Zebra Wall").get(0)[0]);
        assertEquals("151°12'30.00\"E", query("SELECT Lon FROM Place WHERE Place=?", "Zebra Wall").get(0)[0]);
        ScreenNavigator.getInstance().goBack();
        idle();

        // select two sites and delete them
        ((DiveViewHolder) rowOf("Blue Corner")).avatarNumTick.performClick();
        ((DiveViewHolder) rowOf("Abalone Reef")).avatarNumTick.performClick();
        idle();
        assertEquals(2, ActionModeManager.getInstance().getSelectedCount());
        actionItem(R.string.menu_delete_places);
        answer(activity, "GenerateDlgFragmentYesNo", YES);
        List<String[]> left = query("SELECT Place FROM Place");
        assertEquals(1, left.size());
        assertEquals("Zebra Wall", left.get(0)[0]);
        assertEquals("Zebra Wall;", names(LogbookState.getInstance().siteList));
    }

    /**
     * In the dive editor the site field's entries give the dive a new site (the sites editor opens) or one chosen
     * from the sites list; the Logbook row keeps the site, and the sites tab counts it as used.
     */
    @Test
    public void aDiveGetsANewSiteOrOneFromTheSitesListInTheEditor() throws Exception {
        start();
        controller.windowFocusChanged(true);
        tapSheetButton(activity, R.string.fab_manual);
        type("notes", "first");
        pickSite(0); // "New dive site": the sites editor; the saved site is the dive's
        type("site", "Blue Hole");
        type("country", "Egypt");
        save();
        String blueHole = query("SELECT ID FROM Place WHERE Place=?", "Blue Hole").get(0)[0];
        assertEquals(blueHole, query("SELECT PlaceID FROM Logbook").get(0)[0]);
        confirm(); // the site shown is confirmed: back on the dive's page, still editing
        assertTrue(ScreenNavigator.getInstance().isModeLocked());
        assertEquals("Blue Hole", LogbookScreens.field("site").getText().toString());
        save();
        activity.onBackPressed();
        idle();

        // a second dive: the session's site is among the suggestions; "Choose from the list" opens the sites list
        tapSheetButton(activity, R.string.fab_manual);
        type("notes", "second");
        AutoCompleteTextView field = pickSite(1);
        assertEquals("Blue Hole", ((Place) field.getAdapter().getItem(4)).site);
        ((DiveViewHolder) rowOf("Blue Hole")).avatarNumTick.performClick();
        idle();
        confirm();
        assertEquals("Blue Hole", LogbookScreens.field("site").getText().toString());
        save();
        assertEquals(2, query("SELECT ID FROM Logbook WHERE PlaceID=?", blueHole).size());
        activity.onBackPressed();
        idle();

        // read back from the logbook: the list rows and the reopened dive show the site
        LogbookScreens.send(9750, 0);
        GalmeDexFragment2 dives = screen().getGalmeDexFragment();
        LogbookScreens.row(dives.recycler, 0).performClick();
        View row = LogbookScreens.row(dives.recycler, 1);
        assertTrue(texts(row), texts(row).contains("Blue Hole"));
        row.performClick();
        idleFor(300);
        assertEquals("Blue Hole", LogbookScreens.field("site").getText().toString());
        activity.onBackPressed();
        idle();

        // the sites tab: only the new "Canyon" is unused; replacing Blue Hole by it moves both dives there
        openSitesTab(activity.findViewById(R.id.tabs));
        addSite("Canyon", "Egypt");
        ((DiveViewHolder) rowOf("Canyon")).avatarNumTick.performClick();
        idle();
        actionItem(R.string.menu_select_unused_places);
        assertEquals(1, ActionModeManager.getInstance().getSelectedCount());
        ((DiveViewHolder) rowOf("Blue Hole")).avatarNumTick.performClick();
        idle();
        actionItem(R.string.menu_replace_places);
        answer(activity, "GenerateDlgFragmentYesNo", YES);
        String canyon = query("SELECT ID FROM Place WHERE Place=?", "Canyon").get(0)[0];
        assertEquals(2, query("SELECT ID FROM Logbook WHERE PlaceID=?", canyon).size());
        assertEquals(1, query("SELECT ID FROM Place").size());

        // the moved dives show the kept site at once, and saving one keeps it
        DiversTest.openTab(activity.findViewById(R.id.tabs), 65536);
        row = LogbookScreens.row(dives.recycler, 1);
        assertTrue(texts(row), texts(row).contains("Canyon"));
        row.performClick();
        idleFor(300);
        assertEquals("Canyon", LogbookScreens.field("site").getText().toString());
        toolbar(R.string.menu_edit_dives);
        type("notes", "moved");
        save();
        assertEquals(canyon, query("SELECT PlaceID FROM Logbook WHERE Comments=?", "moved").get(0)[0]);
    }

    /** A site typed in the dive editor is kept as a site; the editor's entries edit the dive's site or remove it. */
    @Test
    public void aTypedSiteIsKeptAndTheDiveSiteIsEditedOrRemovedInTheEditor() throws Exception {
        start();
        controller.windowFocusChanged(true);
        tapSheetButton(activity, R.string.fab_manual);
        type("site", "Canyon");
        type("country", "Egypt");
        save();
        String canyon = query("SELECT ID FROM Place WHERE Place=? AND Country=?", "Canyon", "Egypt").get(0)[0];
        assertEquals(canyon, query("SELECT PlaceID FROM Logbook").get(0)[0]);

        toolbar(R.string.menu_edit_dives);
        pickSite(2); // "Edit dive site": the site in its editor; saved and confirmed, the dive shows the change
        type("region", "Dahab");
        save();
        confirm();
        assertEquals("Dahab", LogbookScreens.field("region").getText().toString());
        save();
        assertEquals("Dahab", query("SELECT Region FROM Place WHERE ID=?", canyon).get(0)[0]);

        toolbar(R.string.menu_edit_dives);
        pickSite(3); // "Remove dive site"
        save();
        assertEquals("0", query("SELECT PlaceID FROM Logbook").get(0)[0]);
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
        actionItem(R.string.menu_select_unused_places);
        StringBuilder selected = new StringBuilder();
        for (int i = 0; i < LogbookState.getInstance().siteList.getPlaceCount(); i++)
            if (LogbookState.getInstance().siteList.getPlace(i).selected) selected.append(LogbookState.getInstance().siteList.getPlace(i).site).append(';');
        assertEquals("House Reef;Thistlegorm;", selected.toString());
        assertEquals(2, ActionModeManager.getInstance().getSelectedCount());
    }

    @Test
    public void aTapOnASearchResultGroupLeavesTheSitesListsGroupsAndItsExpandAllItemAlone() {
        start();
        for (String site : new String[] {"House Reef", "Shark Reef"}) {
            Place p = new Place();
            p.site = site;
            p.country = "Egypt";
            DiveDatabase.getInstance().savePlaceId(p);
        }
        LogbookState.getInstance().siteList.restoreSelection();
        LogbookScreens.send(9750, 0);
        openSitesTab(activity.findViewById(R.id.tabs));
        LogbookScreens.row(sites().recycler, 0).performClick(); // the sites list's group row
        assertTrue(LogbookState.getInstance().siteList.isSectionExpanded(0));
        sites().onOptionsItemSelected(new RoboMenuItem(R.string.menu_search));
        idle();
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "reef"));
        idle();
        LogbookScreens.row(sites().recycler, 0).performClick(); // the results' group row
        assertTrue(LogbookState.getInstance().siteList.isSectionExpanded(0));
        screen().switchTo(2048, false);
        idle();
        toolbar(R.string.menu_expcol); // one sites group is open, so this collapses them all
        assertFalse(sites().groupAdapter.hasExpandedGroup());
    }
}
