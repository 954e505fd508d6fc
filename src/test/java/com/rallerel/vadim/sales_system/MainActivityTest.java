/*
 * Checks the main screen against shared preferences and stored documents. It covers the
 * first-start tutorial question and the "isFullVersion" value left by the billing check, and the
 * rate prompt that appears once, when more than 100 documents exist. It also checks the screen and
 * "type" extra each menu button starts, the share and privacy intents, and the trial gating of the
 * sales and goods reports by document count. Each test writes the preferences it depends on before
 * starting a screen, and the helpers resolve string resources and read dialog and window text
 * through Driver.
 */
package com.rallerel.vadim.sales_system;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Stores {@code count} purchase headers with no sum, note or rows. */
    private static void storeDocs(int count) {
        // Each header gets a time one second after the previous one from a fixed instant, so a
        // count of n gives n distinct documents.
        for (int i = 0; i < count; i++) Driver.doc(1, new Date(1600000000000L + i * 1000L), null, null);
    }

    /**
     * Resolves a string resource so it can be compared with dialog titles, messages and window
     * text.
     */
    private static String text(int id) {
        return Driver.context().getString(id);
    }

    private static String message() {
        return shadowOf(Driver.dialog()).getMessage().toString();
    }

    /**
     * True when Driver.find locates the resolved text anywhere under the window's decor view, not
     * only in the content layout.
     */
    private static boolean showsTip(Activity a, int textId) {
        return Driver.find(a.getWindow().getDecorView(), text(textId)) != null;
    }

    /** Starts a screen and gives its window focus (Driver.start does not). */
    private static Activity focused(Class<? extends Activity> screen) {
        // setup runs the creation and resume steps, windowFocusChanged then delivers focus
        // separately, and Driver.idle runs whatever that posted.
        Activity a = Robolectric.buildActivity(screen).setup().windowFocusChanged(true).get();
        Driver.idle();
        return a;
    }

    @Test
    public void startAsksTutorialQuestionAndStaysUnpaid() {
        Driver.start(MainActivity.class);
        assertEquals(text(R.string.turn_on_tutorial), shadowOf(Driver.dialog()).getTitle().toString());
        // The negative answer stores start_help as false.
        Driver.press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(Driver.prefs().getBoolean("start_help", true));
        // The billing stand-in answers "no purchases" on the main looper, which Driver.start ran.
        assertEquals(-1, Driver.prefs().getInt("isFullVersion", 0));

        // Removing start_help makes the next start ask again; the positive answer then stores
        // true.
        Driver.prefs().edit().remove("start_help").commit();
        Driver.start(MainActivity.class);
        Driver.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Driver.prefs().getBoolean("start_help", false));
    }

    @Test
    public void ratePromptAppearsOnceAfterHundredDocuments() {
        Driver.prefs().edit().putBoolean("start_help", false).commit();
        // Exactly 100 documents is not enough: no dialog is shown and "rate" stays unset.
        storeDocs(100);
        Driver.start(MainActivity.class);
        assertEquals(0, ShadowDialog.getShownDialogs().size());
        assertFalse(Driver.prefs().getBoolean("rate", false));

        // The 101st document makes the next start show the rate prompt and store "rate" as true.
        storeDocs(1);
        Driver.start(MainActivity.class);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(text(R.string.rate_adv), shadowOf(Driver.dialog()).getTitle().toString());
        assertTrue(Driver.prefs().getBoolean("rate", false));

        // With "rate" already true, a third start adds no dialog, so the shown count stays at 1.
        Driver.start(MainActivity.class);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void menuButtonsStartTheirScreensShareAndPrivacy() {
        Driver.prefs().edit().putBoolean("start_help", false).commit();
        MainActivity main = Driver.start(MainActivity.class);
        // Paid, written after the billing check: the gated reports open directly.
        Driver.prefs().edit().putInt("isSubsInt", 1).commit();
        // Each entry is the button id, the screen it must start and the expected "type" extra; −1
        // is the getIntExtra default, returned when the intent carries no type.
        Object[][] buttons = {
                {R.id.docPurches_btn, DocGoodsActivity.class, 1}, {R.id.docSales_btn, DocGoodsActivity.class, 2},
                {R.id.inventory_btn, DocGoodsActivity.class, 3}, {R.id.reval_btn, DocGoodsActivity.class, 4},
                {R.id.refGoods_btn, RefGoodsActivity.class, -1}, {R.id.repStock_btn, RepStockActivity.class, -1},
                {R.id.repSales_btn, RepSalesActivity.class, -1}, {R.id.repGoods_btn, RepGoodsActivity.class, -1},
                {R.id.database_btn, DatabaseActivity.class, -1}, {R.id.settings_btn, SettingsActivity.class, -1},
                {R.id.subs_btn, SubscriptionActivity.class, -1}, {R.id.help_btn, HelpActivity.class, -1}};
        for (Object[] b : buttons) {
            View button = main.findViewById((Integer) b[0]);
            assertTrue(button.isShown());
            button.performClick();
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(((Class<?>) b[1]).getName(), next.getComponent().getClassName());
            assertEquals(b[2], next.getIntExtra("type", -1));
        }
        // No click opened a dialog, not even the report buttons that are gated when unpaid.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        assertTrue(main.findViewById(R.id.share).isShown() && main.findViewById(R.id.privacy_policy_label).isShown());
        main.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // Share wraps a plain-text SEND intent in a chooser, and its text carries an https link.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://"));

        main.findViewById(R.id.privacy_policy_label).performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https", view.getData().getScheme());
    }

    @Test
    public void gatedReportsOpenOnTrialAndAreDeniedFromThirtyDocuments() {
        Driver.prefs().edit().putBoolean("start_help", false).commit();
        // With 29 documents the gated reports first show the trial message, start nothing, and
        // open only after the positive answer.
        storeDocs(29);
        MainActivity main = Driver.start(MainActivity.class);
        Object[][] reports = {{R.id.repSales_btn, RepSalesActivity.class}, {R.id.repGoods_btn, RepGoodsActivity.class}};
        for (Object[] r : reports) {
            main.findViewById((Integer) r[0]).performClick();
            assertNull(shadowOf(main).getNextStartedActivity());
            assertEquals(text(R.string.trial_rep), message());
            Driver.press(DialogInterface.BUTTON_POSITIVE);
            assertEquals(((Class<?>) r[1]).getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        // With the 30th document the same buttons show the deny message, and confirming it still
        // starts nothing.
        storeDocs(1);
        main = Driver.start(MainActivity.class);
        for (Object[] r : reports) {
            main.findViewById((Integer) r[0]).performClick();
            assertEquals(text(R.string.trial_deny), message());
            Driver.press(DialogInterface.BUTTON_POSITIVE);
            assertNull(shadowOf(main).getNextStartedActivity());
        }
    }

    @Test
    public void tutorialTipsShowOnEveryScreenThatHasOne() {
        Driver.prefs().edit().putBoolean("start_help", true).commit();
        assertTrue(showsTip(focused(MainActivity.class), R.string.start_here));
        assertTrue(showsTip(focused(DocGoodsActivity.class), R.string.addItem));
        assertTrue(showsTip(focused(DocGoodsActivityEdit.class), R.string.select_product));

        // tutorial_step moves the goods list's tip from addItem at step 1 to select_product at
        // step 2, where the goods editor shows enter_name.
        Driver.prefs().edit().putInt("tutorial_step", 1).commit();
        assertTrue(showsTip(focused(RefGoodsActivity.class), R.string.addItem));
        Driver.prefs().edit().putInt("tutorial_step", 2).commit();
        assertTrue(showsTip(focused(RefGoodsActivity.class), R.string.select_product));
        assertTrue(showsTip(focused(RefGoodsActivityEdit.class), R.string.enter_name));
    }
}
