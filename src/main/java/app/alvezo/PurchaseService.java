/*
 * Contract for a store backend: init supplies the StoreListener that results go to, onStart,
 * onResume and onDestroy follow the activity lifecycle, and the activity passes its results
 * through handleActivityResult.
 */
package app.alvezo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public interface PurchaseService {
    public void onStart();

    public void onResume();

    public String getPrice(String purchase);

    public void init(Context ctx, StoreListener listener);

    public void purchase(Activity activity, String purchase);

    public long getPurchaseTime(String purchase);

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data);

    public void onDestroy();

    public String getTag();
}
