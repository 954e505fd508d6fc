/*
 * Stores inventory count rows in docInvRows and turns them back into display rows for
 * InvRowsAdapter. One class plays two roles: a Context-built instance holds the SalesDbHelper and
 * runs the queries, while instances from the five-argument constructor carry one row's goods, book
 * quantity, counted quantity and difference as strings. Each method opens the database and closes
 * it before returning.
 */
package com.rallerel.vadim.sales_system;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class InvRowStore implements Serializable {
    /**
     * helper and appContext stay null on row-data instances, so database methods must be called on
     * a Context-built one.
     */
    private SQLiteOpenHelper helper;
    private SQLiteDatabase db;
    private long rowId;
    Goods goods;
    /**
     * quantity is the book quantity, quantityFact the counted one and diff their difference;
     * insert and update parse the first two with Double.parseDouble.
     */
    String quantity, quantityFact, diff;
    private Context appContext;

    InvRowStore(long rowId, Goods goods, String quantity, String quantityFact, String diff) {
        this.rowId = rowId;
        this.goods = goods;
        this.quantity = quantity;
        this.quantityFact = quantityFact;
        this.diff = diff;
    }

    /**
     * Inserts outside a transaction and stores the new id in row.rowId, which later updateRow and
     * deleteRow calls match on.
     */
    void insertRow(InvRowStore row, long docId){
        db = helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("docID", docId);
        values.put("goodsID", row.goods.getId());
        values.put("quantity", Double.parseDouble(row.quantity));
        values.put("quantity_fact", Double.parseDouble(row.quantityFact));

        row.rowId = db.insertOrThrow("docInvRows", null, values);
        db.close();
    }

    /**
     * Inserts every row in one transaction and writes each new id into its row. An exception is
     * printed and not rethrown; endTransaction then rolls the batch back.
     */
    void insertRows(List<InvRowStore> rows, long docId){
        db = helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        InvRowStore tmp;
        db.beginTransactionNonExclusive();
        try {
        for (int i=0; i<rows.size(); i++) {
            tmp = rows.get(i);
            values.put("docID",     docId);
            values.put("goodsID",   tmp.goods.getId());
            values.put("quantity",  Double.parseDouble(tmp.quantity));
            values.put("quantity_fact", Double.parseDouble(tmp.quantityFact));
            tmp.rowId = db.insertOrThrow("docInvRows", null, values);
        }
            db.setTransactionSuccessful();
        } catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            db.endTransaction();
            db.close();
        }
    }

    void deleteRow(InvRowStore row) {
        db = helper.getWritableDatabase();
        String whereArgs = ""+row.rowId;
        db.delete("docInvRows", "id = ?", new String[] {whereArgs});
        db.close();
    }

    void updateRow(InvRowStore row){
        db = helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("goodsID", row.goods.getId());
        values.put("quantity", Double.parseDouble(row.quantity));
        values.put("quantity_fact", Double.parseDouble(row.quantityFact));
        // Matches by rowId; docID is not changed.
        db.update("docInvRows", values, "id = " + String.valueOf(row.rowId), null);
        db.close();
    }

    /**
     * Loads every inventory row of one document as formatted display strings.
     */
    ArrayList<InvRowStore> listRows(long docId){
        DecimalFormat nf;
        nf = (DecimalFormat) DecimalFormat.getNumberInstance(Locale.US);
        nf.applyPattern("#.###");

        ArrayList<InvRowStore> rows = new ArrayList<>();
        GoodsRepository goodsRepository = new GoodsRepository(appContext);
        db = helper.getReadableDatabase();
        Cursor c = db.query("docInvRows", null, "docID="+ String.valueOf(docId), null,null, null, null);

        while (c.moveToNext()) {

            long rowId = c.getLong(c.getColumnIndexOrThrow("id"));
            long goodID = c.getLong(c.getColumnIndexOrThrow("goodsID"));
            // Loads the full goods record, because InvRowsAdapter also shows the barcode.
            Goods good = goodsRepository.getById(goodID);
            BigDecimal quantity = new BigDecimal(c.getDouble(c.getColumnIndexOrThrow("quantity")));
            BigDecimal quantityFact = new BigDecimal(c.getDouble(c.getColumnIndexOrThrow("quantity_fact")));

            // diff is counted minus book, e.g. quantity 5 and quantity_fact 3.5 give "-1.5"; the
            // US #.### pattern shows at most three decimals.
            String diff = nf.format(quantityFact.subtract(quantity));
            InvRowStore tmpRow = new InvRowStore(rowId, good,
                    nf.format(quantity),
                    nf.format(quantityFact),
                    diff);

            rows.add(tmpRow);

        }

        c.close();
        db.close();
        return rows;
    }

    InvRowStore(Context context){
        appContext = context.getApplicationContext();
        helper = new SalesDbHelper(context) ;
    }
	
}
