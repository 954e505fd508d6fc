/*
 * Keeps a running average purchase cost per goods in the AvgPurchaseCost table and builds stock,
 * turnover, profit and balance reports from it. recalculateAvgCost walks daily per-goods document
 * totals in date order and hands each day to recordAvgPurchase. That method inserts one balance
 * row and returns the new balance, which is carried into the goods' next day. The report and
 * lookup methods read the latest such row on or before a date, relying on SQLite taking bare
 * columns from the MAX(_date) row. Apart from recordAvgPurchase, which writes through the handle
 * recalculateAvgCost opened, each method that touches the database first sets the shared field
 * from the helper, since some methods close it.
 */
package com.rallerel.vadim.sales_system;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.grid.ProfitRow;
import app.grid.StockRow;
import app.grid.TurnoverRow;

class AvgCostDatabase {
    /**
     * Opens the sales database; every query here goes through the handle it returns.
     */
    private final SQLiteOpenHelper dbHelper;
    /**
     * Medium date style in the device locale. String dates from callers are parsed with it, and
     * the inventory and actuality dates are printed with it, so parsing and printing stay paired.
     */
    private final DateFormat dateFormat;
    /**
     * Shared handle reassigned by most methods before use; recordAvgPurchase relies on
     * recalculateAvgCost having set it to the writable database.
     */
    private SQLiteDatabase database;
    private final Context context;

    /**
     * Creates the helper but opens nothing; the database is first opened by whichever method runs.
     */
    public AvgCostDatabase(Context context) {
        this.dbHelper = new SalesDbHelper(context);
        this.dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        this.context = context;
    }

    /**
     * [0] = balanceQuantity, [1] = balanceSum, [2] = balance sum sell price
     */
    private BigDecimal[] recordAvgPurchase(BigDecimal pQuant, BigDecimal pSum, BigDecimal pSSP,
                                           long goodsID, long dateDoc,
                                           BigDecimal quantityIn, BigDecimal quantityOut,
                                           BigDecimal sumBuy, BigDecimal sumSellIn, BigDecimal sumSellOut)
    {
        BigDecimal balanceQuantity, balanceSum, price;
        price = new BigDecimal(0);
        balanceSum = new BigDecimal(0);
        BigDecimal avgSum = new BigDecimal(0);

        // Adds the day's purchases to the carried balance before pricing, so the average covers
        // the old stock and the new stock together.
        balanceQuantity = pQuant.add(quantityIn);

        // Average unit cost to five places is (previous sum + purchase sum) / quantity after
        // purchases. For example, 10 units worth 100 plus 5 bought for 80 gives 180 / 15 =
        // 12.00000. When no stock is on hand the price stays 0.
        if (balanceQuantity.signum() > 0)
            price = pSum.add(sumBuy).divide(balanceQuantity, 5, RoundingMode.HALF_UP);

        avgSum = quantityOut.multiply(price).setScale(2, RoundingMode.HALF_UP);

        // Sales leave after pricing, so the day's sales are costed at the average that already
        // includes the same day's purchases.
        balanceQuantity = balanceQuantity.subtract(quantityOut);

        // Continuing the example, selling 4 costs 4 × 12 = 48.00 and leaves 11 units worth 180 −
        // 48 = 132. If sales exceed stock the balance goes negative, and both the cost of goods
        // sold and the balance sum are recorded as 0.
        if (balanceQuantity.signum() >= 0) {
            avgSum = quantityOut.multiply(price).setScale(2, RoundingMode.HALF_UP);
            balanceSum = pSum.add(sumBuy).subtract(avgSum);
        } else
            avgSum = new BigDecimal(0);

        // The sell-price balance is a plain running total with no averaging: prior balance plus
        // the incoming sell-price sum minus the outgoing sum.
        final BigDecimal balanceSumSellPrice = pSSP.add(sumSellIn).subtract(sumSellOut);

        // BigDecimal values are stored as doubles, so the next day reads back a binary
        // approximation instead of the exact decimal.
        ContentValues cv = new ContentValues();
        cv.put("goodsID", goodsID);
        cv.put("_date", dateDoc);
        cv.put("purchaseQuantity", quantityIn.doubleValue());
        cv.put("purchaseSum", sumBuy.doubleValue());
        cv.put("avgSum", avgSum.doubleValue());
        cv.put("balanceQuantity", balanceQuantity.doubleValue());
        cv.put("balanceSum", balanceSum.doubleValue());
        cv.put("balance_sum_sell_price", balanceSumSellPrice.doubleValue());

        // insertOrThrow makes an insert failure propagate as an SQLException instead of returning
        // -1.
        database.insertOrThrow("AvgPurchaseCost", null, cv);

        // The caller feeds these three values back as pQuant, pSum and pSSP for the next date of
        // the same goods.
        return new BigDecimal[]{balanceQuantity, balanceSum, balanceSumSellPrice};
    }

    /**
     * Steps back one calendar day in the default time zone, keeping the time of day; Calendar
     * rolls month and year, so 1 March becomes 28 or 29 February.
     */
    private Date getPreviousDay(final Date date) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        return calendar.getTime();
    }

    /**
     * Lists each goods not in idList whose latest balance on or before date is nonzero, adding a
     * row for it both to adapter and to the returned list. date is compared with the stored _date
     * values, which recalculateAvgCost writes as epoch milliseconds.
     */
    ArrayList<InvRowStore> listStockExcluding(final List<Long> idList, final InvRowsAdapter adapter, final String date){
        final ArrayList<InvRowStore> invRowsList = new ArrayList<>();
        database = dbHelper.getReadableDatabase();
        // Loads the full goods record for each id the query returns.
        final GoodsRepository goodsHelper = new GoodsRepository(context);

        // Arrays.toString turns the ids 3 and 7 into "[3, 7]", and swapping the brackets gives
        // "NOT IN (3, 7)". SQLite accepts an empty list, where NOT IN () matches every row.
        // MAX(_date) makes SQLite take balanceQuantity from each goods' latest row, and HAVING
        // skips the goods whose latest balance is zero.
        final String sql =
                "SELECT goodsID, balanceQuantity, MAX(_date)" +
                        " FROM AvgPurchaseCost" +
                        " WHERE _date <= ?" +
                        " AND goodsID NOT IN " + Arrays.toString(idList.toArray())
                .replace("[", "(").replace("]", ")") +
                " GROUP BY goodsID" +
                " HAVING balanceQuantity <> 0";

        Cursor c = database.rawQuery(sql,
                new String[]{date});

        // A US-locale formatter with pattern #.### prints up to three decimals with a dot and no
        // grouping, e.g. 2.5 as "2.5" and 1234.5678 as "1234.568".
        final DecimalFormat dFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
        dFormat.applyPattern("#.###");

        while (c.moveToNext()){
            final long id = c.getLong(0);
            final double d = c.getDouble(1);
            final Goods good = goodsHelper.getById(id);

            final String s = dFormat.format(d);
            // Each row takes the balance as its second value, "0" as the third, and the balance
            // with a minus sign in front as the fourth, so a balance of 2.5 yields "-2.5".
            final InvRowStore invRow = new InvRowStore(0L, good, s, "0", "-" + s);
            adapter.add(invRow);
            invRowsList.add(invRow);
        }
        c.close();
        return invRowsList;
    }

    /**
     * Rebuilds AvgPurchaseCost rows from the documents: all of them when fullRecalculation is set,
     * otherwise only the dates after strDate1 up to strDate2. Both dates are strings in the medium
     * date format; parsing runs first, so a ParseException leaves the table untouched.
     */
    void recalculateAvgCost(String strDate1, String strDate2, final boolean fullRecalculation) throws ParseException {
        // Both strings become epoch milliseconds so they compare with dateDoc and _date, which
        // hold that form.
        strDate1 = String.valueOf(dateFormat.parse(strDate1).getTime());
        strDate2 = String.valueOf(dateFormat.parse(strDate2).getTime());

        database = dbHelper.getWritableDatabase();
        // A second handle serves the per-goods balance lookups while the main cursor stays open on
        // database.
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String selectQuery;
        if (fullRecalculation) {
            // Full mode empties the table first, because every row is rebuilt from the earliest
            // document onwards.
            database.execSQL("DELETE FROM AvgPurchaseCost");
            // One row per goods per document date. Columns 2 to 6, read by position in the loop,
            // are incoming quantity, outgoing quantity, incoming sum, the sell-price sum of all
            // rows, and outgoing sum.
            selectQuery = "SELECT DocRows.goodsID, dateDoc, " +
                    "SUM(CASE WHEN inOut=1 THEN quantity ELSE 0 END), " +
                    "SUM(CASE WHEN inOut=2 THEN quantity ELSE 0 END)," +
                    "SUM(CASE WHEN inOut=1 THEN DocRows._sum ELSE 0 END), " +
                    "SUM(DocRows.sum_sell_price)," +
                    "SUM(CASE WHEN inOut=2 THEN DocRows._sum ELSE 0 END) " +
                    "FROM DocRows" +
                    " INNER JOIN DocHeaders" +
                    " ON DocRows.docID = DocHeaders.id" +
                    " GROUP BY DocRows.goodsID,dateDoc" +
                    " ORDER BY dateDoc ASC";
        } else {
            // Rows after the start date and up to the end date are removed, then regenerated from
            // the documents of those dates; later rows stay.
            database.execSQL("DELETE FROM AvgPurchaseCost WHERE _date > ? AND _date <= ?",
                    new String[]{strDate1, strDate2});

            // Same columns as the full query, limited to the deleted date window, so each removed
            // row is regenerated and rows up to strDate1 serve as the opening balances.
            selectQuery = "SELECT DocRows.goodsID, dateDoc, "
                    + "SUM(CASE WHEN inOut=1 THEN quantity ELSE 0 END), "
                    + "SUM(CASE WHEN inOut=2 THEN quantity ELSE 0 END),"
                    + "SUM(CASE WHEN inOut=1 THEN DocRows._sum ELSE 0 END), "
                    + "SUM(DocRows.sum_sell_price),"
                    + "SUM(CASE WHEN inOut=2 THEN DocRows._sum ELSE 0 END) "
                    + "FROM DocRows"
                    + " INNER JOIN DocHeaders"
                    + " ON DocRows.docID = DocHeaders.id"
                    + " WHERE dateDoc > " + strDate1
                    + " AND dateDoc <= " + strDate2
                    + " GROUP BY DocRows.goodsID,dateDoc"
                    + " ORDER BY dateDoc ASC";
        }

        final BigDecimal zero = new BigDecimal(0);
        long dateDoc, goodsID, lastGoodsID;
        Cursor c;
        Cursor st;
        BigDecimal purchaseQuantity;
        BigDecimal purchaseSum;
        BigDecimal soldSum;
        BigDecimal docSumSellPrice;
        BigDecimal soldQuantity;
        BigDecimal balanceQuantity;
        BigDecimal balanceSum;
        BigDecimal balanceSumSellPrice;
        BigDecimal[] nRemains;

        // One string holding all four columns; with MAX(_date) the lookup is an aggregate, so
        // SQLite fills the three balance columns from the latest matching row.
        String[] columnsS = {"balanceQuantity,balanceSum,balance_sum_sell_price, MAX(_date)"};

        // If the main query cannot run, the writable handle is closed and nothing is rebuilt; in
        // full mode the table has already been emptied by then.
        try {
            c = database.rawQuery(selectQuery, null);
            lastGoodsID = -1;
            balanceQuantity = zero;
            balanceSum = zero;
            balanceSumSellPrice = zero;
        } catch (SQLiteException sqle) {
            sqle.printStackTrace();
            database.close();
            return;
        }

        // Rows arrive sorted by date only, so different goods interleave; the balance carried in
        // the local variables is valid only while consecutive rows share a goods id.
        while (c.moveToNext()) {
            goodsID = c.getLong(0);
            dateDoc = c.getLong(1);
            purchaseQuantity = new BigDecimal(c.getDouble(2));
            soldQuantity = new BigDecimal(c.getDouble(3));

            // rows are ordered by date, so the last saved balance of a goods is loaded when it shows up
            if (goodsID != lastGoodsID) {
                // Strictly earlier dates: the row for dateDoc itself is the one about to be
                // written.
                String selection = "_date < ? AND goodsID = ?";
                String[] selectionArgs = {String.valueOf(dateDoc), String.valueOf(goodsID)};
                try {
                    // The lookup reads the table as it stands, including rows inserted earlier in
                    // this loop, so a goods met again after other goods resumes from its latest
                    // written date. For example, a goods first met on day 5 with a saved row for
                    // day 3 starts from that day-3 balance.
                    st = db.query(true, "AvgPurchaseCost", columnsS, selection,
                            selectionArgs, null, null, "_date DESC", "1");
                } catch (SQLiteException sqle) {
                    // A failed lookup closes the lookup handle and stops the loop; rows already
                    // inserted stay, and the main cursor and database are still closed below.
                    sqle.printStackTrace();
                    db.close();
                    break;
                }

                if (st.moveToNext()) {
                    balanceQuantity = new BigDecimal(st.getDouble(st.getColumnIndexOrThrow("balanceQuantity")));
                    balanceSum = new BigDecimal(st.getDouble(st.getColumnIndexOrThrow("balanceSum")));
                    balanceSumSellPrice = new BigDecimal(st.getDouble(st.getColumnIndexOrThrow("balance_sum_sell_price")));
                } else {
                    balanceQuantity = zero;
                    balanceSum = zero;
                    balanceSumSellPrice = zero;
                }
                st.close();
                // Remembering the id lets the next rows of the same goods skip the lookup and use
                // the in-memory result instead.
                lastGoodsID = goodsID;

            }

            // new BigDecimal(double) keeps the exact binary value of each sum, which
            // recordAvgPurchase later rounds.
            purchaseSum = new BigDecimal(c.getDouble(4));
            docSumSellPrice = new BigDecimal(c.getDouble(5));
            soldSum = new BigDecimal(c.getDouble(6));

            nRemains = this.recordAvgPurchase(balanceQuantity, balanceSum, balanceSumSellPrice, goodsID, dateDoc,
                    purchaseQuantity, soldQuantity, purchaseSum, docSumSellPrice,
                    soldSum);

            // The returned balance becomes the opening balance for this goods' next row if that
            // row follows directly.
            balanceQuantity = nRemains[0];
            balanceSum = nRemains[1];
            balanceSumSellPrice = nRemains[2];

        }
        c.close();

        // Closing here means later callers must reopen through the helper, which each of them
        // does.
        database.close();
    }

    /**
     * Counts document headers by loading every row into a cursor; SQLite table names are
     * case-insensitive, so docHeaders matches DocHeaders.
     */
    int countDocHeaders() {
        database = dbHelper.getReadableDatabase();
        final Cursor c = database.query("docHeaders", null, null, null, null, null, null);
        final int nCount = c.getCount();
        c.close();
        return nCount;
    }

    /**
     * Reads the Actuality setting as epoch milliseconds; without such a row it returns the epoch
     * itself, 1 January 1970 UTC.
     */
    Date getActualityDate() {
        Date date = new Date(0);
        database = dbHelper.getReadableDatabase();
        final Cursor cursor = database.query("Settings", null,
                "key='Actuality'", null, null, null, null);
        if (cursor.moveToNext()) {
            date = new Date(cursor.getLong(cursor.getColumnIndexOrThrow("value")));
        }
        cursor.close();
        return date;
    }

    /**
     * Builds a per-date movement history for one goods: the incoming and outgoing quantities of
     * each document date and the running stock balance after it.
     */
    ArrayList<DocumentInfo> getGoodsHistory(long goodsID) {
        final ArrayList<DocumentInfo> docHistory = new ArrayList<>();
        final String goodsId = Long.toString(goodsID);
        final Format quantFormat = new DecimalFormat("#.###");
        database = dbHelper.getReadableDatabase();

        BigDecimal balance = new BigDecimal(0);

        final String query = "SELECT dateDoc, " +
                "SUM(CASE WHEN inOut=1 THEN quantity ELSE 0 END), " +
                "SUM(CASE WHEN inOut=2 THEN quantity ELSE 0 END) " +
                "FROM DOCHEADERS INNER JOIN DOCROWS" +
                " ON DOCHEADERS.id = DOCROWS.docID" +
                " WHERE goodsID=?" +
                " GROUP BY DOCHEADERS.dateDoc";

        Cursor cursor = database.rawQuery(query, new String[]{goodsId});

        while (cursor.moveToNext()) {
            // Each day is rounded to three decimals before being added, so the running balance is
            // a sum of rounded daily figures. For example, in 5 and out 2, then out 1, gives
            // balances 3 and 2.
            BigDecimal quantity_in = new BigDecimal(cursor.getDouble(1)).setScale(3, RoundingMode.HALF_UP);
            BigDecimal quantity_out = new BigDecimal(cursor.getDouble(2)).setScale(3, RoundingMode.HALF_UP);
            BigDecimal balance_in = quantity_in.subtract(quantity_out);
            balance = balance.add(balance_in);

            // Passes the date and null where getDocRowsForGoods passes null and the document id.
            DocumentInfo docInfo = new DocumentInfo(new Date(cursor.getLong(0)), null,
                    quantFormat.format(quantity_in), quantFormat.format(quantity_out),
                    quantFormat.format(balance));
            docHistory.add(docInfo);
        }

        cursor.close();
        return docHistory;
    }

    /**
     * Lists the movement of one goods per document on one date, with a running balance across
     * those documents; dateDoc arrives in the medium date format.
     */
    ArrayList<DocumentInfo> getDocRowsForGoods(Long goodsID, String dateDoc) {
        final ArrayList<DocumentInfo> docRowsList = new ArrayList<>();
        final String goodsId = Long.toString(goodsID);
        final Format quantFormat = new DecimalFormat("#.###");
        database = dbHelper.getReadableDatabase();

        try {
            // Converted to epoch milliseconds to match DocHeaders.dateDoc, so only documents whose
            // stored dateDoc equals that parsed instant are found.
            dateDoc = String.valueOf(dateFormat.parse(dateDoc).getTime());
        } catch (ParseException e) {
            e.printStackTrace();
            dateDoc = "";
        }

        BigDecimal balance = new BigDecimal(0);

        final String sql = "SELECT docID, " +
                "SUM(CASE WHEN inOut=1 THEN quantity ELSE 0 END), " +
                "SUM(CASE WHEN inOut=2 THEN quantity ELSE 0 END) " +
                "FROM DOCROWS INNER JOIN DOCHEADERS" +
                " ON DOCHEADERS.id = DOCROWS.docID " +
                " WHERE goodsID=? AND dateDoc=?" +
                " GROUP BY docID" +
                " ORDER BY inOut";

        Cursor cursor = database.rawQuery(sql, new String[]{goodsId, dateDoc});

        while (cursor.moveToNext()) {
            BigDecimal quantity_in = new BigDecimal(cursor.getDouble(1)).setScale(3, RoundingMode.HALF_UP);
            BigDecimal quantity_out = new BigDecimal(cursor.getDouble(2)).setScale(3, RoundingMode.HALF_UP);
            BigDecimal balance_in = quantity_in.subtract(quantity_out);
            balance = balance.add(balance_in);

            // Each row gets null for the date and the document id as text.
            final DocumentInfo docInfo = new DocumentInfo(null, cursor.getString(0),
                    quantFormat.format(quantity_in), quantFormat.format(quantity_out),
                    quantFormat.format(balance));
            docRowsList.add(docInfo);
        }

        cursor.close();
        return docRowsList;
    }

    /**
     * Builds the goods turnover report for a period: opening balance, incoming and outgoing
     * quantities and sums, and closing balance per goods, plus a totals row. Both dates are
     * epoch-millisecond strings, and strDate1 must hold a number because it is parsed before the
     * empty checks below.
     */
    List<TurnoverRow> buildTurnoverReport(String strDate1, String strDate2) {
        List<ReportTotals> reportTotalsList = new ArrayList<>();
        final List<TurnoverRow> rows = new ArrayList<>();

        database = dbHelper.getReadableDatabase();
        final Format dFormat = new DecimalFormat("###,###.##");
        final Format quantFormat = new DecimalFormat("#.###");
        BigDecimal zero = new BigDecimal(0);

        final Date date = new Date(Long.parseLong(strDate1));
        // Opening balances come from the latest row on or before the day before the start, e.g. a
        // start of 10 March reads balances up to 9 March at the same time of day.
        final Date previousDay = getPreviousDay(date);

        // Grouping per goods with MAX(_date) makes SQLite take balanceQuantity and
        // balance_sum_sell_price from each goods' latest row in range.
        String query = "SELECT goodsID, name, balanceQuantity, balance_sum_sell_price, MAX(_date)"
                + " FROM AvgPurchaseCost"
                + " INNER JOIN refGoods"
                + " ON refGoods.id = AvgPurchaseCost.goodsID"
                + " WHERE _date <= ? GROUP BY name, goodsID";

        Cursor c = database.rawQuery(query,
                new String[]{String.valueOf(previousDay.getTime())});

        ReportTotals reportTotals = null;

        while (c.moveToNext()) {
            final String goodsId = c.getString(c.getColumnIndexOrThrow("goodsID"));
            final String goodsName = c.getString(c.getColumnIndexOrThrow("name"));
            final double quantity = c.getDouble(c.getColumnIndexOrThrow("balanceQuantity"));
            final double balanceSumSellPrice = c.getDouble(c.getColumnIndexOrThrow("balance_sum_sell_price"));
            final BigDecimal quantity_in;
            final BigDecimal balanceSum = new BigDecimal(balanceSumSellPrice);
            final BigDecimal price;

            // Opening unit price is the sell-price balance over quantity to two places, e.g. 50
            // over 4 units gives 12.50. Zero balances are left out of the report; negative ones
            // keep their sell-price sum but show quantity and price as zero.
            if (quantity > 0) {
                quantity_in = new BigDecimal(quantity).setScale(3, RoundingMode.HALF_UP);
                price = balanceSum.divide(quantity_in, 2, RoundingMode.HALF_UP);
            } else if (quantity == 0) {
                continue;
            } else {
                quantity_in = zero;
                price = zero;
            }

            reportTotals = new ReportTotals();
            reportTotals.setGoodsId(goodsId);
            reportTotals.setGoodsName(goodsName);
            reportTotals.setOpeningQuantity(quantity_in);
            reportTotals.setOpeningPrice(price);
            reportTotals.setOpeningSum(balanceSum);

            reportTotalsList.add(reportTotals);
        }

        c.close();

        boolean found;

        // Second pass: per-goods movement in the period. Column 3 sums sum_sell_price over every
        // row, while column 5 sums _sum over outgoing rows only.
        query = "SELECT refGoods.id,refGoods.name,  "
                + "SUM(CASE WHEN inOut=1 THEN quantity ELSE 0 END), "
                + "SUM(DocRows.sum_sell_price), "
                + "SUM(CASE WHEN inOut=2 THEN quantity ELSE 0 END), "
                + "SUM(CASE WHEN inOut=2 THEN DocRows._sum ELSE 0 END) "
                + "FROM docRows "
                + " INNER JOIN refGoods ON docRows.goodsID = refGoods.id";

        // Each date filter is added only when given, together with the join to docHeaders since
        // dateDoc lives there; with neither date, all document rows count.
        if (strDate1.length() > 0 && strDate2.length() > 0) {
            query += " INNER JOIN docHeaders"
                    + " ON docRows.docID = docHeaders.id"
                    + " WHERE dateDoc >= " + strDate1
                    + " AND dateDoc <=" + strDate2;
        } else if (strDate1.length() > 0) {
            query += " INNER JOIN docHeaders"
                    + " ON docRows.docID = docHeaders.id"
                    + " WHERE dateDoc >= " + strDate1;
        } else if (strDate2.length() > 0) {
            query += " INNER JOIN docHeaders ON docRows.docID = docHeaders.id"
                    + " WHERE dateDoc <=" + strDate2;
        }

        query += " GROUP BY refGoods.id";

        c = database.rawQuery(query, null);

        while (c.moveToNext()) {
            final String goodsId = c.getString(0);

            found = false;
            // A linear search over the list built so far joins this movement to the goods' opening
            // entry.
            for (ReportTotals totals : reportTotalsList) {
                String g = totals.getGoodsId();
                if (g != null && g.equals(goodsId)) {
                    // reuse the entry that already holds the opening balance of this goods
                    reportTotals = totals;
                    found = true;
                    break;
                }
            }
            if (!found) {
                reportTotals = new ReportTotals();
            }

            final String goodsName = c.getString(1);
            reportTotals.setGoodsId(goodsId);
            reportTotals.setGoodsName(goodsName);

            // quantity IN

            final double quantityIn = c.getDouble(2);
            final double purchaseSumSellPrice = c.getDouble(3);
            final BigDecimal quantity_in;
            final BigDecimal sellSum = new BigDecimal(purchaseSumSellPrice);
            final BigDecimal sellPrice;

            // Average incoming sell price to two places, or zero when nothing came in.
            if (quantityIn > 0) {
                quantity_in = new BigDecimal(quantityIn).setScale(3, RoundingMode.HALF_UP);
                sellPrice = sellSum.divide(quantity_in, 2, RoundingMode.HALF_UP);
            } else {
                quantity_in = zero;
                sellPrice = zero;
            }

            // quantity OUT

            final double quantityOut = c.getDouble(4);
            final double sellSumOut = c.getDouble(5);
            final BigDecimal quantity_out;
            final BigDecimal sumSellOut = new BigDecimal(sellSumOut);
            final BigDecimal sellPriceOut;

            if (quantityOut > 0) {
                quantity_out = new BigDecimal(quantityOut).setScale(3, RoundingMode.HALF_UP);
                sellPriceOut = sumSellOut.divide(quantity_out, 2, RoundingMode.HALF_UP);
            } else {
                quantity_out = zero;
                sellPriceOut = zero;
            }

            reportTotals.setQuantityIn(quantity_in); //quantity_in
            reportTotals.setPriceIn(sellPrice); //sellPrice
            reportTotals.setSumIn(sellSum); //sellSum

            reportTotals.setQuantityOut(quantity_out); //quantity_out
            reportTotals.setPriceOut(sellPriceOut); //sellPrice_Out
            reportTotals.setSumOut(sumSellOut); //sumSellOut

            // Goods with movement but no opening entry get zero openings and are appended after
            // the goods that had openings, so those come first in the report.
            if (!found) {
                reportTotals.setOpeningQuantity(zero); //balance_quantity
                reportTotals.setOpeningPrice(zero); //balance_price
                reportTotals.setOpeningSum(zero); //balance_sum
                reportTotalsList.add(reportTotals);
            }
        }

        c.close();

        BigDecimal totalOpeningSum = zero, totalSumIn = zero, totalSumOut = zero, totalBalanceSum = zero;
        String neq = "";

        // Goods that had an opening balance but no movement still have null in/out fields; they
        // are set to zero before any arithmetic.
        for (ReportTotals item : reportTotalsList) {
            if (item.getOpeningQuantity() == null) {
                item.setOpeningQuantity(zero);
                item.setOpeningPrice(zero);
            }
            if (item.getQuantityIn() == null) {
                item.setQuantityIn(zero);
                item.setPriceIn(zero);
            }
            if (item.getQuantityOut() == null) {
                item.setQuantityOut(zero);
                item.setPriceOut(zero);
            }
            if (item.getOpeningSum() == null) {
                item.setOpeningSum(zero);
            }
            if (item.getSumIn() == null) {
                item.setSumIn(zero);
            }
            if (item.getSumOut() == null) {
                item.setSumOut(zero);
            }
            final BigDecimal openingQuantity = item.getOpeningQuantity();
            final BigDecimal quantityIn = item.getQuantityIn();
            final BigDecimal quantityOut = item.getQuantityOut();

            // Closing figures follow opening + in − out for both quantity and sum. For example,
            // opening 4 worth 50, in 6 worth 90 and out 3 worth 45 give 7 units worth 95 at 13.57.
            final BigDecimal balanceQuantity = openingQuantity.add(quantityIn).subtract(quantityOut);
            final BigDecimal balanceSum = item.getOpeningSum().add(item.getSumIn()).subtract(item.getSumOut());

            final BigDecimal balancePrice;
            if (balanceQuantity.signum() != 0) {
                balancePrice = balanceSum.divide(balanceQuantity, 2, RoundingMode.HALF_UP);
            } else {
                balancePrice = zero;
            }

            // mark an out price that lies outside the opening and incoming prices
            if (item.getPriceOut().intValue() > 0) {

                // Prices are truncated to whole numbers before comparing, so 12.99 and 12.01 both
                // count as 12.
                final int openingPrice = item.getOpeningPrice().intValue();
                final int priceIn = item.getPriceIn().intValue();
                final int priceOut = item.getPriceOut().intValue();

                // With both reference prices positive, the out price is marked unless it lies
                // between them; e.g. opening 10 and in 14 accept any out price from 10 to 14. With
                // one reference at zero, the out price must equal the other one.
                if (openingPrice > 0 && priceIn > 0) {
                    neq = priceOut >= Math.min(openingPrice, priceIn) && priceOut <= Math.max(openingPrice, priceIn) ? "" : "*";
                } else if (openingPrice == 0) {
                    neq = priceOut >= priceIn && priceOut <= priceIn ? "" : "*";
                } else if (priceIn == 0) {
                    neq = priceOut >= openingPrice && priceOut <= openingPrice ? "" : "*";
                }
            } else {
                neq = "";
            }
            // Totals add sums only; the quantity and price cells of the totals row stay blank.
            totalOpeningSum = totalOpeningSum.add(item.getOpeningSum());
            totalSumIn = totalSumIn.add(item.getSumIn());
            totalSumOut = totalSumOut.add(item.getSumOut());
            totalBalanceSum = totalBalanceSum.add(balanceSum);

            // The first column joins goods id and name with a space.
            final String col1 = item.getGoodsId() + " " + item.getGoodsName();

            rows.add(new TurnoverRow(col1, quantFormat.format(item.getOpeningQuantity()),
                    dFormat.format(item.getOpeningPrice()), dFormat.format(item.getOpeningSum()),
                    quantFormat.format(item.getQuantityIn()), dFormat.format(item.getPriceIn()),
                    dFormat.format(item.getSumIn()), quantFormat.format(item.getQuantityOut()),
                    dFormat.format(item.getPriceOut()) + neq, dFormat.format(item.getSumOut()),
                    quantFormat.format(balanceQuantity), dFormat.format(balancePrice),
                    dFormat.format(balanceSum)));
        }

        rows.add(new TurnoverRow(context.getString(R.string.total), "", "",
                dFormat.format(totalOpeningSum), "", "", dFormat.format(totalSumIn),
                "", "", dFormat.format(totalSumOut), "", "", dFormat.format(totalBalanceSum)));
        return rows;
    }

    /**
     * Returns the latest stock balance of one goods on or before dateDoc, an epoch-millisecond
     * string, formatted for editing. It returns "0" when the goods has no row in range or its
     * latest balance is zero, since the aggregate's NULL or zero balance fails HAVING.
     */
    String getGoodsBalance(String dateDoc, long goodsID) {
        final String goodsId = String.valueOf(goodsID);
        String quantity = "0";
        // A dot separator whatever the device locale, as the editors parse the text back.
        NumberFormat numberFormat = new DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.US));

        // Without GROUP BY, MAX(_date) makes this an aggregate. SQLite then takes balanceQuantity
        // from the latest row, and HAVING drops it when that balance is zero.
        String query = "SELECT goodsID, name, balanceQuantity, balance_sum_sell_price, MAX(_date)"
                + " FROM AvgPurchaseCost"
                + " INNER JOIN refGoods"
                + " ON refGoods.id = AvgPurchaseCost.goodsID"
                + " WHERE _date <= ? "
                + "AND goodsID = ? "
                + "HAVING balanceQuantity <> 0";

        database = dbHelper.getReadableDatabase();

        Cursor cursor = database.rawQuery(query,
                new String[]{dateDoc, goodsId});

        if (cursor.moveToNext()) {
            quantity = numberFormat.format(cursor.getDouble(cursor.getColumnIndexOrThrow("balanceQuantity")));
        }

        cursor.close();

        return quantity;
    }

    /**
     * Builds the sales profit report per goods for the period from outgoing document rows, ending
     * with a totals row. Cost comes from the recorded average costs, or from the goods' purchase
     * price when bSmart is set.
     */
    List<StockRow> buildProfitReport(String strDate1, String strDate2, final boolean bSmart) {
        final List<StockRow> profitDataRows = new ArrayList<>();

        database = dbHelper.getReadableDatabase();

        // where1 extends the cost subquery's WHERE on _date, and where2 joins docHeaders and opens
        // the outer WHERE ending in AND. With no dates, where1 is empty and where2 is a bare
        // WHERE, so the query reads WHERE docRows.inOut=2 over all documents.
        String where1 = " AND ", where2 = " WHERE";
        if (strDate1.length() > 0 && strDate2.length() > 0) {
            where1 += "_date >= " + strDate1
                    + " AND "
                    + "_date <=" + strDate2;
            where2 = " INNER JOIN docHeaders"
                    + " ON docRows.docID = docHeaders.id"
                    + " WHERE dateDoc >= " + strDate1
                    + " AND dateDoc <=" + strDate2 + " AND ";
        } else if (strDate1.length() > 0) {
            where1 += "_date >= " + strDate1;
            where2 = " INNER JOIN docHeaders"
                    + " ON docRows.docID = docHeaders.id"
                    + " WHERE dateDoc >= " + strDate1 + " AND ";
        } else if (strDate2.length() > 0) {
            where1 += "_date <=" + strDate2;
            where2 = " INNER JOIN docHeaders"
                    + " ON docRows.docID = docHeaders.id"
                    + " WHERE dateDoc <=" + strDate2 + " AND ";
        } else {
            where1 = "";
        }

        // Cost of goods sold per goods is the sum of avgSum that recordAvgPurchase stored for its
        // sale days in the period, correlated on docRows.goodsID.
        String complCost = "(SELECT sum(avgSum) FROM AvgPurchaseCost WHERE avgPurchaseCost.goodsID = "
                + "docRows.goodsID" + where1 + ") AS avgS";

        // Only outgoing rows (inOut=2) count, so the quantity and _sum sums are the sold quantity
        // and the sales sum.
        String query =
                "SELECT refGoods.id,refGoods.name, "
                        + "sum(docRows.quantity), sum(docRows._sum),"
                        + (bSmart ? "refGoods.purchasePrice" : complCost)
                        + " FROM docRows "
                        + " INNER JOIN refGoods"
                        + " ON docRows.goodsID = refGoods.id"
                        + where2
                        + " docRows.inOut=2  "
                        + "GROUP BY refGoods.name, refGoods.id"
        ;


        final DecimalFormat dFormat = new DecimalFormat("###,###.##");
        final DecimalFormat qFormat = new DecimalFormat("#.###");
        // Profitability prints as a percentage in the device locale with at least one decimal.
        final NumberFormat percentFormat = NumberFormat.getPercentInstance();
        percentFormat.setMinimumFractionDigits(1);
        final BigDecimal zero = new BigDecimal(0);
        BigDecimal bd_Cost_sum = new BigDecimal(0);
        BigDecimal bd_sell_sum = new BigDecimal(0);
        BigDecimal bd_profit_sum = new BigDecimal(0);

        Cursor cursor;

        try {
            cursor = database.rawQuery(
                    query, null);
        } catch (SQLiteException sqle) {
            sqle.printStackTrace();
            return profitDataRows;
        }

        while (cursor.moveToNext()) {
            String goods = cursor.getLong(0) + "" + "  " + cursor.getString(1);
            BigDecimal quantity =
                    new BigDecimal(cursor.getDouble(2)).setScale(3, RoundingMode.HALF_UP);
            // Column 4 is the cost column, read before the sales sum in column 3.
            BigDecimal Cost =
                    new BigDecimal(cursor.getDouble(4)).setScale(2, RoundingMode.HALF_UP);
            BigDecimal sell =
                    new BigDecimal(cursor.getDouble(3)).setScale(2, RoundingMode.HALF_UP);

            // purchasePrice is per unit, so it is multiplied by the sold quantity, e.g. 7.50 × 4
            // gives 30.00.
            if (bSmart) {
                Cost = Cost.multiply(quantity).setScale(2, RoundingMode.HALF_UP);
            }

            BigDecimal profit = zero, profitability = zero;
            // Profit is computed only when both cost and sales are positive; e.g. sales 200 and
            // cost 150 give profit 50 and 0.250, printed as 25.0%. Otherwise both show zero, while
            // cost and sales still enter the totals.
            if (Cost.signum() > 0 && sell.signum() > 0) {
                profit = sell.subtract(Cost);
                profitability = profit.divide(sell, 3, RoundingMode.HALF_UP);
            }
            profitDataRows.add(new StockRow(goods, qFormat.format(quantity), dFormat.format(Cost),
                    dFormat.format(sell), dFormat.format(profit), percentFormat.format(profitability)));
            bd_Cost_sum = bd_Cost_sum.add(Cost);
            bd_sell_sum = bd_sell_sum.add(sell);
            bd_profit_sum = bd_profit_sum.add(profit);
        }
        cursor.close();

        profitDataRows.add(
                new StockRow(context.getString(R.string.total), "", dFormat.format(bd_Cost_sum),
                        dFormat.format(bd_sell_sum), dFormat.format(bd_profit_sum), ""));

        return profitDataRows;
    }

    /**
     * Lists the stock on hand per goods as of dateDoc, an epoch-millisecond string, valued at sell
     * price, with a totals row.
     */
    List<ProfitRow> buildBalanceReport(final String dateDoc) {
        final List<ProfitRow> list = new ArrayList<>();
        final BigDecimal zero = new BigDecimal(0);
        BigDecimal totalPrice = new BigDecimal(0);

        database = dbHelper.getReadableDatabase();

        final Format dFormat = new DecimalFormat("###,###.##");
        final Format quantFormat = new DecimalFormat("#.###");

        // Same latest-row grouping as the turnover opening query, but at dateDoc itself instead of
        // the previous day.
        String query = "SELECT goodsID, name, balanceQuantity, balance_sum_sell_price, MAX(_date)"
                + " FROM AvgPurchaseCost"
                + " INNER JOIN refGoods"

                + " ON refGoods.id = AvgPurchaseCost.goodsID"

                + " WHERE _date <= ? "

                + "GROUP BY name, goodsID";

        final Cursor cursor = database.rawQuery(query, new String[]{dateDoc});

        while (cursor.moveToNext()) {
            final String goodsId = cursor.getString(cursor.getColumnIndexOrThrow("goodsID"));
            final String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            final double dQuantity = cursor.getDouble(cursor.getColumnIndexOrThrow("balanceQuantity"));
            final BigDecimal balanceQuantity = new BigDecimal(dQuantity).setScale(3, RoundingMode.HALF_UP);
            final BigDecimal price;
            final BigDecimal summa;
            // Positive stock shows its sell-price sum and unit price, e.g. 60 over 8 units gives
            // 7.50, and only positive stock adds to the total. Zero stock is omitted, and negative
            // stock shows its quantity with zero price and sum.
            if (dQuantity > 0) {
                final double dSum = cursor.getDouble(cursor.getColumnIndexOrThrow("balance_sum_sell_price"));
                summa = new BigDecimal(dSum);
                price = summa.divide(balanceQuantity, 2, RoundingMode.HALF_UP);
                totalPrice = totalPrice.add(summa);
            } else if (dQuantity == 0) {
                continue;
            } else {
                price = zero;
                summa = zero;
            }

            list.add(new ProfitRow(goodsId + " " + name, quantFormat.format(balanceQuantity),
                    dFormat.format(price), dFormat.format(summa)));
        }

        cursor.close();

        list.add(new ProfitRow(context.getString(R.string.total), "", "",
                dFormat.format(totalPrice)));

        return list;
    }

    /**
     * Writes an inventory document dated today with status 4, listing each goods whose latest
     * balance up to now is nonzero with its quantity and value. The header is inserted first so
     * its id can link the rows.
     */
    void createInventoryDocument() {
        final Date date = new Date();
        // Formatting today in the medium date style and parsing it back drops the time of day, so
        // the document date is local midnight.
        final String actualityDate = dateFormat.format(date);
        final DocHeaderStore docHeaderDatabase = new DocHeaderStore(context);
        long id;

        final SalesDocument salesDocument = new SalesDocument();
        try {
            salesDocument.setDate(dateFormat.parse(actualityDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        salesDocument.setStatus(4);
        salesDocument.setSum(new BigDecimal(0));
        salesDocument.setLabel("generated automatically for update");

        id = docHeaderDatabase.insertDoc(salesDocument, 4);
        DocGoodsRow docRowsDatabase = new DocGoodsRow(context);

        ArrayList<DocGoodsRow> docRows = new ArrayList<>();

        database = dbHelper.getReadableDatabase();
        GoodsRepository goodsHelper = new GoodsRepository(context);

        DecimalFormat dFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
        // Quantities and totals print with up to three decimals and a dot separator.
        dFormat.applyPattern("#.###");

        final String sql =
                "SELECT goodsID, balanceQuantity, MAX(_date) FROM AvgPurchaseCost"
                        + " WHERE _date <= ?"
                        + " GROUP BY goodsID"
                        + " HAVING balanceQuantity <> 0"
                ;

        // The cutoff is the current instant with its time of day, unlike the document date.
        Cursor c = database.rawQuery(sql,
                new String[]{String.valueOf(date.getTime())});

        // Row numbers start at 0 and rise by one per goods in cursor order.
        long num = 0;

        while (c.moveToNext()) {
            final long goodsId = c.getLong(c.getColumnIndexOrThrow("goodsID"));
            final Goods good = goodsHelper.getById(goodsId);
            final double quantity = c.getDouble(c.getColumnIndexOrThrow("balanceQuantity"));
            // Value is the quantity rounded to three places times the goods code read as a decimal
            // number, rounded to two places, e.g. 2.5 × 12.40 gives 31.00. The code also fills the
            // price column, and it must parse as a number or BigDecimal throws
            // NumberFormatException.
            final BigDecimal total = new BigDecimal(quantity).setScale(3, RoundingMode.HALF_UP).
                    multiply(new BigDecimal(good.getCode())).setScale(2, RoundingMode.HALF_UP);
            final String price = good.getCode();
            final String mTotal = dFormat.format(total);

            final DocGoodsRow rowS = new DocGoodsRow(num, good, dFormat.format(quantity), price, mTotal,
                    "", new BigDecimal(0));

            docRows.add(rowS);
            num++;
        }

        c.close();

        // Rows are saved under the new header id with the same type 4 given to the header.
        docRowsDatabase.insertRowsOfType(docRows, id, 4);
    }

    /**
     * Stores strDate, in the medium date format, as epoch milliseconds in the Actuality setting.
     * It returns false only when the string cannot be parsed; an update that finds no Actuality
     * row changes nothing and still returns true. The database is closed in every case.
     */
    boolean setActualityDate(String strDate) {
        ContentValues values;
        long lDate;
        boolean result = true;

        database = dbHelper.getWritableDatabase();
        try {
            lDate = dateFormat.parse(strDate).getTime();
            values = new ContentValues();
            values.put("value", lDate);
            database.update("Settings", values, "key='Actuality'", null);
        } catch (ParseException e) {
            e.printStackTrace();
            result = false;
        } finally {
            database.close();
        }
        return result;
    }

    /**
     * Moves actuality date to a day ago before passed date
     */
    void setActualityBefore(final Date date) {
        // The formatted day is parsed again in setActualityDate, so the stored value is the start
        // of that day rather than the time carried by date.
        final Date previousDay = getPreviousDay(date);
        setActualityDate(dateFormat.format(previousDay));
    }
}
