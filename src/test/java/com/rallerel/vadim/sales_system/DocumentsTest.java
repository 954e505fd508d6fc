/*
 * Robolectric tests that drive the goods document screens end to end. The list screen
 * (DocGoodsActivity) is opened with a document type: 1 purchase, 2 sale, 4 revaluation. The editor
 * is reached from the list's add item or by clicking a listed document. Goods are chosen in
 * RefGoodsActivity opened in pick mode, fields are typed and toolbar items pressed. Results travel
 * back through Driver.returnResult, so the editor's result code decides how the list refreshes.
 * The static helpers at the top are also imported by DocumentRulesTest to set up documents and
 * drive editors.
 */
package com.rallerel.vadim.sales_system;

import static com.rallerel.vadim.sales_system.Driver.DF;
import static com.rallerel.vadim.sales_system.Driver.goodsRow;
import static com.rallerel.vadim.sales_system.Driver.sql;
import static com.rallerel.vadim.sales_system.Driver.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** Purchase, sales and revaluation documents, and the PDF export of documents. */
@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {

    // ---- helpers shared with InventoryTest and DocumentRulesTest ----
    static DocGoodsActivity list(int type) {
        // Starts the document list for one type, passed as the "type" extra.
        return Driver.start(DocGoodsActivity.class,
                new Intent(Driver.context(), DocGoodsActivity.class).putExtra("type", type));
    }

    static <T extends Activity> T add(DocGoodsActivity list, Class<T> editor) {
        // Presses add_item on the list toolbar and returns the editor activity that the press
        // started.
        Driver.menu(list, R.id.goods_doc_toolbar, R.id.add_item);
        return Driver.startNext(list, editor);
    }

    /** Opens the document at {@code pos} of the list. */
    static <T extends Activity> T open(DocGoodsActivity list, int pos, Class<T> editor) {
        ListView docs = list.findViewById(R.id.goods_doc_list);
        // The click starts the editor, and startNext picks that started activity up.
        docs.performItemClick(null, pos, 0);
        return Driver.startNext(list, editor);
    }

    static <T extends Activity> T edit(Class<T> editor, SalesDocument doc, int type) {
        // Opens an editor on a stored document without going through the list. The document goes
        // in "obj" and its type in "type".
        return Driver.start(editor, new Intent(Driver.context(), editor).putExtra("obj", doc).putExtra("type", type));
    }

    /** Taps the goods field, picks {@code name} in the catalogue opened in pick mode and hands it back. */
    static void pick(Activity editor, int field, String name) {
        // Clicking the goods field starts the catalogue, which must carry pick=true.
        editor.findViewById(field).performClick();
        RefGoodsActivity ref = Driver.startNext(editor, RefGoodsActivity.class);
        assertTrue(ref.getIntent().getBooleanExtra("pick", false));
        ListView goods = ref.findViewById(R.id.ref_list);
        int pos = 0;
        while (!name.equals(((Goods) goods.getAdapter().getItem(pos)).getName())) pos++;
        goods.performItemClick(null, pos, 0);
        // A pick finishes the catalogue with result code 1, which returnResult then delivers to
        // the editor.
        assertEquals(1, shadowOf(ref).getResultCode());
        Driver.returnResult(editor, ref);
    }

    static void type(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    static int count(ListView list) {
        return list.getAdapter().getCount();
    }

    /** Texts of the views {@code ids} of row {@code pos} as the list's adapter draws it. */
    static String row(ListView list, int pos, int... ids) {
        // A null convertView makes the adapter inflate a fresh row view, which the texts are then
        // read from and joined with "|".
        View v = list.getAdapter().getView(pos, null, list);
        StringBuilder s = new StringBuilder();
        for (int id : ids) s.append(s.length() > 0 ? "|" : "").append(text(v, id));
        return s.toString();
    }

    /** Driver.doc with the date in milliseconds and the note "note <type>". */
    static SalesDocument doc(int type, long date, String sum, DocGoodsRow... rows) {
        return Driver.doc(type, new Date(date), sum, "note " + type, rows);
    }

    /** Stores a purchase dated today and recalculates average costs, so the goods have stock. */
    static void stock(DocGoodsRow... rows) throws Exception {
        doc(1, Driver.today().getTime(), "0", rows);
        // Recalculates from the epoch up to now, with both ends formatted by DF, so that the
        // purchase just stored counts toward stock.
        new AvgCostDatabase(Driver.context()).recalculateAvgCost(DF.format(new Date(0)), DF.format(new Date()), false);
    }

    static void menu(Activity editor, int item) {
        // Goods editors keep their items on docToolbar. The inventory editor's docToolbarInv is
        // reached through Driver.menu directly.
        Driver.menu(editor, R.id.docToolbar, item);
    }

    /** The discard prompt, dismissed, leaves no Cancel (close unsaved) on the next prompt. */
    static void promptAfterDiscardHasNoCancel(Activity ed, int toolbar) {
        // close_doc on the editor raises the discard prompt, and cancelling dismisses it.
        Driver.menu(ed, toolbar, R.id.close_doc);
        Driver.dialog().cancel();
        // done_row with no goods chosen raises another prompt. After the discard prompt that
        // prompt must not offer the negative button.
        Driver.menu(ed, toolbar, R.id.done_row); // no goods chosen
        assertEquals(View.GONE, Driver.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        Driver.press(DialogInterface.BUTTON_POSITIVE);
        // The positive button only closes the prompt, and the editor stays open.
        assertFalse(ed.isFinishing());
    }

    // ---- the documents ----

    @Test
    public void purchaseDocumentIsAddedSavedReopenedEditedAndDeleted() throws Exception {
        Goods tea = Driver.goods("Tea", "12345670", "2.00", "3.50");
        DocGoodsActivity list = list(1);
        // Both ends of the date range start at today.
        assertEquals(DF.format(new Date()), text(list, R.id.Date1_goods_doc));
        assertEquals(DF.format(new Date()), text(list, R.id.Date2_goods_doc));
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // Moving the start to yesterday keeps today inside the range.
        Driver.pickDate(list, R.id.Date1_goods_doc, yesterday.get(Calendar.YEAR),
                yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        DocGoodsActivityEdit ed = add(list, DocGoodsActivityEdit.class);
        pick(ed, R.id.goodsRow, "Tea");
        assertEquals("Tea", text(ed, R.id.goodsRow));
        assertEquals("2.00", text(ed, R.id.priceRow)); // purchase price
        type(ed, R.id.priceRow, "2.50");
        type(ed, R.id.quantRow, "4");
        // 4 x 2.50 = 10.00
        assertEquals("10.00", text(ed, R.id.sumRow));
        menu(ed, R.id.done_row);
        assertEquals("10(14)", text(ed, R.id.SumDocText)); // sum(sell-price sum 4 x 3.50)
        promptAfterDiscardHasNoCancel(ed, R.id.docToolbar);
        type(ed, R.id.editNote, "first");
        menu(ed, R.id.save_doc);
        // Saving finishes the editor with result code 2, and handing it to the list makes the list
        // reload.
        assertEquals(2, shadowOf(ed).getResultCode());
        Driver.returnResult(list, ed);

        // the changed price and its date are written back to the goods
        GoodsRepository repo = new GoodsRepository(Driver.context());
        assertEquals("2.50", repo.getPurchasePrice(tea));
        // The purchase date written back is not before today.
        assertFalse(repo.getPurchaseDate(tea).getTime() < Driver.today().getTime());

        ListView docs = list.findViewById(R.id.goods_doc_list);
        assertEquals(1, count(docs));
        long id = Long.parseLong(sql("SELECT id FROM docHeaders"));
        // A list entry shows the number, date and sum separated by three spaces.
        assertEquals("N " + id + "   " + DF.format(new Date()) + "   10.00",
                ((TextView) docs.getAdapter().getView(0, null, docs)).getText().toString());

        ed = open(list, 0, DocGoodsActivityEdit.class);
        assertEquals("first", text(ed, R.id.editNote));
        ListView rows = ed.findViewById(R.id.doc_rows);
        assertEquals(1, count(rows));
        // Price 2.5 with the per-unit selling value 3.5 (14 / 4) in brackets.
        assertEquals("Tea|4|2.5(3.5)|10",
                row(rows, 0, R.id.doc_row_goods, R.id.doc_row_quant, R.id.doc_row_price, R.id.doc_row_sum));

        // Selecting the row and pressing edit_doc_row loads it into the entry fields.
        rows.performItemClick(null, 0, 0);
        menu(ed, R.id.edit_doc_row);
        assertEquals("2.5", text(ed, R.id.priceRow));
        type(ed, R.id.quantRow, "6");
        type(ed, R.id.priceRow, "2.60");
        menu(ed, R.id.done_row);
        // 6 x 2.60 = 15.6, and the selling value 6 x 3.50 = 21.
        assertEquals("15.6(21)", text(ed, R.id.SumDocText));
        // The row is updated in place in the saved document.
        assertEquals("6/15.6/21.0", sql("SELECT quantity||'/'||_sum||'/'||sum_sell_price FROM docRows"));
        assertEquals("2.60", repo.getPurchasePrice(tea)); // the saved document's edit is written back too

        menu(ed, R.id.delete_doc);
        Driver.press(DialogInterface.BUTTON_POSITIVE);
        // Deleting finishes with result code 0, and the list then shows nothing.
        assertEquals(0, shadowOf(ed).getResultCode());
        Driver.returnResult(list, ed);
        assertEquals(0, count(docs));
        // Both the header and its rows are gone.
        assertEquals("0", sql("SELECT (SELECT COUNT(*) FROM docHeaders) + (SELECT COUNT(*) FROM docRows)"));
    }

    @Test
    public void salesDocumentShowsChangeAndIsSavedAndReopened() throws Exception {
        Driver.goods("Milk", "12345670", "1.00", "3.50");
        DocGoodsActivity list = list(2);
        DocGoodsActivityEdit ed = add(list, DocGoodsActivityEdit.class);
        pick(ed, R.id.goodsRow, "Milk");
        assertEquals("3.50", text(ed, R.id.priceRow)); // selling price
        type(ed, R.id.quantRow, "3");
        assertEquals("10.50", text(ed, R.id.sumRow));
        menu(ed, R.id.done_row);
        // The sales total has no bracketed selling value.
        assertEquals("10.5", text(ed, R.id.SumDocText));

        String change = ed.getString(R.string.change) + ": ";
        type(ed, R.id.gottenMoney, "20");
        // change = money received - document sum: 20 - 10.5 = 9.50.
        assertEquals(change + "9.50", text(ed, R.id.change));
        type(ed, R.id.gottenMoney, "5"); // a short payment shows a negative change
        assertEquals(change + "-5.50", text(ed, R.id.change));

        type(ed, R.id.editNote, "sold");
        menu(ed, R.id.save_doc);
        assertEquals(2, shadowOf(ed).getResultCode());
        Driver.returnResult(list, ed);
        ListView docs = list.findViewById(R.id.goods_doc_list);
        assertEquals(1, count(docs));
        // The sale's header stores the document sum 10.5.
        assertEquals("10.5", sql("SELECT _sum FROM docHeaders WHERE typeDoc = 2"));

        ed = open(list, 0, DocGoodsActivityEdit.class);
        assertEquals("sold", text(ed, R.id.editNote));
        ListView rows = ed.findViewById(R.id.doc_rows);
        assertEquals("Milk|3|3.5|10.5",
                row(rows, 0, R.id.doc_row_goods, R.id.doc_row_quant, R.id.doc_row_price, R.id.doc_row_sum));
        rows.performItemClick(null, 0, 0);
        menu(ed, R.id.edit_doc_row);
        type(ed, R.id.quantRow, "2");
        menu(ed, R.id.done_row);
        // 2 x 3.5 = 7.
        assertEquals("7", text(ed, R.id.SumDocText));
        assertEquals("2/7", sql("SELECT quantity||'/'||_sum FROM docRows"));
    }

    @Test
    public void revaluationPreloadsStockAndStoresPriceAndDifference() throws Exception {
        Goods tea = Driver.goods("Tea", "12345670", "2.00", "3.50");
        Driver.goods("Corn", "23456781", "3.00", "4.50");
        // Stores and posts a purchase of 5 Tea dated today, giving a stock balance of 5.
        stock(goodsRow(tea, "5", "2", "10", "17.50"));

        DocGoodsActivity list = list(4);
        DocGoodsActivityEdit ed = add(list, DocGoodsActivityEdit.class);
        pick(ed, R.id.goodsRow, "Tea");
        assertEquals("5", text(ed, R.id.quantRow)); // the stock balance
        type(ed, R.id.priceRow, "4.00");
        assertEquals("2.50", text(ed, R.id.sumRow)); // 5 x (4.00 - 3.50)
        menu(ed, R.id.done_row);
        // The difference total 2.5 and the old value 5 x 3.50 = 17.5 in brackets.
        assertEquals("2.5(17.5)", text(ed, R.id.SumDocText));
        type(ed, R.id.editNote, "reval");
        menu(ed, R.id.save_doc);
        assertEquals(2, shadowOf(ed).getResultCode());
        Driver.returnResult(list, ed);
        // Saving writes the new price back as the goods' selling price.
        assertEquals("4.00", new GoodsRepository(Driver.context()).getSellingPrice(tea));
        // the stored row holds the new price and the row total
        assertEquals("4/2.5", sql("SELECT _sum||'/'||sum_sell_price FROM docRows WHERE inOut = 4"));

        ListView docs = list.findViewById(R.id.goods_doc_list);
        assertEquals(1, count(docs));
        ed = open(list, 0, DocGoodsActivityEdit.class);
        assertEquals("reval", text(ed, R.id.editNote));
        ListView rows = ed.findViewById(R.id.doc_rows);
        // New price 4 with the old price 3.5 in brackets, and the difference 2.5.
        assertEquals("Tea|5|4(3.5)|2.5", row(rows, 0,
                R.id.doc_row_goods, R.id.doc_row_quant, R.id.doc_row_price, R.id.doc_row_sum));

        // In the saved revaluation, an edited row counts from its own old price and a new row from
        // the goods' selling price; both are stored so, and the edited price is written back.
        rows.performItemClick(null, 0, 0);
        menu(ed, R.id.edit_doc_row);
        type(ed, R.id.priceRow, "4.20");
        // Counted from the row's own old price 3.50, not from the 4.00 now on the goods.
        assertEquals("3.50", text(ed, R.id.sumRow)); // 5 x (4.20 - 3.50)
        menu(ed, R.id.done_row);
        assertEquals("Tea|5|4.20(3.5)|3.50", row(rows, 0,
                R.id.doc_row_goods, R.id.doc_row_quant, R.id.doc_row_price, R.id.doc_row_sum));
        // The new row prefills from the goods, so its difference counts from Corn's 4.50.
        pick(ed, R.id.goodsRow, "Corn");
        type(ed, R.id.quantRow, "5");
        type(ed, R.id.priceRow, "5.00");
        assertEquals("2.50", text(ed, R.id.sumRow)); // 5 x (5.00 - 4.50)
        menu(ed, R.id.done_row);
        // Both rows are stored as new price / difference.
        assertEquals("4.2/3.5 5/2.5", sql("SELECT group_concat(_sum||'/'||sum_sell_price, ' ') FROM docRows WHERE inOut = 4"));
        assertEquals("4.20", new GoodsRepository(Driver.context()).getSellingPrice(tea));
        // Reopening from the list reads the stored rows back.
        rows = open(list, 0, DocGoodsActivityEdit.class).findViewById(R.id.doc_rows);
        assertEquals("Tea|5|4.2(3.5)|3.5", row(rows, 0,
                R.id.doc_row_goods, R.id.doc_row_quant, R.id.doc_row_price, R.id.doc_row_sum));
        assertEquals("Corn|5|5(4.5)|2.5", row(rows, 1,
                R.id.doc_row_goods, R.id.doc_row_quant, R.id.doc_row_price, R.id.doc_row_sum));
    }

    @Test
    public void pdfOfPurchaseRevaluationAndInventoryIsWrittenAndCopied() throws Exception {
        Goods tea = Driver.goods("Tea", "12345670", "2.00", "3.50");
        DocGoodsActivityEdit fresh = Driver.start(DocGoodsActivityEdit.class,
                new Intent(Driver.context(), DocGoodsActivityEdit.class).putExtra("type", 1));
        // A new document that has not been saved cannot be exported: a toast appears and nothing
        // is started.
        menu(fresh, R.id.doc_pdf);
        assertEquals(fresh.getString(R.string.save_doc_first), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(fresh).getNextStartedActivity());

        long day = Driver.today().getTime();
        // Each row of the invoice and the revaluation prints the goods' selling price before its name.
        DocGoodsActivityEdit purchase = edit(DocGoodsActivityEdit.class, doc(1, day, "10", goodsRow(tea, "4", "2.5", "10", "14")), 1);
        List<?> rows = exportPdf(purchase, R.id.docToolbar);
        assertEquals("3.50", ((DocGoodsRow) rows.get(0)).goods.getCode());
        // the picker answers when no PDF was written (storage permission refused on the PDF screen)
        menu(purchase, R.id.doc_pdf);
        // Only the picker's result is delivered, without running the PDF screen, and the editor
        // reports save_error.
        Intent create = shadowOf(purchase).getNextStartedActivity();
        shadowOf(purchase).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(File.createTempFile("doc", ".pdf"))));
        Driver.idle();
        assertEquals(purchase.getString(R.string.save_error), ShadowToast.getTextOfLatestToast());
        rows = exportPdf(edit(DocGoodsActivityEdit.class, doc(4, day, "2.5", goodsRow(tea, "5", "4", "2.5", "0")), 4),
                R.id.docToolbar);
        assertEquals("3.50", ((DocGoodsRow) rows.get(0)).goods.getCode());
        SalesDocument inv = doc(3, day, null);
        // The inventory rows are stored under the header's number so the inventory editor lists
        // them.
        new InvRowStore(Driver.context()).insertRows(
                new ArrayList<>(Arrays.asList(new InvRowStore(0, tea, "5", "3", "-2"))), inv.getNumber());
        exportPdf(edit(DocInventoryActivityEdit.class, inv, 3), R.id.docToolbarInv);
    }

    /** Exports the editor's PDF and returns the rows that it printed. */
    private static List<?> exportPdf(Activity editor, int toolbar) throws Exception {
        // The PDF item starts two activities: the PDF screen and the document picker.
        Driver.menu(editor, toolbar, R.id.doc_pdf);
        // started last, so handed out first and, as on a device, answering first: the picker for where the PDF goes
        Intent create = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("application/pdf", create.getType());
        // The PDF screen runs and must finish with RESULT_OK.
        PDFActivity pdf = Driver.startNext(editor, PDFActivity.class);
        assertEquals(Activity.RESULT_OK, shadowOf(pdf).getResultCode());
        // The PDF screen writes temp_rep.pdf into the app's files directory, and it must begin
        // with the "%PDF" signature.
        File made = new File(Driver.context().getFilesDir(), "temp_rep.pdf");
        byte[] bytes = Files.readAllBytes(made.toPath());
        assertEquals("%PDF", new String(bytes, 0, 4, "US-ASCII"));
        File target = File.createTempFile("doc", ".pdf");
        target.deleteOnExit();
        // Hands the picker's chosen file back to the editor, and idle lets the copy run.
        shadowOf(editor).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        Driver.idle();
        Driver.returnResult(editor, pdf);
        // The chosen file holds exactly the bytes of the written PDF.
        assertArrayEquals(bytes, Files.readAllBytes(target.toPath()));
        // The printed rows are the serializable "obj" extra that the PDF screen was started with.
        return (List<?>) pdf.getIntent().getSerializableExtra("obj");
    }
}
