/*
 * Lists the goods entries passed in the "list" extra and forwards the document ids of the tapped
 * entry to ControlDelDocList. Each inner list in selectedGroups starts with a goods id, used only
 * to look up the shown name, and the rest are document ids. Names are added in the same order as
 * the groups, so a list position indexes both itemNames and selectedGroups.
 */
package com.rallerel.vadim.sales_system;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

// activity listing goods; each entry holds the goods id first, followed by document ids
public class ControlDelRefGoodsList extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private final ArrayList<String> itemNames = new ArrayList<>();
    /**
     * Stays null when no extras arrive; the list is then empty, so onItemClick is never called to
     * read it.
     */
    private List<List<Integer>> selectedGroups;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences settings = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);

        // The theme must be set before super.onCreate to apply to the inflated layout.
        setTheme(settings.getInt("theme", R.style.AppTheme));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_list);

        GoodsRepository goodsRep = new GoodsRepository(getApplicationContext());

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // The cast is unchecked: it relies on the sender putting a list of integer lists under
            // "list".
            selectedGroups = (List<List<Integer>>) extras.getSerializable("list");
        } else {
            selectedGroups = null;
        }
        if (selectedGroups != null) {
            for (int i = 0; i < selectedGroups.size(); i++) {
                List<Integer> second_level = selectedGroups.get(i);
                // Index 0 is the goods id, so every group must hold at least one element or get(0)
                // throws IndexOutOfBoundsException.
                String groupName = goodsRep.getName(second_level.get(0));
                itemNames.add(groupName);
            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, itemNames);

        ListView listView = findViewById(R.id.simpleList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        ArrayList<Integer> idList = new ArrayList<>();
        List<Integer> second_level = selectedGroups.get(position);
        // Starting at 1 skips the goods id: the group [7, 101, 102] sends [101, 102], and a group
        // holding only the goods id sends an empty list.
        for (int i = 1; i < second_level.size(); i++) {
            idList.add(second_level.get(i));
        }

        Intent intent = new Intent(this, ControlDelDocList.class);
        // The key "list" is the one ControlDelDocList reads with getIntegerArrayListExtra.
        intent.putIntegerArrayListExtra("list", idList);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
