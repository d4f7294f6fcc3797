/*
 * Stand-in for SkuDetails of the old Play in-app-billing sample helper (see IabHelper).
 */
package com.brilalix.divemateusb.util;

public class SkuDetails {
    public String price;

    public String getPrice() {
        return price;
    }
}
