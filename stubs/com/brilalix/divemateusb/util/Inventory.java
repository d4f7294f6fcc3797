/*
 * Stand-in for Inventory of the old Play in-app-billing sample helper (see IabHelper): it holds
 * the purchases IabHelper.queryInventoryAsync puts in from IabHelper.owned; no SKU has details.
 */
package com.brilalix.divemateusb.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Inventory {
    public Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
    public Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

    public Set<String> getAllOwnedSkus() {
        return new HashSet<String>(purchaseMap.keySet());
    }

    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }
}
