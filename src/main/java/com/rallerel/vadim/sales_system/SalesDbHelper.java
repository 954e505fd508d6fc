/*
 * Creates and migrates the SQLite schema in SalesSystem.db: goods, document headers and rows,
 * inventory rows, average purchase cost and a key-value Settings table. A fresh install gets
 * version 7 directly from onCreate; older files go through onUpgrade, whose steps run in version
 * order so each later step sees the tables earlier steps built. onCreate, and an upgrade from
 * below version 6, record the schema version in shared preferences under db_ver.
 */
package com.rallerel.vadim.sales_system;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Date;

class SalesDbHelper extends SQLiteOpenHelper {

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the file's stored version on the
     * next open, so each raise needs a matching if (oldVersion < N) step below.
     */
    private static final int CURRENT_DB_VERSION = 7;
    private final Context context;

    /**
     * Rows are key and integer value pairs; onCreate seeds its Actuality row with a millisecond
     * timestamp.
     */
    private static final String settingsTableSql =
            "create table Settings ("
             + "key"
             + " text, value integer)";

    SalesDbHelper(Context context) {
        super(context, "SalesSystem.db", null, CURRENT_DB_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Date columns hold epoch milliseconds as numbers; the price date columns default to 0, so
        // rows written without them read as the epoch.
        String createProductTableSql =
                "create table refGoods (id integer primary key autoincrement, del integer, name text, barcode text,"
                + " purchasePrice text, sellingPrice text, purchasePriceDate date not null default 0, sellingPriceDate date not null default 0)";
        String createDocHeaders =
                "create table docHeaders (id integer primary key autoincrement, typeDoc integer, dateDoc date, _sum numeric, note text)";
        String createDocRows =
                "create table docRows (id integer primary key autoincrement, docID integer, inOut integer, goodsID integer, quantity numeric," +
                        " _sum numeric,sum_sell_price real, FOREIGN KEY(docID) REFERENCES docHeaders(id))";
        String createPurchaseAvgCost =
                "create table AvgPurchaseCost (goodsID integer, _date date, purchaseQuantity numeric, purchaseSum numeric, avgSum numeric," +
                        " balanceQuantity numeric, balanceSum numeric, balance_sum_sell_price real)";
        String createDocInvRows =
                "create table docInvRows (id integer primary key autoincrement, docID integer, goodsID integer, quantity numeric," +
                        " quantity_fact numeric, FOREIGN KEY(docID) REFERENCES docHeaders(id))";
        db.execSQL(createProductTableSql);
        db.execSQL(createDocHeaders);
        db.execSQL(createDocRows);
        db.execSQL(createPurchaseAvgCost);
        db.execSQL(settingsTableSql);
        db.execSQL(createDocInvRows);
        Date date = new Date();
        long millis = date.getTime();
        // The creation moment in milliseconds is concatenated as digits and becomes the starting
        // Actuality value.
        String insertActuality = "insert into Settings(key,value) values('Actuality'," + millis + ")";
        db.execSQL(insertActuality);
        // Uses the shared preference file named by R.string.preference_file_key; apply() writes it
        // asynchronously.
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("db_ver", CURRENT_DB_VERSION);
        editor.apply();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The steps are separate ifs, not else-ifs: from version 3, the blocks for 4, 5, 6 and 7
        // all run, in that order.
        if (oldVersion < 2) {
            String alterQuery = "ALTER TABLE docHeaders ADD COLUMN extDocID text;";
            db.execSQL(alterQuery);
        }
        if (oldVersion < 3) {
            String alterQuery = "ALTER TABLE refGoods ADD COLUMN purchasePriceDate date not null default 0;";
            db.execSQL(alterQuery);
            alterQuery = "ALTER TABLE refGoods ADD COLUMN sellingPriceDate date not null default 0;";
            db.execSQL(alterQuery);
        }
        if (oldVersion < 4){
            String createDocInvRows =
                    "create table docInvRows (id integer primary key autoincrement, docID integer, goodsID integer, quantity numeric," +
                            " quantity_fact numeric, FOREIGN KEY(docID) REFERENCES docHeaders(id))";
            db.execSQL(createDocInvRows);
        }
        // Rebuilds refGoods by renaming, creating it with the current definition, copying the
        // listed columns and dropping the old table; ids are copied, so goodsID values elsewhere
        // still point at the same goods.
        if (oldVersion < 5){
            String alterTableQuery = "ALTER TABLE refGoods RENAME TO refGoods_old";
            db.execSQL(alterTableQuery);
            String createRefGoods = "create table refGoods (id integer primary key autoincrement, del integer, name text, barcode text," +
                    " purchasePrice text, sellingPrice text, purchasePriceDate date not null default 0, sellingPriceDate date not null default 0)";
            db.execSQL(createRefGoods);
            String insertIntoNewRefGoods = "insert into refGoods " +
                    "(id, del, name, barcode, purchasePrice, sellingPrice, purchasePriceDate, sellingPriceDate)" +
                    "select id, del, name, barcode, purchasePrice, sellingPrice, purchasePriceDate, sellingPriceDate from refGoods_old";
            db.execSQL(insertIntoNewRefGoods);
            String dropOldRefGoods = "drop table refGoods_old";
            db.execSQL(dropOldRefGoods);
        }
        if (oldVersion < 6){
            String alterQuery = "ALTER TABLE docRows ADD COLUMN sum_sell_price real;";
            db.execSQL(alterQuery);
            alterQuery = "ALTER TABLE AvgPurchaseCost ADD COLUMN balance_sum_sell_price real;";
            db.execSQL(alterQuery);
            // The same rebuild for docHeaders; the copy names only five columns, so extDocID from
            // the version 2 step goes away with the old table.
            String alterTableQuery = "ALTER TABLE docHeaders RENAME TO docHeaders_old";
            db.execSQL(alterTableQuery);
            String createDocHeaders = "create table docHeaders (id integer primary key autoincrement, typeDoc integer, dateDoc date, " +
                    "_sum numeric, note text)";
            db.execSQL(createDocHeaders);
            final String insertData = "insert into docHeaders (id, typeDoc, dateDoc, _sum, note) select  id, typeDoc, dateDoc, _sum, note " +
                    "from docHeaders_old";
            db.execSQL(insertData);
            String dropOldHeaders = "drop table docHeaders_old";
            db.execSQL(dropOldHeaders);
            // execSQL throws if the table is absent, so this step relies on Stock existing in
            // every file below version 6.
            String dropStock = "drop table Stock";
            db.execSQL(dropStock);
            SharedPreferences sharedPref = context.getSharedPreferences(
                    context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            // Written only inside this step, so a file upgraded from version 6 to 7 keeps the
            // db_ver it already had.
            editor.putInt("db_ver", CURRENT_DB_VERSION);
            editor.apply();
        }
        if (oldVersion < 7) {
            db.execSQL("drop table NotActualGoods");
        }
    }

}
