// Stand-in for Google Play Billing's Purchase: b() reads the purchase state (the name the app's
// callers use). The stand-in client never makes a Purchase, and none could report PURCHASED.
package com.android.billingclient.api;

public final class Purchase {

    public static final class PurchaseState {
        public static final int PURCHASED = 1;

        private PurchaseState() {
        }
    }

    private static final int UNSPECIFIED_STATE = 0;

    private Purchase() {
    }

    public int b() {
        return UNSPECIFIED_STATE;
    }
}
