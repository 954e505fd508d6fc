/*
 * Drives DatabaseActivity under Robolectric by clicking its buttons, answering the confirmation
 * dialogs and feeding picker results back. It then checks the tables, files, toasts and dialog
 * text that follow. Full recalculation must rebuild AvgPurchaseCost from the documents. Shrinking
 * is allowed only for the full version and must fold old documents into one purchase without
 * changing any balance. Backup and restore must copy the database file through a zip.
 */
package com.rallerel.vadim.sales_system;

import static com.rallerel.vadim.sales_system.Driver.sql;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The database screen (recalculation, backup, restore, shrink history). */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    /**
     * Reads the message of the dialog Driver.dialog() returns, to check which question or warning
     * the screen opened.
     */
    private static String dialogMessage() {
        return ((TextView) Driver.dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Each goods' latest balances: quantity, cost sum, sell-price sum. */
    private static final String BALANCES = "SELECT goodsID, balanceQuantity, balanceSum, balance_sum_sell_price FROM"
            + " (SELECT *, MAX(_date) FROM AvgPurchaseCost GROUP BY goodsID)";

    @Test
    public void recalculatesAndShrinksHistory() throws Exception {
        Goods a = Driver.goods("A", "11111116", "10", "15");
        Goods b = Driver.goods("B", "22222222", "8", "3");
        Goods c = Driver.goods("C", "33333338", "10", "15"); // sold out before the cutoff
        Date d1 = Driver.day(2024, 0, 10), d2 = Driver.day(2024, 0, 20), d3 = Driver.day(2024, 1, 10);
        Driver.doc(1, d1, "0", "", Driver.goodsRow(a, "10", "", "100", "150"),
                Driver.goodsRow(b, "5", "", "40", "15"), Driver.goodsRow(c, "2", "", "20", "30"));
        Driver.doc(2, d2, "0", "", Driver.goodsRow(a, "3", "", "45", "0"), Driver.goodsRow(c, "2", "", "30", "0"));
        long later = Driver.doc(1, d3, "0", "", Driver.goodsRow(a, "2", "", "24", "30"),
                Driver.goodsRow(c, "2", "", "24", "30")).getNumber();
        // A row for goods 99, which has no documents; the full recalculation must remove it, since
        // the expected rows below do not list it.
        sql("INSERT INTO AvgPurchaseCost (goodsID, _date, balanceQuantity) VALUES (99, 0, 1)"); // stale row

        DatabaseActivity screen = Driver.fromMain(R.id.database_btn, DatabaseActivity.class);
        screen.findViewById(R.id.recalcAvgCost_btn).performClick();
        assertEquals(screen.getString(R.string.full_recalc_qstn), dialogMessage());
        // C sells both its units on the second date, so its row there is all zero, and buys 2 for
        // 24 on the third.
        Driver.press(AlertDialog.BUTTON_POSITIVE);
        // A: 10 for 100, sells 3 at the average 10, buys 2 for 24; sell-price balance 150 - 45 + 30
        assertEquals(a.getId() + "," + d1.getTime() + ",10,100,150;"
                        + a.getId() + "," + d2.getTime() + ",7,70,105;"
                        + a.getId() + "," + d3.getTime() + ",9,94,135;"
                        + b.getId() + "," + d1.getTime() + ",5,40,15;"
                        + c.getId() + "," + d1.getTime() + ",2,20,30;"
                        + c.getId() + "," + d2.getTime() + ",0,0,0;"
                        + c.getId() + "," + d3.getTime() + ",2,24,30",
                sql("SELECT goodsID, _date, balanceQuantity, balanceSum, balance_sum_sell_price FROM AvgPurchaseCost"
                        + " ORDER BY goodsID, _date"));
        // The full recalculation also moves the actuality date to today.
        assertEquals(Driver.today(), new AvgCostDatabase(Driver.context()).getActualityDate());

        // Snapshot of the latest balances, which shrinking must leave unchanged.
        String balances = sql(BALANCES);
        // Without this preference the shrink is refused, as the next test shows; commit writes it
        // at once, before the click reads it.
        Driver.prefs().edit().putInt("isFullVersion", 2).commit();
        // The cutoff falls after the first two dates and before the third, so only the later
        // purchase survives as its own document.
        Date cutoff = Driver.day(2024, 0, 31);
        ((EditText) screen.findViewById(R.id.shrink_date)).setText(Driver.DF.format(cutoff));
        screen.findViewById(R.id.shrink_btn).performClick();
        assertEquals(screen.getString(R.string.shrink_qstn), dialogMessage());
        Driver.press(AlertDialog.BUTTON_POSITIVE);

        // documents up to the cutoff become one purchase holding each goods' non-zero balance at that date
        String shrunk = sql("SELECT id FROM docHeaders WHERE note = 'Shrunk data'");
        // The new purchase is dated at the cutoff with sum 110 = 70 + 40, the cost balances of A
        // and B; C, at 0 by then, gets no row.
        assertEquals(shrunk + ",1," + cutoff.getTime() + ",110;" + later + ",1," + d3.getTime() + ",0",
                sql("SELECT id, typeDoc, dateDoc, _sum FROM docHeaders ORDER BY dateDoc"));
        assertEquals(a.getId() + ",1,7,70,105;" + b.getId() + ",1,5,40,15",
                sql("SELECT goodsID, inOut, quantity, _sum, sum_sell_price FROM docRows WHERE docID = ?"
                        + " ORDER BY goodsID", shrunk));
        // The later document keeps both its rows.
        assertEquals("2", sql("SELECT COUNT(*) FROM docRows WHERE docID = ?", later));
        // Balances after shrinking equal the snapshot, so the new purchase reproduces what the
        // removed documents left.
        assertEquals(balances, sql(BALANCES));
    }

    @Test
    public void shrinkNeedsTheFullVersion() {
        Goods a = Driver.goods("A", "11111116", "10", "15");
        Driver.doc(1, Driver.day(2024, 0, 10), "0", "", Driver.goodsRow(a, "1", "", "10", "15"));
        DatabaseActivity screen = Driver.fromMain(R.id.database_btn, DatabaseActivity.class);
        ((EditText) screen.findViewById(R.id.shrink_date)).setText(Driver.DF.format(Driver.day(2024, 0, 31)));
        screen.findViewById(R.id.shrink_btn).performClick();
        // The refusal shows a dialog instead of the shrink question, and dismissing it changes no
        // document.
        assertEquals(screen.getString(R.string.subs_required), dialogMessage());
        Driver.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("1", sql("SELECT COUNT(*) FROM docHeaders"));
        assertEquals("", sql("SELECT * FROM docHeaders WHERE note = 'Shrunk data'"));
    }

    @Test
    public void backsUpAndRestoresTheDatabase() throws Exception {
        Driver.goods("Kept", "11111116", "10", "15");
        DatabaseActivity screen = Driver.fromMain(R.id.database_btn, DatabaseActivity.class);
        // The live database file, compared byte for byte with the backup.
        File db = screen.getDatabasePath("SalesSystem.db");

        screen.findViewById(R.id.saveDB_btn).performClick();
        assertEquals(screen.getString(R.string.save_msg), ShadowToast.getTextOfLatestToast());
        // Saving first asks the system for a place to create the document, suggesting
        // SalesSystem.zip.
        Intent create = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("SalesSystem.zip", create.getStringExtra(Intent.EXTRA_TITLE));
        File zip = new File(screen.getCacheDir(), "backup.zip");
        // The target file exists beforehand and its folder is there, unlike the second save below.
        zip.createNewFile();
        shadowOf(screen).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        Driver.idle();
        // Read after the save, so the zip must hold exactly the bytes the database had then, in a
        // single entry.
        byte[] saved = Files.readAllBytes(db.toPath());
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry = in.getNextEntry();
            assertEquals("SalesSystem.db", entry.getName());
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            assertArrayEquals(saved, bytes.toByteArray());
            assertNull(in.getNextEntry());
        }

        // a target that can't be written: the screen says so and stays
        screen.findViewById(R.id.saveDB_btn).performClick();
        create = shadowOf(screen).getNextStartedActivity();
        // The parent folder does not exist, so the file can't be opened for writing.
        File missing = new File(screen.getCacheDir(), "no folder/backup.zip");
        shadowOf(screen).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(missing)));
        Driver.idle();
        assertEquals(screen.getString(R.string.save_error), ShadowToast.getTextOfLatestToast());

        Driver.goods("Added after the backup", "22222222", "1", "2");
        // Snapshot after adding goods, to prove the failed restore writes nothing.
        byte[] current = Files.readAllBytes(db.toPath());
        // a file that is no backup leaves the database as it is
        screen.findViewById(R.id.restoreDB_btn).performClick();
        // The caution dialog is accepted here without checking its text; the text is checked on
        // the second restore.
        Driver.press(AlertDialog.BUTTON_POSITIVE);
        File text = new File(screen.getCacheDir(), "notes.txt");
        // Plain text is not a zip archive, so the restore must reject it.
        Files.write(text.toPath(), "no zip".getBytes());
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(text)));
        Driver.idle();
        assertEquals(screen.getString(R.string.restore_error), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(current, Files.readAllBytes(db.toPath()));
        // A failed restore keeps the screen open.
        assertFalse(screen.isFinishing());

        screen.findViewById(R.id.restoreDB_btn).performClick();
        assertEquals(screen.getString(R.string.restore_caution), dialogMessage());
        Driver.press(AlertDialog.BUTTON_POSITIVE);
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        shadowOf(screen).receiveResult(open, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        Driver.idle();
        // A valid backup replaces the file with the saved bytes, dropping the goods added later,
        // and the screen then finishes.
        assertArrayEquals(saved, Files.readAllBytes(db.toPath()));
        List<Goods> goods = new GoodsRepository(Driver.context()).getAll();
        assertEquals(1, goods.size());
        assertEquals("Kept", goods.get(0).getName());
        assertTrue(screen.isFinishing());
    }
}
