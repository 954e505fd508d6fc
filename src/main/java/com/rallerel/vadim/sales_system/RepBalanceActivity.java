/*
 * Shows the history of one goods item in two modes, chosen by the "stringDate" extra. Without it,
 * getGoodsHistory lists the item by day, and clicking a day opens this activity again for that
 * date. With it, getDocRowsForGoods lists the rows for that day, the balance column is hidden, the
 * header names the document number, and clicking a row opens that document in
 * DocGoodsActivityEdit. The toolbar offers home and close.
 */
package com.rallerel.vadim.sales_system;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Locale;

public class RepBalanceActivity extends AppCompatActivity
        implements AdapterView.OnItemClickListener, Toolbar.OnMenuItemClickListener {

    private BalanceListAdapter adapter;
    private boolean isDateFilter = false;
    /**
     * Id of the goods item, read from "refID"; it is 0 if the extra is missing.
     */
    private Long refId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences prefs = this.getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        int themeNum = prefs.getInt("theme", R.style.AppTheme);
        setTheme(themeNum);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rep_balance);
        AvgCostDatabase db = new AvgCostDatabase(this.getApplicationContext());
        refId = getIntent().getLongExtra("refID", 0);
        ArrayList<DocumentInfo> rowsArray;
        String dateStr = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            dateStr = extras.getString("stringDate");
        }
        if (dateStr != null) {
            isDateFilter = true;
        }
        // isDateFilter is also passed to the adapter, and it decides what a row click does.
        if (isDateFilter) {
            rowsArray = db.getDocRowsForGoods(refId, dateStr);
            TextView balance = findViewById(R.id.rep_bal);
            balance.setVisibility(View.INVISIBLE);
            TextView docHead = findViewById(R.id.rep_balance_item);
            docHead.setText(R.string.docNumber);
        } else {
            rowsArray = db.getGoodsHistory(refId);
        }
        adapter = new BalanceListAdapter(this, rowsArray, isDateFilter);
        ListView listView = findViewById(R.id.rep_balance_list);
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);

        Toolbar toolbar = findViewById(R.id.rep_balance_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setOnMenuItemClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.toolbar_bal_rep, menu);
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View v, int pos, long id) {
        // Rows for which the adapter returns null are ignored.
        DocumentInfo i = adapter.getItem(pos);
        if (i != null) {
            if (isDateFilter) {
                // a single day is shown: open the clicked document
                Bundle objbundle = new Bundle();
                DocHeaderStore docs = new DocHeaderStore(this.getApplicationContext());
                // The document header is looked up by the row's number. Its status is passed as
                // "type", and fromBalRep tells the edit screen where it was opened from.
                SalesDocument d = docs.findHeader(i.docNumber);
                objbundle.putSerializable("obj", d);
                Intent j = new Intent(this.getApplicationContext(), DocGoodsActivityEdit.class);
                j.putExtras(objbundle);
                j.putExtra("type", d.getStatus());
                j.putExtra("fromBalRep", true);
                startActivity(j);
            } else {
                // history by day: open the documents of the clicked day
                java.text.DateFormat df = java.text.DateFormat.getDateInstance(
                        java.text.DateFormat.MEDIUM, Locale.getDefault());
                Bundle objbundle = new Bundle();
                objbundle.putLong("refID", refId);
                // The day travels as text in the default-locale MEDIUM format, and the new
                // activity hands that text to getDocRowsForGoods as stringDate.
                objbundle.putString("stringDate", df.format(i.date));
                Intent j = new Intent(this, RepBalanceActivity.class);
                j.putExtras(objbundle);
                startActivity(j);
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();   // Достаточно для попадания на предыдущий экран
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        Intent i;
        switch (item.getItemId()) {
            // Home opens MainActivity and closes this screen; close only finishes.
            case R.id.home_main:
                i = new Intent(this, MainActivity.class);
                startActivity(i);
                finish();
                return true;
            case R.id.close:
                finish();
                return true;
            default:
                return false;
        }
    }
}
