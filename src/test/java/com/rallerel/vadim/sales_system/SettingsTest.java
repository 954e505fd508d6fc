/*
 * Changes options on a settings screen opened from the main screen's settings button, then checks
 * their effect in the screens that read them. The checks cover a quantity prefilled with 1, a
 * goods list without the code view, and barcode last-digits search against a started scanner
 * intent. They also cover a restriction date that hides save on documents up to that day,
 * start_help suppressing the tutorial question, and the dark theme. The same settings instance
 * receives every click, while editors, lists and other screens are started fresh after each
 * change.
 */
package com.rallerel.vadim.sales_system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;
import java.util.Calendar;
import java.util.Date;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each setting changed on the settings screen changes what the screen reading it does. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static DocGoodsActivityEdit newPurchase() {
        return Driver.start(DocGoodsActivityEdit.class,
                new Intent(Driver.context(), DocGoodsActivityEdit.class).putExtra("type", 1));
    }

    /** Taps the editor's goods field, which starts the goods list in pick mode. */
    private static RefGoodsActivity pickGoods(DocGoodsActivityEdit editor) {
        // Driver.startNext starts the activity the tap requested and returns it, so the caller can
        // drive the picker.
        editor.findViewById(R.id.goodsRow).performClick();
        return Driver.startNext(editor, RefGoodsActivity.class);
    }

    private static boolean isLight(Activity a) {
        TypedValue v = new TypedValue();
        a.getTheme().resolveAttribute(android.R.attr.isLightTheme, v, true);
        // isLightTheme resolves to a non-zero value only under a light theme.
        return v.data != 0;
    }

    @Test
    public void optionsChangeTheScreensThatReadThem() {
        Driver.goods("Milk", "46000123", "10", "15");
        Driver.goods("Bread", "46000987", "2", "3");
        SettingsActivity settings = Driver.fromMain(R.id.settings_btn, SettingsActivity.class);
        // check_no_code hides the refGoodsID view in list rows, and check_set_1_qnt prefills a new
        // row's quantity with 1.
        settings.findViewById(R.id.check_no_code).performClick();
        settings.findViewById(R.id.check_set_1_qnt).performClick();
        settings.findViewById(R.id.search_mode_2).performClick();

        DocGoodsActivityEdit editor = newPurchase();
        assertEquals("1", ((TextView) editor.findViewById(R.id.quantRow)).getText().toString());
        RefGoodsActivity picker = pickGoods(editor);
        ListView list = picker.findViewById(R.id.ref_list);
        assertEquals(2, list.getChildCount());
        assertNull(list.getChildAt(0).findViewById(R.id.refGoodsID));
        // search mode 2: the last-digits dialog; its answer picks the one matching goods
        AlertDialog digits = Driver.dialog();
        assertEquals(picker.getString(R.string.barcode_last4_search),
                ((TextView) digits.findViewById(android.R.id.message)).getText().toString());
        ((EditText) Driver.find(digits.getWindow().getDecorView(), v -> v instanceof EditText)).setText("0123");
        Driver.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(picker.isFinishing());
        Driver.returnResult(editor, picker);
        assertEquals("Milk", ((TextView) editor.findViewById(R.id.goodsRow)).getText().toString());

        settings.findViewById(R.id.search_mode_1).performClick();
        RefGoodsActivity scanning = pickGoods(newPurchase());
        // Search mode 1 makes the goods list start the ZXing scan intent as soon as it opens.
        assertEquals("com.google.zxing.client.android.SCAN",
                shadowOf(scanning).getNextStartedActivity().getAction());

        // restriction date through its picker: stored as the last millisecond of that day
        Driver.pickDate(settings, R.id.restriction_date, 2024, Calendar.MARCH, 15);
        Date day = Driver.day(2024, Calendar.MARCH, 15);
        // 86399999 is 86 400 000 − 1 milliseconds, so the stored time is the day's start plus one
        // day minus one millisecond.
        assertEquals(day.getTime() + 86399999L, Driver.prefs().getLong("restriction_date", 0));
        // A document dated on the restriction day opens without save; one a day later keeps it.
        assertFalse(saveShown(day));
        assertTrue(saveShown(Driver.day(2024, Calendar.MARCH, 16)));

        // start_help off: the main screen no longer asks about the tutorial
        settings.findViewById(R.id.check_start_help).performClick();
        AlertDialog shown = Driver.dialog();
        Driver.start(MainActivity.class);
        // The latest dialog is unchanged after starting the main screen, so no tutorial question
        // was shown.
        assertSame(shown, Driver.dialog());

        // The scanning list was started before the theme change and is still light.
        assertTrue(isLight(scanning));
        settings.findViewById(R.id.theme_dark).performClick();
        // Driver.idle runs pending work first, so the stored theme style applies to the
        // HelpActivity started afterwards.
        Driver.idle();
        assertEquals(R.style.AppThemeDark, Driver.prefs().getInt("theme", 0));
        assertFalse(isLight(Driver.start(HelpActivity.class)));
    }

    /** Whether a purchase document of that date opens with save_doc in its toolbar menu. */
    private static boolean saveShown(Date date) {
        // Stores a purchase header with that date and opens it through the "obj" extra, as an
        // existing document is opened.
        SalesDocument doc = Driver.doc(1, date, "0", "");
        DocGoodsActivityEdit editor = Driver.start(DocGoodsActivityEdit.class,
                new Intent(Driver.context(), DocGoodsActivityEdit.class).putExtra("type", 1).putExtra("obj", doc));
        return ((Toolbar) editor.findViewById(R.id.docToolbar)).getMenu().findItem(R.id.save_doc).isVisible();
    }
}
