/*
 * Home screen that opens the document, report, reference and settings screens, gates the two paid
 * reports behind a trial limit, and keeps the purchase flag current. onCreate applies the saved
 * theme, offers the tutorial, runs a database step for old data versions and asks for a rating
 * once. It then builds the static billing client and connects. The billing listeners write
 * "isFullVersion" into the same preferences that the report gates read, alongside "isSubsInt" and
 * "isPaid". Screens opened with finish() replace this one, while the others stack on top of it.
 */
package com.rallerel.vadim.sales_system;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;

import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * Builds the client, stores it in the static field that BillingSetupListener reads, and
     * connects. It runs at the end of onCreate, after prefs is assigned, because
     * startBillingConnection needs prefs.
     */
    private void initBilling() {
        // Establish connection to billing client
        billingClient = BillingClient.newBuilder(this)
                .b()
                .c(MainActivity::onPurchasesUpdated)
                .a();
        startBillingConnection();
    }

    /**
     * Shows the message with an OK button. OK opens a report only when navigate is true, with
     * target 1 for sales and 2 for goods, so the denial path passes false and OK just closes the
     * dialog.
     */
    private void showMessageThenOpen(String message, final boolean navigate, final int target) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (navigate) {
                            if (target == 1) {
                                openRepSales();
                            } else if (target == 2) {
                                openRepGoods();
                            }
                        }
                    }
                })
                .show();
    }

    private void showCoachMark() {
        // Inflates the tip text and points a coach-mark bubble at the purchases document button; a
        // touch dismisses it.
        View view = getLayoutInflater().inflate(R.layout.layout_tip_text, null);
        TextView coach_msg = view.findViewById(R.id.coachMarkText);
        coach_msg.setText(R.string.start_here);
        ImageButton target = findViewById(R.id.docPurches_btn);
        new coachmark.CoachMarkBuilder(this)
                .setTipView(view)
                .setBubbleColor(androidx.core.content.ContextCompat.getColor(getApplicationContext(), R.color.coachbubble))
                .setTargetView(target)
                .setArrowStyle(Gravity.NO_GRAVITY)
                .setExitAnimation(0, 500, -50f, 800f)
                .setFadeOut(500, 1f, 0f)
                .setDismissOnTouch(true)
                .setMovable(false)
                .setPadding(24, 24)
                .setOutsideColor(androidx.core.content.ContextCompat.getColor(getApplicationContext(), R.color.outside_color_trans))
                .show();
    }

    /**
     * Opening a report replaces this screen, because finish() removes it from the back stack.
     */
    private void openRepGoods(){
        startActivity(new Intent(MainActivity.this, RepGoodsActivity.class));
        finish();
    }

    private void openRepSales(){
        startActivity(new Intent(MainActivity.this, RepSalesActivity.class));
        finish();
    }

    /**
     * Static so BillingSetupListener can reach the client as MainActivity.billingClient; it holds
     * the most recently built client.
     */
    static BillingClient billingClient;
    private SharedPreferences prefs;
    /**
     * 0 while the coach mark may still be shown in the current focus cycle, 1 once it has been
     * shown; onPause resets it to 0.
     */
    private int tipShown;
    long lastResumeTime;

    /**
     * Each call makes a fresh editor and a one-element state array starting at -1, shared by the
     * setup and purchase listeners. The purchase listener saves whatever state holds into
     * "isFullVersion".
     */
    void startBillingConnection() {
        // Connect to Play Billing and store whether the full version was purchased
        SharedPreferences.Editor editor = prefs.edit();

        int[] state = {-1};

        billingClient.startConnection(new BillingSetupListener(this, state, editor));

    }

    public void onClick(View view) {

        Intent intent;

        switch (view.getId()) {

            // Document screens get a type extra: 1 purchases, 2 sales, 3 inventory, 4 revaluation.
            // Each of these replaces this screen.
            case R.id.docPurches_btn:

                intent = new Intent(MainActivity.this, DocGoodsActivity.class);
                intent.putExtra("type", 1);
                startActivity(intent);
                finish();
                break;

            case R.id.docSales_btn:

                intent = new Intent(MainActivity.this, DocGoodsActivity.class);
                intent.putExtra("type", 2);
                startActivity(intent);
                finish();
                break;

            case R.id.repSales_btn:

                // Report gate: a positive subscription or full-version flag opens the report
                // directly. Otherwise, fewer than 30 document headers shows the trial notice and
                // opens the report on OK. 30 or more shows the denial, extended with the forPaid
                // text when isPaid is positive, and stays here. For example, 29 headers still
                // opens the report and 30 does not.
                int docCount = new AvgCostDatabase(getApplicationContext()).countDocHeaders();
                if ((getIsSubsInt() > 0) ||
                        (getIsFullVersion() > 0)){
                    openRepSales();

                } else {
                    String message = getString(R.string.trial_rep);
                    if (docCount < 30) {
                        showMessageThenOpen(message, true, 1);
                    } else {
                        message = getString(R.string.trial_deny);
                        if (getIsPaid() > 0) {
                            message = message + getString(R.string.forPaid);
                        }
                        showMessageThenOpen(message, false, 1);
                    }
                }

                break;


            case R.id.repGoods_btn:

                // Same gate as the sales report, with target 2 for the goods report.
                docCount = new AvgCostDatabase(getApplicationContext()).countDocHeaders();
                if ((getIsSubsInt() > 0) ||
                        (getIsFullVersion() > 0)){
                    openRepGoods();

                } else {
                    String message = getString(R.string.trial_rep);
                    if (docCount < 30) {
                        showMessageThenOpen(message, true, 2);
                    } else {
                        message = getString(R.string.trial_deny);
                        if (getIsPaid() > 0) {
                            message = message + getString(R.string.forPaid);
                        }
                        showMessageThenOpen(message, false, 2);
                    }
                }

                break;


            case R.id.repStock_btn:

                startActivity(new Intent(MainActivity.this, RepStockActivity.class));
                break;

            case R.id.refGoods_btn:

                startActivity(new Intent(MainActivity.this, RefGoodsActivity.class));
                break;

            case R.id.inventory_btn:

                intent = new Intent(MainActivity.this, DocGoodsActivity.class);
                intent.putExtra("type", 3);
                startActivity(intent);
                finish();
                break;

            case R.id.reval_btn:

                intent = new Intent(MainActivity.this, DocGoodsActivity.class);
                intent.putExtra("type", 4);
                startActivity(intent);
                finish();
                break;

            case R.id.subs_btn:

                startActivity(new Intent(MainActivity.this, SubscriptionActivity.class));
                break;

            case R.id.database_btn:

                startActivity(new Intent(MainActivity.this, DatabaseActivity.class));
                break;

            case R.id.help_btn:
                startActivity(new Intent(MainActivity.this, HelpActivity.class));
                break;

            case R.id.settings_btn:
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                break;

            case R.id.privacy_policy_label:

                //open privacy policy page
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://shop.example/privacy-policy.html")));
                } catch (Exception e) {
                    Toast.makeText(this, "Unavailable", Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.share:

                // Shares the subject text plus the store link through a chooser, so the user picks
                // the target app each time.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                String string = getString(R.string.share_subj) +
                        " https://play.google.com/store/apps/details?id=com.example.shop";
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subj));
                sendIntent.putExtra(Intent.EXTRA_TEXT, string);
                startActivity(Intent.createChooser(sendIntent, "Share using"));

                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // prefs is assigned first because the tutorial dialog, the rating check and the billing
        // connection all read it. The theme must be set before super.onCreate to apply to the
        // layout.
        prefs = getSharedPreferences(getString(R.string.preference_file_key),
                Context.MODE_PRIVATE);
        int theme = prefs.getInt("theme", R.style.AppTheme);
        setTheme(theme);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Context context = getApplicationContext();

        // Lock the orientation for small screen devices
        int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if ((screenSize == Configuration.SCREENLAYOUT_SIZE_SMALL) || (screenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        tipShown = 0;

        // The default true means a first run with no saved choice shows the tutorial offer. Yes
        // stores true; No stores false, and the offer then stops appearing.
        if (prefs.getBoolean("start_help", true)) {
            showToast(getString(R.string.tutorial_tip));

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.turn_on_tutorial)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("start_help", true);
                            editor.apply();
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("start_help", false);
                            editor.apply();
                            dialog.cancel();
                        }
                    })
                    .show();
        }

        // Read before anything opens the database: opening it upgrades it and rewrites db_ver.
        if (prefs.getInt("db_ver", 6) < 6) {
            AvgCostDatabase db = new AvgCostDatabase(context);
            db.createInventoryDocument();
        }

        // The rating prompt shows once. It appears when more than 100 document headers exist and
        // "rate" is unset, and the flag is saved before the dialog shows, so 101 headers triggers
        // it exactly one time.
        if (!prefs.getBoolean("rate", false)) {
            if (new AvgCostDatabase(context).countDocHeaders() > 100) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("rate", true);
                editor.apply();
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.rate_adv);
                // The negative button has a blank label and gets the rating drawable as its icon
                // below. It opens the store listing, falling back to the web page when no store
                // app is present.
                builder.setNegativeButton(" ", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final String appPackageName = getPackageName(); // app package name
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=" + appPackageName)));
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                }
                            }
                        })
                        .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
                // getButton is called after show() because the dialog's buttons only exist once it
                // has been shown.
                Button button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                button.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ratings), null, null, null);
            }
        }

        lastResumeTime = 0;

        prefs.getInt("isFullVersion", -1);
        initBilling();

    }

    @Override
    public void onDestroy() {
        // The static field is still null if no instance has reached initBilling.
        if (billingClient != null)
            billingClient.b();

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Resetting on pause lets the coach mark show again the next time the window regains
        // focus.
        tipShown = 0;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);

        // Here the default is false, so on a first run the coach mark waits until the tutorial
        // dialog stores true. After that, each focus gain shows it once until the next pause.
        if (prefs.getBoolean("start_help", false)) {
            if (tipShown == 0 && hasFocus) {
                tipShown = 1;
                showCoachMark();
                showToast(getString(R.string.tutorial_tip));
            }
        }

    }

    /**
     * All three flags default to 0 when absent, which the report gates treat as not paid.
     * "isFullVersion" is -1 after a query that found no purchase, which also fails the > 0 test.
     */
    private int getIsPaid(){
        return prefs.getInt("isPaid", 0);
    }

    private int getIsFullVersion(){
        return prefs.getInt("isFullVersion", 0);
    }

    private int getIsSubsInt(){
        return prefs.getInt("isSubsInt", 0);
    }

    // Purchase updates are not handled here
    private static void onPurchasesUpdated(BillingResult billingResult, List purchases) {

    }

    private void showToast(String message) {
        Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBackPressed() {
        // finishAffinity closes this activity together with the ones below it in the task that
        // share its affinity, so Back here ends those screens rather than returning to one.
        finishAffinity();

    }

}
