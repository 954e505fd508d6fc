/*
 * Robolectric tests of the help screen reached from the main screen. The four topic buttons must
 * open DocumentationActivity with "item" 1 to 4, the matching title and text, and a close item
 * that finishes it. The rest covers the info dialog, the web and store links, mail, which starts
 * only when some activity handles mailto, and the terms screen. Taps are followed by reading the
 * next started intent.
 */
package com.rallerel.vadim.sales_system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The help screen, its four topics, info dialog, links, mail and terms. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    private static Intent click(HelpActivity help, int id) {
        // Returns the intent the tap started, or null when nothing was started.
        help.findViewById(id).performClick();
        return shadowOf(help).getNextStartedActivity();
    }

    @Test
    public void topicsOpenTheMatchingDocumentation() {
        HelpActivity help = Driver.fromMain(R.id.help_btn, HelpActivity.class);
        // The three arrays are parallel: index i is topic i, which is sent as item i + 1.
        int[] buttons = {R.id.button_1, R.id.button_2, R.id.button_3, R.id.button_4};
        int[] titles = {R.string.refGoodsName, R.string.doc_documents_title, R.string.doc_reports_title, R.string.settings};
        int[] texts = {R.string.doc_products, R.string.doc_documents, R.string.doc_reports, R.string.doc_settings};
        for (int i = 0; i < 4; i++) {
            help.findViewById(buttons[i]).performClick();
            DocumentationActivity doc = Driver.startNext(help, DocumentationActivity.class);
            assertEquals(i + 1, doc.getIntent().getIntExtra("item", 0));
            assertEquals(help.getString(titles[i]), doc.getActionBar().getTitle().toString());
            assertEquals(help.getString(texts[i]), ((TextView) doc.findViewById(R.id.text_view)).getText().toString());
            // The close item must report the event as handled and finish the screen.
            assertTrue(Driver.menu(doc, R.id.toolbar_docs, R.id.close));
            assertTrue(doc.isFinishing());
        }
    }

    @Test
    public void infoLinksMailAndTerms() {
        HelpActivity help = Driver.fromMain(R.id.help_btn, HelpActivity.class);
        assertTrue(Driver.menu(help, R.id.toolbar_info, R.id.menu_info));
        assertTrue(Driver.dialog().isShowing());
        assertEquals(help.getString(R.string.info_text),
                ((TextView) Driver.dialog().findViewById(android.R.id.message)).getText().toString());

        // Both link buttons open an https page with ACTION_VIEW.
        for (int id : new int[]{R.id.button_5, R.id.facebook_btn}) {
            Intent page = click(help, id);
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertEquals("https", page.getData().getScheme());
        }
        Intent vote = click(help, R.id.vote_btn);
        assertEquals(Intent.ACTION_VIEW, vote.getAction());
        // The vote button opens the store page for the app's own package.
        assertEquals("market://details?id=" + help.getPackageName(), vote.getDataString());

        // no mail app installed: nothing is started
        assertNull(click(help, R.id.imageView_send_question));
        // Registers an activity whose filter takes SENDTO with a mailto scheme, so the package
        // manager resolves a handler and the mail intent is started.
        ComponentName mailApp = new ComponentName("org.example.mail", "org.example.mail.Compose");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("mailto");
        shadowOf(help.getPackageManager()).addActivityIfNotPresent(mailApp);
        shadowOf(help.getPackageManager()).addIntentFilterForActivity(mailApp, filter);
        Intent mail = click(help, R.id.imageView_send_question);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());

        // The terms link is found by its label text and opens PrivacyPolicy.
        Driver.find(help.getWindow().getDecorView(), help.getString(R.string.terms)).performClick();
        PrivacyPolicy terms = Driver.startNext(help, PrivacyPolicy.class);
        assertTrue(Driver.menu(terms, R.id.toolbar_info, R.id.close));
        assertTrue(terms.isFinishing());
    }
}
