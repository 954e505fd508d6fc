/*
 * Help screen that routes its buttons to documentation pages, web guides, store listings, a
 * support email and the privacy policy. The shared click handler picks an intent from the pressed
 * view's id. The first four buttons open DocumentationActivity with an "item" number from 1 to 4,
 * and the rest leave the app through ACTION_VIEW or ACTION_SENDTO. onCreate applies the saved
 * theme, locks small screens to portrait and hides the pro, vote and rate views. The toolbar menu
 * either closes the screen or shows an info dialog.
 */
package com.rallerel.vadim.sales_system;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Locale;

public class HelpActivity extends AppCompatActivity implements Toolbar.OnMenuItemClickListener {

    private Button getProButton;
    private Button voteButton;
    private TextView rateText;

    /**
     * Opens a mail composer addressed to the support inbox with the given subject. The
     * resolveActivity check skips startActivity when no app handles mailto, so the call then does
     * nothing instead of throwing.
     */
    private void sendEmail(String item){
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:" + "contact@shop.example"));
        intent.putExtra(Intent.EXTRA_SUBJECT, item);
        if (intent.resolveActivity(getPackageManager()) != null) startActivity(intent);

    }

    public void onClickButton(View view) {

        // def_lang is true for every device language except "ru" and "uk", which get the Russian
        // guide and Facebook page instead; for example "en" gives true and "uk" gives false.
        String current_lang = Locale.getDefault().getLanguage();
        boolean def_lang = !(current_lang.equals("ru") || current_lang.equals("uk"));

        // This intent is built up front but is started only by the four documentation cases; the
        // other cases create their own intents.
        Intent intent = new Intent(HelpActivity.this, DocumentationActivity.class);
        switch (view.getId()) {

            case R.id.button_1:
                intent.putExtra("item", 1);
                startActivity(intent);
                break;

            case R.id.button_2:
                intent.putExtra("item", 2);
                startActivity(intent);
                break;

            case R.id.button_3:
                intent.putExtra("item", 3);
                startActivity(intent);
                break;

            case R.id.button_4:
                intent.putExtra("item", 4);
                startActivity(intent);
                break;

            case R.id.button_5:
                //open user guide
                try {
                    // A failure to start a browser is caught and reported with a toast rather than
                    // ending the activity.
                    if (def_lang) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://shop.example/user-guide.html")));
                    } else
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://shop.example/ru/user-guide.html")));
                } catch (Exception e) {
                    Toast.makeText(this, "Unavailable", Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.vote_btn:

                final String appPackageName = this.getPackageName(); // app package name
                // The market: scheme opens the store app. When no activity handles it, the
                // ActivityNotFoundException branch opens the same listing as a web page.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }

                break;

            case R.id.get_pro_btn:

                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.example.shop_pro")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + "com.example.shop_pro")));
                }
                break;

            case R.id.imageView_send_question:
                sendEmail("support");
                break;

            case R.id.facebook_btn:
                try {
                    if (def_lang)
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://www.facebook.com/ExamplePage")));
                    else
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://www.facebook.com/ExamplePageRU")));
                } catch (Exception e) {
                    Toast.makeText(this, "Unavailable", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is read and set before super.onCreate and setContentView so the inflated
        // layout uses it; R.style.AppTheme is used when no theme was saved.
        SharedPreferences prefs = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        int theme = prefs.getInt("theme", R.style.AppTheme);
        setTheme(theme);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        // Lock the orientation for small screen devices
        int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Masking screenLayout isolates the size class, so large and xlarge screens keep free
        // rotation.
        if ((screenSize == Configuration.SCREENLAYOUT_SIZE_SMALL) || (screenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Toolbar toolbar = findViewById(R.id.toolbar_info);
        setSupportActionBar(toolbar);
        toolbar.setOnMenuItemClickListener(this);

        getProButton = findViewById(R.id.get_pro_btn);
        voteButton = findViewById(R.id.vote_btn);
        rateText = findViewById(R.id.str_rate);

        // The pro, vote and rate views are hidden as soon as they are found, and nothing in this
        // class shows them again.
        getProButton.setVisibility(View.GONE);
        voteButton.setVisibility(View.GONE);
        rateText.setVisibility(View.GONE);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_settings, menu);
        return true;
    }

    /**
     * Returning true marks close and info as handled; any other item returns false, leaving it to
     * other handlers.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.close:
                // Back to main screen
                finish();
                return true;
            case R.id.menu_info:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Info dialog with a single OK button whose null listener just dismisses it.
                builder.setMessage(getString(R.string.info_text));
                builder.setPositiveButton(R.string.ok, null);
                builder.show();
                return true;
            default:
                return false;
        }
    }

    public void onTermsClick(View view) {
        startActivity(new Intent(this, PrivacyPolicy.class));
    }

    @Override
    public void onBackPressed() {
        // Back finishes only this screen, returning to the activity below it in the task.
        finish();
    }

}
