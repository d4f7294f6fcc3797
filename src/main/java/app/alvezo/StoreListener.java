/*
 * Callbacks a PurchaseService uses to report readiness, owned SKU keys and completed purchases.
 */
package app.alvezo;

import java.util.Set;

public interface StoreListener {
    public void onReady();
    public void onOwnedSkus(Set<String> skus);
    public void onPurchased(String key);
}
