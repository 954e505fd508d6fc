/*
 * Stores and loads the goods rows of sales documents in the docRows table, and in shrinkHistory
 * folds old history into one balance document. An instance built from a Context holds the
 * SalesDbHelper and does all database work; instances from the seven-argument constructor only
 * carry one row's display strings and a BigDecimal, and are passed into the Context-built
 * instance. Each method opens the database through the shared db field and closes it before
 * returning. The two sum columns change meaning with the row type, and insert and listRows use the
 * same layout for each type.
 */
package com.rallerel.vadim.sales_system;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class DocGoodsRow implements Serializable {
    /**
     * Set only by the Context constructor; the row-data constructor leaves helper and appContext
     * null, so database methods must be called on a Context-built instance.
     */
    private SQLiteOpenHelper helper;
    private SQLiteDatabase db;
    private Context appContext;
    long rowId;
    Goods goods;
    /**
     * Display strings for quantity, price (sumOut), row sum and per-unit discount as produced by
     * listRows; the insert and update paths parse quantity, sum and sumOut with
     * Double.parseDouble, so they must be plain numbers with a dot separator.
     */
    String quantity, sumOut, sum, discount;
    /**
     * listRows puts the computed discount here for type 4 and the stored sum_sell_price otherwise;
     * the non-type-4 insert and update paths write it back to sum_sell_price.
     */
    BigDecimal sellPrice;


 	/**
 	 * Inserts every row with inOut fixed at 1 in one transaction and returns true only if all
 	 * inserts succeed. One ContentValues is reused, with each pass overwriting the same keys. On
 	 * any exception setTransactionSuccessful is skipped, so endTransaction in finally rolls back
 	 * every insert and false is returned.
 	 */
 	private boolean insertRows(List<DocGoodsRow> rows, long docId){
        db = helper.getWritableDatabase();

 		ContentValues values = new ContentValues();
		DocGoodsRow tmp;

        db.beginTransactionNonExclusive();
        try {
            for (int i = 0; i < rows.size(); i++) {
                tmp = rows.get(i);

                values.put("docID", docId);
                values.put("inOut", 1);
                values.put("goodsID", tmp.goods.getId());
                values.put("quantity", Double.parseDouble(tmp.quantity));
                values.put("_sum", Double.parseDouble(tmp.sum));
                // Unlike the other insert paths this calls toString(), so a null sellPrice throws
                // and rolls back the whole batch.
                values.put("sum_sell_price", tmp.sellPrice.toString());
                db.insertOrThrow("docRows", null, values);
            }
            db.setTransactionSuccessful();
        } catch(Exception e) {
            return false;
        }
        finally {
            db.endTransaction();
            db.close();
        }
		return true;
	}

	/**
	 * Inserts one row outside any transaction and writes the new id back into row.rowId. Type 4
	 * stores the per-unit price from sumOut in _sum and the row total in sum_sell_price; other
	 * types store the row total in _sum and sellPrice in sum_sell_price.
	 */
	void insertRow(DocGoodsRow row, long docId, int inOut){
        db = helper.getWritableDatabase();

 		ContentValues values = new ContentValues();
        values.put("docID", docId);
        values.put("inOut", inOut);
        values.put("goodsID", row.goods.getId());
        values.put("quantity", Double.parseDouble(row.quantity));
        if (inOut==4){
            // An empty price is replaced by "0" on the row object itself, so the caller sees the
            // change.
            if (row.sumOut.equals("")) row.sumOut = "0";
            values.put("_sum", Double.parseDouble(row.sumOut));
            values.put("sum_sell_price", String.valueOf(row.sum));
        }
        else {
            values.put("_sum", Double.parseDouble(row.sum));
            values.put("sum_sell_price", String.valueOf(row.sellPrice));
        }

        // insertOrThrow throws on a failed insert instead of returning -1.
        row.rowId = db.insertOrThrow("docRows", null, values);
        db.close();
	}

	/**
	 * Batch form of insertRow with the same per-type column layout, run in one transaction.
	 * Exceptions are printed and swallowed: the transaction rolls back and the caller gets no
	 * signal. Row ids are not written back.
	 */
	void insertRowsOfType(List<DocGoodsRow> rows, long docId, int inOut){
        db = helper.getWritableDatabase();

 		ContentValues values = new ContentValues();
		DocGoodsRow row;

        db.beginTransactionNonExclusive();
        try {
            for (int i = 0; i < rows.size(); i++) {
                row = rows.get(i);

                values.put("docID", docId);
                values.put("inOut", inOut);
                values.put("goodsID", row.goods.getId());
                values.put("quantity", Double.parseDouble(row.quantity));
                if (inOut == 4) {
                    if (row.sumOut.equals("")) row.sumOut = "0";
                    values.put("_sum", Double.parseDouble(row.sumOut));
                    values.put("sum_sell_price", String.valueOf(row.sum));
                }
                else {
                    values.put("_sum", Double.parseDouble(row.sum));
                    values.put("sum_sell_price", String.valueOf(row.sellPrice));
                }
                db.insertOrThrow("docRows", null, values);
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

    /**
     * Deletes by row.rowId, so the row must carry an id from listRows or insertRow.
     */
    void deleteRow(DocGoodsRow row) {
        db = helper.getWritableDatabase();
        String whereArgs = ""+row.rowId;
        db.delete("docRows", "id = ?", new String[] {whereArgs});
        db.close();
    }

	/**
	 * Rewrites goods, quantity and both sums using the non-type-4 layout whatever the row's type;
	 * docID and inOut stay unchanged.
	 */
	void updateRow(DocGoodsRow row){
        db = helper.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put("goodsID", row.goods.getId());
        values.put("quantity", Double.parseDouble(row.quantity));
        values.put("_sum", Double.parseDouble(row.sum));
        values.put("sum_sell_price", String.valueOf(row.sellPrice));

		db.update("docRows", values, "id = " + String.valueOf(row.rowId), null);
        db.close();


    }

	/**
	 * Builds display rows for one document; type decides how the two stored sums are decoded and
	 * should match the inOut used when inserting. Each row costs one GoodsRepository lookup.
	 */
	List<DocGoodsRow> listRows(long docID, int type){
        DecimalFormat nf;
        nf = (DecimalFormat) DecimalFormat.getNumberInstance(Locale.US);
        // US locale with #.### gives a dot separator, no grouping and at most three decimals, e.g.
        // 2.500 prints as "2.5" and 3.000 as "3".
        nf.applyPattern("#.###");

		List<DocGoodsRow> rows = new ArrayList<>();
        GoodsRepository goodsRepository = new GoodsRepository(appContext);
        db = helper.getReadableDatabase();
        Cursor c = db.query("docRows", null, "docID="+ String.valueOf(docID), null,null, null, null);

		BigDecimal discount;

		while (c.moveToNext()) {
			long rowId = c.getLong(c.getColumnIndexOrThrow("id"));
            long goodID = c.getLong(c.getColumnIndexOrThrow("goodsID"));
            Goods good = goodsRepository.getById(goodID);
			// Quantity is rounded to three decimals and then used as a divisor below; a stored
			// zero makes those divide calls throw ArithmeticException.
			BigDecimal quantity = new BigDecimal(c.getDouble(c.getColumnIndexOrThrow("quantity"))).setScale(3,BigDecimal.ROUND_HALF_UP);
			BigDecimal sum = new BigDecimal(c.getDouble(c.getColumnIndexOrThrow("_sum")));
            BigDecimal sumSellPrice = new BigDecimal(c.getDouble(c.getColumnIndexOrThrow("sum_sell_price"))).setScale(2,BigDecimal.ROUND_HALF_UP);
			String quant = nf.format(quantity);
            String discountToView;
			BigDecimal price;
			// Type 4 example: _sum 10 (unit price), quantity 3 and sum_sell_price 27 give discount
			// 10*3-27 = 3.00, price 10 and shown sum 27; the shown discount is 3/3 = 1.
			if (type == 4) {
                discount = sum.multiply(quantity).subtract(sumSellPrice).setScale(2,BigDecimal.ROUND_HALF_UP);
				price = sum;
                sum = sumSellPrice;
			}
			else {
                // Other types example: _sum 30 over quantity 3 gives price 10.00, the sum stays
                // 30, and sum_sell_price passes through unchanged in the discount slot.
                discount = sumSellPrice;
				price = sum.divide(quantity, 2, BigDecimal.ROUND_HALF_UP);
            }

            // Only a positive discount is shown, as a per-unit amount; otherwise the string is
            // empty, which GoodsRowsAdapter uses to leave out the bracketed part.
            if (discount.signum() > 0)
                discountToView = nf.format(discount.divide(quantity, 2, BigDecimal.ROUND_HALF_UP));
            else
                discountToView = "";

            // Argument order puts the price in sumOut, the decoded sum in sum and the raw
            // BigDecimal discount in sellPrice.
            DocGoodsRow tmpRow = new DocGoodsRow(rowId, good,
                    quant,
                    nf.format(price),
                    nf.format(sum),
                    discountToView,
                    discount);

			rows.add(tmpRow);
		}
        c.close();
        db.close();
        return rows;
    }

    DocGoodsRow(long rowId, Goods goods, String quantity, String sumOut, String sum, String discount, BigDecimal sellPrice){
        this.rowId = rowId;
        this.goods = goods;
		this.quantity = quantity;
		this.sumOut = sumOut;
        this.sum = sum ;
        this.discount = discount;
        this.sellPrice = sellPrice;
    }

    DocGoodsRow(Context context){
        // The application context is what listRows and shrinkHistory pass on to the other stores.
        appContext = context.getApplicationContext();
        helper = new SalesDbHelper(context) ;
    }


    //======================================== CLEANING DB ============================================================
    //replaces all documents up to shrinkDate with one document holding the goods balances
    void shrinkHistory(Date shrinkDate){
        // Order matters: the shrink header is made first so its id can be kept out of the deletes,
        // costs are brought up to date before balances are read, and the full recalculation runs
        // only after old documents are gone. SQL gets dates as epoch milliseconds; AvgCostDatabase
        // gets locale-formatted strings.
        DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        List<DocGoodsRow> someList = new ArrayList<>();
        AvgCostDatabase dbAvgCost = new AvgCostDatabase(appContext);
        DocHeaderStore dtms = new DocHeaderStore(appContext);
        SalesDocument shrinkDoc = new SalesDocument();
        shrinkDoc.setDate(shrinkDate);
        shrinkDoc.setLabel("Shrunk data");
        // No sum is set yet, so insertDoc stores no _sum; the total is written by updateDoc at the
        // end.
        long docId = dtms.insertDoc(shrinkDoc, 1);
        String startDate = String.valueOf(shrinkDate.getTime());
        String endDate = df.format(new Date());

        Date lastEntryDate = dbAvgCost.getActualityDate();
        // If costs are current only up to a date before the shrink date, they are first
        // recalculated from the stored restriction date (epoch 0 when unset) to today.
        if (lastEntryDate.before(shrinkDate)) {
            SharedPreferences preferences = appContext.getSharedPreferences(appContext.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            long restrictionDate = preferences.getLong("restriction_date", 0);
            try {
                dbAvgCost.recalculateAvgCost(df.format(new Date(restrictionDate)), endDate, false);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        SQLiteDatabase readableDb = helper.getReadableDatabase();
        // Relies on SQLite's rule that bare columns next to MAX() come from the row holding the
        // maximum. Each goods item therefore gets its latest balance at or before the shrink date;
        // a goods whose balance is zero there gets no row.
        String rawQuery = "SELECT goodsID,balanceQuantity,balanceSum,balance_sum_sell_price,MAX(_date) FROM AvgPurchaseCost WHERE _date <= ? GROUP BY goodsID HAVING balanceQuantity <> 0";
        String[] args = { startDate };
        Cursor c = readableDb.rawQuery(rawQuery, args);//receives goodID and sum of later avg_cost values
        long goodId;
        // Total of the rounded stock balances, later saved as the shrink document's sum.
        BigDecimal storeSum = new BigDecimal(0);

        while (c.moveToNext()) {

            goodId = c.getLong(c.getColumnIndexOrThrow("goodsID"));
            DocGoodsRow row = new DocGoodsRow(appContext);
            Goods goods = new Goods();
            goods.setId(goodId);
            row.goods = goods;
            // String.valueOf(double) gives text such as "3.0" that insertRows parses back with
            // Double.parseDouble.
            row.quantity = String.valueOf(c.getDouble(c.getColumnIndexOrThrow("balanceQuantity")));
            BigDecimal store = new BigDecimal(c.getDouble(c.getColumnIndexOrThrow("balanceSum"))).setScale(2, RoundingMode.HALF_UP);
            BigDecimal sumSell = new BigDecimal(c.getDouble(c.getColumnIndexOrThrow("balance_sum_sell_price"))).setScale(2, RoundingMode.HALF_UP);
            row.sum = store.toString();
            row.sellPrice = sumSell;
            someList.add(row);
            storeSum = storeSum.add(store);
        }
        c.close();

        // If the batch insert fails, nothing is deleted and the shrink header remains without
        // rows.
        if (insertRows(someList, docId)) {
            //delete all documents and their rows up to the shrink date, except the shrink document
            db = helper.getWritableDatabase();
            long shrinkDocId = docId;
            String docIdToDelete = String.valueOf(shrinkDocId);
            String sql = "DELETE FROM docRows WHERE docID IN (SELECT id FROM docHeaders WHERE dateDoc <= " + startDate + " AND id <> " + docIdToDelete + ")";
            db.execSQL(sql);
            // No id exclusion is needed here because the shrink document has only docRows rows.
            sql = "DELETE FROM docInvRows WHERE docID IN (SELECT id FROM docHeaders WHERE dateDoc <= " + startDate + ")";
            db.execSQL(sql);
            args = new String[]{startDate, docIdToDelete};
            db.delete("docHeaders", "dateDoc <= ? AND id <> ?", args);
            db.close();

            try {
                // Recalculates from epoch over what remains, now starting from the shrink
                // balances, then marks costs as current up to today.
                dbAvgCost.recalculateAvgCost(df.format(new Date(0)), endDate, true);
            	dbAvgCost.setActualityDate(endDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Copies the header id into the document so updateDoc can find it and store storeSum.
            shrinkDoc.setNumber(shrinkDocId);
            shrinkDoc.setSum(storeSum);
            dtms.updateDoc(shrinkDoc);
        }
    }

}
