/*
 * Opens the subscription screen from the main screen and checks that it shows the inactive status,
 * writes 0 over a stale "isSubsInt", and finishes from the toolbar's close item.
 */
package com.rallerel.vadim.sales_system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The subscription screen checks billing and stores "isSubsInt". */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

    @Test
    public void showsInactiveSubscriptionAndStoresIt() {
        MainActivity main = Driver.start(MainActivity.class);
        Driver.prefs().edit().putInt("isSubsInt", 1).commit(); // a stale value to be overwritten
        main.findViewById(R.id.subs_btn).performClick();
        SubscriptionActivity subs = Driver.startNext(main, SubscriptionActivity.class);
        // The stub billing client answers through posts on the main looper, so they must run
        // before the checks. It answers with no purchases.
        Driver.idle();
        assertEquals(subs.getString(R.string.subs_inactive),
                ((TextView) subs.findViewById(R.id.subs_status)).getText().toString());
        // The default of -1 tells a missing key apart from the 0 the screen must write.
        assertEquals(0, Driver.prefs().getInt("isSubsInt", -1));
        assertTrue(Driver.menu(subs, R.id.toolbar_set, R.id.close));
        assertTrue(subs.isFinishing());
    }
}
