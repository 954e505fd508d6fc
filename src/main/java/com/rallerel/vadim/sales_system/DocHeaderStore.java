/*
 * Reads and writes document headers in the docHeaders table, where typeDoc tells document kinds
 * apart. Each method opens the helper's database, runs its statements and closes it again, keeping
 * the connection in the db field only for that call. Sums are written as text by insertDoc and as
 * a double by updateDoc, and are read back as doubles rounded to two decimals into SalesDocument.
 */
package com.rallerel.vadim.sales_system;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class DocHeaderStore {
    private SQLiteDatabase db;
    private final SQLiteOpenHelper helper;

    DocHeaderStore(Context context){
        helper = new SalesDbHelper(context) ;
    }

    long insertDoc(SalesDocument doc, int docType) {
	long newRowID;

        db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("typeDoc", docType);
        values.put("dateDoc", doc.getDate().getTime());
        //sum is stored only for document types below 3 and for type 4
        if ((docType < 3 || docType == 4) && doc.getSum() != null)
            values.put("_sum", doc.getSum().toString());
		values.put("note", doc.getLabel());

        newRowID = db.insertOrThrow("docHeaders", null, values);
        db.close();

        return newRowID;
    }

    /**
     * Removes the header and its docRows rows; inventory rows in docInvRows are left to
     * InvDocHeaderStore.deleteDoc.
     */
    void deleteDoc(long docId) {
        db = helper.getWritableDatabase();
        String whereArgs = ""+docId;
        db.delete("docHeaders", "id = ?", new String[] {whereArgs});
        db.delete("docRows", "docID = ?", new String[] {whereArgs});
        db.close();
    }

    /**
     * Targets the header by doc.getNumber(); typeDoc is not changed, and a null sum leaves the
     * stored _sum as it was.
     */
    void updateDoc(SalesDocument doc){
        db = helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("dateDoc", doc.getDate().getTime());
        if (doc.getSum() != null)
            values.put("_sum", doc.getSum().doubleValue());
        values.put("note", doc.getLabel());

        db.update("docHeaders", values, "id = " + toIdString(doc.getNumber()), null);
        db.close();

    }
	
	/**
	 * docid is put into the selection text as is, so it must be a numeric id. Returns null when no
	 * header matches; otherwise the status carries typeDoc.
	 */
	SalesDocument findHeader(String docid){
        db = helper.getReadableDatabase();
		
		SalesDocument tmp = null;
		long _docid;
        double _docsum;

		Date _date;

		Cursor c = db.query("docHeaders", null, "id="+docid, null,null, null, null);

		if (c.moveToNext()) {
			_docid = c.getInt(c.getColumnIndexOrThrow("id"));
			_date = new Date(c.getLong(c.getColumnIndexOrThrow("dateDoc")));
            _docsum = c.getDouble(c.getColumnIndexOrThrow("_sum"));

			tmp = new SalesDocument();
			tmp.setNumber(_docid);
			tmp.setDate(_date);
			tmp.setSum(new BigDecimal(_docsum).setScale(2,BigDecimal.ROUND_HALF_UP));
            tmp.setStatus(c.getInt(c.getColumnIndexOrThrow("typeDoc")));
		}
		c.close();

		db.close();

		return tmp;

	}


    /**
     * With idArray null, selects one type within an inclusive epoch-millisecond date range; with
     * idArray given, the id list replaces the whole filter, type and dates are ignored, and each
     * result gets its typeDoc as status. Results are sorted by dateDoc, and the sum is skipped
     * when docType is 3, even in id mode.
     */
    List<SalesDocument> listHeaders(int docType, ArrayList<Integer> idArray, long beginDate, long endDate){
		List<SalesDocument> list = new ArrayList<>();
		SalesDocument t = null;
		int _id;
        double _docsum;
		Date _date;
		db = helper.getReadableDatabase();

        String selection = "typeDoc = ? AND dateDoc >= ? AND dateDoc <= ?";
        String[] selectionArgs = {String.valueOf(docType), String.valueOf(beginDate), String.valueOf(endDate)};

        if (idArray != null)
            selection = "id  IN ("+ TextUtils.join(", ", idArray) + ")";

        Cursor c = db.query("docHeaders", null, selection, idArray == null ? selectionArgs : null, null, null, "dateDoc");

		while (c.moveToNext()) {
			_id = c.getInt(c.getColumnIndexOrThrow("id"));
			_date = new Date(c.getLong(c.getColumnIndexOrThrow("dateDoc")));
            _docsum = c.getDouble(c.getColumnIndexOrThrow("_sum"));


            t = new SalesDocument();
			t.setNumber(_id);
			t.setDate(_date);

            if (docType != 3)
                t.setSum(new BigDecimal(_docsum).setScale(2,BigDecimal.ROUND_HALF_UP));

            if (idArray != null)
                t.setStatus(c.getInt(c.getColumnIndexOrThrow("typeDoc")));

            list.add(t);

		}
		c.close();

		db.close();

		return list;
	}

    /**
     * Returns an empty string when no header has this id.
     */
    String getNote(SalesDocument doc){
        db = helper.getReadableDatabase();
        String[] selectionArgs = {""+doc.getNumber()};
        Cursor c = db.query("docHeaders", new String[] {"note"}, "id=?", selectionArgs, null, null, null);
        String rv = "";
        if (c.moveToNext()) {
            rv = c.getString(c.getColumnIndexOrThrow("note"));
        }
        db.close();
        c.close();
        return rv;

    }


    private String toIdString(long serial){
        return String.valueOf(serial);
    }
}
