// Stand-in for Google Play Billing's BillingResult: the response code of a billing call; b()
// reads it (the name the app's callers use).
package com.android.billingclient.api;

public final class BillingResult {

    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int b() {
        return responseCode;
    }
}
