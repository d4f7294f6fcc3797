package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.brilalix.divemateusb.AppTestBase;
import com.brilalix.divemateusb.DiveCommonActivity;
import com.brilalix.divemateusb.R;
import com.brilalix.divemateusb.util.IabHelper;
import com.brilalix.divemateusb.util.Purchase;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import app.dive.PurchaseManager;

/** The extension packs and the purchase gates; the store stand-in answers unpaid unless the test fills it. */
public class ExtensionPacksTest extends AppTestBase {

    @Before
    @After
    public void unpaidAsInANewProcess() {
        IabHelper.owned.clear();
        PurchaseManager.equipmentFlag = false;
        PurchaseManager.smartCameraFlag = false;
        PurchaseManager.dataFlag = false;
    }

    PurchasePacksFragment packs() {
        return (PurchasePacksFragment) activity.getSupportFragmentManager().findFragmentByTag(DiveCommonActivity.PACKS_TAG);
    }

    ViewGroup page(int position) {
        packs().pager.setCurrentItem(position);
        idle();
        return (ViewGroup) packs().pager.findViewWithTag(String.valueOf(position));
    }

    @Test
    public void aGateLeadsToThePacksWhereTheRefusedPurchaseLeavesItShut() {
        start();
        PurchaseManager pm = PurchaseManager.getInstance();
        // a gated export: the licence dialog, whose "more" opens the data pack's page
        assertFalse(activity.exportAllowed());
        idle();
        InfoDialogFragment gate = (InfoDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("GenerateDlgFragment");
        ((AlertDialog) gate.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(6, packs().pager.getAdapter().getCount());
        assertEquals(2, packs().pager.getCurrentItem());
        ViewGroup dataPack = page(2);
        assertTrue(((TextView) dataPack.findViewById(R.id.title)).getText().toString().contains("Data"));
        Button buy = dataPack.findViewById(R.id.buy);
        assertEquals("Buy", buy.getText().toString());   // the store gave no price
        assertEquals(View.GONE, dataPack.findViewById(R.id.purchased).getVisibility());

        buy.performClick();   // the store refuses: no thanks, nothing unlocked
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("GenerateDlgFragment"));
        for (String gated : new String[] {"EXPORT_SYNC", "PRINTING", "SAVE_MAP", "EQUIPMENT_MANAGEMENT", "MULTIPLE_TANKS", "MULTIPLE_BREVETS", "FREE_DIVING", "mares"})
            assertFalse(gated, pm.checkFeature(gated, 0, 0, 0));
        assertEquals(4, ((TabLayout) activity.findViewById(R.id.tabs)).getTabCount());
    }

    @Test
    public void aPackTheStoreHoldsOpensTheEquipmentTabAndShowsAsPurchased() {
        Purchase bought = new Purchase();
        bought.sku = "v4_advdiver_pack";
        bought.purchaseTime = 1600000000000L;
        IabHelper.owned.put(bought.sku, bought);
        start();   // the store's answer unlocks the equipment management: the main screen is built again with its tab
        activity = controller.get();
        assertEquals(5, ((TabLayout) activity.findViewById(R.id.tabs)).getTabCount());
        assertTrue(PurchaseManager.getInstance().checkFeature("MULTIPLE_TANKS", 0, 0, 0));
        assertFalse(PurchaseManager.getInstance().checkFeature("EXPORT_SYNC", 0, 0, 0));
        activity.onNavigationItem(4, -1);
        idle();
        TextView purchased = page(3).findViewById(R.id.purchased);
        assertEquals(View.VISIBLE, purchased.getVisibility());
        assertTrue(purchased.getText().toString().startsWith(activity.getString(R.string.but_purchased)));
    }
}
