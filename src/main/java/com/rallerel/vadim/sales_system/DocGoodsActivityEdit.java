/*
 * Edits one goods document: a purchase (type 1), a sale (type 2) or a revaluation (type 4), chosen
 * by the "type" extra. The document is either new or passed in as a SalesDocument under "obj". The
 * user picks goods through RefGoodsActivity and types quantity and price, and the toolbar's done
 * item turns those fields into a DocGoodsRow held by the list adapter, while text watchers keep
 * the row sum and the sale change up to date. An existing document's rows are stored as each one
 * is added, edited or removed, but a new document's header and rows are stored together only by
 * saveDocument. Each finish is preceded by setResult: 1 for an updated document, 2 for a new one,
 * 3 for leaving unsaved and 0 for a deleted one, while an optional coach-mark tutorial advances
 * through tutorialStep as the user acts.
 */
package com.rallerel.vadim.sales_system;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import coachmark.CoachMarkBuilder;

/**
 * The activity is its own listener for row taps, toolbar items, the date field's click and the
 * date dialog's result.
 */
public class DocGoodsActivityEdit extends AppCompatActivity
        implements AdapterView.OnItemClickListener, Toolbar.OnMenuItemClickListener, View.OnClickListener,
        DatePickerDialog.OnDateSetListener {
    /**
     * Holds the last day picked in the date dialog and seeds the next one; it starts at the
     * current time and is never set from an existing document's date.
     */
    private Calendar calendar;
    /**
     * Medium date format of the default locale; buildDocument and onActivityResult parse the date
     * field's text back with it, so that field must only hold text this format produced.
     */
    private DateFormat dateFormat;
    private EditText dateField;
    private EditText goodsField;
    private EditText quantityField;
    private EditText priceField;
    private EditText sumField;
    private EditText paidField;
    /**
     * View the tutorial bubble points at for steps 1 and 2: goodsField first, then quantityField
     * once the goods picker has been opened.
     */
    private EditText coachMarkTarget;
    private TextView changeView;
    private TextView docNumberView;
    /**
     * Sum of the row sums, rebuilt by updateTotals; the paid watcher subtracts it to show the
     * change.
     */
    private BigDecimal total;
    /**
     * For types 1 and 4, the sum of each row's sellPrice, which rows built here set to quantity
     * times the selling price; shown in brackets after the total and sent as "total" to the PDF
     * screen.
     */
    private BigDecimal totalQuantity;
    /**
     * Path of the temporary PDF in the app's files directory, read by the export callback.
     */
    private String tempPdfPath;
    private Context appContext;
    /**
     * Position of the last tapped row; rowSelected says whether it is still unused, since the edit
     * and remove items each consume one selection.
     */
    private int selectedRowIndex;
    private GoodsRowsAdapter rowAdapter;
    private List<DocGoodsRow> rows;
    /**
     * Goods for the row being entered; null until the picker returns or a row is opened for
     * editing, and reset to null after each row is committed.
     */
    private Goods selectedGoods;
    /**
     * Row opened by the edit item; while isEditingRow is true, the done item updates this object
     * instead of adding a new row.
     */
    private DocGoodsRow editingRow;
    private ListView rowsList;
    private boolean isEditingRow;
    /**
     * True when a stored document was passed in; it decides whether row changes are written at
     * once and whether save updates or inserts.
     */
    private boolean isExisting = false;
    private boolean rowSelected = false;
    /**
     * Set by the price watcher on any edit of the price text and cleared by persistPriceChange,
     * which writes the price to the goods only while it is set.
     */
    private boolean priceChanged = false;
    /**
     * Set for new documents when the start_help preference is on.
     */
    private boolean tutorialActive = false;
    private boolean fromBalanceReport;
    private String previousPriceText;
    /**
     * Tutorial progress: 0 before it starts, 1 pick goods, 2 enter quantity, 3 confirm the row, 4
     * save, 5 waiting for the save item to show the final prompt.
     */
    private int tutorialStep = 0;

    /**
     * Date the document carries; the restriction checks in onDateSet and onCreateOptionsMenu
     * compare against it.
     */
    private Date docDate;
    /**
     * Documents dated on or before this are read-only, and no later date at or before it can be
     * picked.
     */
    private Date restrictionDate;
    /**
     * 1 purchase, 2 sale, 4 revaluation, as the toolbar titles set in onCreate show; most branches
     * of this screen test it.
     */
    private int docType;
    /**
     * Null for a new document, so the delete and PDF paths depend on the document having been
     * opened from storage.
     */
    private SalesDocument currentDocument;
    private DocHeaderStore documentRepo;
    /**
     * Goods store used for purchase and selling prices and for the dates those prices carry.
     */
    private GoodsRepository rowAmountCalculator;
    /**
     * A DocGoodsRow built with a context, used only as the store that loads, inserts, updates and
     * deletes rows.
     */
    private DocGoodsRow rowRepository;
    /**
     * Store asked for goods balances, and told through setActualityBefore about the date of every
     * stored row change.
     */
    private AvgCostDatabase changeLog;
    /**
     * One builder shared by every dialog here; each use replaces the message and buttons it needs,
     * and anything it does not replace carries over from the previous dialog.
     */
    private AlertDialog.Builder dialogBuilder;
    private SharedPreferences prefs;
    /**
     * Launches PDFActivity with the rows of the document.
     */
    private ActivityResultLauncher<Intent> pdfLauncher;
    /**
     * Registered in onCreate, so each instance of this screen has its own.
     */
    private ActivityResultLauncher<Intent> exportPdfLauncher;

    /**
     * Groups thousands and keeps at most two decimals, for example 1234567.891 shows as
     * 1,234,567.89 in an English locale.
     */
    private DecimalFormat numberFormat;

    /**
     * Gets the row sum by multiplying the quantity and price fields and rounding to two places
     * half up, so quantity 3 at price 0.335 gives 1.005, shown as 1.01. Text that BigDecimal
     * cannot parse, an empty field included, counts as 0. For a revaluation, the goods' current
     * selling price is first taken off the price, so quantity 3, new price 12.50 and current price
     * 10 give 7.50, and a new price below the current one gives a negative sum.
     */
    private BigDecimal computeRowSum() {
        BigDecimal quantity;
        try {
            quantity = new BigDecimal(quantityField.getText().toString());
        } catch (final NumberFormatException e) {
            quantity = new BigDecimal(0);
        }

        BigDecimal price;
        try {
            price = new BigDecimal(priceField.getText().toString());
            // revaluation rows hold the difference to the current selling price
            if (docType == 4 && selectedGoods != null && selectedGoods.getCode() != null) {
                price = price.subtract(new BigDecimal(selectedGoods.getCode()));
            }
        } catch (final NumberFormatException e) {
            // A selling price that is not a number also lands here, and it zeroes the whole price,
            // not just the subtraction.
            price = new BigDecimal(0);
        }

        return quantity.multiply(price).setScale(2, RoundingMode.HALF_UP);
    }


    /**
     * Rebuilds total from each row's sum text and writes it to the footer. Types 1 and 4 show it
     * as total(totalQuantity), for example 150(180) when the row sums add to 150 and their
     * sellPrice values to 180. Other types show the total alone and clear the paid field and the
     * change line, so a change computed against the old total is not left on screen.
     */
    private void updateTotals() {
        total = new BigDecimal(0);

        final TextView sumView = findViewById(R.id.SumDocText);
        if ((docType == 1) || (docType == 4)) {

            // totalQuantity is only reset and filled for these types; for any other type it is
            // never set.
            totalQuantity = new BigDecimal(0);

            for (int i = 0; i < rows.size(); i++) {
                final DocGoodsRow row = rows.get(i);
                final BigDecimal value = new BigDecimal(row.sum);
                total = total.add(value);
                totalQuantity = totalQuantity.add(row.sellPrice);
            }
            sumView.setText(String.format("%s(%s)", numberFormat.format(total), numberFormat.format(totalQuantity)));

        } else {
            for (int i = 0; i < rows.size(); i++) {
                final DocGoodsRow row = rows.get(i);
                final BigDecimal value = new BigDecimal(row.sum);
                total = total.add(value);
            }
            sumView.setText(numberFormat.format(total));
            paidField.setText("");
            changeView.setText("");
        }
    }

    /**
     * Builds a header from the screen: the date parsed from the date field, the current total and
     * the note text. A date that fails to parse is logged and setDate is skipped. The number is
     * not set here; saveDocument adds it.
     */
    private SalesDocument buildDocument() {
        final SalesDocument doc = new SalesDocument();

        try {
            doc.setDate(dateFormat.parse(dateField.getText().toString()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        doc.setSum(total);
        doc.setLabel(((EditText) findViewById(R.id.editNote)).getText().toString());

        return doc;
    }

    /**
     * Writes an edited price back to the goods reference. It does so only when the stored price
     * date is on or before docDate, so a back-dated document never overwrites a newer price. Type
     * 1 updates the purchase price. Types 2 and 4 update the selling price. The price is dated
     * with the document's day as it is stored, so the document reopened still passes that check.
     */
    private void persistPriceChange(Goods goods) {
        if (priceChanged && (!TextUtils.isEmpty(priceField.getText().toString()))) {
            final String price = priceField.getText().toString();
            final Date priceDate = buildDocument().getDate();

            if (docType == 1) {

                Date date = rowAmountCalculator.getPurchaseDate(goods);
                // Equality counts too, so a price dated exactly on the document's date is
                // overwritten.
                if (date.before(docDate) || date.equals(docDate)) {
                    try {
                        goods.setUnit(price);
                        goods.setStartDate(priceDate);
                        rowAmountCalculator.updatePurchasePrice(goods);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }

            } else if (docType == 2 ||
                    docType == 4) {

                Date date = rowAmountCalculator.getSellingDate(goods);
                if (date.before(docDate) || date.equals(docDate)) {
                    try {
                        goods.setCode(price);
                        goods.setEndDate(priceDate);
                        rowAmountCalculator.updateSellingPrice(goods);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Cleared whether or not a price was written, so the flag never carries over to the next
        // row.
        priceChanged = false;
    }

    /**
     * Shows one tutorial bubble for the current tutorialStep. Steps 1 and 2 point at
     * coachMarkTarget, with text chosen by the step. Steps 3 and 4 pass a two-value position array
     * instead of a view, with values and arrow style picked by the step and the screen size class.
     * Showing step 4 also moves tutorialStep to 5, so the next tap on save opens
     * showTutorialPrompt.
     */
    private void showCoachMark() {
        LayoutInflater inflater = getLayoutInflater();
        final View textView = inflater.inflate(R.layout.layout_tip_text, null);
        final TextView coachMarkText = textView.findViewById(R.id.coachMarkText);

        int duration = 500;
        int location = 0;

        // Small screens get smaller values; normal and larger screens share the same ones.
        int screen_size = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
        if (tutorialStep < 3) {
            if (tutorialStep == 1) {
                coachMarkText.setText(R.string.select_product);
            } else {
                coachMarkText.setText(R.string.enter_quantity);
            }
            new CoachMarkBuilder(this)
                    .setTipView(textView)
                    .setBubbleColor(ContextCompat.getColor(getApplicationContext(), R.color.coachbubble))
                    .setTargetView(coachMarkTarget)
                    .setArrowStyle(1)
                    .setExitAnimation(0, duration, -50f, 800f)
                    .setFadeOut(duration, 1.0f, 0.0f)
                    .setDismissOnTouch(true)
                    .setMovable(false)
                    .setPadding(24, 24)
                    .setOutsideColor(ContextCompat.getColor(getApplicationContext(), R.color.outside_color_trans))
                    .show();
        } else {
            int[] size = new int[2];
            if (tutorialStep == 3) {
                coachMarkText.setText(R.string.confirm);
                if (screen_size == Configuration.SCREENLAYOUT_SIZE_SMALL) {
                    size[0] = 180;
                    size[1] = 80;
                } else if (screen_size == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                    size[0] = 400;
                    size[1] = 140;
                } else {
                    size[0] = 400;
                    size[1] = 140;
                }
                location = 2;
            } else if (tutorialStep == 4) {
                coachMarkText.setText(R.string.save_document);
                if (screen_size == Configuration.SCREENLAYOUT_SIZE_SMALL) {
                    // Step 4's first value follows the display width: 120 pixels less on small
                    // screens and 170 less otherwise, so a 1080-pixel-wide normal screen gets 910.
                    size[0] =  getResources().getSystem().getDisplayMetrics().widthPixels - 120;
                    size[1] = 130;
                } else if (screen_size == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                    size[0] =  getResources().getSystem().getDisplayMetrics().widthPixels - 170;
                    size[1] = 180;
                } else {
                    size[0] = getResources().getSystem().getDisplayMetrics().widthPixels - 170;
                    size[1] = 180;
                }
                location = 1;
                tutorialStep = 5;
            }

            new CoachMarkBuilder(this)
                    .setTipView(textView)
                    .setBubbleColor(ContextCompat.getColor(getApplicationContext(), R.color.coachbubble))
                    .setTargetPosition(size)
                    .setArrowStyle(location)
                    .setEnterAnimation(0, duration * 2, -600f, 100f, -50f, 50f, 0.0f)
                    .setExitAnimation(0, duration, -50f, 800f)
                    .setFadeIn(duration * 3 / 5, 0.0f, 1.0f)
                    .setFadeOut(duration * 3 / 5, 1.0f, 0.0f)
                    .setDismissOnTouch(true)
                    .setMovable(false)
                    .setPadding(24, 24)
                    .setOutsideColor(ContextCompat.getColor(getApplicationContext(), R.color.outside_color_trans))
                    .show();
        }
    }

    /**
     * Final tutorial dialog, shown on the first save at step 5. Yes stores start_help as false, so
     * onCreate will not start the tutorial for later new documents. Either answer then saves.
     */
    private void showTutorialPrompt() {
        dialogBuilder.setTitle(R.string.help_doc);
        dialogBuilder.setMessage(getString(R.string.tutorial_on_tip));

        dialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                final SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("start_help", false);
                editor.apply();

                saveDocument();
            }
        });
        dialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();
                saveDocument();
            }
        });
        dialogBuilder.show();
    }

    /**
     * Asked when leaving a new document that already has rows. OK saves it; Cancel returns result
     * 3 and closes, which drops the rows, since for a new document they exist only in memory.
     */
    private void confirmDiscard() {
        dialogBuilder.setMessage(getString(R.string.save_qstn));

        dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                saveDocument();
            }
        });
        dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();
                Intent returnIntent = new Intent();
                setResult(3, returnIntent);
                finish();
            }
        });
        dialogBuilder.show();
    }

    /**
     * Stores the document and closes the screen. An existing document only has its header updated
     * under its own number, because its rows were written as they changed. A new one is inserted,
     * the returned key becomes its number, and the rows list is inserted under that key. The
     * header goes back under "obj" with result 1 for an update or 2 for an insert.
     */
    private void saveDocument() {
        int resultCode;

        SalesDocument result;
        if (isExisting) {
            result = buildDocument();
            result.setNumber(currentDocument.getNumber());
            documentRepo.updateDoc(result);
            resultCode = 1;
        } else {
            result = buildDocument();
            long key = documentRepo.insertDoc(result, docType);
            result.setNumber(key);
            rowRepository.insertRowsOfType(rows, key, docType);
            // Only the insert path calls setActualityBefore here; an update relies on the calls
            // already made by onDateSet and by each row change.
            changeLog.setActualityBefore(result.getDate());
            resultCode = 2;
        }
        final Bundle bundle = new Bundle();
        bundle.putSerializable("obj", result);
        final Intent returnIntent = new Intent();
        returnIntent.putExtras(bundle);
        setResult(resultCode, returnIntent);
        finish();
        // When the screen was opened from the balance report, MainActivity is started after
        // finishing.
        if (fromBalanceReport)
            startActivity(new Intent(this, MainActivity.class));
    }

    /**
     * Receives the goods chosen in RefGoodsActivity, started by onClickGoodsInput; result code 1
     * carries a Goods under "obj". A purchase takes the purchase price and a sale takes the
     * selling price. A revaluation leaves the price to the user, fills the quantity with the
     * goods' balance on the document date, then moves focus to the price.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == 1) {
            final Bundle extras = data.getExtras();
            if (extras != null) {
                selectedGoods = (Goods) extras.getSerializable("obj");
                if (selectedGoods != null) {
                    goodsField.setText(selectedGoods.getName());

                    if (docType == 1) {
                        // Setting the price fires the price watcher, which marks priceChanged when
                        // the text differs, so persistPriceChange may later write this same price
                        // back, dated with the document.
                        priceField.setText(String.valueOf(rowAmountCalculator.getPurchasePrice(selectedGoods)));
                    } else if (docType == 2) {
                        priceField.setText(String.valueOf(rowAmountCalculator.getSellingPrice(selectedGoods)));
                    }

                    // The sum is set here as well as by the watchers; for a revaluation the
                    // quantity watcher recomputes it once the balance below is filled in.
                    final BigDecimal total = computeRowSum();
                    sumField.setText(String.format(Locale.ROOT, "%.2f", total));
                    quantityField.requestFocus();

                    if (docType == 4) {
                        String quant;
                        Date current;
                        try {
                            current = dateFormat.parse(dateField.getText().toString());
                            // The balance is looked up by the date as epoch milliseconds in text
                            // form; if the date field cannot be parsed, the quantity becomes 0.
                            quant = changeLog.getGoodsBalance(String.valueOf(current.getTime()), selectedGoods.getId());
                        } catch (ParseException e) {
                            e.printStackTrace();
                            quant = "0";
                        }
                        quantityField.setText(quant);
                        priceField.requestFocus();
                    }
                }
            }
        }
    }

    /**
     * Backing out of a new document that has rows asks first through confirmDiscard. Otherwise the
     * screen closes with result 3 and saves nothing here, because an existing document's rows are
     * already stored.
     */
    @Override
    public void onBackPressed() {
        if (!isExisting && !rows.isEmpty()) {
            confirmDiscard();
        } else {
            setResult(3, new Intent());
            finish();
        }
    }

    /**
     * Only the date field is handled here; the picker opens on the day held in calendar, and
     * onDateSet receives the choice.
     */
    public void onClick(final View view) {
        if (view == dateField) {
            new DatePickerDialog(this, this,
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH)).show();
        }
    }

    /**
     * Opens the goods reference in pick mode for the current document type with request code 1,
     * and meanwhile advances the tutorial. At step 1 the next bubble moves to the quantity field.
     * When set_1_qnt is on, onCreate has already filled the quantity with 1, so the quantity step
     * is skipped and step 3 follows. tutorial_step is saved as 1 in the preferences.
     */
    public void onClickGoodsInput(final View view) {
        final Intent intent = new Intent(DocGoodsActivityEdit.this, RefGoodsActivity.class);
        intent.putExtra("pick", true);
        intent.putExtra("typeDoc", docType);

        startActivityForResult(intent, 1);

        if (tutorialActive) {
            switch (tutorialStep) {
                case 1:
                    coachMarkTarget = quantityField;
                    if (prefs.getBoolean("set_1_qnt", false)) {
                        tutorialStep = 3;
                    } else {
                        tutorialStep = 2;
                    }
                    showCoachMark();
                    final SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("tutorial_step", 1);
                    editor.apply();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sets up in this order: the theme from preferences before super.onCreate so the layout
     * inflates with it, then stores, views, the document header, rows, input filters, watchers and
     * result launchers. The launchers are registered here because registerForActivityResult only
     * accepts registration before the activity starts.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        prefs = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        int theme = prefs.getInt("theme", R.style.AppTheme);
        setTheme(theme);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_doc_goods);
        changeLog = new AvgCostDatabase(getApplicationContext());
        documentRepo = new DocHeaderStore(this);
        rowAmountCalculator = new GoodsRepository(this);

        dateField = findViewById(R.id.editDate);
        dateField.setOnClickListener(this);
        calendar = Calendar.getInstance();
        dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());

        goodsField = findViewById(R.id.goodsRow);
        quantityField = findViewById(R.id.quantRow);
        priceField = findViewById(R.id.priceRow);
        sumField = findViewById(R.id.sumRow);

        paidField = findViewById(R.id.gottenMoney);

        final TextView quantityInput = quantityField;
        final TextView priceInput = priceField;
        final TextView sumText = sumField;

        total = new BigDecimal(0);
        numberFormat = new DecimalFormat("###,###.##");
        changeView = findViewById(R.id.change);

        dialogBuilder = new AlertDialog.Builder(this);

        final Toolbar myToolbar = findViewById(R.id.docToolbar);
        setSupportActionBar(myToolbar);
        myToolbar.setOnMenuItemClickListener(this);

        // With no saved restriction date this is 0 milliseconds, the epoch, so any later date is
        // editable.
        restrictionDate = new Date(prefs.getLong("restriction_date",0));

        // A missing type extra gives 0, which matches none of the type branches below.
        docType = getIntent().getIntExtra("type", 0);
        fromBalanceReport = getIntent().getBooleanExtra("fromBalRep", false);

        // Only sales use the paid field; INVISIBLE keeps its layout space.
        if (docType == 1 || docType == 4)
            paidField.setVisibility(View.INVISIBLE);

        final Bundle bundle = getIntent().getExtras();
        Serializable docObj = null;
        if (bundle != null) {
            docObj = bundle.getSerializable("obj");
        }

        if (docObj != null) {
            isExisting = true;
            currentDocument = (SalesDocument) docObj;
            docNumberView = findViewById(R.id.docNtextView);
            // This text is parsed back further down to load the rows, so it must be set first.
            docNumberView.setText(String.valueOf(currentDocument.getNumber()));

            docDate = currentDocument.getDate();
            final String dateStr = dateFormat.format(docDate);
            dateField.setText(dateStr);

            final TextView sumView = findViewById(R.id.SumDocText);
            // The footer shows the stored sum until updateTotals runs; for a sale that lasts until
            // the first row change.
            sumView.setText(String.valueOf(currentDocument.getSum()));

            total = currentDocument.getSum();

            final EditText labelView = findViewById(R.id.editNote);
            labelView.setText(documentRepo.getNote(currentDocument));
        } else {
            docDate = new Date();
            dateField.setText(dateFormat.format(docDate));

            // Prefills quantity 1 for new documents; onClickGoodsInput relies on this to skip the
            // quantity tutorial step.
            if (prefs.getBoolean("set_1_qnt", false))
                quantityField.setText("1");

            if (prefs.getBoolean("start_help", false))
                tutorialActive = true;
        }

        switch (docType) {
            case 1:
                getSupportActionBar().setTitle(R.string.purchase);
                break;
            case 2:
                getSupportActionBar().setTitle(R.string.sales);
                break;
            case 4:
                getSupportActionBar().setTitle(R.string.revaluation);
                break;
            default:
                break;
        }

        rowRepository = new DocGoodsRow(getApplicationContext());
        if (isExisting) {
            // Rows of an existing document are loaded by its number and type.
            rows = rowRepository.listRows(Long.parseLong(docNumberView.getText().toString()), docType);
        } else {
            rows = new ArrayList<>();
        }

        rowAdapter = new GoodsRowsAdapter(this,  (ArrayList) rows);
        rowsList = findViewById(R.id.doc_rows);
        rowsList.setOnItemClickListener(this);
        rowsList.setAdapter(rowAdapter);

        // Only purchases and revaluations rebuild the totals at start, since they also need
        // totalQuantity; a sale keeps the stored sum shown above.
        if (docType == 1 || docType == 4) {
            updateTotals();
        }

        // When focus leaves the quantity field at step 2, the tutorial moves on to the confirm
        // bubble.
        quantityField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (tutorialActive) {
                        switch (tutorialStep) {
                            case 2:
                                tutorialStep = 3;
                                showCoachMark();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        });

        quantityInput.setFilters(new InputFilter[]{new DecimalInputFilter(6, 3)});
        priceInput.setFilters(new InputFilter[]{new DecimalInputFilter(null, null)});
        sumText.setFilters(new InputFilter[]{new DecimalInputFilter(null, null)});
        paidField.setFilters(new InputFilter[]{new DecimalInputFilter(null, null)});

        // A revaluation sum is negative when the new price is below the current selling price, so
        // the sum field takes a sign.
        if (docType == 4) {
            sumField.setInputType(InputType.TYPE_NUMBER_FLAG_SIGNED);
        }

        // Each quantity edit rewrites the sum field from computeRowSum, so a sum typed by hand is
        // replaced on the next quantity or price edit.
        quantityInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(final Editable s) {
                final BigDecimal total = computeRowSum();
                sumField.setText(String.valueOf(total));
            }

            public void beforeTextChanged(final CharSequence s, final int start, final int count,
                                          final int after) {
            }

            public void onTextChanged(final CharSequence s, final int start,
                                      final int before, final int count) {
            }
        });

        // Each price edit also rewrites the sum. It sets priceChanged when the text after the edit
        // differs from the text captured in beforeTextChanged, for example "10" becoming "10.5".
        priceInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(final Editable s) {
                final String priceText = priceField.getText().toString();
                final BigDecimal total = computeRowSum();
                sumField.setText(String.valueOf(total));

                if (!priceText.equals(previousPriceText)) {
                    priceChanged = true;
                }
            }

            public void beforeTextChanged(final CharSequence s, final int start, final int count,
                                          final int after) {
                previousPriceText = priceField.getText().toString();
            }

            public void onTextChanged(final CharSequence s, final int start,
                                      final int before, final int count) {
            }
        });

        // Shows the change as paid minus total whenever the paid amount parses to a positive
        // number: 50 paid on a total of 45.50 shows 4.50. A paid amount below the total shows a
        // negative change, and an empty, zero or unparsable amount clears the line.
        paidField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(final Editable s) {
                final String label = (String) getText(R.string.change);

                BigDecimal degree;
                try {
                    degree = new BigDecimal(paidField.getText().toString());
                } catch (final NumberFormatException e) {
                    degree = new BigDecimal(0);
                }
                if (degree.signum() > 0) {
                    final BigDecimal change = degree.subtract(total);
                    changeView.setText(String.format("%s: %s", label, String.valueOf(change)));
                } else {
                    changeView.setText("");
                }
            }

            public void beforeTextChanged(final CharSequence s, final int start, final int count,
                                          final int after) {
            }

            public void onTextChanged(final CharSequence s, final int start,
                                      final int before, final int count) {
            }
        });

        appContext = getApplicationContext();
        // Fixed name inside the app's files directory, so each export reads the same path.
        tempPdfPath = new File(String.valueOf(appContext.getFilesDir()))  + "/temp_rep.pdf";

        pdfLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            Intent data = result.getData();
                        }
                    }
                });

        // copies the generated PDF to the location chosen by the user
        exportPdfLauncher =
                registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                        new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            if (result.getData() != null) {
                                // The copy writes through a file descriptor opened on the chosen
                                // URI and moves the whole temp file in one channel transfer.
                                Uri uri = result.getData().getData();

                                File file = new File(tempPdfPath);
                                try (FileInputStream fis = new FileInputStream(file);
                                     ParcelFileDescriptor pfd = getContentResolver().
                                            openFileDescriptor(uri, "w");
                                     FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor())) {

                                    fos.getChannel().transferFrom(fis.getChannel(), 0, fis.getChannel().size());

                                    // The delete comes after the transfer, so a failed copy leaves
                                    // the temp file in place.
                                    file.delete();
                                } catch (Exception e) {
                                    // Any failure while copying is reported to the user.
                                    e.printStackTrace();
                                    Toast.makeText(DocGoodsActivityEdit.this, R.string.save_error, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Builds the toolbar for the document's state. A document dated on or before the restriction
     * date loses the row, save and delete items but keeps close and PDF. Otherwise PDF is hidden
     * for types above 1 other than 4, so sales lose it, and delete is hidden until the document
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_doc, menu);

        menu.findItem(R.id.accounting_data).setVisible(false);

        // documents dated on or before the restriction date are read-only
        if (docDate.before(restrictionDate) || docDate.equals(restrictionDate)) {
            menu.findItem(R.id.done_row).setVisible(false);
            menu.findItem(R.id.remove_row).setVisible(false);
            menu.findItem(R.id.edit_doc_row).setVisible(false);
            menu.findItem(R.id.save_doc).setVisible(false);
            menu.findItem(R.id.delete_doc).setVisible(false);
        } else {
            if (docType != 4) {
                if (docType > 1)
                    menu.findItem(R.id.doc_pdf).setVisible(false);
            }

            if (!isExisting) {
                menu.findItem(R.id.delete_doc).setVisible(false);
            }
        }

        return true;
    }

    /**
     * Accepts the picked day only when it falls after restrictionDate; an earlier or equal day
     * keeps the previous docDate and shows the restriction date in a toast. Either way the field
     * shows the resulting date and setActualityBefore receives it. calendar keeps the picked day
     * even when it is rejected, so the next picker opens on it.
     */
    public void onDateSet(final DatePicker datePicker, final int year, final int month,
                          final int day) {
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        Date currDate = calendar.getTime();
        String centerDateStr;
        if (currDate.after(restrictionDate)) {
            centerDateStr = dateFormat.format(currDate);
            docDate = currDate;
        } else {
            currDate = docDate;
            centerDateStr = dateFormat.format(currDate);
            Toast.makeText(getApplicationContext(), getString(R.string.set_restrict_date) + " " + restrictionDate,
                    Toast.LENGTH_LONG).show();
        }
        dateField.setText(centerDateStr);
        changeLog.setActualityBefore(currDate);
    }

    /**
     * Only remembers the tapped position; the edit and remove items act on it.
     */
    public void onItemClick(final AdapterView<?> listRows, final View view, final int position,
                            final long id) {
        this.selectedRowIndex = position;
        rowSelected = true;
    }

    /**
     * Handles the toolbar items. Done commits the entry fields as a new or edited row, edit loads
     * the selected row into the fields, and remove deletes it after confirmation. Save, delete and
     * close end the screen, and PDF builds and exports a report.
     */
    public boolean onMenuItemClick(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.done_row:

                // The quantity is parsed as a float only to check that it is positive; an
                // unparsable quantity counts as 0 and fails the check below.
                float quantOld = 0;
                try {
                    quantOld = Float.parseFloat(quantityField.getText().toString());
                } catch (NumberFormatException e) {
                    // nothing to do
                }

                // A positive quantity with an empty sum is refused and the quantity is cleared, so
                // the check below then rejects the row.
                if (quantOld > 0 && sumField.length() == 0) {
                    Toast.makeText(DocGoodsActivityEdit.this, getString(R.string.sumAllowed), Toast.LENGTH_LONG).show();
                    quantityField.setText("");
                    quantOld = 0;
                }

                if (goodsField.length() == 0 || selectedGoods == null || quantOld <= 0) {

                    dialogBuilder.setMessage(R.string.choose_goods_quant).setCancelable(false);
                    dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                        }
                    });
                    // The builder is shared, so the cancel button left by an earlier dialog is
                    // removed here.
                    dialogBuilder.setNegativeButton(null, null);
                    dialogBuilder.show();

                    return false;
                }

                BigDecimal amount = new BigDecimal(0);
                String priceSum = "0";
                // For purchases and revaluations the row also records the selling price as
                // priceSum and quantity times that price as amount, so quantity 4 at 12.35 gives
                // 49.40; other types store "0" and 0.
                if (docType == 1 ||
                        docType == 4) {

                    // A row added to an existing document reads the current selling price again
                    // from the repository; an edited row keeps the one it was opened with.
                    if (isExisting && !isEditingRow) {
                        selectedGoods.setCode(rowAmountCalculator.getSellingPrice(selectedGoods));
                    }

                    if (null == selectedGoods.getCode()) {
                        priceSum = "0";
                    } else {
                        priceSum = selectedGoods.getCode();
                    }

                    amount = (new BigDecimal(quantityField.getText().toString())
                            .multiply(new BigDecimal(priceSum))).setScale(2, RoundingMode.HALF_UP);
                }

                // The row keeps the price text in sumOut, the sum text in sum, priceSum in
                // discount and amount in sellPrice, as the edit branch below also does.
                final DocGoodsRow row = new DocGoodsRow(0, selectedGoods,
                        quantityField.getText().toString(),
                        priceField.getText().toString(),
                        sumField.getText().toString(),
                        priceSum,
                        amount);

                // Editing writes back into the object the adapter already holds, so the list shows
                // the change without the row being added again.
                if (isEditingRow) {
                    if (selectedGoods != null) {
                        editingRow.goods = selectedGoods;
                    }
                    editingRow.quantity = quantityField.getText().toString();
                    editingRow.sumOut = priceField.getText().toString();
                    editingRow.sum = sumField.getText().toString();
                    editingRow.discount = priceSum;
                    editingRow.sellPrice = amount;

                    isEditingRow = false;

                    if (isExisting) {
                        if (docType == 4) {
                             // For a revaluation, the stored copy keeps editingRow's id and goods,
                             // passes the price text in both text slots and turns the row sum into
                             // its amount.
                             DocGoodsRow adjRow = new DocGoodsRow(editingRow.rowId, editingRow.goods,
                                     editingRow.quantity, editingRow.sumOut,
                                     editingRow.sumOut, priceSum, new BigDecimal(editingRow.sum));
                            rowRepository.updateRow(adjRow);
                        } else
                            rowRepository.updateRow(editingRow);
                        // As with insert and delete, a change to a stored row is followed by
                        // setActualityBefore with the document's date.
                        changeLog.setActualityBefore(currentDocument.getDate());
                    }

                    // The price is written for the goods held by the row, after the row itself.
                    persistPriceChange(editingRow.goods);
                } else {
                    rowAdapter.add(row);
                    if (isExisting) {
                        rowRepository.insertRow(row, currentDocument.getNumber(), docType);
                        changeLog.setActualityBefore(currentDocument.getDate());
                    }

                    persistPriceChange(row.goods);
                }

                rowAdapter.notifyDataSetChanged();

                // Order matters: clearing the quantity and price fires the watchers, which set the
                // sum to 0.00, so the sum is cleared last to leave it empty.
                goodsField.setText("");
                quantityField.setText("");
                priceField.setText("");
                sumField.setText("");
                selectedGoods = null;

                updateTotals();
                quantityField.requestFocus();
                if (tutorialActive && tutorialStep == 3) {
                    tutorialStep = 4;
                    showCoachMark();
                }

                // Posted so the list has taken the new row before it scrolls to the last one.
                rowsList.post(new Runnable() {
                    @Override
                    public void run() {
                        rowsList.setSelection(rowAdapter.getCount() - 1);
                    }
                });
                return true;
            case R.id.edit_doc_row:
                // The row is loaded into the entry fields and kept as editingRow; the next done
                // item updates it instead of adding one.
                if (rowSelected) {
                    editingRow = rowAdapter.getItem(selectedRowIndex);
                    if (editingRow != null) {
                        selectedGoods = editingRow.goods;
                        // A revaluation row's sum counts from its own old price, shown in brackets
                        // (none shown is 0).
                        if (docType == 4)
                            selectedGoods.setCode(TextUtils.isEmpty(editingRow.discount) ? "0" : editingRow.discount);
                        goodsField.setText(selectedGoods.getName());
                        quantityField.setText(editingRow.quantity);
                        priceField.setText(editingRow.sumOut);
                        // The sum is filled last so that the stored sum replaces the one the
                        // watchers computed from quantity and price.
                        sumField.setText(editingRow.sum);
                        isEditingRow = true;
                    }
                    // The selection is used up even if the row could not be read.
                    rowSelected = false;
                    return true;
                }
                Toast.makeText(this, R.string.choose_line, Toast.LENGTH_LONG).show();
                return false;
            case R.id.remove_row:
                // The row is looked up by index again when the deletion is confirmed. An existing
                // document also deletes it from storage; a new one only drops it from the list.
                if (rowSelected) {
                    dialogBuilder.setTitle(R.string.delete);
                    dialogBuilder.setMessage(R.string.deleteQuestionRow);

                    dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            editingRow = rowAdapter.getItem(selectedRowIndex);
                            if (editingRow != null) {
                                rowAdapter.remove(editingRow);
                                rowAdapter.notifyDataSetChanged();
                                if (isExisting) {
                                    changeLog.setActualityBefore(currentDocument.getDate());
                                    rowRepository.deleteRow(editingRow);
                                }
                                updateTotals();
                            }
                        }
                    });
                    dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                        }
                    });
                    dialogBuilder.show();

                    rowSelected = false;
                    return true;
                }
                Toast.makeText(this, R.string.choose_line, Toast.LENGTH_LONG).show();
                return false;
            case R.id.save_doc:

                // At tutorial step 5 the final tutorial prompt comes first, and it saves on either
                // answer.
                if (tutorialActive && tutorialStep == 5) {
                    showTutorialPrompt();
                } else {
                    saveDocument();
                }

                return true;

            // Deleting reports result 0 with the deleted document under "obj"; the item only shows
            // for an existing document, which is what the currentDocument calls need.
            case R.id.delete_doc:
                dialogBuilder.setTitle(R.string.delete);
                dialogBuilder.setMessage(R.string.deleteQuestion);

                dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        changeLog.setActualityBefore(currentDocument.getDate());
                        documentRepo.deleteDoc(currentDocument.getNumber());

                        final Bundle bundle = new Bundle();
                        bundle.putSerializable("obj", currentDocument);
                        final Intent returnIntent = new Intent();
                        returnIntent.putExtras(bundle);
                        setResult(0, returnIntent);
                        finish();
                    }
                });
                dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
                dialogBuilder.show();
                return true;
            case R.id.close_doc:
                // Same rule as the back button.
                if (!isExisting && !rows.isEmpty()) {
                    confirmDiscard();
                } else {
                    Intent returnIntent = new Intent();
                    setResult(3, returnIntent);
                    finish();
                }
                return true;
            // Needs currentDocument, which only a document opened from storage has. The rows, a
            // type label, the number, the formatted date and totalQuantity go to PDFActivity.
            // Right after, a create-document picker opens with a suggested name of the title, N,
            // the number and the date, and its callback copies the temp PDF to the chosen place.
            case R.id.doc_pdf:
                if (currentDocument == null) {
                    Toast.makeText(DocGoodsActivityEdit.this, R.string.save_doc_first, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(DocGoodsActivityEdit.this, R.string.save_msg, Toast.LENGTH_LONG).show();

                    try {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("obj", (Serializable) rows);
                        String title = "";
                        if (docType == 1) {
                            bundle.putString("type", "Invoice");
                            title = getString(R.string.invoice);
                        } else if (docType == 4) {
                            bundle.putString("type", "Revaluation");
                            title = getString(R.string.revaluation);
                        }

                        bundle.putString("id", String.valueOf(currentDocument.getNumber()));
                        bundle.putString("date1", dateFormat.format(docDate));
                        bundle.putString("total", totalQuantity.toString());
                        Intent pdfIntent = new Intent(this, PDFActivity.class);

                        pdfIntent.putExtras(bundle);
                        pdfLauncher.launch(pdfIntent);

                        Intent saveIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                        saveIntent.addCategory(Intent.CATEGORY_OPENABLE);
                        saveIntent.setType("application/pdf");
                        saveIntent.putExtra(Intent.EXTRA_TITLE, title + " N" +
                                String.valueOf(currentDocument.getNumber()) + " " +
                                dateFormat.format(docDate));
                        exportPdfLauncher.launch(saveIntent);

                    } catch (Exception e) {
                        // Any exception while building or launching is only logged, and the item
                        // still returns true.
                        e.printStackTrace();
                    }
                }

                return true;
            default:
                return false;
        }
    }

    /**
     * The tutorial starts at step 0 on the first window focus, once the views are laid out, by
     * pointing at the goods field; later focus changes do nothing because tutorialStep has moved
     * on.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (tutorialActive && tutorialStep == 0 && hasFocus) {
            tutorialStep = 1;
            coachMarkTarget = goodsField;
            showCoachMark();
        }
    }
}
