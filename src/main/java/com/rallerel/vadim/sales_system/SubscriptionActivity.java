/*
 * Connects a billing client on creation and queries subscription purchases once the connection is
 * set up. It then stores a 0 or 1 flag in the shared preferences and shows an active or inactive
 * status. A lost connection starts a new one with the same listener logic, so the query runs again
 * after each successful setup. The toolbar's close item finishes the screen.
 */
package com.rallerel.vadim.sales_system;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.List;

/**
 * Asks the billing client for purchased subscriptions, stores "isSubsInt" (1 when one is
 * purchased, else 0), which the report gates read, and tells the user whether one is active.
 */
public class SubscriptionActivity extends AppCompatActivity implements Toolbar.OnMenuItemClickListener {

    /**
     * Created in onCreate and used by the listener callbacks and by onDestroy, so it must exist
     * before startBillingConnection runs.
     */
    private BillingClient billingClient;
    private SharedPreferences prefs;
    /**
     * Keeps the layout's text until a purchase query answers; if setup does not succeed, nothing
     * replaces it.
     */
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        prefs = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
        // The theme must be set before super.onCreate so the inflated views use it.
        setTheme(prefs.getInt("theme", R.style.AppTheme));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);
        Toolbar toolbar = findViewById(R.id.toolbar_set);
        setSupportActionBar(toolbar);
        toolbar.setOnMenuItemClickListener(this);
        getSupportActionBar().setTitle(R.string.subscription);
        status = findViewById(R.id.subs_status);

        // Purchase updates are not handled here
        billingClient = BillingClient.newBuilder(this)
                .b()
                .c((billingResult, purchases) -> { })
                .a();
        startBillingConnection();
    }

    private void startBillingConnection() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // The purchase query is made only when the setup result compares equal to
                // BillingResponseCode.OK; on any other result no flag is written, and the stored
                // one stays as it was.
                if (billingResult.b() == BillingClient.BillingResponseCode.OK) {
                    billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                                    .setProductType("subs")
                                    .build(),
                            new PurchasesResponseListener() {
                                @Override
                                public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
                                    // Starts at 0, so an empty purchase list stores 0 and shows
                                    // the inactive text; one matching purchase among several is
                                    // enough to store 1.
                                    int isSubs = 0;
                                    for (Purchase item : purchases) {
                                        if (item.b() == Purchase.PurchaseState.PURCHASED) {
                                            isSubs = 1;
                                        }
                                    }
                                    prefs.edit().putInt("isSubsInt", isSubs).apply();
                                    status.setText(isSubs > 0 ? R.string.subs_active : R.string.subs_inactive);
                                }
                            });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Each disconnect starts a new connection with a fresh listener, so a later
                // successful setup queries purchases and rewrites the flag again.
                startBillingConnection();
            }
        });
    }

    @Override
    public void onDestroy() {
        billingClient.b();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_settings, menu);
        // The info item is not offered on this screen.
        menu.findItem(R.id.menu_info).setVisible(false);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.close) {
            finish();
            return true;
        }
        // Any other item is left unhandled by returning false.
        return false;
    }
}
