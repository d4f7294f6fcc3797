/*
 * Declares SKU-based purchase calls: reset, setting the SKU set and a SKU-to-Product map, and
 * requesting a product or a user's purchase. Each body is throw null, so every call ends in a
 * NullPointerException.
 */
package app.billing;

import com.amazon.device.iap.model.Product;

import java.util.Map;
import java.util.Set;

public class PurchaseHelper {

    public void reset() {
        throw null;
    }

    public void setSkus(Set<String> skus) {
        throw null;
    }

    public void setProducts(Map<String, Product> products) {
        throw null;
    }

    public void requestProduct(String sku) {
        throw null;
    }

    public void requestPurchase(String sku, String userId) {
        throw null;
    }
}
