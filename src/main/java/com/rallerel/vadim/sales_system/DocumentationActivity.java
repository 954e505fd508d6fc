/*
 * Shows one help text and title picked by the integer "item" extra: 1 for goods, 2 for documents,
 * 3 for reports, 4 for settings. The toolbar reuses the settings menu with its info item hidden,
 * and both close and back just finish the activity.
 */
package com.rallerel.vadim.sales_system;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class DocumentationActivity extends AppCompatActivity implements Toolbar.OnMenuItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Get theme from app preferences
        SharedPreferences sharedPreferences = getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        int theme_id = sharedPreferences.getInt("theme", R.style.AppTheme);
        // The theme from preferences is applied before super.onCreate so the layout is inflated
        // with it.
        setTheme(theme_id);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_documentation);
        // Initializing toolbar
        Toolbar toolbar = findViewById(R.id.toolbar_docs);
        setSupportActionBar(toolbar);
        toolbar.setOnMenuItemClickListener(this);
        // Initializing helper fields text
        TextView view = findViewById(R.id.text_view);
        Intent intent = getIntent();
        // The default 0, like any value outside 1 to 4, matches no case and leaves the layout's
        // own text and title.
        int position = intent.getIntExtra("item", 0);
        switch (position) {
            case 1:
                getSupportActionBar().setTitle(R.string.refGoodsName);
                view.setText(getString(R.string.doc_products));
                break;
            case 2:
                getSupportActionBar().setTitle(R.string.doc_documents_title);
                view.setText(getString(R.string.doc_documents));
                break;
            case 3:
                getSupportActionBar().setTitle(R.string.doc_reports_title);
                view.setText(getString(R.string.doc_reports));
                break;
            case 4:
                getSupportActionBar().setTitle(R.string.settings);
                view.setText(getString(R.string.doc_settings));
                break;
        }
    }

    // Create an options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_settings, menu);
        // Hides the info item of the shared settings menu, leaving close as the action handled
        // below.
        MenuItem item = menu.findItem(R.id.menu_info);
        item.setVisible(false);
        return true;
    }

    // Override toolbar button selection method
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.close:
                finish();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onBackPressed() {
        // Finishes without setting a result, since this screen returns nothing.
        finish();
    }
}
