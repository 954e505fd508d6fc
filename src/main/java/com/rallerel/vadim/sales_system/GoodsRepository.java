/*
 * Reads and writes refGoods rows for the Goods model through SalesDbHelper. Each method opens the
 * database, runs one query or write, and closes it, so no connection is held between calls and the
 * database field only points at the latest one. Goods fields are reused for columns: unit holds
 * the purchase price, code the selling price, start date the purchase price date and end date the
 * selling price date. Lookups by id read the first row returned, and missing prices come back as
 * "0".
 */
package com.rallerel.vadim.sales_system;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class GoodsRepository {

    /**
     * A SalesDbHelper, so the first open creates or upgrades the schema as that class defines.
     */
    private final SQLiteOpenHelper dbHelper;
    private SQLiteDatabase database;

    GoodsRepository(Context context) {
        dbHelper = new SalesDbHelper(context);
    }

    /**
     * Reads the del flag for the goods id; toggleDeleted uses it to decide which value to write.
     */
    private int isDeleted(Goods goods){
        database = dbHelper.getReadableDatabase();
        String selection = "id=" + idToString(goods.getId());
        Cursor cursor = database.query("refGoods", new String[]{"del"}, selection, null, null, null, null);
        cursor.moveToNext();
        int isDeleted = cursor.getInt(cursor.getColumnIndexOrThrow("del"));
        cursor.close();
        database.close();
        return isDeleted;
    }

    /**
     * Writes every column but id and del, so del is left to the table's column default; returns
     * the new row id, and insertOrThrow throws on a failed insert instead of returning -1.
     */
    long insert(Goods goods) {
        database = dbHelper.getWritableDatabase();
        ContentValues newValues = new ContentValues();
        newValues.put("name", goods.getName());
        newValues.put("purchasePrice", goods.getUnit());
        newValues.put("sellingPrice", goods.getCode());
        newValues.put("sellingPriceDate", goods.getEndDate().getTime());
        newValues.put("purchasePriceDate", goods.getStartDate().getTime());
        newValues.put("barcode", goods.getBarcode());
        long ins = database.insertOrThrow("refGoods", null, newValues);
        database.close();
        return ins;
    }

    /**
     * Removes the row itself, unlike toggleDeleted, which only flips the del flag; the id is
     * passed as a bound argument.
     */
    void delete(long goodsId) {
        database = dbHelper.getWritableDatabase();
        String whereClause = "id = ?";
        String[] whereArgs = new String[]{goodsId+""};
        database.delete("refGoods", whereClause, whereArgs);
        database.close();
    }

    /**
     * Name, both prices and barcode are always written; each price date is written only when its
     * flag is set, so a date moves only when the caller says that price changed.
     */
    void update(Goods goods, boolean updatePurchase, boolean updateSelling){
        database = dbHelper.getWritableDatabase();
        ContentValues newValues;
        newValues = new ContentValues();
        newValues.put("name", goods.getName());
        newValues.put("sellingPrice", goods.getCode());
        newValues.put("purchasePrice", goods.getUnit());
        if (updatePurchase)
            newValues.put("purchasePriceDate", goods.getStartDate().getTime());
        if (updateSelling)
            newValues.put("sellingPriceDate", goods.getEndDate().getTime());
        newValues.put("barcode", goods.getBarcode());
        // The id is a long turned into digits, so building the clause by concatenation gives, for
        // id 42, "id = 42".
        final String where = "id = " + idToString(goods.getId());
        database.update("refGoods", newValues, where, null);
        database.close();
    }

    /**
     * Uses two connections in turn: isDeleted opens and closes its own before this one opens. A
     * del of 0 becomes "1" and any other value becomes "0"; the integer column affinity stores
     * these text values as numbers.
     */
    void toggleDeleted(Goods goods) {
        int del = isDeleted(goods);
        database = dbHelper.getWritableDatabase();
        ContentValues newValues = new ContentValues();
        if (del == 0){
            newValues.put("del", String.valueOf(1));
        }
        else {
            newValues.put("del", String.valueOf(0));
        }
        final String where = "id = " + idToString(goods.getId());
        database.update("refGoods", newValues, where, null);
        database.close();
    }

    /**
     * Loads id, del (as type), name, barcode and selling price (as code) for every row, deleted
     * ones included, then sorts by Goods.toString using String.compareTo, which is case-sensitive.
     */
    List<Goods> getAll() {
        DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
        df.applyPattern("#.###");
        List<Goods> goodsList = new ArrayList<>();
        database = dbHelper.getReadableDatabase();
        String fields = "SELECT id, del, name, barcode, sellingPrice FROM refGoods";
        String barcode;
        Cursor cursor = database.rawQuery(fields, null);
        while (cursor.moveToNext()) {
            Goods goods = new Goods();
            goods.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
            goods.setType(cursor.getInt(cursor.getColumnIndexOrThrow("del")));
            goods.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
            barcode = cursor.getString(cursor.getColumnIndexOrThrow("barcode"));
            goods.setBarcode(barcode);
            goods.setCode(cursor.getString(cursor.getColumnIndexOrThrow("sellingPrice")));
            goodsList.add(goods);
        }
        cursor.close();
        database.close();
        Collections.sort(goodsList, new Comparator<Goods>() {
            @Override
            public int compare(Goods g1, Goods g2){
                return(g1.toString().compareTo(g2.toString()));
            }
        });
        return goodsList;
    }

    /**
     * Fills only id, name, barcode and selling price; other Goods fields keep what new Goods()
     * gave them. A null selling price becomes "0".
     */
    Goods getById(long id) {
        database = dbHelper.getReadableDatabase();
        String selection = "id=" + idToString(id);
        Cursor cursor = database.query("refGoods", new String[]{"id,name,barcode,sellingPrice"}, selection, null, null, null, null);
        cursor.moveToNext();
        Goods goods = new Goods();
        goods.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
        goods.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
        goods.setBarcode(cursor.getString(cursor.getColumnIndexOrThrow("barcode")));
        String sellingPrice = cursor.getString(cursor.getColumnIndexOrThrow("sellingPrice"));
        if (sellingPrice == null)
            sellingPrice = "0";
        goods.setCode(sellingPrice);
        database.close();
        cursor.close();
        return goods;
    }

    String getName(long goodsId) {
        database = dbHelper.getReadableDatabase();
        String selection = "id=" + idToString(goodsId);
        Cursor cursor = database.query("refGoods", new String[]{"name"}, selection, null, null, null, null);
        cursor.moveToNext();
        String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        database.close();
        cursor.close();
        return name;
    }

    /**
     * A null purchase price comes back as "0", so callers never get null.
     */
    String getPurchasePrice(Goods goods) {
        database = dbHelper.getReadableDatabase();
        String selection = "id=" + idToString(goods.getId());
        Cursor cursor = database.query("refGoods", new String[]{"purchasePrice"}, selection, null, null, null, null);
        cursor.moveToNext();
        String purchasePrice = cursor.getString(cursor.getColumnIndexOrThrow("purchasePrice"));
        if (purchasePrice == null)
            purchasePrice = "0";
        database.close();
        cursor.close();
        return purchasePrice;
    }

    /**
     * Price dates are stored as epoch milliseconds; a row never given a date holds the column
     * default 0, which reads back as the epoch itself.
     */
    Date getPurchaseDate(Goods goods) {
        database = dbHelper.getReadableDatabase();
        String selection = "id=" + idToString(goods.getId());
        Cursor cursor = database.query("refGoods", new String[]{"purchasePriceDate"}, selection, null, null, null, null);
        cursor.moveToNext();
        Date purchaseDate = new Date(cursor.getLong(cursor.getColumnIndexOrThrow("purchasePriceDate")));
        database.close();
        cursor.close();
        return purchaseDate;
    }

    String getSellingPrice(Goods goods) {
        database = dbHelper.getReadableDatabase();
        String selection = "id=" + idToString(goods.getId());
        Cursor cursor = database.query("refGoods", new String[]{"sellingPrice"}, selection, null, null, null, null);
        cursor.moveToNext();
        String sellingPrice = cursor.getString(cursor.getColumnIndexOrThrow("sellingPrice"));
        if (sellingPrice == null)
            sellingPrice = "0";
        database.close();
        cursor.close();
        return sellingPrice;
    }

    Date getSellingDate(Goods goods) {
        database = dbHelper.getReadableDatabase();
        String selection = "id=" + idToString(goods.getId());
        Cursor cursor = database.query("refGoods", new String[]{"sellingPriceDate"}, selection, null, null, null, null);
        cursor.moveToNext();
        Date sellingDate = new Date(cursor.getLong(cursor.getColumnIndexOrThrow("sellingPriceDate")));
        database.close();
        cursor.close();
        return sellingDate;
    }

    /**
     * Writes the purchase price and its date together and leaves every other column as it was.
     */
    void updatePurchasePrice(Goods goods) {
        database = dbHelper.getWritableDatabase();
        ContentValues newValues = new ContentValues();
        newValues.put("purchasePrice", goods.getUnit());
        newValues.put("purchasePriceDate", goods.getStartDate().getTime());
        final String where = "id = " + idToString(goods.getId());
        database.update("refGoods", newValues, where, null);
        database.close();
    }

    /**
     * Writes the selling price and its date together and leaves every other column as it was.
     */
    void updateSellingPrice(Goods goods){
        database = dbHelper.getWritableDatabase();
        ContentValues newValues = new ContentValues();
        newValues.put("sellingPrice", goods.getCode());
        newValues.put("sellingPriceDate", goods.getEndDate().getTime());
        final String where = "id = " + idToString(goods.getId());
        database.update("refGoods", newValues, where, null);
        database.close();
    }

    private String idToString(long id){
        return String.valueOf(id);
    }
}
