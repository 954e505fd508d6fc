package com.rallerel.vadim.sales_system;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Toolbar;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;

/** Test helpers: drive the app's screens as a user would, under Robolectric. */
final class Driver {
    private Driver() {}

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return context().getSharedPreferences(context().getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts a screen through create, start and resume. */
    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    static <T extends Activity> T start(Class<T> screen) {
        return start(screen, new Intent(context(), screen));
    }

    /** Starts the screen that {@code from} asked for last, checking that it is {@code screen}. */
    static <T extends Activity> T startNext(Activity from, Class<T> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return start(screen, next);
    }

    /** Taps a toolbar menu item; returns what the screen's handler returned. */
    static boolean menu(Activity activity, int toolbarId, int itemId) {
        Toolbar toolbar = activity.findViewById(toolbarId);
        boolean handled = toolbar.getMenu().performIdentifierAction(itemId, 0);
        idle();
        return handled;
    }

    /** Hands the result that {@code callee} set back to {@code caller}, which started it. */
    static void returnResult(Activity caller, Activity callee) {
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(),
                shadowOf(callee).getResultIntent());
        idle();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Presses a button (e.g. AlertDialog.BUTTON_POSITIVE) of the dialog shown last. */
    static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /** Stores a goods item through the catalogue's repository and returns it with its id. */
    static Goods goods(String name, String barcode, String purchasePrice, String sellingPrice) {
        Goods goods = new Goods();
        goods.setName(name);
        goods.setBarcode(barcode);
        goods.setUnit(purchasePrice);
        goods.setCode(sellingPrice);
        goods.setStartDate(new Date());
        goods.setEndDate(new Date());
        goods.setId(new GoodsRepository(context()).insert(goods));
        return goods;
    }
}
