/*
 * Records the purchase query result. Any purchase whose b() equals PurchaseState.PURCHASED sets
 * the shared state to 2; otherwise the state stays -1. That value is then saved as "isFullVersion"
 * through the connection's editor.
 */
package com.rallerel.vadim.sales_system;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;

import java.util.List;

class PurchaseQueryListener implements PurchasesResponseListener {
    final BillingSetupListener outer;

    @Override
    public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
        for (Purchase item : purchases)
            if (item.b() == Purchase.PurchaseState.PURCHASED) {
                outer.state[0] = 2;
            }
        outer.editor.putInt("isFullVersion", outer.state[0]);
        outer.editor.apply();
    }

    PurchaseQueryListener(BillingSetupListener outer) {
        this.outer = outer;
    }
}
