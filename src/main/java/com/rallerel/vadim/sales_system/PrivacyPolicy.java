/*
 * Shows the privacy policy screen in the user's chosen theme, with a toolbar whose close item,
 * like the back button, ends the activity.
 */
package com.rallerel.vadim.sales_system;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class PrivacyPolicy extends AppCompatActivity implements Toolbar.OnMenuItemClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is read from preferences and set before super.onCreate so it applies when the
        // layout inflates; R.style.AppTheme is used when none is stored.
        SharedPreferences pref = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
        setTheme(pref.getInt("theme", R.style.AppTheme));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        Toolbar tlbInfo = findViewById(R.id.toolbar_info);
        setSupportActionBar(tlbInfo);
        tlbInfo.setOnMenuItemClickListener(this);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reuses the settings toolbar menu with its info item hidden.
        getMenuInflater().inflate(R.menu.toolbar_settings, menu);
        MenuItem info = menu.findItem(R.id.menu_info);
        info.setVisible(false);
        return true;
    }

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
        finish();
    }
}
