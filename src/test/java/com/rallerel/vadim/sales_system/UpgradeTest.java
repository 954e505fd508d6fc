/*
 * Builds a version-5 SalesSystem.db by hand, marks both the database and the "db_ver" preference
 * as 5, and starts the main screen so the app upgrades it. The checks then cover the resulting
 * schema (version 7, two tables dropped, one column dropped, one added), the kept goods and
 * documents, and the revaluation document the upgrade adds.
 */
package com.rallerel.vadim.sales_system;

import static com.rallerel.vadim.sales_system.Driver.day;
import static com.rallerel.vadim.sales_system.Driver.sql;
import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A version-5 database is upgraded when the app starts. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    @Test
    public void upgradesAVersion5DatabaseAndRevaluesItsStock() throws Exception {
        // Uses the same path the app opens by name. The databases folder may not exist yet in a
        // fresh sandbox, hence mkdirs.
        File file = Driver.context().getDatabasePath("SalesSystem.db");
        file.getParentFile().mkdirs();
        // future is a balance row dated after today. The expected Tea quantity of 10, not 12,
        // shows the upgrade ignores such rows when it takes the latest balance.
        long d1 = day(2024, 0, 10).getTime(), future = day(2100, 0, 1).getTime();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (String s : new String[]{
                "create table refGoods (id integer primary key autoincrement, del integer, name text, barcode text,"
                        + " purchasePrice text, sellingPrice text, purchasePriceDate date not null default 0,"
                        + " sellingPriceDate date not null default 0)",
                "create table docHeaders (id integer primary key autoincrement, typeDoc integer, dateDoc date,"
                        + " _sum numeric, note text, extDocID text)",
                "create table docRows (id integer primary key autoincrement, docID integer, inOut integer, goodsID integer,"
                        + " quantity numeric, _sum numeric, FOREIGN KEY(docID) REFERENCES docHeaders(id))",
                "create table AvgPurchaseCost (goodsID integer, _date date, purchaseQuantity numeric, purchaseSum numeric,"
                        + " avgSum numeric, balanceQuantity numeric, balanceSum numeric)",
                "create table docInvRows (id integer primary key autoincrement, docID integer, goodsID integer,"
                        + " quantity numeric, quantity_fact numeric, FOREIGN KEY(docID) REFERENCES docHeaders(id))",
                "create table Settings (key text, value integer)",
                "create table Stock (goodsID integer, quantity numeric)",
                "create table NotActualGoods (goodsID integer)",
                "insert into refGoods (id, del, name, barcode, purchasePrice, sellingPrice) values"
                        + " (1, 0, 'Tea', '11111116', '10', '15'), (2, 0, 'Salt', '22222222', '1', '2'),"
                        + " (3, 0, 'Rice', '33333338', '2', '2.4')",
                "insert into docHeaders values (1, 1, " + d1 + ", 112, 'old', 'EXT-1')",
                "insert into docRows values (1, 1, 1, 1, 10, 100), (2, 1, 1, 2, 0, 0), (3, 1, 1, 3, 2.5, 12)",
                "insert into AvgPurchaseCost values (1, " + d1 + ", 10, 100, 0, 10, 100), (2, " + d1 + ", 0, 0, 0, 0, 0),"
                        + " (3, " + d1 + ", 2.5, 12, 0, 2.5, 12), (1, " + future + ", 2, 20, 0, 12, 120),"
                        + " (2, " + (d1 - 1) + ", 1, 1, 0, 1, 1)", // Salt sold out on d1
                "insert into Settings values ('Actuality', " + d1 + ")",
                "insert into Stock values (1, 10)", "insert into NotActualGoods values (1)"})
            db.execSQL(s);
        // Sets SQLite's user_version, which the app's open helper compares with its own version to
        // decide that an upgrade from 5 is needed.
        db.setVersion(5);
        db.close();
        Driver.prefs().edit().putInt("db_ver", 5).commit(); // as the old app left it

        Driver.start(MainActivity.class);

        assertEquals(7, Driver.prefs().getInt("db_ver", 0));
        assertEquals("7", sql("PRAGMA user_version"));
        // Stock and NotActualGoods are gone after the upgrade. android_metadata is left out
        // because Android adds it to every database it opens.
        assertEquals("AvgPurchaseCost,Settings,docHeaders,docInvRows,docRows,refGoods",
                sql("SELECT group_concat(name) FROM (SELECT name FROM sqlite_master WHERE type = 'table'"
                        + " AND name NOT LIKE 'sqlite%' AND name <> 'android_metadata' ORDER BY name)"));
        // extDocID has been dropped from docHeaders.
        assertEquals("id,typeDoc,dateDoc,_sum,note", sql("SELECT group_concat(name) FROM pragma_table_info('docHeaders')"));
        assertEquals("1", sql("SELECT COUNT(*) FROM pragma_table_info('docRows') WHERE name = 'sum_sell_price'"));
        // All three goods survive, and the test expects them in name order (ids 3, 2, 1), not id
        // order.
        assertEquals("[Rice, Salt, Tea]", new GoodsRepository(Driver.context()).getAll().toString());
        assertEquals("1,1," + d1 + ",112,old", sql("SELECT id, typeDoc, dateDoc, _sum, note FROM docHeaders WHERE id = 1"));
        assertEquals("3", sql("SELECT COUNT(*) FROM docRows WHERE docID = 1"));

        // the db_ver < 6 step: a revaluation dated today of each goods' latest balance, if not zero, at its selling price
        assertEquals("2,4," + Driver.today().getTime() + ",generated automatically for update",
                sql("SELECT id, typeDoc, dateDoc, note FROM docHeaders WHERE id <> 1"));
        // Tea's latest balance up to today is 10 at d1, giving 10 at 15 = 150. Salt's d1 balance
        // is 0, so it gets no row. Rice has 2.5 at 2.4 = 6. _sum holds the unit selling price.
        assertEquals("1,4,10,15,150;3,4,2.5,2.4,6",
                sql("SELECT goodsID, inOut, quantity, _sum, sum_sell_price FROM docRows WHERE docID = 2 ORDER BY goodsID"));
    }
}
