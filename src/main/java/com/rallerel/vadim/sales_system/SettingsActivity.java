/*
 * Shows and edits the shared preferences file that the other screens read, and writes every change
 * at once with apply(). onCreate reads that file first and applies the saved theme before the
 * views exist. It then binds each control: first it sets the control from the stored value, and
 * only then does it attach the listener that writes it back. A theme change recreates the
 * activity, and onCreate then loads the new theme. The restriction date field is shown here but
 * picked and saved by DateFieldHandler.
 */
package com.rallerel.vadim.sales_system;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes the preferences that the other screens read: the theme, the tutorial, new rows starting
 * at quantity 1, the goods list without ids, the search started when goods are picked, and the
 * restriction date, which DateFieldHandler saves for this screen.
 */
public class SettingsActivity extends AppCompatActivity implements Toolbar.OnMenuItemClickListener {

    private static final int[] SEARCH_MODES = {R.id.search_mode_0, R.id.search_mode_1, R.id.search_mode_2};
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        prefs = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
        // This must run before super.onCreate and setContentView, or the layout would inflate with
        // the default theme.
        setTheme(prefs.getInt("theme", R.style.AppTheme));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar_set);
        setSupportActionBar(toolbar);
        toolbar.setOnMenuItemClickListener(this);
        getSupportActionBar().setTitle(R.string.settings);

        // The defaults are the ones the main screen reads.
        bindCheckBox(R.id.check_start_help, "start_help", true);
        bindCheckBox(R.id.check_set_1_qnt, "set_1_qnt", false);
        bindCheckBox(R.id.check_no_code, "no_code", false);

        RadioGroup themes = findViewById(R.id.theme_group);
        // Any stored value other than AppThemeDark shows as the app theme.
        themes.check(prefs.getInt("theme", R.style.AppTheme) == R.style.AppThemeDark ? R.id.theme_dark : R.id.theme_app);
        // Attached after check(), so setting the starting state does not save the theme and call
        // recreate() in a loop.
        themes.setOnCheckedChangeListener((group, checkedId) -> {
            prefs.edit().putInt("theme", checkedId == R.id.theme_dark ? R.style.AppThemeDark : R.style.AppTheme).apply();
            recreate();
        });

        RadioGroup searchModes = findViewById(R.id.search_mode_group);
        // The stored mode is an index into SEARCH_MODES, so it must be 0 to 2. For example, mode 1
        // checks search_mode_1.
        searchModes.check(SEARCH_MODES[prefs.getInt("search_mode", 0)]);
        searchModes.setOnCheckedChangeListener((group, checkedId) -> {
            // This maps the checked id back to its index: search_mode_2 saves 2. An id that is not
            // in the array saves nothing.
            for (int mode = 0; mode < SEARCH_MODES.length; mode++) {
                if (SEARCH_MODES[mode] == checkedId) {
                    prefs.edit().putInt("search_mode", mode).apply();
                }
            }
        });

        EditText restrictionDate = findViewById(R.id.restriction_date);
        restrictionDate.setRawInputType(InputType.TYPE_NULL); // no keyboard input
        // Here 0 means no restriction is set, and the field stays empty.
        long restriction = prefs.getLong("restriction_date", 0);
        if (restriction > 0) {
            restrictionDate.setText(DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault())
                    .format(new Date(restriction)));
        }
        new DateFieldHandler(restrictionDate, this, prefs);
    }

    /**
     * The box is set before its listener is attached, so the starting state is not written back.
     * Each later toggle writes the key right away.
     */
    private void bindCheckBox(int id, final String key, boolean defaultValue) {
        CheckBox checkBox = findViewById(id);
        checkBox.setChecked(prefs.getBoolean(key, defaultValue));
        checkBox.setOnCheckedChangeListener((button, isChecked) -> prefs.edit().putBoolean(key, isChecked).apply());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_settings, menu);
        // The info item from the shared toolbar menu is hidden on this screen.
        menu.findItem(R.id.menu_info).setVisible(false);
        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Only close is handled. Any other item returns false, so it falls through to the default
        // handling.
        if (item.getItemId() == R.id.close) {
            finish();
            return true;
        }
        return false;
    }
}
