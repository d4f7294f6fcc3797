package app.alvezo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import app.dive.LogbookState;
import app.dive.PurchaseManager;

import b.e.a.a.a.d_2;
import b.e.a.a.a.e_2;
import b.e.a.a.a.f_2;
import b.e.a.a.a.g_2;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * A PurchaseService backed by d_2; the results go to the StoreListener passed to init.
 */
public class BillingManager implements PurchaseService {
    public StoreListener listener;
    
    public String getTag() {
        return "";
    }
    public d_2 iabHelper;
    
    public ArrayList<String> ownedSkus = new ArrayList<String>();
    public f_2 inventory;
    
    public void init(Context ctx, StoreListener listener_) {
        
        listener = listener_;
        
        // Must be set before isOnline runs, which happens in the inventory callback.
        connectivity = (ConnectivityManager) ctx
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        
        // Any package name starting with "com.example" stops init here.
        if (ctx.getPackageName().startsWith("com.example")) {
            throw new RuntimeException(
                    "Please change the sample's package name! See README.");
        }
        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

        iabHelper = new d_2(ctx, base64EncodedPublicKey);
        
        // These SKUs are queried for ownership. The loop runs once and adds keys built through
        // PurchaseManager.toKey.
        ownedSkus.add("data_pack");
        ownedSkus.add("usb_pack");
        ownedSkus.add("map_pack");
        ownedSkus.add("dum_3pack");
        ownedSkus.add("v4_data_pack2");
        ownedSkus.add("v4_advdiver_pack");
        ownedSkus.add("v4_divepro_pack");
        for (int i = 0; i < 1; i++) {
            LogbookState.getInstance().cache.getBrand(i);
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
        try {
            // If setup throws, the inventory query is tried directly; a second failure is only
            // logged.
            iabHelper.a(setupListener);
        } catch (Exception e) {
            try {
                iabHelper.a(true, ownedSkus,
                        inventoryListener);
            } catch (Exception e2) {
                Log.i("inv", e2.getMessage());
            }
        }
    }
    // Listener that's called when we finish querying the items and subscriptions we own
    public d_2.e_2 inventoryListener = new d_2.e_2() {
        public void a(e_2 result, f_2 inventory_) {
            
            // Stored before the result check, so a failed query still replaces the previous
            // inventory.
            inventory = inventory_;
            
            // Is it a failure?
            if (result.b()) {
                return;
            }
            
            // Owned SKUs are sent only with an active connection, but onReady is sent either way.
            if (isOnline(false)) {
                listener.onOwnedSkus(inventory.a());
            }
            listener.onReady();
        }
    };
    // Callback for when a purchase is finished
    public d_2.c_2 purchaseListener = new d_2.c_2() {
        public void a(e_2 result, g_2 purchase) {
            
            // A failed purchase produces no listener call.
            if (result.b()) {
                return;
            }
            
            listener.onPurchased(purchase.c());
        }
    };
    
    public ConnectivityManager connectivity = null;
    
    /**
     * With ping false, only the active network state is checked. With ping true, one of two hosts
     * must also answer with HTTP 200, each allowed a 5 s connect timeout, and any exception gives
     * false. This blocking I/O throws on Android's main thread.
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
                    return false;
                }
            }
        }
        // if not connected to network we're not online
        return false;
    }
    
    public d_2.d_3 setupListener = new d_2.d_3() {
        public void a(e_2 result) {
            
            // When c() is false, nothing else happens and no listener is called.
            if (!result.c()) {
                return;
            }
            
            // Setup finished, query the items we own.
            try {
                iabHelper.a(true, ownedSkus,
                        inventoryListener);
            } catch (Exception e) {
                Log.i("inv", e.getMessage());
            }
        }
    };
    @Override
    public String getPrice(String purchase) {
        // Returns "Buy" when there is no inventory or no SKU details.
        b.e.a.a.a.i sku = null;
        if (inventory != null) {
            sku = inventory.c(purchase);
        }
        if (sku != null) {
            return sku.a();
        } else {
            return "Buy";
        }
    }
    @Override
    public void onDestroy() {
        // After this, iabHelper stays null until init runs again.
        if (iabHelper != null) {
            iabHelper.b();
        }
        iabHelper = null;
        
    }
    @Override
    public void purchase(Activity activity, String purchase) {
        try {
            // handleActivityResult receives 10901 back. Exceptions are swallowed, so no callback
            // follows.
            iabHelper.a(activity, purchase,
                    10901, purchaseListener);
        } catch (Exception e) {
        }
    }
    @Override
    public long getPurchaseTime(String m) {
        // The result is -1 when there is no inventory or no purchase for that key.
        long retval = -1;
        g_2 purchase = null;
        if (inventory != null) {
            purchase = inventory.b(m);
        }
        if (purchase != null) {
            retval = purchase.b();
        }
        return retval;
    }
    
    @Override
    public boolean handleActivityResult(int requestCode, int resultCode,
            Intent data) {
        return iabHelper.a(requestCode, resultCode, data);
    }
    

}
