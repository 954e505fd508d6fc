/*
 * Connects to Play Billing on behalf of MainActivity. Once setup finishes with OK, it queries
 * in-app purchases through a PurchaseQueryListener, which reads the state array and editor held
 * here. A lost connection starts a fresh connection through the activity.
 */
package com.rallerel.vadim.sales_system;

import android.content.SharedPreferences;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.QueryPurchasesParams;

class BillingSetupListener implements BillingClientStateListener {
    final MainActivity activity;
    final int[] state;
    final SharedPreferences.Editor editor;

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        if (billingResult.b() == BillingClient.BillingResponseCode.OK) {
            MainActivity.billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                            .setProductType("inapp")
                            .build(),
                    new PurchaseQueryListener(BillingSetupListener.this));
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Reconnecting through the activity builds a new listener with its own editor and a new
        // state array, so each attempt starts again from -1.
        activity.startBillingConnection();
    }

    BillingSetupListener(MainActivity activity, int[] state, SharedPreferences.Editor editor) {
        this.activity = activity;
        this.state = state;
        this.editor = editor;
    }
}
