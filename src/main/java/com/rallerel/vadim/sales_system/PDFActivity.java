/*
 * Renders a report list passed in the launching Intent into a multi-page PDF, saves it in the
 * app's internal files directory and returns its path as the activity result. onCreate goes
 * straight to finishWithSavedFile, or below Android 13 first asks for storage permissions.
 * setupReport reads the type, the row list and the titles from the Intent and calls one measure
 * method, which opens each PDF page and has the PageView draw onto its canvas. PageView.onDraw
 * dispatches on reportType to a draw method that paints the current row range and also advances
 * the shared pageStartRow and pageEndRow fields, so pages must be drawn once each and in order.
 * writeDocumentToFile then saves and closes the document.
 */
package com.rallerel.vadim.sales_system;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.pdf.PrintedPdfDocument;
import android.text.TextPaint;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.List;

import app.grid.ProfitRow;
import app.grid.StockRow;
import app.grid.TurnoverRow;

public class PDFActivity extends AppCompatActivity {
    private Context appContext;
    private PdfDocument pdfDocument;
    private PageView pageView;
    private List<StockRow> salesRows;
    private List<ProfitRow> stockReportRows;
    private List<TurnoverRow> goodsReportRows;
    private List<DocGoodsRow> invoiceRows;
    private List<InvRowStore> inventoryRows;
    private String reportTitle;
    private String reportType;
    private String date1;
    private String date2;
    /**
     * Inclusive row range for the page about to be drawn; the measure methods set the first page's
     * range and each draw method moves it on to the next page.
     */
    private int pageStartRow;
    private int pageEndRow;
    /**
     * Row count for the list-style reports (StockReport, Inventory, Invoice, Revaluation);
     * GoodsReport and SalesReport use their own list sizes instead.
     */
    private int rowCount;
    private int pageNumber;
    /**
     * Running sum of Inventory row amounts, reset in measureListReportPages and added to as each
     * page draws, so it is complete only once the last page draws.
     */
    private BigDecimal inventoryTotal;
    /**
     * Text printed after the last row: the Intent's "total" extra for Invoice and Revaluation,
     * overwritten from inventoryTotal for Inventory.
     */
    private String totalText;
    private DecimalFormat df;
    private PdfDocument.PageInfo pageInfo;
    /**
     * Folder that holds temp_rep.pdf, also used to build the returned path.
     */
    private File dir;
    /**
     * View used only as a drawing target: the measure methods call draw with each PDF page's
     * canvas, which reaches onDraw and so the page painter chosen by reportType.
     */
    public class PageView extends View {
        TextPaint paint;
        public PageView(Context context){
            super(context);
            initPaint();
        }

        /**
         * Black, anti-aliased text at size 10; the same paint also draws the header rules.
         */
        private void initPaint() {
            paint = new TextPaint();
            paint.setAntiAlias(true);
            paint.setTextSize(10);
            paint.setColor(Color.BLACK);
        }

        /**
         * Rebuilds the paint before each page so every page starts with the same settings.
         */
        void refreshPaint(){
            initPaint();
            invalidate();
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            try {
                // An unknown type draws nothing; a null type throws here and is caught below,
                // leaving the page blank.
                switch (reportType){
                    case "Invoice":
                    case "Revaluation":
                    case "Inventory":
                    case "StockReport":
                        drawListReportPage(canvas, this.paint);
                        break;
                    case "GoodsReport":
                        drawGoodsReportPage(canvas, this.paint);
                        break;
                    case "SalesReport":
                        drawSalesReportPage(canvas, this.paint);
                        break;
                    default:
                }
            } catch (Exception ignored){
                ignored.printStackTrace();
            }
        }
    }

    /**
     * Paints one landscape page of the turnover report. The first page (pageStartRow 0) carries
     * the title and a two-line header of opening balance, in, out and closing balance, each split
     * into quantity, price and sum, and its rows start at y=120; later pages start rows at y=40.
     * Each row prints 13 entries of TurnoverRow.values at x positions matching the header, 20
     * units apart vertically.
     */
    private void drawGoodsReportPage(Canvas canvas, TextPaint paint){
        int y;

        if (pageStartRow == 0) {
            canvas.drawText(reportTitle, 100, 40, paint);
            canvas.drawText(appContext.getString(R.string.balance) + " " + date1, 260, 70, paint);
            canvas.drawText(appContext.getString(R.string.in), 440, 70, paint);
            canvas.drawText(appContext.getString(R.string.out), 580, 70, paint);
            canvas.drawText(appContext.getString(R.string.balance) + " " + date2, 680, 70, paint);
            canvas.drawText(appContext.getString(R.string.refGoodsName), 40, 90, paint);
            canvas.drawText(appContext.getString(R.string.quantity), 260, 90, paint);
            canvas.drawText(appContext.getString(R.string.price), 300, 90, paint);
            canvas.drawText(appContext.getString(R.string.sum_full), 350, 90, paint);
            canvas.drawText(appContext.getString(R.string.quantity), 400, 90, paint);
            canvas.drawText(appContext.getString(R.string.price), 440, 90, paint);
            canvas.drawText(appContext.getString(R.string.sum_full), 490, 90, paint);
            canvas.drawText(appContext.getString(R.string.quantity), 540, 90, paint);
            canvas.drawText(appContext.getString(R.string.price), 580, 90, paint);
            canvas.drawText(appContext.getString(R.string.sum_full), 630, 90, paint);
            canvas.drawText(appContext.getString(R.string.quantity), 680, 90, paint);
            canvas.drawText(appContext.getString(R.string.price), 720, 90, paint);
            canvas.drawText(appContext.getString(R.string.sum_full), 770, 90, paint);
            canvas.drawLine(30, 110, 810, 110, paint);
            y = 120;
        } else {
            y = 40;
        }

        for(int i = pageStartRow; i <= pageEndRow; i++) {

            String goodsName = goodsReportRows.get(i).values[0];
            // Names over 40 characters are cut to 40 and get ".." so they stay clear of the first
            // quantity column at x=260.
            if(goodsName.length() > 40){
                goodsName = goodsName.substring(0, 40) + "..";
            }
            canvas.drawText(goodsName , 40, y, paint);
            canvas.drawText(goodsReportRows.get(i).values[1], 260, y, paint);
            canvas.drawText(goodsReportRows.get(i).values[2], 300, y, paint);
            canvas.drawText(goodsReportRows.get(i).values[3], 350, y, paint);
            canvas.drawText(goodsReportRows.get(i).values[4], 400, y, paint);
            canvas.drawText(goodsReportRows.get(i).values[5], 440, y, paint);
            canvas.drawText(goodsReportRows.get(i).values[6], 490, y, paint);
            canvas.drawText(goodsReportRows.get(i).values[7], 540, y, paint);
            canvas.drawText(goodsReportRows.get(i).values[8], 580, y, paint);
            canvas.drawText(goodsReportRows.get(i).values[9], 630, y, paint);
            canvas.drawText(goodsReportRows.get(i).values[10], 680, y, paint);
            canvas.drawText(goodsReportRows.get(i).values[11], 720, y, paint);
            canvas.drawText(goodsReportRows.get(i).values[12], 770, y, paint);

            y+=20;
        }

        // Page number in the bottom-right corner of the 850 x 595 page.
        canvas.drawText(String.valueOf(pageNumber), 820, 580, paint);
        // Moves to the next page: the first page holds rows 0..22 (23 rows) and later pages hold
        // 25 each, clamped to the last row. With 60 rows: 0..22, then 23..47, then 48..59.
        if(pageStartRow == 0) {
            pageStartRow = 23;
        } else {
            pageStartRow += 25;
        }
        pageEndRow = pageStartRow + 24;
        if(pageEndRow > goodsReportRows.size() - 1){
            pageEndRow =  goodsReportRows.size() - 1;
        }
    }

    /**
     * Creates the landscape pages: one for rows 0..22, then one more per 25 further rows, matching
     * the ranges drawGoodsReportPage steps through. For 60 rows the loop runs for i = 23 and 48,
     * giving three pages. An empty list still yields one page with only the header, because
     * pageEndRow becomes -1 and the row loop is skipped.
     */
    private void measureGoodsReportPages(){
        PdfDocument.PageInfo newPage;
        pageStartRow = 0;
        pageEndRow = 22;
        if(goodsReportRows.size() - 1 < 22){
            pageEndRow = goodsReportRows.size() - 1;
        }
        pageNumber = 1;
        pageView.refreshPaint();
        newPage = new PdfDocument.PageInfo.Builder(850, 595, pageNumber).create();
        pageInfo = newPage;
        // startPage, draw and finishPage must pair up, because PdfDocument allows only one open
        // page at a time.
        PdfDocument.Page page = pdfDocument.startPage(newPage);
        Canvas canvas = page.getCanvas();
        // draw reaches PageView.onDraw, which paints this page and moves the row range on.
        this.pageView.draw(canvas);
        pdfDocument.finishPage(page);

        for(int i = 23; i < goodsReportRows.size(); i+=25){
            pageNumber++;
            pageView.refreshPaint();
            newPage = new PdfDocument.PageInfo.Builder(850, 595, pageNumber).create();
            pageInfo = newPage;
            page = pdfDocument.startPage(newPage);
            canvas = page.getCanvas();
            this.pageView.draw(canvas);
            pdfDocument.finishPage(page);
        }
    }

    /**
     * Paints one portrait page of the sales report, with columns for quantity, purchase, sales,
     * profit and profit percent taken from the six entries of StockRow.values. The first page has
     * the title and header and starts rows at y=110; later pages start at y=50.
     */
    private void drawSalesReportPage(Canvas canvas, TextPaint paint){
        int y;

        if (pageStartRow == 0) {
            canvas.drawText(reportTitle, 100, 50, paint);
            canvas.drawText(appContext.getString(R.string.refGoodsName), 40, 80, paint);
            canvas.drawText(appContext.getString(R.string.quantity), 310, 80, paint);
            canvas.drawText(appContext.getString(R.string.purchase), 350, 80, paint);
            canvas.drawText(appContext.getString(R.string.sales), 410, 80, paint);
            canvas.drawText(appContext.getString(R.string.profit), 470, 80, paint);
            canvas.drawText(appContext.getString(R.string.profit_percent), 530, 80, paint);
            canvas.drawLine(40, 90, 570, 90, paint);
            y = 110;
        } else {
            y = 50;
        }

        for(int i = pageStartRow; i <= pageEndRow; i++) {

            String goodsName = salesRows.get(i).values[0];
            // Names are cut at 47 characters to keep them left of the quantity column at x=310.
            if(goodsName.length() > 47){
                goodsName = goodsName.substring(0, 47) + "..";
            }
            canvas.drawText(goodsName , 45, y, paint);
            canvas.drawText(salesRows.get(i).values[1], 310, y, paint);
            canvas.drawText(salesRows.get(i).values[2], 350, y, paint);
            canvas.drawText(salesRows.get(i).values[3], 410, y, paint);
            canvas.drawText(salesRows.get(i).values[4], 470, y, paint);
            canvas.drawText(salesRows.get(i).values[5], 540, y, paint);
            y+=20;
        }

        // Page number near the bottom-right of the 595 x 850 page.
        canvas.drawText(String.valueOf(pageNumber), 550, 830, paint);
        // The first page holds rows 0..34 (35 rows) and later pages hold 38. With 100 rows: 0..34,
        // 35..72, 73..99.
        if(pageStartRow == 0) {
            pageStartRow = 35;
        } else {
            pageStartRow += 38;
        }
        pageEndRow = pageStartRow + 37;
        if(pageEndRow > salesRows.size() - 1){
            pageEndRow =  salesRows.size() - 1;
        }
    }

    /**
     * Same scheme as the goods report but on portrait 595 x 850 pages: for 100 rows the loop runs
     * for i = 35 and 73, giving three pages in all.
     */
    private void measureSalesReportPages(){
        PdfDocument.PageInfo newPage;
        pageStartRow = 0;
        pageEndRow = 34;
        if(salesRows.size() - 1 < 34){
            pageEndRow = salesRows.size() - 1;
        }
        pageNumber = 1;
        pageView.refreshPaint();
        newPage = new PdfDocument.PageInfo.Builder(595, 850, pageNumber).create();
        pageInfo = newPage;
        PdfDocument.Page page = pdfDocument.startPage(newPage);
        Canvas canvas = page.getCanvas();
        this.pageView.draw(canvas);
        pdfDocument.finishPage(page);

        for(int i = 35; i < salesRows.size(); i+=38){
            pageNumber++;
            pageView.refreshPaint();
            newPage = new PdfDocument.PageInfo.Builder(595, 850, pageNumber).create();
            pageInfo = newPage;
            page = pdfDocument.startPage(newPage);
            canvas = page.getCanvas();
            this.pageView.draw(canvas);
            pdfDocument.finishPage(page);
        }
    }

    /**
     * Shared portrait painter for StockReport, Inventory, Invoice and Revaluation. Inventory's
     * header shows balance, fact and difference columns; the others show quantity, price and sum.
     * Paging uses the same 35-then-38 scheme as the sales report, bounded by rowCount.
     */
    private void drawListReportPage(Canvas canvas, TextPaint paint){
        int y;

        if (pageStartRow == 0) {
            canvas.drawText(reportTitle, 100, 50, paint);
            if(reportType.equals("Inventory")){
                canvas.drawText(appContext.getString(R.string.refGoodsName), 100, 80, paint);
                canvas.drawText(appContext.getString(R.string.balance), 395, 80, paint);
                canvas.drawText(appContext.getString(R.string.fact), 440, 80, paint);
                canvas.drawText(appContext.getString(R.string.difference), 510, 80, paint);
            } else {
                canvas.drawText(appContext.getString(R.string.refGoodsName), 47, 80, paint);
                canvas.drawText(appContext.getString(R.string.quantity), 400, 80, paint);
                canvas.drawText(appContext.getString(R.string.price), 450, 80, paint);
                canvas.drawText(appContext.getString(R.string.sum_full), 510, 80, paint);
            }
            canvas.drawLine(40, 90, 570, 90, paint);
            y = 110;
        } else {
            y = 50;
        }

        // Invoice and Revaluation both fall to the default branch, reading DocGoodsRow lists.
        switch (reportType){
            case "Inventory":
                for(int i = pageStartRow; i <= pageEndRow; i++) {
                    // Inventory rows are labeled with goods code and name joined by a space, cut
                    // at 62 characters.
                    String goodsName = String.valueOf(inventoryRows.get(i).goods.getCode())
                            + " " + inventoryRows.get(i).goods.getName();
                    if(goodsName.length() > 62){
                        goodsName = goodsName.substring(0, 62) + "..";
                    }
                    canvas.drawText(goodsName, 40, y, paint);
                    canvas.drawText(inventoryRows.get(i).quantity, 395, y, paint);
                    canvas.drawText(inventoryRows.get(i).quantityFact, 440, y, paint);
                    canvas.drawText(inventoryRows.get(i).diff, 495, y, paint);
                    // Each row amount is rounded to 2 places HALF_UP before it is printed and
                    // added, so the total equals the sum of the printed row amounts.
                    BigDecimal rowSum = new BigDecimal(inventoryRows.get(i).diff)
                            .multiply(new BigDecimal(inventoryRows.get(i).goods.getCode()))
                            .setScale(2, RoundingMode.HALF_UP);
                    canvas.drawText(df.format(rowSum), 535, y, paint);
                    inventoryTotal = inventoryTotal.add(rowSum);
                    y+=20;
                }
                break;
            case "StockReport":
                for(int i = pageStartRow; i <= pageEndRow; i++) {
                    String goodsName = stockReportRows.get(i).values[0];
                    if(goodsName.length() > 62){
                        goodsName = goodsName.substring(0, 62) + "..";
                    }
                    canvas.drawText(goodsName , 45, y, paint);
                    canvas.drawText(stockReportRows.get(i).values[1], 400, y, paint);
                    canvas.drawText(stockReportRows.get(i).values[2], 450, y, paint);
                    canvas.drawText(stockReportRows.get(i).values[3], 510, y, paint);
                    y+=20;
                }
                break;
            default:
                for(int i = pageStartRow; i <= pageEndRow; i++) {
                    String goodsName = String.valueOf(invoiceRows.get(i).goods.getCode()) + " " + invoiceRows.get(i).goods.getName();
                    if(goodsName.length() > 62){
                        goodsName = goodsName.substring(0, 62) + "..";
                    }
                    canvas.drawText(goodsName, 45, y, paint);
                    canvas.drawText(invoiceRows.get(i).quantity, 400, y, paint);
                    // Invoice prints the discount and the formatted sellPrice in the last two
                    // columns; Revaluation prints sumOut and sum as given.
                    if(reportType.equals("Invoice")) {
                        canvas.drawText(invoiceRows.get(i).discount, 450, y, paint);
                        canvas.drawText(df.format(invoiceRows.get(i).sellPrice), 510, y, paint);
                    } else {
                        canvas.drawText(invoiceRows.get(i).sumOut, 450, y, paint);
                        canvas.drawText(invoiceRows.get(i).sum, 510, y, paint);
                    }
                    y+=20;
                }
        }

        canvas.drawText(String.valueOf(pageNumber), 550, 830, paint);
        // The total line goes only on the page whose range ends on the last row, checked before
        // the range advances below, and never on StockReport; it sits at y, just under the last
        // row. With an empty list pageEndRow is -1, equal to rowCount - 1, so the total appears on
        // the lone header page.
        if(!reportType.equals("StockReport") && (pageEndRow == rowCount - 1)){
            canvas.drawText(appContext.getString(R.string.total), 45, y, paint);
            // For Inventory the total holds the amounts summed while drawing every page up to this
            // one, which is why pages must be drawn in order.
            if (reportType.equals("Inventory")) {
                totalText = inventoryTotal.toString();
            }
            canvas.drawText(totalText, 510, y, paint);
        }
        if(pageStartRow == 0) {
            pageStartRow = 35;
        } else {
            pageStartRow += 38;
        }
        pageEndRow = pageStartRow + 37;
        if(pageEndRow > rowCount - 1){
            pageEndRow =  rowCount - 1;
        }
    }
    /**
     * Creates the pages for the list reports, sized by rowCount, which setupReport must set first.
     */
    private void measureListReportPages(){
        PdfDocument.PageInfo newPage;
        pageStartRow = 0;
        pageEndRow = 34;
        if(rowCount - 1 < 34){
            pageEndRow = rowCount - 1;
        }
        pageNumber = 1;
        // inventoryTotal must be zeroed before any page draws, since drawing adds to it.
        if(reportType.equals("Inventory")){
            inventoryTotal = new BigDecimal(0);
        }
        pageView.refreshPaint();
        newPage = new PdfDocument.PageInfo.Builder(595, 850, pageNumber).create();
        pageInfo = newPage;
        PdfDocument.Page page = pdfDocument.startPage(newPage);
        Canvas canvas = page.getCanvas();
        this.pageView.draw(canvas);
        pdfDocument.finishPage(page);

        for(int i = 35; i < rowCount; i+=38){
            pageNumber++;
            pageView.refreshPaint();
            newPage = new PdfDocument.PageInfo.Builder(595, 850, pageNumber).create();
            pageInfo = newPage;
            page = pdfDocument.startPage(newPage);
            canvas = page.getCanvas();
            this.pageView.draw(canvas);
            pdfDocument.finishPage(page);
        }
    }

    /**
     * Writes the whole document to temp_rep.pdf in dir, replacing any earlier file of that name.
     * The document is closed and cleared in finally whether or not writing succeeds, so it can be
     * written only once; an IOException is shown in a Toast and rethrown unchecked.
     */
    private void writeDocumentToFile(){
        File file = new File(dir, "temp_rep.pdf");
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            pdfDocument.writeTo(fileOutputStream);
        } catch (IOException e) {
            Toast.makeText(this, "Invalid file name. Possibly due to a slash(/) in date format.", Toast.LENGTH_LONG).show();
            throw new RuntimeException("Error generating file", e);
        } finally {
            pdfDocument.close();
            pdfDocument = null;
        }
    }
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 200;
    /**
     * Order matters: onRequestPermissionsResult reads grantResults[0] as write and grantResults[1]
     * as read.
     */
    private static final String[] PERMISSIONS_STORAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    /**
     * Builds the document from the launching Intent: creates and shows the PageView, opens an A4
     * PrintedPdfDocument, then reads "type", the serialized row list under "obj", and the dates,
     * id or total that the type needs. Each branch sizes the view, builds reportTitle, casts the
     * list and runs the matching measure method, which draws every page. With no "obj" extra, or a
     * type outside the six handled, the document gets no pages.
     */
    public void setupReport(){
        appContext = this.getApplicationContext();
        // Groups thousands and keeps up to two decimals; for example, 1234.5 becomes 1,234.5 in
        // the default locale's symbols.
        df = new DecimalFormat("###,###.##");

        pageView = new PageView(this);
        setContentView(pageView);

        PrintAttributes.Builder builder = new PrintAttributes.Builder();
        PrintAttributes printAttrs = builder.setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build();
        pdfDocument = new PrintedPdfDocument(this, printAttrs);

        // The app's internal files directory.
        dir = new File(String.valueOf(appContext.getFilesDir()));

        reportType = getIntent().getStringExtra("type");
        Bundle extras = getIntent().getExtras();
        Serializable listObj = null;
        if (extras != null){
            listObj = extras.getSerializable("obj");
        }
        if(listObj != null) {
            switch (reportType) {
                case "StockReport":
                    date1 = getIntent().getStringExtra("date1");
                    reportTitle = appContext.getString(R.string.stock_report) + " " + date1;
                    // Gives the view a size up front, because it is drawn onto page canvases right
                    // away, before the window lays it out.
                    pageView.layout(0, 0, 700, 1000);
                    pageView.measure(700, 1000);
                    stockReportRows = (List<ProfitRow>) listObj;
                    rowCount = stockReportRows.size();
                    measureListReportPages();
                    break;
                case "Inventory":
                    String id = getIntent().getStringExtra("id");
                    date1 = getIntent().getStringExtra("date1");
                    reportTitle = appContext.getString(R.string.inventory) + " N" + id + " " + date1;
                    pageView.layout(0, 0, 700, 1000);
                    pageView.measure(700, 1000);
                    inventoryRows = (List<InvRowStore>) listObj;
                    rowCount = inventoryRows.size();
                    measureListReportPages();
                    break;
                case "GoodsReport":
                    // Landscape size, matching the landscape goods pages.
                    pageView.layout(0, 0, 1000, 700);
                    pageView.measure(1000, 700);
                    date1 = getIntent().getStringExtra("date1");
                    date2 = getIntent().getStringExtra("date2");
                    reportTitle = appContext.getString(R.string.goods_report) + " " + date1 + " - " + date2;
                    goodsReportRows = (List<TurnoverRow>) listObj;
                    measureGoodsReportPages();
                    break;
                case "SalesReport":
                    date1 = getIntent().getStringExtra("date1");
                    date2 = getIntent().getStringExtra("date2");
                    reportTitle = appContext.getString(R.string.sales_report) + " " + date1 + " - " + date2;
                    pageView.layout(0, 0, 700, 1000);
                    pageView.measure(700, 1000);
                    // SalesReport and GoodsReport leave rowCount unset; their painters use the
                    // list size directly.
                    salesRows = (List<StockRow>) listObj;
                    measureSalesReportPages();
                    break;
                case "Invoice":
                case "Revaluation":
                    id = getIntent().getStringExtra("id");
                    // Invoice and Revaluation take their total line from the caller as text.
                    totalText = getIntent().getStringExtra("total");
                    date1 = getIntent().getStringExtra("date1");
                    if (reportType.equals("Invoice")) {
                        reportTitle = appContext.getString(R.string.invoice) + " N" + id + " " + date1;
                    } else {
                        reportTitle = appContext.getString(R.string.revaluation) + " N" + id + " " + date1;
                    }
                    pageView.layout(0, 0, 700, 1000);
                    pageView.measure(700, 1000);
                    invoiceRows = (List<DocGoodsRow>) listObj;
                    rowCount = invoiceRows.size();
                    measureListReportPages();
                    break;
                default:
            }
        }
    }

    /**
     * On Android 13 (TIRAMISU) and later the storage permission check is skipped; earlier versions
     * need both storage permissions granted before the report is made.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || hasStoragePermission()) {
            finishWithSavedFile();
        } else {
            requestStoragePermissions();
        }
    }

    private boolean hasStoragePermission() {
        int permissionWrite = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionRead = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
        return permissionWrite == PackageManager.PERMISSION_GRANTED
                && permissionRead == PackageManager.PERMISSION_GRANTED;
    }

    private void requestStoragePermissions() {
        ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
    }

    /**
     * Builds and saves the report only when both permissions are granted; a denial shows a Toast
     * and ends the activity without setting a result. An empty result array, as when the request
     * is interrupted, leaves the activity open.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_EXTERNAL_STORAGE) {
            if (grantResults.length > 0) {
                boolean isWritePermissionGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                boolean isReadPermissionGranted = grantResults[1] == PackageManager.PERMISSION_GRANTED;

                if (isWritePermissionGranted && isReadPermissionGranted) {
                    finishWithSavedFile();
                } else {
                    Toast.makeText(this, "Permission Denied.", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        }
    }

    /**
     * Runs the whole pipeline in order: setupReport draws every page, writeDocumentToFile saves
     * and closes the document, and then the file path goes back to the caller with RESULT_OK.
     */
    private void finishWithSavedFile() {
        setupReport();
        writeDocumentToFile();
        Intent returnIntent = new Intent();
        // Same folder and file name that writeDocumentToFile used.
        returnIntent.putExtra("filepath", dir + "/temp_rep.pdf");
        setResult(Activity.RESULT_OK,returnIntent);
        finish();
        Toast.makeText(PDFActivity.this, R.string.save_msg, Toast.LENGTH_LONG).show();
    }
}
