package app.dive.list;

import app.map.PhoneContacts;

import static app.dive.list.LogbookScreens.YES;
import static app.dive.list.LogbookScreens.actionItem;
import static app.dive.list.LogbookScreens.toolbar;
import static app.dive.list.LogbookScreens.answer;
import static app.dive.list.LogbookScreens.button;
import static app.dive.list.LogbookScreens.idleFor;
import static app.dive.list.LogbookScreens.layout;
import static app.dive.list.LogbookScreens.query;
import static app.dive.list.LogbookScreens.screen;
import static app.dive.list.LogbookScreens.tapSheetButton;
import static app.dive.list.LogbookScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.brilalix.divemateusb.AppTestBase;
import com.brilalix.divemateusb.R;
import com.google.android.material.tabs.TabLayout;

import app.dialogs.ActionModeManager;
import app.dive.DiveRecord2;
import app.dive.LogbookState;
import app.dive.ScreenNavigator;
import app.dive.settings.AppSettings;
import app.galmedex.PersonListAdapter;

/** Divers and buddies: added by hand, edited, a brevet, activated, deleted; the limit without a pack. */
public class DiversTest extends AppTestBase {

    @Before
    public void tasksInLine() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static void openTab(TabLayout tabs, int mode) {
        for (int i = 0; i < screen().enabledTabs.length; i++) if (screen().enabledTabs[i] == mode) tabs.getTabAt(i).select();
        idle();
    }

    static Menu toolbarMenu() {
        return ((Toolbar) AppSettings.mainActivity.findViewById(R.id.toolbar)).getMenu();
    }

    /** The list row of the person with this name. */
    static PersonListAdapter.PersonViewHolder rowOf(DiverListFragment list, String name) {
        RecyclerView recycler = layout(list.recycler);
        for (int pos = 0; pos < recycler.getAdapter().getItemCount(); pos++) {
            RecyclerView.ViewHolder h = recycler.findViewHolderForAdapterPosition(pos);
            if (h instanceof PersonListAdapter.PersonViewHolder && ((PersonListAdapter.PersonViewHolder) h).nameView.getText().toString().contains(name))
                return (PersonListAdapter.PersonViewHolder) h;
        }
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void diversAreAddedEditedActivatedAndDeleted() {
        start();
        openTab(activity.findViewById(R.id.tabs), 65536);
        DiverListFragment divers = screen().getDiverFragment();
        DiveRecord2 first = LogbookState.getInstance().diverList.getAt(0);

        // a diver by hand: the card opens in the editor; name and a first brevet, saved
        tapSheetButton(activity, R.string.fab_create_manual);
        assertTrue(ScreenNavigator.getInstance().isModeLocked());
        assertTrue(ScreenNavigator.getInstance().isListShown());
        type("name", "Jacques");
        type("surName", "Mayol");
        button(activity.getString(R.string.add_brevet)).performClick();
        type("organization", "CMAS");
        toolbar(R.string.save_info);
        assertEquals(1, query("SELECT ID FROM Personal WHERE FirstName=? AND LastName=?", "Jacques", "Mayol").size());
        assertEquals("CMAS", query("SELECT Org FROM Brevets").get(0)[0]);
        assertEquals(2, LogbookState.getInstance().diverList.count());
        activity.onBackPressed();
        idle();

        // a third diver needs a pack: refused with the limit message
        tapSheetButton(activity, R.string.fab_create_manual);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("GenerateDlgFragment"));
        assertEquals(2, LogbookState.getInstance().diverList.count());

        // activate the first diver from its card
        rowOf(divers, first.name).itemView.performClick();
        idleFor(300);
        toolbar(R.string.menu_activate_diver);
        assertSame(first, LogbookState.getInstance().selectedDiver);
        activity.onBackPressed();
        idle();

        // select Jacques and delete him, with his brevet
        rowOf(divers, "Jacques").tickView.performClick();
        idle();
        assertEquals(1, ActionModeManager.getInstance().getSelectedCount());
        actionItem(R.string.menu_delete_divers);
        answer(activity, "GenerateDlgFragmentYesNo", YES);
        assertEquals(0, query("SELECT ID FROM Personal WHERE FirstName=?", "Jacques").size());
        assertEquals(0, query("SELECT ID FROM Brevets").size());
        assertEquals(1, LogbookState.getInstance().diverList.count());
    }

    static void assertReadOnlyWithEdit() {
        assertFalse(ScreenNavigator.getInstance().isModeLocked());
        assertFalse(screen().pageController.currentMode.views[screen().pageController.currentMode.currentIndex].isEditable());
        assertTrue(toolbarMenu().findItem(R.string.menu_edit_dives).isVisible());
        assertFalse(toolbarMenu().findItem(R.string.save_info).isVisible());
    }

    @Test
    public void buddiesComeFromTheAddressBookOrByHandAndAreDeleted() {
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        start();
        openTab(activity.findViewById(R.id.tabs), 262144);
        DiverListFragment buddies = screen().getBuddyFragment();

        // from the address book: the contacts app is asked for a contact; its name makes the buddy
        tapSheetButton(activity, R.string.from_address_book);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, PhoneContacts.ID)));
        idle();
        DiveRecord2 sylvia = LogbookState.getInstance().buddyList.getCurrent();
        assertEquals("Sylvia", sylvia.name);
        assertEquals("Earle", sylvia.subtitle);
        assertTrue(ScreenNavigator.getInstance().isModeLocked());
        type("city", "Oakland");
        toolbar(R.string.save_info);
        assertEquals("Oakland", query("SELECT City FROM Buddy WHERE FirstName=? AND LastName=?", "Sylvia", "Earle").get(0)[0]);
        activity.onBackPressed();
        idle();

        // by hand: saved, the card shows the buddy read-only and offers Edit; back leaves it
        tapSheetButton(activity, R.string.fab_create_manual);
        type("name", "Hans");
        toolbar(R.string.save_info);
        assertReadOnlyWithEdit();
        activity.onBackPressed();
        idle();
        assertEquals(262144, ScreenNavigator.getInstance().screenContent);
        assertEquals(2, query("SELECT ID FROM Buddy").size());

        // his row opens the card again: Edit, a change, Save
        rowOf(buddies, "Hans").itemView.performClick();
        idleFor(300);
        toolbar(R.string.menu_edit_dives);
        assertTrue(ScreenNavigator.getInstance().isModeLocked());
        type("city", "Bergen");
        toolbar(R.string.save_info);
        assertReadOnlyWithEdit();
        assertEquals("Bergen", query("SELECT City FROM Buddy WHERE FirstName=?", "Hans").get(0)[0]);
        activity.onBackPressed();
        idle();

        // select Hans and delete him
        rowOf(buddies, "Hans").tickView.performClick();
        idle();
        actionItem(R.string.menu_delete_divers);
        answer(activity, "GenerateDlgFragmentYesNo", YES);
        assertEquals(0, query("SELECT ID FROM Buddy WHERE FirstName=?", "Hans").size());
        assertEquals(1, LogbookState.getInstance().buddyList.count());
    }
}
