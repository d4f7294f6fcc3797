/*
 * Tracks which in-app packs the user owns and answers feature checks from that data through one
 * shared instance. init stores the activity, reads the premium key, starts the billing service
 * with this object as its listener, and restores purchases cached in the default shared
 * preferences. The store then calls back through onReady, onOwnedSkus and onPurchased, which
 * update the static feature flags, show thank-you dialogs, refresh the drawers and save
 * preferences. checkFeature maps a feature key to an unlock check, each of which grants access for
 * premium or for certain owned keys, and it can show a dialog when access is denied.
 */
package app.dive;

import android.content.SharedPreferences;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import app.dialogs.InfoDialogFragment;
import app.alvezo.BillingManager;
import app.alvezo.PurchaseService;
import app.alvezo.StoreListener;
import app.dive.settings.AppSettings;

import com.brilalix.divemateusb.DiveCommonActivity;
import com.brilalix.divemateusb.R;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

public class PurchaseManager implements StoreListener {

    /**
     * Set from the verified key in init. When it is true, every unlock check passes.
     */
    public boolean premium = false;
    public DiveCommonActivity activity;
    public PurchaseService billing;
    /**
     * SKU keys the user owns. The set stays null until loadPurchases or onOwnedSkus fills it.
     */
    public Set<String> purchasedKeys;
    public static PurchaseManager instance;

    /**
     * Feature flags shared across instances. dataFlag and equipmentFlag stay true once set, and
     * smartCameraFlag is set in onOwnedSkus.
     */
    public static boolean dataFlag;
    public static boolean smartCameraFlag;
    public static boolean equipmentFlag;

    public PurchaseManager() {
        new LinkedHashMap<String, String>();
        new LinkedHashMap<String, Boolean>();
        new HashSet<String>();
    }

    /**
     * Creates the single instance lazily. The method is synchronized so that concurrent first
     * calls get the same object.
     */
    public static synchronized PurchaseManager getInstance() {
        if (instance == null) {
            instance = new PurchaseManager();
        }
        return instance;
    }

    public void init(DiveCommonActivity activity) {
        // activity must be set first, because loadPurchases opens shared preferences through it.
        // loadPurchases returns early if purchasedKeys is already set, for example by onOwnedSkus,
        // and the cached preferences are then not read.
        this.activity = activity;
        Log.i("purMan","init");
        premium = LogbookState.getInstance().verifyKey();
        billing = new BillingManager();
        billing.init(this.activity, this);
        loadPurchases();
    }

    @Override
    public void onReady() {
        activity.writeLog(String.format("pur init+\r\n"));

        // The scan starts only when multiBuddyEnabled is on and legacyMode is off. Copying the
        // flag into legacyMode afterwards keeps the next onReady from starting the scan again.
        if (AppSettings.multiBuddyEnabled && !AppSettings.legacyMode && activity.geoService!=null)
            activity.geoService.startScan();
        AppSettings.legacyMode = AppSettings.multiBuddyEnabled;

        activity.writeLog(String.format("pur init-\r\n"));
        if (DiveCommonActivity.dataReady == true)
        {
            Message msg=new Message();
            msg.arg1=1001;
            activity.handler.sendMessage(msg);
        }
    }


    @Override
    public void onOwnedSkus(Set<String> skus) {
        // The store's set replaces any cached one, so keys restored from preferences but not
        // reported here are dropped.
        this.purchasedKeys = skus;
        activity.writeLog(String.format("pur av+\r\n"));
        // The flags are recomputed only when no premium key verifies.
        if (!LogbookState.getInstance().verifyKey())
        {
            AppSettings.multiBuddyEnabled = purchasedKeys.contains("map_pack") || purchasedKeys.contains("dum_3pack");

            // No dialog appears because titleId is 0. isFreeDivingUnlocked returns true while
            // smartCameraFlag is already true, so this flag never drops back to false here.
            smartCameraFlag=checkFeature("FREE_DIVING",0,0,0);
            // a change in equipment access requires recreating the activity
            boolean previousEquipmentFlag = equipmentFlag;
            // isEquipmentUnlocked keeps a true flag, so a restart happens only when equipment
            // access goes from locked to unlocked.
            boolean equipmentFlag2 = checkFeature("EQUIPMENT_MANAGEMENT",0,0,0);
            boolean restart = (equipmentFlag2 != previousEquipmentFlag);

            equipmentFlag = equipmentFlag2;
            LogbookState.getInstance().savePreferences();

            if (restart) activity.recreate();
        }
        activity.writeLog(String.format("pur av-\r\n"));
    }

    @Override
    public void onPurchased(String sku) {
        activity.writeLog(String.format("pur+\r\n"));
        String dialogBody=null;
        int edu = 0;

        // For prefixed packs, the text after the prefix is the manufacturer name. Its first letter
        // is capitalised and it replaces [MANUF], so v4_transfer_pack_abc shows Abc. The offsets
        // 17 and 12 are the lengths of the two prefixes.
        if (sku.startsWith("v4_transfer_pack_")) {
            dialogBody = activity.getString(R.string.dlg_transferpack_purchased);
            String manu = sku.substring(17);
            manu = manu.substring(0, 1).toUpperCase() + manu.substring(1);
            dialogBody = dialogBody.replace("[MANUF]", manu);
        }
        else if (sku.equals("v4_data_pack2")) {
            dialogBody=activity.getString(R.string.dlg_datapack_purchased);
            if (activity.geoService!=null) {
                activity.geoService.startScan();
            }
        }
        else if (sku.equals("v4_advdiver_pack")) {
            dialogBody=activity.getString(R.string.dlg_advanceddiverpack_purchased);
            edu = 18;
        }
        else if (sku.startsWith("v4_dm_3pack_")) {
            dialogBody=activity.getString(R.string.dlg_savingbundle_purchased);
            edu = 18;
            String manu = sku.substring(12);
            manu = manu.substring(0, 1).toUpperCase() + manu.substring(1);
            dialogBody = dialogBody.replace("[MANUF]", manu);
            if (activity.geoService!=null) {
                activity.geoService.startScan();
            }
        }
        else if (sku.equals("v4_divepro_pack")) {
            dialogBody=activity.getString(R.string.dlg_diveprobundle_purchased);
            edu = 18;
            if (activity.geoService!=null) {
                activity.geoService.startScan();
            }
        }

        // An unrecognised SKU shows no dialog, but the drawers are still refreshed and preferences
        // saved below.
        if (dialogBody!=null)
        {
            // show throws IllegalStateException when the fragment manager cannot accept a
            // transaction, for example after state has been saved. The dialog is then skipped, and
            // the packs fragment is still updated.
            try {
                InfoDialogFragment dlg = InfoDialogFragment.newInstance(R.drawable.divemate30, activity.getString(R.string.thankyou), dialogBody, R.string.info_ok, 0, edu);
                dlg.show(activity.getSupportFragmentManager(), "GenerateDlgFragment");
            } catch (IllegalStateException e) {

            }

            activity.updateExtPacksFragment();
        }

        // Redraw the two info panels so that the unlocked features show.
        if (ScreenNavigator.getInstance().getLeftDrawer()!=null && ScreenNavigator.getInstance().getLeftDrawer().getRecyclerView()!=null && ScreenNavigator.getInstance().getLeftDrawer().getRecyclerView().getAdapter()!=null)
            ScreenNavigator.getInstance().getLeftDrawer().getRecyclerView().getAdapter().notifyDataSetChanged();
        if (ScreenNavigator.getInstance().getRightDrawer()!=null && ScreenNavigator.getInstance().getRightDrawer().getRecyclerView()!=null && ScreenNavigator.getInstance().getRightDrawer().getRecyclerView().getAdapter()!=null)
            ScreenNavigator.getInstance().getRightDrawer().getRecyclerView().getAdapter().notifyDataSetChanged();
        LogbookState.getInstance().savePreferences();
        activity.writeLog(String.format("pur-\r\n"));
    }

    public void loadPurchases() {
        // The method runs only once: a set already filled by the store or by an earlier call is
        // kept.
        if (purchasedKeys!=null) {
            return;
        }
        purchasedKeys=new HashSet<String>();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        if (prefs.getBoolean("pref_usb_pack", false)) purchasedKeys.add("usb_pack");
        if (prefs.getBoolean("pref_data_pack", false)) purchasedKeys.add("data_pack");
        if (prefs.getBoolean("pref_map_pack", false)) purchasedKeys.add("map_pack");
        if (prefs.getBoolean("pref_dum_3pack", false)) purchasedKeys.add("dum_3pack");
        if (prefs.getBoolean("pref_v4_data_pack2", false)) purchasedKeys.add("v4_data_pack2");
        if (prefs.getBoolean("pref_v4_advdiver_pack", false)) purchasedKeys.add("v4_advdiver_pack");
        if (prefs.getBoolean("pref_v4_divepro_pack", false)) purchasedKeys.add("v4_divepro_pack");

        // For each model index below the rank of the last cached model, the per-manufacturer keys
        // are built with toKey. For example, the name Abc Def gives pref_v4_transfer_pack_abc_def.
        for (int i=0; i<LogbookState.getInstance().cache.models.lastElement().rank; i++) {
            String manuf = LogbookState.getInstance().cache.getModelName(i);
            if (prefs.getBoolean(toKey("pref_v4_transfer_pack_" + manuf), false)) purchasedKeys.add(toKey("v4_transfer_pack_" + manuf));
            if (prefs.getBoolean(toKey("pref_v4_dm_3pack_" + manuf), false)) purchasedKeys.add(toKey("v4_dm_3pack_" + manuf));
        }
        // Updates the static equipmentFlag from the restored keys.
        isEquipmentUnlocked();
    }

    public static String toKey(String sku) {
        // Lowercases the text and turns hyphens and spaces into underscores, so Abc-Def X becomes
        // abc_def_x.
        return sku.toLowerCase().replace("-", "_").replace(" ", "_");
    }

    public void savePurchases(SharedPreferences.Editor edit) {
        if (purchasedKeys!=null) {
            Iterator<String> it = purchasedKeys.iterator();
            while (it.hasNext()) {
                String sku = it.next();
                // Only true values are written, each under pref_ plus the key, which is the form
                // loadPurchases reads back.
                edit.putBoolean("pref_"+sku, true);
            }
        }
    }

    public final boolean hasPackPrefix(String prefix) {
        if (purchasedKeys == null) return false;
        for (String key : purchasedKeys) {
            if (key.startsWith(prefix)) return true;
        }
        return false;
    }

    public final boolean isUnlocked(String sku) {
        // Here sku is a manufacturer name, normalised through toKey inside the pack keys. The
        // usb_pack, dum_3pack and v4_divepro_pack keys unlock every manufacturer.
        if (premium) return true;
        if (purchasedKeys != null && (purchasedKeys.contains("usb_pack")
                    || purchasedKeys.contains("dum_3pack")
                    || purchasedKeys.contains(toKey("v4_transfer_pack_"+sku))
                    || purchasedKeys.contains(toKey("v4_dm_3pack_"+sku))
                    || purchasedKeys.contains("v4_divepro_pack")
            )) return true;
        return false;
    }

    /**
     * Unlocked by any of the data bundles; the result is kept in dataFlag.
     */
    public final boolean isSmartCameraUnlocked() {
        // Once dataFlag is true it stays true for the process, even if later checks would fail.
        if (dataFlag || premium) {
            dataFlag = true;
        }
        else if (purchasedKeys != null && (purchasedKeys.contains("data_pack")
                 || purchasedKeys.contains("dum_3pack")
                 || purchasedKeys.contains("v4_data_pack2")
                 || hasPackPrefix("v4_dm_3pack_")
                 || purchasedKeys.contains("v4_divepro_pack")))
            dataFlag = true;
        else
            dataFlag = false;
        return dataFlag;
    }

    public final boolean isEquipmentUnlocked() {
        // equipmentFlag follows the same pattern as dataFlag: once true, it is never reset here.
        if (equipmentFlag || premium) {
            equipmentFlag = true;
        }
        else if (purchasedKeys != null && (purchasedKeys.contains("v4_advdiver_pack")
                 || hasPackPrefix("v4_dm_3pack_")
                 || purchasedKeys.contains("v4_divepro_pack")))
            equipmentFlag = true;
        else
            equipmentFlag = false;

        return equipmentFlag;
    }

    public final boolean isMultipleTanksUnlocked() {
        if (premium) return true;
        // Checks the same keys as equipment access, but the result is not stored in a flag.
        if (purchasedKeys != null && (purchasedKeys.contains("v4_advdiver_pack")
                || hasPackPrefix("v4_dm_3pack_")
                || purchasedKeys.contains("v4_divepro_pack")))
            return true;
        return false;
    }

    public final boolean isMultipleBrevetsUnlocked() {
        if (premium) return true;
        if (purchasedKeys != null && (purchasedKeys.contains("v4_advdiver_pack")
                || hasPackPrefix("v4_dm_3pack_")
                || purchasedKeys.contains("v4_divepro_pack")))
            return true;
        return false;
    }

    public final boolean isFreeDivingUnlocked() {
        if (premium) return true;

        // A true smartCameraFlag, which onOwnedSkus sets from this same check, grants access
        // without looking at keys.
        if (smartCameraFlag) return true;

        if (purchasedKeys != null && (purchasedKeys.contains("v4_advdiver_pack")
                || hasPackPrefix("v4_dm_3pack_")
                || purchasedKeys.contains("v4_divepro_pack")))
            return true;
        return false;
    }

    public String getPrice(String sku) {
        String key = sku;
        // A bare prefix ending in an underscore is priced through one fixed manufacturer's key.
        // billing must already exist, so init has to run first.
        if (key.endsWith("_"))
            key += "mares";
        return billing.getPrice(key);
    }

    public long getPriceAmount(String sku) {
        // Billing is asked with the normalised key. A negative answer becomes 1 when the raw sku
        // is in purchasedKeys, so a cached purchase still reads as a positive value.
        long price = billing.getPurchaseTime(toKey(sku));
        if (price<0) {
            if (purchasedKeys != null && purchasedKeys.contains(sku)) price = 1;
        }
        return price;
    }


    public boolean checkFeature(String featureKey, int titleId, int textId, int manufId) {

        boolean unlocked = false;

        // A null key returns false and shows no dialog.
        if (featureKey!=null) {

            if (featureKey.equals("SMART_CAMERA_IMPORT"))
                unlocked = isSmartCameraUnlocked();
            else if (featureKey.equals("EQUIPMENT_MANAGEMENT"))
                unlocked = isEquipmentUnlocked();
            else if (featureKey.equals("FREE_DIVING"))
                unlocked = isFreeDivingUnlocked();
            else if (featureKey.equals("MULTIPLE_BREVETS"))
                unlocked = isMultipleBrevetsUnlocked();
            else if (featureKey.equals("MULTIPLE_TANKS"))
                unlocked = isMultipleTanksUnlocked();
            else if (featureKey.equals("IMPORT_CONTACTS"))
                unlocked = true;
            else if (featureKey.equals("EXPORT_SYNC"))
                unlocked = isSmartCameraUnlocked();
            else if (featureKey.equals("PRINTING"))
                unlocked = isSmartCameraUnlocked();
            else if (featureKey.equals("SAVE_MAP")) {
                unlocked = isSmartCameraUnlocked();
                // SAVE_MAP also stores the inverse of the result in AppSettings.localeCode.
                AppSettings.localeCode = !unlocked;
            }
            else
                unlocked = isUnlocked(featureKey);

            // The dialog shows only for a denied feature with a positive titleId. Passing 0 checks
            // silently, as onOwnedSkus does.
            if (!unlocked && titleId>0) {
                InfoDialogFragment dlg = InfoDialogFragment.newInstance(R.drawable.divemate30, titleId, textId, R.string.cancel, R.string.more, manufId + 256);
                dlg.show(activity.getSupportFragmentManager(), "GenerateDlgFragment");
            }
        }
        return unlocked;
    }
}
