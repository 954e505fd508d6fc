// Stand-in for Google Play Billing's PurchasesUpdatedListener: would be told of new purchases;
// the stand-in client makes none.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
