// Stand-in for Google Play Billing's BillingClient. No billing service is rebuilt here: the
// client "connects" and answers every purchase query with no purchases, so the app always stays
// unpaid; nothing in it can answer paid. Answers are posted on the main looper, as a real client
// answers asynchronously. Short member names are the ones the app's callers use.
package com.android.billingclient.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public final class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;

        private BillingResponseCode() {
        }
    }

    public static final class Builder {

        private Builder() {
        }

        // Enables pending purchases; there are none to enable here.
        public Builder b() {
            return this;
        }

        // Sets the purchases-updated listener. No purchase can be made through this stand-in, so
        // the listener would never be called and is not kept.
        public Builder c(PurchasesUpdatedListener listener) {
            return this;
        }

        // Builds the client.
        public BillingClient a() {
            return new BillingClient();
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BillingClient() {
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), new ArrayList<Purchase>());
            }
        });
    }

    // Ends the connection: answers not yet delivered are dropped.
    public void b() {
        mainHandler.removeCallbacksAndMessages(null);
    }
}
