/*
 * Shows the documents whose ids arrive in the intent's "list" extra as one-line text rows, and
 * opens the tapped one in an editor. onCreate loads the headers once into documents and builds the
 * row strings in the same order, so a list position indexes both. onItemClick relies on that order
 * to pick the document. It sends the whole object under "obj" and its status under "type", and
 * chooses the inventory editor for status 3 and the goods editor for any other status.
 */
package com.rallerel.vadim.sales_system;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ControlDelDocList extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Filled once in onCreate and read by onItemClick; its order matches the adapter rows one for
     * one.
     */
    private List<SalesDocument> documents;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences settings = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);

        // The theme is applied before super.onCreate so the views inflated next use it; the saved
        // "theme" value is a style resource id, with AppTheme when none is stored.
        setTheme(settings.getInt("theme", R.style.AppTheme));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_list);

        DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());

        TextView title = findViewById(R.id.simpleListTitle);
        title.setText(R.string.controlDoc);

        Intent intent= getIntent();
        // ControlDelRefGoodsList sends these ids, the document ids of one goods entry, under the
        // same "list" key.
        ArrayList<Integer> docID = intent.getIntegerArrayListExtra("list");

        DocHeaderStore docStore = new DocHeaderStore(getApplicationContext());
        documents = docStore.listHeaders(0, docID, 0L, 0L);
        ArrayList<String> listItems = new ArrayList<>();
        for (int i = 0; i < documents.size(); i++) {
            String docDate = df.format(documents.get(i).getDate());
            // Each row is the number, the medium-format date and the sum, joined by three spaces:
            // number 12 with sum 150 reads "N 12", then the date, then "150".
            listItems.add("N " + documents.get(i).getNumber() + "   " + docDate + "   " + documents.get(i).getSum());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, listItems);

        ListView listView = findViewById(R.id.simpleList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // open the selected document in its editor

        Bundle extras = new Bundle();
        // The position maps straight into documents because listItems was filled in the same loop
        // and order.
        SalesDocument document = documents.get(position);

        // The status alone picks the editor below, and it is also passed to that editor as "type".
        int docType = document.getStatus();
        extras.putSerializable("obj", document);
        extras.putInt("type", docType);
        Intent intent;
        if(docType == 3) { // inventory document
            intent = new Intent(getApplicationContext(), DocInventoryActivityEdit.class);
        } else {
            intent = new Intent(getApplicationContext(), DocGoodsActivityEdit.class);
        }

        intent.putExtras(extras);
        startActivity(intent);

    }

    @Override
    public void onBackPressed() {
        // Back only closes this list and returns to the goods list beneath it.
        finish();
    }
}
