/*
 * Header operations for inventory documents in the docHeaders table, each opening and closing the
 * database within the call. It never writes a sum: deleteDoc clears the document's docInvRows rows
 * along with the header, and updateDoc writes only date and note.
 */
package com.rallerel.vadim.sales_system;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class InvDocHeaderStore {
    private SQLiteDatabase db;
    private final SQLiteOpenHelper helper;
	
	InvDocHeaderStore(Context context){
        helper = new SalesDbHelper(context) ;
	}

    void deleteDoc(long docId) {
        db = helper.getWritableDatabase();
        String whereArgs = ""+docId;
        db.delete("docHeaders", "id = ?", new String[] {whereArgs});
        db.delete("docInvRows", "docID = ?", new String[] {whereArgs});
        db.close();
    }

    void updateDoc(SalesDocument doc){
        db = helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("dateDoc", doc.getDate().getTime());
        values.put("note", doc.getLabel());

        // The header is matched by doc.getNumber(); typeDoc and _sum are left untouched.
        db.update("docHeaders", values, "id = " + toIdString(doc.getNumber()), null);
        db.close();

    }

    /**
     * Returns an empty string when no header matches the document number.
     */
    String getNote(SalesDocument doc) {
    	Cursor cursor;
    	String rv = "";
        db = helper.getReadableDatabase();
        cursor = db.query("docHeaders", new String[] {"note"}, "id=" + toIdString(doc.getNumber()), null,null, null, null);
        if (cursor.moveToNext()) {
        	rv = cursor.getString(cursor.getColumnIndexOrThrow("note"));
        }
        db.close();
        cursor.close();        
        return rv;
    	
    }

    private String toIdString(long serial){
        return String.valueOf(serial);
    }
}
