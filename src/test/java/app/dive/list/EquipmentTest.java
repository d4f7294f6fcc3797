package app.dive.list;

import static app.dive.list.LogbookScreens.YES;
import static app.dive.list.LogbookScreens.answer;
import static app.dive.list.LogbookScreens.layout;
import static app.dive.list.LogbookScreens.query;
import static app.dive.list.LogbookScreens.screen;
import static app.dive.list.LogbookScreens.tapSheetButton;
import static app.dive.list.LogbookScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.Menu;

import androidx.recyclerview.widget.RecyclerView;

import com.brilalix.divemateusb.AppTestBase;
import com.brilalix.divemateusb.R;
import com.brilalix.divemateusb.util.IabHelper;
import com.brilalix.divemateusb.util.Purchase;

import app.dialogs.ActionModeManager;
import app.dialogs.DiveMenuHandler;
import app.dialogs.DiveViewHolder;
import app.dive.LogbookState;
import app.dive.PurchaseManager;
import app.dive.ScreenNavigator;
import app.dive.profile.EquipmentAdapter;

/** The equipment list behind its pack (EQUIPMENT_MANAGEMENT): items, sets, tanks, computers, weights; its search suggestions. */
public class EquipmentTest extends AppTestBase {

    @Before
    public void tasksInLine() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void storeForgetsTheTestPurchase() {
        IabHelper.owned.clear();
        // the pack also set these (static) flags: the next test starts unpaid
        PurchaseManager.equipmentFlag = false;
        PurchaseManager.smartCameraFlag = false;
    }

    static void save() {
        DiveMenuHandler.getInstance().onActionSelected(new RoboMenuItem(R.string.save_info));
        idle();
        ScreenNavigator.getInstance().goBack();
        idle();
    }

    @Test
    public void withoutThePackThereIsNoEquipmentTab() {
        start();
        for (int mode : screen().enabledTabs) assertTrue(mode != 524288);
        assertNull(screen().getEquipmentFragment());
    }

    @Test
    public void eachKindOfEquipmentIsAddedEditedAndDeleted() {
        Purchase pack = new Purchase();
        pack.sku = "v4_advdiver_pack";
        IabHelper.owned.put(pack.sku, pack);
        start();
        LogbookScreens.send(1001, 0);
        for (int i = 0; i < screen().enabledTabs.length; i++)
            if (screen().enabledTabs[i] == 524288) ((com.google.android.material.tabs.TabLayout) activity.findViewById(R.id.tabs)).getTabAt(i).select();
        idle();
        GalmeDexFragment equipment = screen().getEquipmentFragment();
        assertTrue(ScreenNavigator.getInstance().isContentMode(524288));

        tapSheetButton(activity, R.string.equipment_item);
        assertTrue(ScreenNavigator.getInstance().isModeLocked());
        type("equipmentName", "Mask");
        save();
        tapSheetButton(activity, R.string.tank);
        type("equipmentName", "Steel 12");
        save();
        tapSheetButton(activity, R.string.stat_weight);
        type("weight", "4");
        save();
        tapSheetButton(activity, R.string.diveinfo_hint_computer);
        type("equipmentName", "Perdix");
        save();
        tapSheetButton(activity, R.string.equipment_set);
        type("setName", "Warm water");
        // the set's add menu: the mask ticked, then the add entry, which also closes the menu, puts it in the set once
        RecyclerView page = layout(screen().pageController.fragments[screen().pageController.currentMode.currentIndex].getRecyclerView());
        EquipmentAdapter set = (EquipmentAdapter) page.getAdapter();
        page.findViewWithTag(-7L).performClick();
        Menu entries = set.menu.getMenu();
        for (int i = 0; i < entries.size(); i++)
            if (entries.getItem(i).getTitle().toString().startsWith("Mask")) entries.performIdentifierAction(entries.getItem(i).getItemId(), 0);
        entries.performIdentifierAction(-1, 0);
        idle();
        assertEquals(1, set.equipment.children.size());
        save();
        List<String[]> rows = query("SELECT Name FROM Equipment ORDER BY ID");
        assertEquals(5, rows.size());
        assertEquals("Mask", rows.get(0)[0]);
        assertEquals("Warm water", rows.get(4)[0]);
        assertEquals(5, LogbookState.getInstance().equipmentList.count());

        // a search suggestion for the computer opens its card
        Cursor c = activity.getContentResolver().query(
                Uri.parse("content://com.brilalix.divemateusb.SearchProvider/search_suggest_query/perdix"), null, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("equipment", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)));
        long id = c.getLong(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID));
        c.close();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("equipment/" + id)));
        idle();
        assertTrue(ScreenNavigator.getInstance().isTopShown());
        assertEquals("Perdix", LogbookState.getInstance().equipmentList.getSelected().displayName);
        ScreenNavigator.getInstance().goBack();
        idle();

        // a tap on the mask opens its card: a serial number
        equipment.diveAdapter.expandAllGroups();
        RecyclerView list = layout(equipment.recycler);
        for (int pos = 0; pos < list.getAdapter().getItemCount(); pos++) {
            RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(pos);
            if (h instanceof DiveViewHolder && "Mask".equals(((DiveViewHolder) h).firstLine.getText().toString())) h.itemView.performClick();
        }
        LogbookScreens.idleFor(300);
        assertEquals("Mask", LogbookState.getInstance().equipmentList.getSelected().displayName);
        DiveMenuHandler.getInstance().onActionSelected(new RoboMenuItem(R.string.menu_edit_dives));
        idle();
        type("equipmentSerial", "SN-42");
        save();
        assertEquals("SN-42", query("SELECT Serial FROM Equipment WHERE Name=?", "Mask").get(0)[0]);

        // select the mask and delete it
        equipment.selectAll(true);
        idle();
        ActionModeManager.getInstance().onMenuItemSelected(new RoboMenuItem(R.string.menu_delete_equipment));
        idle();
        answer(activity, "GenerateDlgFragmentYesNo", YES);
        assertEquals(0, query("SELECT ID FROM Equipment").size());
        assertEquals(0, LogbookState.getInstance().equipmentList.count());
    }
}
