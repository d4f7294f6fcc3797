/*
 * Adapts an in-app billing helper to the PurchaseService interface and sends results to a
 * StoreListener. init must run first: it stores the listener, looks up the connectivity service,
 * builds the IabHelper and fills the SKU list used by inventory queries. onResume starts helper
 * setup, and on success setupListener queries inventory. inventoryListener stores the result in
 * the inventory field, which getPrice and getPurchaseTime read, and then notifies the
 * StoreListener. purchase starts a purchase flow whose result arrives only after the hosting
 * activity passes its activity results to handleActivityResult.
 */
package app.alvezo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import app.dive.LogbookState;
import app.dive.PurchaseManager;

import com.brilalix.divemateusb.util.IabHelper;
import com.brilalix.divemateusb.util.IabResult;
import com.brilalix.divemateusb.util.Inventory;
import com.brilalix.divemateusb.util.Purchase;
import com.brilalix.divemateusb.util.SkuDetails;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * A PurchaseService backed by IabHelper; the results go to the StoreListener passed to init.
 */
public class BillingManager implements PurchaseService {
    /**
     * Set by init; the inventory and purchase callbacks dereference it, so init must run before
     * onResume or purchase.
     */
    public StoreListener listener;
    
    public String getTag() {
        return "";
    }
    /**
     * Created in init and set to null by onDestroy, so helper calls only work between those two.
     */
    public IabHelper iabHelper;
    
    /**
     * SKU keys sent with every inventory query so their details and prices come back in inventory;
     * init appends to it, so calling init twice adds duplicates.
     */
    public ArrayList<String> ownedSkus = new ArrayList<String>();
    /**
     * Null until the first inventory query answers; getPrice and getPurchaseTime fall back to Buy
     * and -1 while it is null.
     */
    public Inventory inventory;
    
    public void init(Context ctx, StoreListener listener_) {
        
        listener = listener_;
        
        // Kept for isOnline, which dereferences it without a null check.
        connectivity = (ConnectivityManager) ctx
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        
        // init stops here with a RuntimeException for any package name starting with com.example,
        // before the helper or SKU list is set up.
        if (ctx.getPackageName().startsWith("com.example")) {
            throw new RuntimeException(
                    "Please change the sample's package name! See README.");
        }
        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

        iabHelper = new IabHelper(ctx, base64EncodedPublicKey);
        
        ownedSkus.add("data_pack");
        ownedSkus.add("usb_pack");
        ownedSkus.add("map_pack");
        ownedSkus.add("dum_3pack");
        ownedSkus.add("v4_data_pack2");
        ownedSkus.add("v4_advdiver_pack");
        ownedSkus.add("v4_divepro_pack");
        // Runs once, with i = 0, adding two keys that PurchaseManager.toKey builds from fixed
        // prefixes joined to the brand string.
        for (int i = 0; i < 1; i++) {
            LogbookState.getInstance().cache.getModelName(i);
            String brand = "mares";
            String v4_t = "v4_transfer_pack_" + brand;
            ownedSkus.add(PurchaseManager.toKey(v4_t));
            String v4_dm = "v4_dm_3pack_" + brand;
            ownedSkus.add(PurchaseManager.toKey(v4_dm));
        }
        ownedSkus.add("gm_fullfeature_pack");
        
    }

    public void onStart() {
    }
    
    public void onResume() {
        // If startSetup throws, the inventory query is issued here directly instead of from
        // setupListener; an exception from that query is only logged under tag inv.
        try {
            iabHelper.startSetup(setupListener);
        } catch (Exception e) {
            try {
                iabHelper.queryInventoryAsync(true, ownedSkus,
                        inventoryListener);
            } catch (Exception e2) {
                Log.i("inv", e2.getMessage());
            }
        }
    }
    // Listener that's called when we finish querying the items and subscriptions we own
    public IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // On success, owned SKUs are pushed only while a network is connected (isOnline without
        // ping), and onReady fires either way; on failure neither callback runs.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory_) {
            
            // Assigned before the failure check, so a failed query replaces any earlier inventory
            // with whatever the helper passes in.
            inventory = inventory_;
            
            // Is it a failure?
            if (result.isFailure()) {
                return;
            }
            
            if (isOnline(false)) {
                listener.onOwnedSkus(inventory.getAllOwnedSkus());
            }
            listener.onReady();
        }
    };
    // Callback for when a purchase is finished
    public IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Only a successful purchase reaches the StoreListener, as its SKU string; a failed result
        // produces no callback.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            
            if (result.isFailure()) {
                return;
            }
            
            listener.onPurchased(purchase.getSku());
        }
    };
    
    public ConnectivityManager connectivity = null;
    
    /**
     * Returns false whenever no active network is in CONNECTED state. With ping false that state
     * alone decides; with ping true the calling thread also opens HTTPS connections to up to two
     * hosts, each with a 5000 ms connect timeout, and only a 200 response counts.
     */
    public final boolean isOnline(boolean ping) {
        
        NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
        if (activeNetwork != null
                && activeNetwork.getState() == NetworkInfo.State.CONNECTED) {
            if (!ping) {
                // Network is online
                return true;
            } else {
                // check that a well-known host actually answers
                HttpURLConnection connection;
                try {
                    connection = (HttpURLConnection) new URL(
                            "https://www.google.com").openConnection();
                    connection.setConnectTimeout(5000);
                    connection.connect();
                    
                    // A non-200 answer from the first host falls through to a second host, whose
                    // answer alone then decides.
                    if (connection.getResponseCode() == 200) {
                        return true;
                    } else {
                        connection = (HttpURLConnection) new URL(
                                "https://www.zdf.de").openConnection();
                        connection.setConnectTimeout(5000);
                        connection.connect();
                        
                        return (connection.getResponseCode() == 200);
                    }
                } catch (Exception e) {
                    // Any exception from opening, connecting or reading the status code gives
                    // false.
                    return false;
                }
            }
        }
        // if not connected to network we're not online
        return false;
    }
    
    /**
     * Invoked by the helper after startSetup in onResume; on success it issues the inventory query
     * that ends in inventoryListener.
     */
    public IabHelper.OnIabSetupFinishedListener setupListener = new IabHelper.OnIabSetupFinishedListener() {
        public void onIabSetupFinished(IabResult result) {
            
            // When isSuccess() is false, nothing else happens and no listener is called.
            if (!result.isSuccess()) {
                return;
            }
            
            // Setup finished, query the items we own.
            try {
                // The true flag asks for SKU details for ownedSkus, which getPrice reads later.
                iabHelper.queryInventoryAsync(true, ownedSkus,
                        inventoryListener);
            } catch (Exception e) {
                Log.i("inv", e.getMessage());
            }
        }
    };
    /**
     * Returns the store's price string for the SKU, or Buy while no inventory has arrived or the
     * SKU has no details in it.
     */
    @Override
    public String getPrice(String purchase) {
        SkuDetails sku = null;
        if (inventory != null) {
            sku = inventory.getSkuDetails(purchase);
        }
        if (sku != null) {
            return sku.getPrice();
        } else {
            return "Buy";
        }
    }
    /**
     * Releases the helper and nulls the field; another init is needed before further helper calls.
     */
    @Override
    public void onDestroy() {
        if (iabHelper != null) {
            iabHelper.dispose();
        }
        iabHelper = null;
        
    }
    /**
     * Uses request code 10901; the result reaches purchaseListener only through
     * handleActivityResult. An exception from the launch is swallowed, so the StoreListener then
     * gets no callback.
     */
    @Override
    public void purchase(Activity activity, String purchase) {
        try {
            iabHelper.launchPurchaseFlow(activity, purchase,
                    10901, purchaseListener);
        } catch (Exception e) {
        }
    }
    /**
     * Returns the recorded purchase time for the SKU, or -1 when inventory is null or holds no
     * purchase for it.
     */
    @Override
    public long getPurchaseTime(String m) {
        long retval = -1;
        Purchase purchase = null;
        if (inventory != null) {
            purchase = inventory.getPurchase(m);
        }
        if (purchase != null) {
            retval = purchase.getPurchaseTime();
        }
        return retval;
    }
    
    /**
     * Called with the hosting activity's results; returns whether the helper handled them, and
     * needs a live helper, so only between init and onDestroy.
     */
    @Override
    public boolean handleActivityResult(int requestCode, int resultCode,
            Intent data) {
        return iabHelper.handleActivityResult(requestCode, resultCode, data);
    }
    

}
