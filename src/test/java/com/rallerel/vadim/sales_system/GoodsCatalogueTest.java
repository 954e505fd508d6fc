/*
 * Robolectric tests of the goods catalogue screen, RefGoodsActivity, and its round trips with the
 * goods editor. They cover the sorted list with its delete mark, narrowing by search text, last
 * digits and scan, pick mode, and purging goods marked deleted. The helpers read the ListView's
 * adapter items, tap rows, type into the dialog shown last and feed ZXing scan results back. Each
 * test first stores goods through Driver.goods, and the ids it checks follow insertion order.
 * Driver.goods stores the selling price through setCode, so getCode is what the list and these
 * checks show as the price.
 */
package com.rallerel.vadim.sales_system;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GoodsCatalogueTest {

    private static final int BAR = R.id.ref_goods_toolbar;

    private static ListView list(Activity a) {
        return a.findViewById(R.id.ref_list);
    }

    /**
     * Reads the adapter's items instead of drawn rows, so no layout pass is needed. A null item is
     * kept as a null name, which lets a check see an empty row added to the list.
     */
    private static List<String> names(Activity a) {
        List<String> names = new ArrayList<>();
        ListView lv = list(a);
        for (int i = 0; i < lv.getCount(); i++) {
            Goods g = (Goods) lv.getItemAtPosition(i);
            names.add(g == null ? null : g.getName());
        }
        return names;
    }

    private static void tap(ListView lv, int position) {
        // Passes no view and the adapter's own id for the position; idling then runs what the
        // click posted, such as starting the editor or finishing in pick mode.
        lv.performItemClick(null, position, lv.getItemIdAtPosition(position));
        Driver.idle();
    }

    /** Types into the number field of the dialog shown last and presses OK. */
    private static void enterDigits(String digits) {
        // android.R.id.custom holds the dialog's custom view, whose first child must be the
        // EditText. Pressing the positive button runs the screen's digit search.
        ViewGroup custom = Driver.dialog().findViewById(android.R.id.custom);
        ((EditText) custom.getChildAt(0)).setText(digits);
        Driver.press(DialogInterface.BUTTON_POSITIVE);
    }

    /** Hands a scanner result with {@code code} back to the screen that started the scan. */
    private static void scanned(Activity a, String code) {
        // The pending startActivityForResult call must carry the ZXing SCAN action. The reply is
        // RESULT_OK with the code under SCAN_RESULT, the extra the screen reads.
        ShadowActivity.IntentForResult scan = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        Driver.idle();
    }

    private static Goods returned(Activity a) {
        // In pick mode the screen finishes with result code 1 and the chosen Goods serialized
        // under "obj".
        assertTrue(a.isFinishing());
        assertEquals(1, shadowOf(a).getResultCode());
        return (Goods) shadowOf(a).getResultIntent().getSerializableExtra("obj");
    }

    private static void storeThree() {
        // In a fresh database these get ids 1 (Milk), 2 (Apple juice) and 3 (Bread). Their selling
        // prices are 2.5, 4 and 1.2.
        Driver.goods("Milk", "40000012", "1", "2.5");
        Driver.goods("Apple juice", "40000029", "3", "4");
        Driver.goods("Bread", "50001239", "0.5", "1.2");
    }

    @Test
    public void listShowsGoodsSortedWithDeleteMark() {
        storeThree();
        // Marks id 3, which is Bread, as deleted.
        new GoodsRepository(Driver.context()).toggleDeleted(new GoodsRepository(Driver.context()).getById(3));
        RefGoodsActivity cat = Driver.start(RefGoodsActivity.class);
        ListView lv = list(cat);
        // Makes the ListView create its row views, so getChildAt returns rows to read.
        shadowOf(lv).populateItems();
        // Rows come sorted by name, so the ids read 2, 3, 1. The refGoodsStock column shows the
        // selling price.
        String[][] expected = {{"2", "Apple juice", "40000029", "4"}, {"3", "Bread", "50001239", "1.2"},
                {"1", "Milk", "40000012", "2.5"}};
        assertEquals(3, lv.getChildCount());
        for (int i = 0; i < 3; i++) {
            View row = lv.getChildAt(i);
            int[] ids = {R.id.refGoodsID, R.id.refGoodstextView, R.id.barcode, R.id.refGoodsStock};
            for (int j = 0; j < 4; j++) assertEquals(expected[i][j], Driver.text(row, ids[j]));
            // Only row 1, Bread, the goods marked deleted, has a drawable in its delete image.
            assertEquals(i == 1, ((ImageView) row.findViewById(R.id.del_image)).getDrawable() != null);
        }
    }

    /** Waits for the list, which the text filter fills on a worker thread, to show {@code rows} ("name price"). */
    private static void shows(Activity a, String... rows) throws InterruptedException {
        List<String> shown = null;
        // Polls up to 500 times, 10 ms apart, for about 5 seconds. Each pass idles the main looper
        // so that filter results posted back from the worker are applied, and it stops once the
        // list matches. The final assert reports the last list seen.
        for (int i = 0; i < 500 && !List.of(rows).equals(shown); i++) {
            Thread.sleep(10);
            Driver.idle();
            shown = new ArrayList<>();
            for (int j = 0; j < list(a).getCount(); j++) {
                Goods g = (Goods) list(a).getItemAtPosition(j);
                shown.add(g.getName() + " " + g.getCode());
            }
        }
        assertEquals(List.of(rows), shown);
    }

    @Test
    public void textFilterScanAndLastDigitsNarrowTheList() throws Exception {
        storeThree();
        RefGoodsActivity cat = Driver.start(RefGoodsActivity.class);
        android.widget.Toolbar bar = cat.findViewById(BAR);
        // The search field is the action view of the toolbar's search item.
        SearchView search = (SearchView) bar.getMenu().findItem(R.id.app_bar_search).getActionView();
        // Setting the query without submitting runs the text filter. "mil" still matches "Milk",
        // whose first letter is upper case.
        search.setQuery("mil", false);
        shows(cat, "Milk 2.5");

        // After the filter, an edited goods shows its new price, with the query and without it.
        tap(list(cat), 0);
        RefGoodsActivityEdit editor = Driver.startNext(cat, RefGoodsActivityEdit.class);
        ((EditText) editor.findViewById(R.id.editSellingPrice)).setText("1.99");
        Driver.menu(editor, R.id.ref_goods_toolbar_save, R.id.save_item);
        Driver.returnResult(cat, editor);
        shows(cat, "Milk 1.99");
        search.setQuery("", false);
        shows(cat, "Apple juice 4", "Bread 1.2", "Milk 1.99");

        // The last-digits and scan searches still narrow the list, and an added goods shows.
        Driver.menu(cat, BAR, R.id.bc4fig_search);
        // "1239" are the last four digits of Bread's barcode 50001239.
        enterDigits("1239");
        shows(cat, "Bread 1.2");
        Driver.menu(cat, BAR, R.id.barcode_search);
        // 40000029 is Apple juice's full barcode. The screen is not in pick mode, so it narrows
        // the list and stays open.
        scanned(cat, "40000029");
        shows(cat, "Apple juice 4");
        assertFalse(cat.isFinishing());
        Driver.menu(cat, BAR, R.id.add_item);
        editor = Driver.startNext(cat, RefGoodsActivityEdit.class);
        ((EditText) editor.findViewById(R.id.editNameRefGoods)).setText("Cheese");
        Driver.menu(editor, R.id.ref_goods_toolbar_save, R.id.save_item);
        Driver.returnResult(cat, editor);
        // The new goods has no price, so it shows with 0 and takes its place in name order.
        shows(cat, "Apple juice 4", "Bread 1.2", "Cheese 0", "Milk 1.99");
    }

    @Test
    public void addItemOpensEditorWhoseResultAddsTheRow() {
        storeThree();
        RefGoodsActivity cat = Driver.start(RefGoodsActivity.class);
        Driver.menu(cat, BAR, R.id.add_item);
        RefGoodsActivityEdit editor = Driver.startNext(cat, RefGoodsActivityEdit.class);
        ((EditText) editor.findViewById(R.id.editNameRefGoods)).setText("Cheese");
        Driver.menu(editor, R.id.ref_goods_toolbar_save, R.id.save_item);
        // Result code 2 is what the editor sets after creating a goods item.
        assertEquals(2, shadowOf(editor).getResultCode());
        Driver.returnResult(cat, editor);
        // The returned goods is appended after the three sorted rows, not sorted in. It gets the
        // next id, 4.
        assertEquals(List.of("Apple juice", "Bread", "Milk", "Cheese"), names(cat));
        assertEquals(4, ((Goods) list(cat).getItemAtPosition(3)).getId());
    }

    @Test
    public void pickModeReturnsTappedScannedOrDigitsMatch() {
        storeThree();
        Intent pick = new Intent(Driver.context(), RefGoodsActivity.class).putExtra("pick", true);
        RefGoodsActivity cat = Driver.start(RefGoodsActivity.class, pick);
        // In pick mode with no search mode stored, opening the screen starts nothing.
        assertNull(shadowOf(cat).getNextStartedActivity());
        // Position 1 in name order is Bread.
        tap(list(cat), 1);
        assertEquals("Bread", returned(cat).getName());

        // With search_mode 1 the pick screen starts a scan as it opens, since no menu is tapped
        // before the result is handed back.
        Driver.prefs().edit().putInt("search_mode", 1).commit();
        cat = Driver.start(RefGoodsActivity.class, pick);
        scanned(cat, "40000012");
        assertEquals("Milk", returned(cat).getName());

        // With search_mode 2 it opens the last-digits dialog at once. "0029" matches only Apple
        // juice (40000029), id 2.
        Driver.prefs().edit().putInt("search_mode", 2).commit();
        cat = Driver.start(RefGoodsActivity.class, pick);
        enterDigits("0029");
        Goods g = returned(cat);
        assertEquals("Apple juice", g.getName());
        assertEquals(2, g.getId());
    }

    @Test
    public void searchesWithSeveralOrNoMatches() {
        storeThree();
        List<String> all = List.of("Apple juice", "Bread", "Milk");
        // Picking by last digits: none shows not_found, several replace the list.
        Driver.prefs().edit().putInt("search_mode", 2).commit();
        Intent pick = new Intent(Driver.context(), RefGoodsActivity.class).putExtra("pick", true);
        RefGoodsActivity cat = Driver.start(RefGoodsActivity.class, pick);
        // No barcode ends in 777: the screen shows the not_found toast, keeps its list and stays
        // open.
        enterDigits("777");
        assertEquals(Driver.context().getString(R.string.not_found), ShadowToast.getTextOfLatestToast());
        assertEquals(all, names(cat));
        assertFalse(cat.isFinishing());
        cat = Driver.start(RefGoodsActivity.class, pick);
        // Both 40000029 and 50001239 end in 9. Two matches replace the list instead of returning a
        // pick.
        enterDigits("9");
        assertFalse(cat.isFinishing());
        assertEquals(List.of("Apple juice", "Bread"), names(cat));

        // Narrowing with no match leaves the list as it was (with no empty row added).
        Driver.prefs().edit().putInt("search_mode", 0).commit();
        cat = Driver.start(RefGoodsActivity.class);
        Driver.menu(cat, BAR, R.id.bc4fig_search);
        enterDigits("777");
        assertEquals(all, names(cat));
        Driver.menu(cat, BAR, R.id.barcode_search);
        scanned(cat, "99999999");
        assertEquals(all, names(cat));
    }

    /** A document of {@code goods} x 1 for 10; an inventory (type 3) keeps its row in docInvRows. */
    private static long doc(int type, long date, Goods goods) {
        // Other types store the goods row through Driver.doc: quantity 1, an empty price and a sum
        // of 10.
        if (type != 3)
            return Driver.doc(type, new Date(date), "10", null, Driver.goodsRow(goods, "1", "", "10", "10")).getNumber();
        // The header is stored without goods rows; the inventory row is then inserted under the
        // returned document id.
        long id = Driver.doc(type, new Date(date), "10", null).getNumber();
        new InvRowStore(Driver.context()).insertRow(new InvRowStore(0, goods, "1", "1", "0"), id);
        return id;
    }

    @Test
    public void deleteMarkedGoodsRemovesUnusedAndListsDocumentsOfUsed() {
        GoodsRepository repo = new GoodsRepository(Driver.context());
        Goods unused = Driver.goods("Apple", "11111111", "1", "2");
        Goods used = Driver.goods("Bread", "22222222", "1", "2");
        Goods kept = Driver.goods("Cheese", "33333333", "1", "2");
        // Apple and Bread are marked deleted, but only Bread gets documents: a purchase (type 1)
        // and an inventory (type 3). Cheese stays unmarked and has its own type 2 document.
        repo.toggleDeleted(unused);
        repo.toggleDeleted(used);
        long purchase = doc(1, 1600000000000L, used);
        doc(2, 1600000100000L, kept);
        long inventory = doc(3, 1600000200000L, used);

        RefGoodsActivity cat = Driver.start(RefGoodsActivity.class);
        // The confirming press removes the marked goods that no document uses, Apple. It keeps
        // Bread, and both the list and the repository then show Bread and Cheese.
        Driver.menu(cat, BAR, R.id.del_item);
        Driver.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("Bread", "Cheese"), names(cat));
        List<String> stored = new ArrayList<>();
        for (Goods g : repo.getAll()) stored.add(g.getName());
        assertEquals(List.of("Bread", "Cheese"), stored);

        // After the purge the catalogue opens a list of the marked goods it could not remove, as
        // plain names.
        ControlDelRefGoodsList goodsList = Driver.startNext(cat, ControlDelRefGoodsList.class);
        ListView gl = goodsList.findViewById(R.id.simpleList);
        assertEquals(1, gl.getCount());
        assertEquals("Bread", gl.getItemAtPosition(0));
        tap(gl, 0);
        ControlDelDocList docList = Driver.startNext(goodsList, ControlDelDocList.class);
        ListView dl = docList.findViewById(R.id.simpleList);
        // Each document line starts with "N <id> ". The first line is the purchase, which has the
        // earliest time.
        assertTrue(((String) dl.getItemAtPosition(0)).startsWith("N " + purchase + " "));
        tap(dl, 0);
        Intent edit = Driver.startNext(docList, DocGoodsActivityEdit.class).getIntent();
        assertEquals(purchase, ((SalesDocument) edit.getSerializableExtra("obj")).getNumber());
        // A goods document opens in DocGoodsActivityEdit with its header under "obj" and its type
        // under "type".
        assertEquals(1, edit.getIntExtra("type", 0));
        // The last line is the inventory, which opens in DocInventoryActivityEdit instead.
        tap(dl, dl.getCount() - 1);
        edit = Driver.startNext(docList, DocInventoryActivityEdit.class).getIntent();
        assertEquals(inventory, ((SalesDocument) edit.getSerializableExtra("obj")).getNumber());
        // Only the two documents that use the goods are listed.
        assertEquals(2, dl.getCount());
    }
}
