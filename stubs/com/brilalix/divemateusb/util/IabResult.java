/*
 * Stand-in for IabResult of the old Play in-app-billing sample helper (see IabHelper).
 */
package com.brilalix.divemateusb.util;

public class IabResult {
    public int response;
    public String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
