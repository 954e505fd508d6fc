/*
 * Tests that check the document stores and editor screens directly. Each test builds its data with
 * DocumentsTest.doc and the Driver helpers. It then reads the data back twice: once as raw columns
 * through Driver.sql and once through the store classes. Editors are started on an already stored
 * document with DocumentsTest.edit. They are then driven through toolbar menus, the date picker
 * and the goods picker, and the database rows and preferences they write are checked.
 */
package com.rallerel.vadim.sales_system;

import static com.rallerel.vadim.sales_system.DocumentsTest.*;
import static com.rallerel.vadim.sales_system.Driver.DF;
import static com.rallerel.vadim.sales_system.Driver.goodsRow;
import static com.rallerel.vadim.sales_system.Driver.sql;
import static com.rallerel.vadim.sales_system.Driver.text;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputFilter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** The rules the document screens rest on: stores, restriction date, quantity 1, input filter, price write-back. */
@RunWith(RobolectricTestRunner.class)
public class DocumentRulesTest {
    /**
     * Millisecond timestamps of two consecutive days. The restriction test puts the limit at the
     * end of JUNE_10, which makes JUNE_11 the first day after it.
     */
    private static final long JUNE_10 = Driver.day(2024, Calendar.JUNE, 10).getTime();
    private static final long JUNE_11 = Driver.day(2024, Calendar.JUNE, 11).getTime();

    /**
     * Gives each document as number:status:sum, separated by spaces, so a whole list compares as
     * one string in the order the store returned it.
     */
    private static String describe(List<SalesDocument> docs) {
        StringBuilder s = new StringBuilder();
        for (SalesDocument d : docs) s.append(d.getNumber()).append(':').append(d.getStatus()).append(':').append(d.getSum()).append(' ');
        return s.toString().trim();
    }

    @Test
    public void headerStoreKeepsSumsByTypeAndListsByRangeOrIds() {
        // Three purchases (type 1) at 1000, 2000 and 3000 ms, plus one header each of types 2, 4
        // and 3.
        SalesDocument p1 = doc(1, 1000, "1.5"), p2 = doc(1, 2000, "2.5"), p3 = doc(1, 3000, "3");
        SalesDocument sale = doc(2, 2000, "4"), rev = doc(4, 1500, "5"), inv = doc(3, 1200, "9");
        String sums = "";
        // ifnull turns a null _sum into "none". The type 3 header is stored without a sum even
        // though it was given "9".
        for (SalesDocument d : Arrays.asList(p1, sale, rev, inv))
            sums += sql("SELECT ifnull(_sum, 'none') FROM docHeaders WHERE id = ?", d.getNumber()) + " ";
        assertEquals("1.5 4 5 none ", sums);

        DocHeaderStore store = new DocHeaderStore(Driver.context());
        // one type, both ends of the range included
        assertEquals(p1.getNumber() + ":0:1.50 " + p2.getNumber() + ":0:2.50",
                describe(store.listHeaders(1, null, 1000, 2000)));
        // by ids: any type, any date, oldest first, type copied into the status
        ArrayList<Integer> ids = new ArrayList<>(Arrays.asList((int) p3.getNumber(), (int) sale.getNumber(), (int) inv.getNumber()));
        // inv (1200 ms), sale (2000) and p3 (3000) come back in date order, and the null sum of
        // inv reads as 0.00.
        assertEquals(inv.getNumber() + ":3:0.00 " + sale.getNumber() + ":2:4.00 " + p3.getNumber() + ":1:3.00",
                describe(store.listHeaders(1, ids, 0, 0)));
    }

    @Test
    public void rowStoresMapColumnsByTypeAndReadThemBack() {
        // Purchase price 2.00 and selling price 3.50, as the editor tests show when they prefill
        // the price field.
        Goods tea = Driver.goods("Tea", "12345670", "2.00", "3.50");
        // revaluation: price 5, quantity 3, row total 13.50
        SalesDocument rev = doc(4, 1000, "13.5", new DocGoodsRow(0, tea, "3", "5", "13.50", "", BigDecimal.ZERO));
        // Quantity 4, price 2.5, row sum 10, and sell-price sum 14 (4 x 3.50).
        SalesDocument pur = doc(1, 1000, "10", goodsRow(tea, "4", "2.5", "10", "14"));
        String cols = "SELECT inOut||'/'||_sum||'/'||sum_sell_price FROM docRows WHERE docID = ?";
        // For type 4 the _sum column holds the unit price 5 and sum_sell_price holds the row total
        // 13.5.
        assertEquals("4/5/13.5", sql(cols, rev.getNumber()));
        // For type 1 the same columns hold the row sum 10 and the sell-price total 14.
        assertEquals("1/10/14.0", sql(cols, pur.getNumber()));

        // Built with a context, DocGoodsRow acts as the row store. listRows takes the document id
        // and its type, and the type decides how the columns map back.
        DocGoodsRow store = new DocGoodsRow(Driver.context());
        DocGoodsRow r = store.listRows(rev.getNumber(), 4).get(0);
        // type 4: _sum is the unit price, sum_sell_price the total, discount (5 x 3 - 13.50) per unit
        assertEquals("Tea 3 5 13.5 0.5 1.50", r.goods.getName() + " " + r.quantity + " " + r.sumOut + " " + r.sum
                + " " + r.discount + " " + r.sellPrice);
        r = store.listRows(pur.getNumber(), 1).get(0);
        // other types: price = sum / quantity, sum_sell_price per unit as the discount
        assertEquals("4 2.5 10 3.5 14.00", r.quantity + " " + r.sumOut + " " + r.sum + " " + r.discount + " " + r.sellPrice);

        InvRowStore inv = new InvRowStore(Driver.context());
        // Rows are stored under document id 9 without a header. Counted quantities 8.5 and 3.3333
        // are written for book quantities 10 and 3.
        inv.insertRows(Arrays.asList(new InvRowStore(0, tea, "10", "8.5", ""), new InvRowStore(0, tea, "3", "3.3333", "")), 9);
        String got = "";
        for (InvRowStore i : inv.listRows(9)) got += i.quantity + " " + i.quantityFact + " " + i.diff + "; ";
        // 3.3333 reads back as 3.333, so diff is 3.333 - 3 = 0.333.
        assertEquals("10 8.5 -1.5; 3 3.333 0.333; ", got); // diff = counted - book, "#.###"
    }

    /**
     * Returns the visibility of done_row, save_doc and delete_doc on the given toolbar as
     * "true/false true/false true/false".
     */
    private static String visible(Activity a, int toolbar) {
        String s = "";
        for (int id : new int[]{R.id.done_row, R.id.save_doc, R.id.delete_doc})
            s += ((Toolbar) a.findViewById(toolbar)).getMenu().findItem(id).isVisible() + " ";
        return s.trim();
    }

    @Test
    public void restrictionDateMakesOlderDocumentsReadOnlyAndBlocksOlderDates() {
        // stored as the settings screen stores it: the last millisecond of the chosen day
        Driver.prefs().edit().putLong("restriction_date", JUNE_10 + 86_399_999L).commit();
        // A JUNE_10 document does not lie after the stored limit, so the goods and inventory
        // editors hide row entry, saving and deleting.
        assertEquals("false false false", visible(edit(DocGoodsActivityEdit.class, doc(1, JUNE_10, "0"), 1), R.id.docToolbar));
        assertEquals("false false false", visible(edit(DocInventoryActivityEdit.class, doc(3, JUNE_10, null), 3), R.id.docToolbarInv));
        assertEquals("true true true", visible(edit(DocInventoryActivityEdit.class, doc(3, JUNE_11, null), 3), R.id.docToolbarInv));
        // A JUNE_11 sale falls after the limit and stays fully editable.
        DocGoodsActivityEdit ed = edit(DocGoodsActivityEdit.class, doc(2, JUNE_11, "0"), 2);
        assertEquals("true true true", visible(ed, R.id.docToolbar));

        // the restriction day itself: refused, the old date stays
        Driver.pickDate(ed, R.id.editDate, 2024, Calendar.JUNE, 10);
        assertEquals(DF.format(new Date(JUNE_11)), text(ed, R.id.editDate));
        // The refusal shows a toast that starts with the set_restrict_date text.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(ed.getString(R.string.set_restrict_date)));
        Driver.pickDate(ed, R.id.editDate, 2024, Calendar.JUNE, 12);
        // June 12, one day after JUNE_11, is accepted and shown.
        assertEquals(DF.format(new Date(JUNE_11 + 86_400_000L)), text(ed, R.id.editDate));
    }

    @Test
    public void decimalInputFilterLimitsDigitsOnEachSideOfThePoint() {
        EditText quantity = new EditText(Driver.context());
        // At most 6 digits before the point and 3 after it.
        quantity.setFilters(new InputFilter[]{new DecimalInputFilter(6, 3)});
        quantity.setText("123456.123");
        assertEquals("123456.123", quantity.getText().toString());
        quantity.setText("123456");
        quantity.append("7"); // a 7th digit before the point
        assertEquals("123456", quantity.getText().toString());
        quantity.setText("1.123");
        quantity.append("4"); // a 4th digit after it
        assertEquals("1.123", quantity.getText().toString());
        // A lone minus sign is accepted, so a negative number can be typed digit by digit.
        quantity.setText("-");
        quantity.append("2.5");
        assertEquals("-2.5", quantity.getText().toString());
        // A letter is rejected and the text keeps its last valid value.
        quantity.append("a");
        assertEquals("-2.5", quantity.getText().toString());

        EditText price = new EditText(Driver.context());
        // With null limits any number of digits passes on either side.
        price.setFilters(new InputFilter[]{new DecimalInputFilter(null, null)});
        price.setText("12345678901.123456");
        assertEquals("12345678901.123456", price.getText().toString());
        price.setText("12a");
        // A set text with a non-digit is dropped as a whole, leaving the field empty.
        assertEquals("", price.getText().toString());
    }

    @Test
    public void existingDocumentStoresEachRowChangeAtOnce() {
        Goods tea = Driver.goods("Tea", "12345670", "2.00", "3.50"); // purchase price dated now
        SalesDocument old = doc(1, JUNE_11, "0");
        // The document already exists (opened with "obj"), so done_row writes the row straight to
        // docRows without save_doc.
        DocGoodsActivityEdit ed = edit(DocGoodsActivityEdit.class, old, 1);
        pick(ed, R.id.goodsRow, "Tea");
        type(ed, R.id.priceRow, "9.99");
        type(ed, R.id.quantRow, "1");
        DocumentsTest.menu(ed, R.id.done_row);
        assertEquals("9.99", sql("SELECT _sum FROM docRows WHERE docID = ?", old.getNumber()));
        // the goods' price is newer than this June 11 document, so it stays
        assertEquals("2.00", new GoodsRepository(Driver.context()).getPurchasePrice(tea));

        SalesDocument count = doc(3, JUNE_11, null);
        DocInventoryActivityEdit inv = edit(DocInventoryActivityEdit.class, count, 3);
        pick(inv, R.id.goodsRowInv, "Tea");
        type(inv, R.id.factRow, "2");
        // The inventory editor uses its own toolbar, so the generic Driver.menu is called with
        // docToolbarInv.
        Driver.menu(inv, R.id.docToolbarInv, R.id.done_row);
        assertEquals("2", sql("SELECT quantity_fact FROM docInvRows WHERE docID = ?", count.getNumber()));

        // removing the row just added removes it from the database too
        ((ListView) ed.findViewById(R.id.doc_rows)).performItemClick(null, 0, 0);
        DocumentsTest.menu(ed, R.id.remove_row);
        Driver.press(DialogInterface.BUTTON_POSITIVE);
        ((ListView) inv.findViewById(R.id.doc_rows)).performItemClick(null, 0, 0);
        Driver.menu(inv, R.id.docToolbarInv, R.id.remove_row);
        Driver.press(DialogInterface.BUTTON_POSITIVE);
        // Both row tables are empty afterwards.
        assertEquals("0 0", sql("SELECT (SELECT COUNT(*) FROM docRows) || ' ' || (SELECT COUNT(*) FROM docInvRows)"));
    }

    @Test
    public void newDocumentBackDatedInThePickerKeepsANewerGoodsPrice() {
        Goods tea = Driver.goods("Tea", "12345670", "2.00", "3.50"); // purchase price dated now
        // No "obj" extra, so this is a new, unsaved document.
        DocGoodsActivityEdit ed = Driver.start(DocGoodsActivityEdit.class,
                new Intent(Driver.context(), DocGoodsActivityEdit.class).putExtra("type", 1));
        // The date picked is older than the goods' purchase price date.
        Driver.pickDate(ed, R.id.editDate, 2024, Calendar.JUNE, 11);
        pick(ed, R.id.goodsRow, "Tea");
        type(ed, R.id.priceRow, "8.88");
        type(ed, R.id.quantRow, "1");
        DocumentsTest.menu(ed, R.id.done_row);
        // Storing a price of 8.88 in this back-dated document leaves the goods' price at 2.00.
        assertEquals("2.00", new GoodsRepository(Driver.context()).getPurchasePrice(tea));
    }
}
