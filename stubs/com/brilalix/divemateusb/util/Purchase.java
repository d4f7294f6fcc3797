/*
 * Stand-in for Purchase of the old Play in-app-billing sample helper (see IabHelper).
 */
package com.brilalix.divemateusb.util;

public class Purchase {
    public String sku;
    public long purchaseTime;

    public String getSku() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }
}
