package com.rallerel.vadim.sales_system;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toolbar;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.function.Predicate;

/** Test helpers: drive the app's screens as a user would, under Robolectric. */
final class Driver {
    private Driver() {}

    /** The format of the app's date fields. */
    static final DateFormat DF = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());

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

    /** Starts the main screen (its billing check runs there), taps {@code button} and starts {@code screen}. */
    static <T extends Activity> T fromMain(int button, Class<T> screen) {
        MainActivity main = start(MainActivity.class);
        main.findViewById(button).performClick();
        return startNext(main, screen);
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

    /** Taps the date {@code field}, sets the date in the picker it opens and presses OK. */
    static void pickDate(Activity activity, int field, int year, int month, int day) {
        activity.findViewById(field).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** The first view under {@code v} (itself included, depth first) that {@code test} accepts, or null. */
    static View find(View v, Predicate<View> test) {
        if (test.test(v)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), test);
                if (found != null) return found;
            }
        return null;
    }

    /** The TextView under {@code v} showing exactly {@code text}, or null. */
    static View find(View v, String text) {
        return find(v, x -> x instanceof TextView && text.contentEquals(((TextView) x).getText()));
    }

    /** Local midnight of a day; month as in Calendar (0 = January). */
    static Date day(int year, int month, int dayOfMonth) {
        return new GregorianCalendar(year, month, dayOfMonth).getTime();
    }

    /** Today as the date fields hold it (midnight). */
    static Date today() throws ParseException {
        return DF.parse(DF.format(new Date()));
    }

    /** Rows of a query, values as parameters: columns joined by ",", rows by ";". */
    static String sql(String query, Object... args) {
        String[] params = new String[args.length];
        for (int i = 0; i < args.length; i++) params[i] = String.valueOf(args[i]);
        SQLiteDatabase db = new SalesDbHelper(context()).getReadableDatabase();
        StringBuilder out = new StringBuilder();
        try (Cursor c = db.rawQuery(query, params)) {
            while (c.moveToNext())
                for (int i = 0; i < c.getColumnCount(); i++)
                    out.append(i > 0 ? "," : c.isFirst() ? "" : ";").append(c.getString(i));
        }
        db.close();
        return out.toString();
    }

    /**
     * Stores a document header and its goods rows as DocGoodsActivityEdit.saveDocument does (without
     * moving the actuality date); {@code sum} may be null. Returns the header with its id.
     */
    static SalesDocument doc(int type, Date date, String sum, String note, DocGoodsRow... rows) {
        SalesDocument d = new SalesDocument();
        d.setDate(date);
        d.setSum(sum == null ? null : new BigDecimal(sum));
        d.setLabel(note);
        d.setNumber(new DocHeaderStore(context()).insertDoc(d, type));
        new DocGoodsRow(context()).insertRowsOfType(Arrays.asList(rows), d.getNumber(), type);
        return d;
    }

    /** A goods row as the editor builds it; {@code price} is stored only by a revaluation (type 4). */
    static DocGoodsRow goodsRow(Goods goods, String quantity, String price, String sum, String sellSum) {
        return new DocGoodsRow(0, goods, quantity, price, sum, "", new BigDecimal(sellSum));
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
