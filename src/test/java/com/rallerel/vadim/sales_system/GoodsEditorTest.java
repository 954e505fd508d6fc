/*
 * Robolectric tests of the goods editor, RefGoodsActivityEdit: saving new and changed goods,
 * generating and drawing EAN-8 barcodes, writing the barcode as a PNG, scanning, toggling the
 * delete mark and opening the product report. Results are checked through the Goods the editor
 * returns under "obj", with code 2 for a new item and 1 for a changed one. Stored prices and dates
 * are read back through GoodsRepository, not from the Goods fields. Menu taps go through
 * Driver.menu on the editor's toolbar.
 */
package com.rallerel.vadim.sales_system;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class GoodsEditorTest {

    private static final int BAR = R.id.ref_goods_toolbar_save;
    /**
     * A fixed time given to both price dates, so that the date an edit keeps can be compared
     * exactly.
     */
    private static final long OLD = 1600000000000L;

    private static EditText field(Activity a, int id) {
        return a.findViewById(id);
    }

    private static Goods stored(String name) {
        // Returns the first stored goods with that exact name, or null.
        for (Goods g : new GoodsRepository(Driver.context()).getAll()) if (g.getName().equals(name)) return g;
        return null;
    }

    private static void generate(Activity editor) {
        // The generate button is found by its label text and clicked.
        Driver.find(editor.getWindow().getDecorView(), editor.getString(R.string.generate)).performClick();
    }

    @Test
    public void newItemIsStoredWithBothPricesAndTodaysDates() {
        RefGoodsActivityEdit editor = Driver.start(RefGoodsActivityEdit.class);
        field(editor, R.id.editNameRefGoods).setText("Tea");
        field(editor, R.id.editPurchasePrice).setText("3.2");
        field(editor, R.id.editSellingPrice).setText("4.75");
        field(editor, R.id.barcodeRefGoods).setText("01234565");
        // before and after bracket the save, so both stored dates must fall inside that window.
        long before = System.currentTimeMillis();
        Driver.menu(editor, BAR, R.id.save_item);
        long after = System.currentTimeMillis();

        assertTrue(editor.isFinishing());
        assertEquals(2, shadowOf(editor).getResultCode());
        Goods back = (Goods) shadowOf(editor).getResultIntent().getSerializableExtra("obj");
        Goods g = stored("Tea");
        assertEquals(g.getId(), back.getId());
        GoodsRepository repo = new GoodsRepository(Driver.context());
        // Prices come from the repository's price records, not from the unit and code fields.
        assertEquals("3.2", repo.getPurchasePrice(g));
        assertEquals("4.75", repo.getSellingPrice(g));
        assertEquals("01234565", g.getBarcode());
        for (Date d : new Date[]{repo.getPurchaseDate(g), repo.getSellingDate(g)}) {
            assertTrue(d.getTime() >= before && d.getTime() <= after);
        }
    }

    @Test
    public void editingSellingPriceKeepsPurchaseDateAndReportOpensHistory() {
        GoodsRepository repo = new GoodsRepository(Driver.context());
        Goods g = new Goods();
        g.setName("Salt");
        g.setBarcode("96385074");
        g.setUnit("3");
        g.setCode("7.55");
        g.setStartDate(new Date(OLD));
        g.setEndDate(new Date(OLD));
        // Salt is stored directly with both dates set to OLD, and the editor is opened on the
        // stored copy.
        g.setId(repo.insert(g));
        RefGoodsActivityEdit editor = Driver.start(RefGoodsActivityEdit.class,
                new Intent(Driver.context(), RefGoodsActivityEdit.class).putExtra("obj", stored("Salt")));
        String oldDate = Driver.DF.format(new Date(OLD));
        assertEquals(oldDate, ((TextView) editor.findViewById(R.id.purchase_price_date)).getText().toString());
        assertEquals("3", field(editor, R.id.editPurchasePrice).getText().toString());

        // The report item starts RepBalanceActivity with the goods id under "refID". Only the
        // intent is checked; the report is not started.
        Driver.menu(editor, BAR, R.id.report_product);
        Intent report = shadowOf(editor).getNextStartedActivity();
        assertEquals(RepBalanceActivity.class.getName(), report.getComponent().getClassName());
        assertEquals(g.getId(), report.getLongExtra("refID", -1));

        // Removing the fourth character of "7.55" leaves "7.5".
        field(editor, R.id.editSellingPrice).getText().delete(3, 4); // one backspace at the end
        long before = System.currentTimeMillis();
        Driver.menu(editor, BAR, R.id.save_item);
        // A changed item returns code 1. The purchase price and its date stay as stored, and only
        // the selling date moves to the save time.
        assertEquals(1, shadowOf(editor).getResultCode());
        assertEquals("7.5", repo.getSellingPrice(g));
        assertEquals("3", repo.getPurchasePrice(g));
        assertEquals(OLD, repo.getPurchaseDate(g).getTime());
        assertTrue(repo.getSellingDate(g).getTime() >= before);
    }

    @Test
    public void generateWritesValidEan8AndDrawsIt() throws Exception {
        RefGoodsActivityEdit editor = Driver.start(RefGoodsActivityEdit.class);
        // Every code, across 40 runs, must be "0" plus 7 digits and pass the EAN-8 check. The
        // digits are weighted 3,1,3,1…, and the total must end in 0. For 01234565:
        // 0+1+6+3+12+5+18+5 = 50.
        for (int n = 0; n < 40; n++) {
            generate(editor);
            String code = field(editor, R.id.barcodeRefGoods).getText().toString();
            assertTrue(code, code.matches("0\\d{7}"));
            int sum = 0;
            for (int i = 0; i < 8; i++) sum += (code.charAt(i) - '0') * (i % 2 == 0 ? 3 : 1);
            assertEquals(code, 0, sum % 10);
        }
        // The drawn image reads back as the code in the field.
        Bitmap bmp = ((BitmapDrawable) ((ImageView) editor.findViewById(R.id.barcodeImg)).getDrawable()).getBitmap();
        int[] px = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(px, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bmp.getWidth(), bmp.getHeight(), px)));
        assertEquals(field(editor, R.id.barcodeRefGoods).getText().toString(), new MultiFormatReader().decode(image).getText());
    }

    @Test
    public void saveBarcodeImageNeedsEightDigitsAndWritesPng() throws Exception {
        RefGoodsActivityEdit editor = Driver.start(RefGoodsActivityEdit.class);
        field(editor, R.id.barcodeRefGoods).setText("1234567");
        // Seven digits are refused with the only_8_digits_bc toast, and no picker is started.
        Driver.menu(editor, BAR, R.id.save_barcode);
        assertEquals(editor.getString(R.string.only_8_digits_bc), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(editor).getNextStartedActivity());

        generate(editor);
        String code = field(editor, R.id.barcodeRefGoods).getText().toString();
        // With the write permission granted, the save goes straight to the system's
        // create-document picker, titled with the code plus ".png".
        shadowOf(editor.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Driver.menu(editor, BAR, R.id.save_barcode);
        ShadowActivity.IntentForResult create = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
        assertEquals(code + ".png", create.intent.getStringExtra(Intent.EXTRA_TITLE));

        // A temp file serves as the URI the picker returns. The first 8 bytes written must be the
        // PNG file signature.
        File png = File.createTempFile("barcode", ".png");
        png.deleteOnExit();
        shadowOf(editor).receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        Driver.idle();
        byte[] head = Arrays.copyOf(Files.readAllBytes(png.toPath()), 8);
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, head);

        // the phone is turned while the picker is open: the screen made again has no image to write
        ActivityController<RefGoodsActivityEdit> turned = Robolectric.buildActivity(RefGoodsActivityEdit.class).setup();
        generate(turned.get());
        Driver.menu(turned.get(), BAR, R.id.save_barcode);
        create = shadowOf(turned.get()).getNextStartedActivityForResult();
        turned.recreate();
        shadowOf(turned.get()).receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        Driver.idle();
        assertEquals(editor.getString(R.string.save_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scanFillsBarcodeField() {
        RefGoodsActivityEdit editor = Driver.start(RefGoodsActivityEdit.class);
        // The scan item starts the ZXing SCAN intent, and the SCAN_RESULT code fills the barcode
        // field.
        Driver.menu(editor, BAR, R.id.barcode_scan);
        ShadowActivity.IntentForResult scan = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        shadowOf(editor).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "40000029"));
        Driver.idle();
        assertEquals("40000029", field(editor, R.id.barcodeRefGoods).getText().toString());
    }

    @Test
    public void markDelTogglesTheFlagAndTheCatalogueRow() {
        Driver.goods("Rice", "55123457", "1", "2");
        RefGoodsActivity cat = Driver.start(RefGoodsActivity.class);
        ListView lv = cat.findViewById(R.id.ref_list);
        // Rice is the only goods, at position 0. Pass one marks it (type 1), where the item reads
        // action_mark_del; pass two clears it (type 0), where it reads remove_del_mark.
        for (int type : new int[]{1, 0}) {
            lv.performItemClick(null, 0, 0);
            RefGoodsActivityEdit editor = Driver.startNext(cat, RefGoodsActivityEdit.class);
            android.widget.Toolbar bar = editor.findViewById(BAR);
            assertEquals(editor.getString(type == 1 ? R.string.action_mark_del : R.string.remove_del_mark),
                    bar.getMenu().findItem(R.id.mark_del).getTitle().toString());
            // The toggle finishes the editor with code 1. Returning that to the catalogue updates
            // the row's delete image.
            Driver.menu(editor, BAR, R.id.mark_del);
            assertTrue(editor.isFinishing());
            assertEquals(1, shadowOf(editor).getResultCode());
            assertEquals(type, stored("Rice").getType());
            Driver.returnResult(cat, editor);
            shadowOf(lv).populateItems();
            ImageView del = lv.getChildAt(0).findViewById(R.id.del_image);
            assertEquals(type == 1, del.getDrawable() != null);
        }
    }

    @Test
    public void storedCodeFailingTheChecksumStillOpens() {
        // Saved as typed (nothing checks it), then opened again from the catalogue.
        RefGoodsActivityEdit editor = Driver.start(RefGoodsActivityEdit.class);
        field(editor, R.id.editNameRefGoods).setText("Soap");
        // 12345678 fails the check: 3+2+9+4+15+6+21+8 = 68, which does not end in 0.
        field(editor, R.id.barcodeRefGoods).setText("12345678");
        Driver.menu(editor, BAR, R.id.save_item);
        RefGoodsActivity cat = Driver.start(RefGoodsActivity.class);
        ((ListView) cat.findViewById(R.id.ref_list)).performItemClick(null, 0, 0);
        editor = Driver.startNext(cat, RefGoodsActivityEdit.class);
        assertEquals("12345678", field(editor, R.id.barcodeRefGoods).getText().toString());
    }
}
