/*
 * Formats each SalesDocument as one text line in the stock simple list item, replacing the text
 * the base adapter would set.
 */
package com.rallerel.vadim.sales_system;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * One line a document, as ControlDelDocList shows them: number, date and sum. Inventory documents
 * (type 3) carry no sum, so theirs is left out.
 */
class DocumentListAdapter extends ArrayAdapter<SalesDocument> {

    /**
     * One type for the whole list, not read from each document; only 3 drops the sum.
     */
    private final int docType;
    private final DateFormat dateFormat;

    DocumentListAdapter(Context context, ArrayList<SalesDocument> items, int docType) {
        super(context, android.R.layout.simple_list_item_1, items);
        this.docType = docType;
        dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // simple_list_item_1 is a bare TextView, so the cast holds. For number 15 and sum 120.50,
        // a non-inventory line reads "N 15", three spaces, the date, three spaces, then "120.50".
        TextView view = (TextView) super.getView(position, convertView, parent);
        SalesDocument document = getItem(position);
        String line = "N " + document.getNumber() + "   " + dateFormat.format(document.getDate());
        if (docType != 3) {
            line += "   " + document.getSum();
        }
        view.setText(line);
        return view;
    }
}
