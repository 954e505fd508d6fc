/*
 * Builds a fixed set of goods with purchase and sale documents on nearby days. Each report screen
 * is then driven by setting its date fields and tapping done, and the TableFixHeaders cells are
 * read back as string arrays to check quantities, cost and price sums, totals and markings.
 * exportPdf follows the PDF path: the report starts a document picker and PDFActivity, PDFActivity
 * writes temp_rep.pdf, and the picker's result copies that file to the chosen target. The goods
 * history test walks RepBalanceActivity from per-day balances to one day's documents and on to the
 * document editor. pdfLines decodes each page image of a generated PDF and counts text lines to
 * check pagination.
 */
package com.rallerel.vadim.sales_system;

import static com.rallerel.vadim.sales_system.Driver.DF;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.inqbarna.tablefixheaders.TableFixHeaders;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.zip.Inflater;

import app.grid.ProfitRow;
import app.grid.StockRow;
import app.grid.TurnoverRow;

/** The sales, goods movement, stock and goods history reports, driven through their screens. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    /**
     * Set by fixture so the assertions can use the stored goods' ids and barcode.
     */
    static Goods milk, bread, salt;
    /**
     * Document numbers of the second purchase and the sale, which the goods history lists show as
     * "N <number>".
     */
    static long purchase2, sale;

    static Date day(int d) {
        return Driver.day(2024, Calendar.JANUARY, d);
    }

    /** Stores a document as DocGoodsActivityEdit.saveDocument does, moving the actuality date too. */
    static long doc(int type, Date date, DocGoodsRow... rows) {
        // The stored document's number is returned so tests can match it against list rows.
        long id = Driver.doc(type, date, "0", "", rows).getNumber();
        new AvgCostDatabase(Driver.context()).setActualityBefore(date);
        return id;
    }

    /**
     * The second goodsRow argument is always left empty here; quantity, cost sum and selling-price
     * sum carry the figures.
     */
    static DocGoodsRow row(Goods g, String quantity, String sum, String sellPriceSum) {
        return Driver.goodsRow(g, quantity, "", sum, sellPriceSum);
    }

    /** Milk: 10 bought for 100 (Jan 10), 5 for 80 and 3 sold for 60 (Jan 12). Bread: 2 sold for 20 unbought.
     *  Salt: 1 bought (Jan 11) and sold (Jan 12), so its balance is zero. */
    static void fixture() {
        bread = Driver.goods("Bread", "", "5", "10"); // ids follow the names' order
        milk = Driver.goods("Milk", "4600000000017", "10", "15");
        salt = Driver.goods("Salt", "", "1", "2");
        // Trace for Milk: 10 cost 100, and after the second purchase 15 cost 180, an average of
        // 12, so 3 sold cost 36 and 12 remain; at selling price the 12 are worth 150 + 75 − 60 =
        // 165.
        doc(1, day(10), row(milk, "10", "100", "150"));
        doc(1, day(11), row(salt, "1", "1", "2"));
        purchase2 = doc(1, day(12), row(milk, "5", "80", "75"));
        sale = doc(2, day(12), row(milk, "3", "60", "0"), row(bread, "2", "20", "0"), row(salt, "1", "2", "0"));
    }

    /** Cell texts of the report table: one array per row, the first column first. */
    static List<String[]> table(Activity a, int columns) {
        TableFixHeaders t = a.findViewById(R.id.tablefixheaders);
        // children: body cells row by row, then the first column, the header row and the corner
        int rows = (t.getChildCount() - 1 - columns) / (columns + 1);
        List<String[]> out = new ArrayList<>();
        for (int r = 0; r < rows; r++) {
            String[] cells = new String[columns + 1];
            // The first-column cells follow all body cells, so row r's label is child rows ×
            // columns + r.
            cells[0] = Driver.text(t.getChildAt(rows * columns + r), R.id.tv_text);
            for (int c = 0; c < columns; c++) cells[c + 1] = Driver.text(t.getChildAt(r * columns + c), R.id.tv_text);
            out.add(cells);
        }
        return out;
    }

    static void setDate(Activity a, int field, Date d) {
        ((EditText) a.findViewById(field)).setText(DF.format(d));
    }

    /** rep_pdf: PDFActivity writes temp_rep.pdf, then the document picker's target receives a copy. */
    static void exportPdf(Activity rep, int toolbar, String type) throws Exception {
        // Driver.menu returns true when the toolbar handled the item.
        assertTrue(Driver.menu(rep, toolbar, R.id.rep_pdf));
        // started last, so it comes out first
        Intent pick = shadowOf(rep).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction());
        // Running PDFActivity produces RESULT_OK and leaves temp_rep.pdf in the files directory
        // until the copy.
        PDFActivity pdf = Driver.startNext(rep, PDFActivity.class);
        assertEquals(type, pdf.getIntent().getStringExtra("type"));
        assertEquals(Activity.RESULT_OK, shadowOf(pdf).getResultCode());
        File temp = new File(Driver.context().getFilesDir(), "temp_rep.pdf");
        assertTrue(temp.exists());
        Driver.returnResult(rep, pdf);
        File target = File.createTempFile("report", ".pdf");
        // Delivering the picker's result with a file URI makes the report copy the temporary PDF
        // into that file.
        shadowOf(rep).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        assertFalse(temp.exists()); // removed once copied
        // ISO-8859-1 maps each byte to one character, so the first four characters are the file's
        // header bytes.
        assertEquals("%PDF", new String(Files.readAllBytes(target.toPath()), "ISO-8859-1").substring(0, 4));
    }

    @Test
    public void salesReportShowsCostSalesAndProfitPerGoods() throws Exception {
        fixture();
        RepSalesActivity rep = Driver.start(RepSalesActivity.class);
        setDate(rep, R.id.Date1_rep_sales, day(12));
        setDate(rep, R.id.Date2_rep_sales, day(12));
        assertTrue(Driver.menu(rep, R.id.rep_sales_toolbar, R.id.done));
        List<String[]> t = table(rep, 5);
        assertEquals(4, t.size());
        // Bread was never bought: cost 0, so profit and percentage stay 0
        assertArrayEquals(new String[]{bread.getId() + "  Bread", "2", "0", "20", "0", "0.0%"}, t.get(0));
        // average cost (100 + 80) / 15 = 12, 3 sold cost 36
        assertArrayEquals(new String[]{milk.getId() + "  Milk", "3", "36", "60", "24", "40.0%"}, t.get(1));
        assertArrayEquals(new String[]{salt.getId() + "  Salt", "1", "1", "2", "1", "50.0%"}, t.get(2));
        // Totals add the money columns only: cost 0 + 36 + 1 = 37, sales 20 + 60 + 2 = 82, profit
        // 0 + 24 + 1 = 25.
        assertArrayEquals(new String[]{Driver.context().getString(R.string.total), "", "37", "82", "25", ""}, t.get(3));

        // by last price: cost = purchase price 10 x 3
        assertTrue(Driver.menu(rep, R.id.rep_sales_toolbar, R.id.by_last_price));
        assertArrayEquals(new String[]{milk.getId() + "  Milk", "3", "30", "60", "30", "50.0%"}, table(rep, 5).get(1));
        exportPdf(rep, R.id.rep_sales_toolbar, "SalesReport");
    }

    @Test
    public void goodsReportShowsOpeningInOutAndClosing() throws Exception {
        fixture();
        RepGoodsActivity rep = Driver.start(RepGoodsActivity.class);
        setDate(rep, R.id.Date1_rep_goods, day(12));
        setDate(rep, R.id.Date2_rep_goods, day(12));
        assertTrue(Driver.menu(rep, R.id.rep_goods_toolbar, R.id.done));
        // Twelve columns: opening, in and out, and closing, each as quantity, price and sum.
        List<String[]> t = table(rep, 12);
        assertEquals(4, t.size());
        // opening 10 at 15, in 5 at 15, out 3 at 20 (outside both prices: marked), closing 12 worth 165
        assertArrayEquals(new String[]{milk.getId() + " Milk", "10", "15", "150", "5", "15", "75",
                "3", "20*", "60", "12", "13.75", "165"}, t.get(0));
        // out price 2 equals the opening price and nothing came in: unmarked
        assertArrayEquals(new String[]{salt.getId() + " Salt", "1", "2", "2", "0", "0", "0",
                "1", "2", "2", "0", "0", "0"}, t.get(1));
        // no opening entry: appended with zero openings
        assertArrayEquals(new String[]{bread.getId() + " Bread", "0", "0", "0", "0", "0", "0",
                "2", "10*", "20", "-2", "10", "-20"}, t.get(2));
        // Column totals: opening 150 + 2 = 152, in 75, out 60 + 2 + 20 = 82, closing 165 + 0 − 20
        // = 145.
        assertArrayEquals(new String[]{Driver.context().getString(R.string.total), "", "", "152", "", "", "75",
                "", "", "82", "", "", "145"}, t.get(3));
        exportPdf(rep, R.id.rep_goods_toolbar, "GoodsReport");
    }

    @Test
    public void stockReportListsBalancesAndOpensGoods() throws Exception {
        fixture();
        RepStockActivity rep = Driver.start(RepStockActivity.class);
        setDate(rep, R.id.date_rep_stock, day(12));
        assertTrue(Driver.menu(rep, R.id.rep_stock_toolbar, R.id.done));
        List<String[]> t = table(rep, 3);
        // Salt (balance 0) is skipped; Bread (-2) shows price and sum 0 and is not totalled
        assertEquals(3, t.size());
        assertArrayEquals(new String[]{bread.getId() + " Bread", "-2", "0", "0"}, t.get(0));
        assertArrayEquals(new String[]{milk.getId() + " Milk", "12", "13.75", "165"}, t.get(1));
        assertArrayEquals(new String[]{Driver.context().getString(R.string.total), "", "", "165"}, t.get(2));

        TableFixHeaders table = rep.findViewById(R.id.tablefixheaders);
        // With 3 columns, body child r × 3 + c makes child 3 the first cell of row 1 (Milk) and
        // child 6 the first cell of the total row.
        table.getChildAt(3).performClick(); // Milk's quantity cell
        Intent edit = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RefGoodsActivityEdit.class.getName(), edit.getComponent().getClassName());
        // The click starts the goods editor with the stored goods as the "obj" extra.
        assertEquals(milk.getId(), ((Goods) edit.getSerializableExtra("obj")).getId());
        RefGoodsActivityEdit editor = Driver.start(RefGoodsActivityEdit.class, edit);
        // the editor shows the goods as stored, so saving it keeps name and barcode
        assertEquals("Milk", ((TextView) editor.findViewById(R.id.editNameRefGoods)).getText().toString());
        assertEquals(milk.getBarcode(), ((TextView) editor.findViewById(R.id.barcodeRefGoods)).getText().toString());
        table.getChildAt(6).performClick(); // total row
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        exportPdf(rep, R.id.rep_stock_toolbar, "StockReport");
    }

    /** rep_pdf before any build asks for the dates; a chosen document that cannot be written shows save_error. */
    @Test
    public void pdfBeforeBuildAndUnwritableTarget() throws Exception {
        fixture();
        List<Class<? extends Activity>> screens = Arrays.asList(RepSalesActivity.class, RepGoodsActivity.class, RepStockActivity.class);
        int[] toolbars = {R.id.rep_sales_toolbar, R.id.rep_goods_toolbar, R.id.rep_stock_toolbar};
        for (int i = 0; i < 3; i++) {
            Activity rep = Driver.start(screens.get(i));
            // Before any build, rep_pdf only shows the select_date toast and starts nothing.
            Driver.menu(rep, toolbars[i], R.id.rep_pdf);
            assertEquals(Driver.context().getString(R.string.select_date), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(rep).getNextStartedActivity());
            assertTrue(Driver.menu(rep, toolbars[i], R.id.done));
            assertTrue(Driver.menu(rep, toolbars[i], R.id.rep_pdf));
            Intent pick = shadowOf(rep).getNextStartedActivity();
            Driver.returnResult(rep, Driver.startNext(rep, PDFActivity.class));
            // The target is under a subdirectory the test never creates, so the copy fails,
            // save_error is shown and temp_rep.pdf is kept.
            File target = new File(Driver.context().getFilesDir(), "missing/report.pdf");
            shadowOf(rep).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
            assertEquals(Driver.context().getString(R.string.save_error), ShadowToast.getTextOfLatestToast());
            assertTrue(new File(Driver.context().getFilesDir(), "temp_rep.pdf").exists());
        }
    }

    @Test
    public void goodsHistoryByDayThenDocumentsOfDay() {
        fixture();
        // refID selects Milk; each row is date, in, out and running balance, so 10 − 0 = 10 and
        // then 10 + 5 − 3 = 12.
        RepBalanceActivity byDay = Driver.start(RepBalanceActivity.class,
                new Intent(Driver.context(), RepBalanceActivity.class).putExtra("refID", milk.getId()));
        ListView list = byDay.findViewById(R.id.rep_balance_list);
        assertEquals(2, list.getAdapter().getCount());
        assertArrayEquals(new String[]{DF.format(day(10)), "10", "0", "10"}, rowTexts(list, 0, 4));
        assertArrayEquals(new String[]{DF.format(day(12)), "5", "3", "12"}, rowTexts(list, 1, 4));

        // Clicking a day passes its formatted date as "stringDate", and the screen it opens hides
        // rep_bal and lists that day's documents with their in and out quantities.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent next = shadowOf(byDay).peekNextStartedActivity();
        assertEquals(DF.format(day(12)), next.getStringExtra("stringDate"));
        RepBalanceActivity ofDay = Driver.startNext(byDay, RepBalanceActivity.class);
        assertEquals(View.INVISIBLE, ofDay.findViewById(R.id.rep_bal).getVisibility());
        list = ofDay.findViewById(R.id.rep_balance_list);
        assertEquals(2, list.getAdapter().getCount());
        assertArrayEquals(new String[]{"N " + purchase2, "5", "0"}, rowTexts(list, 0, 3));
        assertArrayEquals(new String[]{"N " + sale, "0", "3"}, rowTexts(list, 1, 3));

        // Clicking the sale opens the document editor with type 2, fromBalRep set and the sale as
        // "obj".
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent open = shadowOf(ofDay).peekNextStartedActivity();
        assertEquals(2, open.getIntExtra("type", 0));
        assertTrue(open.getBooleanExtra("fromBalRep", false));
        assertEquals(sale, ((SalesDocument) open.getSerializableExtra("obj")).getNumber());
        assertFalse(Driver.startNext(ofDay, DocGoodsActivityEdit.class).isFinishing());
    }

    /** Text lines in the name column of each page after the first of the PDF that PDFActivity writes. */
    static List<Integer> pdfLines(String type, ArrayList<?> rows) throws Exception {
        // The rows go in as the "obj" extra, and the date extras are placeholders for the page
        // header.
        Driver.start(PDFActivity.class, new Intent(Driver.context(), PDFActivity.class)
                .putExtra("obj", rows).putExtra("type", type).putExtra("date1", "d1").putExtra("date2", "d2"));
        byte[] pdf = Files.readAllBytes(new File(Driver.context().getFilesDir(), "temp_rep.pdf").toPath());
        String s = new String(pdf, "ISO-8859-1");
        List<Integer> lines = new ArrayList<>();
        // each page is one deflated RGB image at 2 pixels a point
        for (int at = s.indexOf("/Subtype /Image"); at >= 0; at = s.indexOf("/Subtype /Image", at + 1)) {
            String[] f = s.substring(at, s.indexOf(">>", at)).split(" ");
            int w = Integer.parseInt(f[3]), h = Integer.parseInt(f[5]);
            Inflater inflater = new Inflater();
            // Image data starts right after "stream\n", seven characters past its position, and
            // inflates to 3 bytes per pixel.
            inflater.setInput(pdf, s.indexOf("stream\n", at) + 7, Integer.parseInt(f[f.length - 1]));
            byte[] rgb = new byte[w * h * 3];
            inflater.inflate(rgb);
            int count = 0;
            boolean inked = false;
            for (int y = 0; y < h; y++) {
                boolean ink = false;
                // A pixel row is inked when any red byte between x 80 and 479 is below 128, and
                // each switch from blank to inked counts as one text line.
                for (int x = 80; x < 480 && !ink; x++) ink = (rgb[(y * w + x) * 3] & 0xff) < 128;
                if (ink && !inked) count++;
                inked = ink;
            }
            lines.add(count);
        }
        // The first page is dropped, so the list holds the line counts of later pages only.
        return lines.subList(1, lines.size());
    }

    @Test
    public void pdfPagesDoNotRepeatRows() throws Exception {
        ArrayList<StockRow> sales = new ArrayList<>();
        ArrayList<ProfitRow> stock = new ArrayList<>();
        ArrayList<TurnoverRow> goods = new ArrayList<>();
        for (int i = 0; i < 80; i++) {
            sales.add(new StockRow(i + " G", "1", "1", "1", "0", "0%"));
            stock.add(new ProfitRow(i + " G", "1", "1", "1"));
            goods.add(new TurnoverRow(i + " G", "1", "1", "1", "1", "1", "1", "1", "1", "1", "1", "1", "1"));
        }
        // page 1 holds rows 0-34 (goods report: 0-22), each later page the next 38 (25) rows
        assertEquals(Arrays.asList(38, 7), pdfLines("SalesReport", sales));
        assertEquals(Arrays.asList(38, 7), pdfLines("StockReport", stock));
        assertEquals(Arrays.asList(25, 25, 7), pdfLines("GoodsReport", goods));
    }

    static String[] rowTexts(ListView list, int pos, int n) {
        // Builds a fresh view for the position and reads the first n of the four fixed fields.
        View v = list.getAdapter().getView(pos, null, list);
        int[] ids = {R.id.item_balance_rep, R.id.quant_balance_rep, R.id.sum_balance_rep, R.id.balance_balance_rep};
        String[] out = new String[n];
        for (int i = 0; i < n; i++) out[i] = ((TextView) v.findViewById(ids[i])).getText().toString();
        return out;
    }
}
