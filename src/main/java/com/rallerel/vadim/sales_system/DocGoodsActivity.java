/*
 * Lists sales documents of one kind, chosen by the "type" intent extra, whose dates fall within a
 * start/end range taken from two date fields, and opens an editor activity for the tapped or newly
 * added document. The editor's returned document is merged back into the list by onActivityResult,
 * using the result code and whether its date is still inside the current range. For types 3 and 4,
 * opening an editor may first make AvgCostDatabase recalculate average cost up to the document's
 * date and move its actuality date forward. The list, adapter, selected position and range bounds
 * are shared fields that onCreate sets up before any other callback uses them.
 */
package com.rallerel.vadim.sales_system;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import coachmark.CoachMarkBuilder;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Acts as its own list-click and toolbar-menu listener, so both routes into the editor share the
 * same fields and the same request code 1.
 */
public class DocGoodsActivity extends AppCompatActivity
        implements AdapterView.OnItemClickListener, Toolbar.OnMenuItemClickListener {
    private ListView listView;
    private DocumentListAdapter adapter;
    /**
     * Always created as an ArrayList, which is why the casts to ArrayList when building adapters
     * hold; replaced wholesale whenever the date range changes.
     */
    private List<SalesDocument> items;
    /**
     * Range bounds in epoch millis, each parsed from a medium-format date string, so they hold the
     * start of that day; initialDate is today's value from onCreate.
     */
    private long initialDate, startDate, endDate;
    /**
     * Comes from the launching intent, defaulting to 0; the titles set in onCreate map 1 to
     * purchase, 2 to sales, 3 to inventory and 4 to revaluation.
     */
    private int docType;
    /**
     * Set by onItemClick and read by onActivityResult to find the row to replace or remove.
     */
    private int selectedPosition;
    private DateFormat dateFormat;
    private AvgCostDatabase periodCalculator;
    private DocHeaderStore repository;
    private SharedPreferences prefs;
    /**
     * Stays 0 until the coach mark has been shown once for this activity instance.
     */
    private int helpShown;

    /**
     * Builds a dismiss-on-touch tip bubble for adding an item, placing it at a fixed target
     * position picked by screen size.
     */
    private void showCoachMark() {

        final View coachMark = getLayoutInflater().inflate(R.layout.layout_tip_text, null);
        TextView coachMarkText = coachMark.findViewById(R.id.coachMarkText);
        int w_h[] = new int[2];
        // Masking screenLayout leaves only the size class, so it can be compared directly with the
        // SCREENLAYOUT_SIZE constants.
        int size = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        coachMarkText.setText(R.string.addItem);

        // Small screens get target 320 by 80; normal and every larger size get 800 by 140.
        if (size == Configuration.SCREENLAYOUT_SIZE_SMALL) {
            w_h[0] = 320;
            w_h[1] = 80;
        } else if (size == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            w_h[0] = 800;
            w_h[1] = 140;
        } else {
            w_h[0] = 800;
            w_h[1] = 140;
        }

        new CoachMarkBuilder(this)
                .setTipView(coachMark)
                .setBubbleColor(ContextCompat.getColor(getApplicationContext(), R.color.coachbubble))
                .setTargetPosition(w_h)
                .setArrowStyle(2)
                .setEnterAnimation(0, 1000, -600, 100, -50, 50, 0)
                .setExitAnimation(0, 500, -50, 800)
                .setFadeIn(300, 0, 1)
                .setFadeOut(300, 1, 0)
                .setDismissOnTouch(true)
                .setMovable(false)
                .setPadding(24, 24)
                .setOutsideColor(ContextCompat.getColor(getApplicationContext(), R.color.outside_color_trans))
                .show();
    }


    /**
     * Handles codes 0, 1 and 2; codes of 3 and above are ignored, and any other code below 3 only
     * reaches the final notify call.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bundle b; SalesDocument d;

        if (resultCode < 3) {
            // Without returned data there is no document to merge, so the list is left as it is.
            if (data == null) {return;}

            b = data.getExtras();
            d = (SalesDocument) ((b != null) ? b.getSerializable("obj") : null);
            Date start = new Date(startDate);
            Date end = new Date(endDate);
            boolean isItemDateOut = false;

            if (d != null) {
                Date itemDate = d.getDate();
                if (itemDate != null) {
                    // Example: with start and end both at midnight of one day, a document dated
                    // the day before is before start, so it counts as out of range; a document
                    // without a date is never out of range.
                    isItemDateOut = itemDate.before(start) || itemDate.after(end);
                }

                // An edited document now dated outside the range is dropped from the list instead
                // of replaced; the adapter is rebuilt over the changed list.
                if (resultCode == 1 && isItemDateOut) {
                    try {
                        // The catch keeps a selectedPosition that no longer matches a row from
                        // crashing the activity.
                        items.remove(selectedPosition);
                        adapter = new DocumentListAdapter(this, (ArrayList<SalesDocument>) items, docType);
                        listView.setAdapter(adapter);
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                } else if (resultCode == 1) {
                    try {
                        items.set(selectedPosition, d);
                        adapter = new DocumentListAdapter(this, (ArrayList<SalesDocument>) items, docType);
                        listView.setAdapter(adapter);
                        listView.setSelection(selectedPosition);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (resultCode == 2 && !isItemDateOut) {
                    adapter.add(d);
                } else if (resultCode == 0 && !isItemDateOut){
                    try {
                        items.remove(selectedPosition);
                        adapter = new DocumentListAdapter(this, (ArrayList<SalesDocument>) items, docType);
                        listView.setAdapter(adapter);
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                }
                adapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Starts MainActivity and finishes this one instead of the default back behaviour.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_doc_list, menu);
        return true;
    }

    /**
     * Types below 3 open the goods editor at once; types 3 and 4 first check whether average cost
     * must be recalculated up to the document's date.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectedPosition = position;
        Date restrictionDate;
        Date actualityDate = periodCalculator.getActualityDate();
        SalesDocument o = adapter.getItem(position);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        Bundle b = new Bundle();
        // Same "obj" key that onActivityResult reads from the editor's result.
        b.putSerializable("obj", o);
        b.putInt("type", docType);

        Intent intent = null;

        if (docType < 3) {
            intent = new Intent(getApplicationContext(), DocGoodsActivityEdit.class);
            intent.putExtras(b);
            startActivityForResult(intent, 1);
        }
        else
        {
            // With no document at that position, today's date is used for the check.
            if (o != null) {
                restrictionDate = o.getDate();
            } else {
                restrictionDate = new Date();
            }
            // Recalculation is needed only when the document is dated after the last date the
            // calculator is current to.
            if (restrictionDate.after(actualityDate)) {

                Toast.makeText(this, R.string.calc, Toast.LENGTH_LONG).show();
                try {
                    // The start of the recalculation comes from the stored "restriction_date",
                    // which is 0, the epoch, when it was never saved.
                    long d = prefs.getLong("restriction_date",0);
                    String startCalcDate = dateFormat.format(new Date(d));
                    String selDate = dateFormat.format(restrictionDate);
                    // Both bounds are passed as medium-format date strings; if this or
                    // setActualityDate throws ParseException, a toast is shown and no editor
                    // opens.
                    periodCalculator.recalculateAvgCost(startCalcDate, selDate, false);
                    // Advancing the actuality date lets later clicks on documents up to this date
                    // skip recalculation.
                    periodCalculator.setActualityDate(selDate);

                    if (docType == 3) {
                        intent = new Intent(getApplicationContext(), DocInventoryActivityEdit.class);
                    }
                    else if (docType == 4) {
                        intent = new Intent(getApplicationContext(), DocGoodsActivityEdit.class);
                    }

                    intent.putExtras(b);
                    startActivityForResult(intent, 1);
                } catch (ParseException e) {
                    Toast.makeText(getApplicationContext(), R.string.data_missing, Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }

            } else {
                // The actuality date already covers this document, so the editor opens directly:
                // the inventory editor for type 3, the goods editor for type 4.
                if (docType == 3) {
                    intent = new Intent(getApplicationContext(), DocInventoryActivityEdit.class);
                }
                else if (docType == 4) {
                    intent = new Intent(getApplicationContext(), DocGoodsActivityEdit.class);
                }

                intent.putExtras(b);
                startActivityForResult(intent, 1);
            }

        }


    }

    /**
     * Adding follows the same rules as onItemClick but passes only the type, with no document, and
     * checks recalculation against the current moment.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        Intent intent = null;
        Date restrictionDate;

        switch (item.getItemId()) {
            case R.id.add_item:
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                Date actualityDate = periodCalculator.getActualityDate();
                if (docType < 3) {
                    intent = new Intent(getApplicationContext(), DocGoodsActivityEdit.class);
                    intent.putExtra("type", docType);
                    startActivityForResult(intent, 1);
                }
                else
                {
                        // The current time is used as the date to check, so recalculation runs
                        // whenever the actuality date is earlier than now.
                        restrictionDate = new Date();
                        if (restrictionDate.after(actualityDate)) {

                            Toast.makeText(this, R.string.calc, Toast.LENGTH_LONG).show();

                            try {
                                long d = prefs.getLong("restriction_date",0);
                                String startCalcDate = dateFormat.format(new Date(d));
                                String selDate = dateFormat.format(restrictionDate);
                                periodCalculator.recalculateAvgCost(startCalcDate, selDate, false);
                                periodCalculator.setActualityDate(selDate);

                                if (docType == 3) {
                                    intent = new Intent(getApplicationContext(), DocInventoryActivityEdit.class);
                                }
                                else if (docType == 4) {
                                    intent = new Intent(getApplicationContext(), DocGoodsActivityEdit.class);
                                }

                                intent.putExtra("type", docType);
                                startActivityForResult(intent, 1);
                            } catch (ParseException e) {
                                Toast.makeText(getApplicationContext(), R.string.data_missing, Toast.LENGTH_LONG).show();
                                e.printStackTrace();
                            }

                        } else {

                            if (docType == 3) {
                                intent = new Intent(getApplicationContext(), DocInventoryActivityEdit.class);
                            }
                            else if (docType == 4) {
                                intent = new Intent(getApplicationContext(), DocGoodsActivityEdit.class);
                            }
                            intent.putExtra("type", docType);
                            startActivityForResult(intent, 1);
                        }

                    }


                return true;
            // Returns to MainActivity and closes this screen, the same as pressing back.
            case R.id.home_main:

                intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                finish();
                return true;
        }

        // Items not handled here return false so they can be processed elsewhere.
        return false;
    }

    /**
     * Shows the tip the first time the window gains focus while "start_help" is true (the
     * default); helpShown keeps later focus changes from showing it again.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        boolean isStartingH  = prefs.getBoolean("start_help",true);
        if (isStartingH && helpShown == 0 && hasFocus) {
            showCoachMark();
            helpShown = 1;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is read and applied before super.onCreate so that the inflated layout uses it;
        // this local shadows the field until it is stored below.
        SharedPreferences prefs =
                getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        int theme = prefs.getInt("theme", R.style.AppTheme);
        setTheme(theme);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_doc);

        helpShown = 0;
        this.prefs = prefs;
        // Unless "isFullVersion" is at least 1, the ads area is replaced by a single button tinted
        // with one of three colours chosen at random.
        if (prefs.getInt("isFullVersion", 0) < 1) {
            final LinearLayout layout;
            layout = (LinearLayout) findViewById(R.id.adsLayout);
            layout.removeAllViews();

            Random random = new Random();
            int index = random.nextInt(3);
            final int[] colors = {Color.BLUE, Color.DKGRAY, Color.MAGENTA};

            final Context context = this.getApplicationContext();

            Button ad = new Button(context);
            ad.setBackgroundColor(colors[index]);
            ad.setTextColor(Color.WHITE);
            ad.setText(getString(R.string.my_ad));
            layout.addView(ad);

        }

        Context context = this.getApplicationContext();
        periodCalculator = new AvgCostDatabase(context);

        // Must be read before the first query and the title switch below, both of which depend on
        // it.
        docType = getIntent().getIntExtra("type", 0);

        final EditText startDate = findViewById(R.id.Date1_goods_doc);
        // TYPE_NULL stops the soft keyboard from taking typed input in the date fields.
        startDate.setRawInputType(android.text.InputType.TYPE_NULL);
        final DateFieldHandler startDateH = new DateFieldHandler(startDate, this);

        final EditText endDate = findViewById(R.id.Date2_goods_doc);
        endDate.setRawInputType(android.text.InputType.TYPE_NULL);
        final DateFieldHandler endDateH = new DateFieldHandler(endDate, this);

        // The same locale medium format both writes and parses the fields, so the text round-trips
        // into millis.
        dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());

        Date firstDate = new Date();

        // Both fields start at today; the text watchers are attached later, so these calls do not
        // reload the list.
        startDate.setText(dateFormat.format(firstDate));
        endDate.setText(dateFormat.format(firstDate));

        context = this.getApplicationContext();

        repository = new DocHeaderStore(context);

        try {
            // Parsing the text back yields midnight today; on ParseException initialDate stays 0
            // and the first query covers only the epoch.
            initialDate = dateFormat.parse(endDate.getText().toString()).getTime();
            this.startDate = initialDate;
            this.endDate = initialDate;

        } catch (ParseException e) {
            e.printStackTrace();
        }


        items = new ArrayList<>(repository.listHeaders(docType, null, initialDate, initialDate));
        adapter = new DocumentListAdapter(this, (ArrayList<SalesDocument>) items, docType);
        listView = findViewById(R.id.goods_doc_list);
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);
        Toolbar toolbar = findViewById(R.id.goods_doc_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setOnMenuItemClickListener(this);

        // Type 0, or any other value, keeps the toolbar's default title.
        switch (docType) {
            case 1:
                getSupportActionBar().setTitle(R.string.purchase);
                break;
            case 2:
                getSupportActionBar().setTitle(R.string.sales);
                break;
            case 3:
                getSupportActionBar().setTitle(R.string.inventory);
                break;
            case 4:
                getSupportActionBar().setTitle(R.string.revaluation);
                break;
        }

        listView.requestFocus();

        // The local EditTexts named startDate and endDate shadow the long fields, which is why the
        // fields are written through DocGoodsActivity.this.
        startDate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The list is cleared before parsing, so if either date fails to parse it stays
                // empty until a later change succeeds.
                adapter.clear();

                try {
                    // Both fields are parsed again because the range needs both bounds, and only
                    // one of them changed.
                    DocGoodsActivity.this.startDate = dateFormat.parse(s.toString()).getTime();
                    DocGoodsActivity.this.endDate = dateFormat.parse(endDate.getText().toString()).getTime();
                    items = new ArrayList<>(repository.listHeaders(docType, null, DocGoodsActivity.this.startDate, DocGoodsActivity.this.endDate));
                    adapter = new DocumentListAdapter(DocGoodsActivity.this, (ArrayList<SalesDocument>) items, docType);
                    listView.setAdapter(adapter);

                } catch (ParseException e) {
                    e.printStackTrace();
                }

            }
        });

        endDate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // The end-date watcher reloads only when the start field is non-empty; otherwise
                // it leaves the current list unchanged.
                String d = startDate.getText().toString();
                if (d.length() > 0) {
                    adapter.clear();

                    try {
                        DocGoodsActivity.this.startDate = dateFormat.parse(startDate.getText().toString()).getTime();
                        DocGoodsActivity.this.endDate = dateFormat.parse(s.toString()).getTime();
                        // Requeries the store for the new range and replaces both the list and its
                        // adapter, so earlier list positions no longer apply.
                        items = new ArrayList<>(repository.listHeaders(docType, null, DocGoodsActivity.this.startDate, DocGoodsActivity.this.endDate));
                        adapter = new DocumentListAdapter(DocGoodsActivity.this, (ArrayList<SalesDocument>) items, docType);
                        listView.setAdapter(adapter);

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }
}
