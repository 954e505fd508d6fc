/*
 * Drives one inventory document (type 3) through its editor: stock comes from stored purchase and
 * sale documents, a picked row shows its book quantity and prefills the counted one, and the
 * difference follows each edit of the count. The accounting-data fill then adds the unlisted goods
 * that have stock, and the document is saved, reopened and deleted. After each step the test
 * checks the editor's rows, the document list and the database tables. The unqualified helpers
 * (doc, stock, list, add, pick, type, count, row, open) come from the static import of
 * DocumentsTest.
 */
package com.rallerel.vadim.sales_system;

import static com.rallerel.vadim.sales_system.DocumentsTest.*;
import static com.rallerel.vadim.sales_system.Driver.goodsRow;
import static com.rallerel.vadim.sales_system.Driver.sql;
import static com.rallerel.vadim.sales_system.Driver.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Inventory documents (type 3), book vs counted quantities and the "accounting data" fill. */
@RunWith(RobolectricTestRunner.class)
public class InventoryTest {

    /**
     * Fixes the toolbar to the inventory editor's, so each call only names the menu item.
     */
    private static void menu(Activity editor, int item) {
        Driver.menu(editor, R.id.docToolbarInv, item);
    }

    @Test
    public void inventoryIsCountedFilledSavedReopenedAndDeleted() throws Exception {
        Goods apples = Driver.goods("Apples", "11111116", "1.00", "2.00");
        Goods beans = Driver.goods("Beans", "22222222", "1.00", "2.00");
        Driver.goods("Corn", "33333338", "1.00", "2.00"); // never bought: no stock
        Goods dates = Driver.goods("Dates", "44444440", "1.00", "2.00"); // sold out today
        // Two Dates are bought a day earlier and the same two are sold today, so its balance is
        // zero and picking it later shows book quantity 0.
        doc(1, Driver.today().getTime() - 86_400_000L, "0", goodsRow(dates, "2", "1", "2", "4"));
        doc(2, Driver.today().getTime(), "0", goodsRow(dates, "2", "", "4", "0"));
        // Gives Apples a balance of 5 and Beans a balance of 2; Corn has no document at all, so it
        // has no stock.
        stock(goodsRow(apples, "5", "1", "5", "10"), goodsRow(beans, "2", "1", "2", "4"));

        DocGoodsActivity list = list(3);
        DocInventoryActivityEdit ed = add(list, DocInventoryActivityEdit.class);
        pick(ed, R.id.goodsRowInv, "Apples");
        assertEquals("5", text(ed, R.id.quantityRowInv)); // book quantity
        assertEquals("5", text(ed, R.id.factRow));       // counted, prefilled
        assertEquals("0", text(ed, R.id.diffRowInv));
        // Difference is counted minus book: 3.5 − 5 = −1.5.
        type(ed, R.id.factRow, "3.5");
        assertEquals("-1.5", text(ed, R.id.diffRowInv));
        // done_row commits the edited row into the document's row list, which then holds one row.
        menu(ed, R.id.done_row);
        ListView rows = ed.findViewById(R.id.doc_rows);
        assertEquals(1, count(rows));
        promptAfterDiscardHasNoCancel(ed, R.id.docToolbarInv);
        pick(ed, R.id.goodsRowInv, "Dates");
        assertEquals("0", text(ed, R.id.quantityRowInv));

        // adds every goods with stock that is not listed yet: Beans, not Apples again, not Corn or Dates
        menu(ed, R.id.accounting_data);
        // Apples is already listed and Corn and Dates are at zero, so only Beans is appended,
        // giving two rows.
        assertEquals(2, count(rows));
        int[] cols = {R.id.goodsNameInvRaw, R.id.qntInvRaw, R.id.factInvRaw, R.id.diffInvRaw};
        // A filled row's count starts at 0, not at the book quantity as a picked row's does, so
        // its difference is 0 − 2 = −2.
        assertEquals("Beans|2|0|-2", row(rows, 1, cols));

        type(ed, R.id.editNoteInv, "count");
        menu(ed, R.id.save_doc);
        // Saving an inventory ends the editor with RESULT_FIRST_USER + 1, which the list receives
        // through returnResult.
        assertEquals(Activity.RESULT_FIRST_USER + 1, shadowOf(ed).getResultCode());
        Driver.returnResult(list, ed);
        ListView docs = list.findViewById(R.id.goods_doc_list);
        assertEquals(1, count(docs));
        assertEquals("2", sql("SELECT COUNT(*) FROM docInvRows"));

        // Reopening the stored document shows that the note, the counted value 3.5 and both rows
        // were persisted.
        ed = open(list, 0, DocInventoryActivityEdit.class);
        assertEquals("count", text(ed, R.id.editNoteInv));
        rows = ed.findViewById(R.id.doc_rows);
        assertEquals(2, count(rows));
        assertEquals("Apples|5|3.5|-1.5", row(rows, 0, cols));
        assertEquals("Beans|2|0|-2", row(rows, 1, cols));

        menu(ed, R.id.delete_doc);
        // Deleting asks for confirmation; the positive answer ends the editor with
        // RESULT_CANCELED.
        Driver.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(ed).getResultCode());
        Driver.returnResult(list, ed);
        assertEquals(0, count(docs));
        // Both counts are added, so 0 means the inventory header and all its rows are gone.
        assertEquals("0", sql("SELECT (SELECT COUNT(*) FROM docHeaders WHERE typeDoc = 3)"
                + " + (SELECT COUNT(*) FROM docInvRows)"));
    }
}
