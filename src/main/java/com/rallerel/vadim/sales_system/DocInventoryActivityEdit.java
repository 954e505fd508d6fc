/*
 * Edits one inventory document: a header (number, date, note) and rows that pair a goods item with
 * its recorded quantity, counted quantity and their difference. onCreate loads an existing
 * document passed under "obj", or starts a new one dated now, and fills the list from the row
 * store. Picking goods opens the goods directory, whose result lands in onActivityResult and
 * fetches the recorded balance for the document date. Toolbar actions add, edit or remove rows;
 * these are written to the database at once only for an existing document, while a new document is
 * inserted together with all its rows on save. PDF export runs a PDF activity and a file picker,
 * then copies the generated file to the chosen location.
 */
package com.rallerel.vadim.sales_system;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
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

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DocInventoryActivityEdit extends AppCompatActivity implements AdapterView.OnItemClickListener,
        Toolbar.OnMenuItemClickListener {
    // Список строк документа
    private ArrayList<InvRowStore> rows;
    // Адаптер для отображения строк документа в ListView
    private InvRowsAdapter rowAdapter;
    /**
     * Formats differences with a US locale and the pattern "#.###", so the separator is always a
     * dot and trailing zeros are dropped, e.g. -2.500 shows as "-2.5".
     */
    private DecimalFormat amountFormat;
    // Хранилище строк документа
    private InvRowStore rowStore;
    // Хранилище заголовков документов
    private InvDocHeaderStore docStore;
    private AlertDialog.Builder alertBuilder; // Построитель диалоговых окон
    private DateFormat dateFormat; // Формат даты
    private ListView rowsList; // Список строк документа
    private EditText goodsInput; // Поле ввода наименования товара
    private TextView quantityText; // Поле количества по учёту
    private EditText factInput; // Поле ввода количества
    private TextView diffText; // Поле разницы
    private TextView docNumberText; // Номер документа
    private TextView docDateText; // Дата документа
    private boolean existingDoc = false; // Флаг, указывающий на существование документа в БД
    private boolean editingRow = false; // Флаг, указывающий на редактирование существующей строки документа
    /**
     * Only meaningful while rowSelected is true; the remove and edit actions read it and then
     * clear that flag.
     */
    private int selectedIndex;  // Индекс в ListView выбранной строки
    private boolean rowSelected = false; // флаг, указывающий на выбор строки в поле ListView
    private SalesDocument document; // Объект текущего документа
    private Goods selectedGoods; // Объект выбранного товара
    private InvRowStore selectedRow; // Объект выбранной строки документа
    private AvgCostDatabase accountingHelper; // Помощник доступа к БД с данными учёта
    private Date docDate; // Дата документа
    private Date restrictionDate; // Дата ограничения доступа
    private String filePath; // Путь к файлу PDF
    private ActivityResultLauncher<Intent> saveFileLauncher; // Desired location for saving new pdf doc
    private ActivityResultLauncher<Intent> pdfLauncher; // Launcher for receiving in activity saved pdf file path

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Initialization of app preferences
        SharedPreferences sharedPreferences = getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // Initialization of interface theme
        int theme_id = sharedPreferences.getInt("theme", R.style.AppTheme);
        // The theme is applied before super.onCreate and setContentView so the inflated views pick
        // it up.
        setTheme(theme_id);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_doc_inventory);
        // Initializing objects
        docStore = new InvDocHeaderStore(this);
        dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        goodsInput = findViewById(R.id.goodsRowInv);
        quantityText = findViewById(R.id.quantityRowInv);
        factInput = findViewById(R.id.factRow);
        diffText = findViewById(R.id.diffRowInv);
        docDateText = findViewById(R.id.docDateInv);
        alertBuilder = new AlertDialog.Builder(this);
        // Same formatter for every difference shown, whatever the device locale.
        amountFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
        amountFormat.applyPattern("#.###");
        accountingHelper = new AvgCostDatabase(getApplicationContext());
        // A missing preference gives 0, the epoch start, so the menu restriction in
        // onCreateOptionsMenu then only hides items for documents dated at or before it.
        restrictionDate = new Date(sharedPreferences.getLong("restriction_date", 0));

        // Initializing toolbar
        Toolbar toolbar = findViewById(R.id.docToolbarInv);
        setSupportActionBar(toolbar);
        toolbar.setOnMenuItemClickListener(this);

        // Filling in the data of the document loaded from another activity
        Bundle arguments = getIntent().getExtras();
        // An existing document arrives as a serialized SalesDocument under "obj"; without it the
        // document is new and gets the current date.
        if (arguments != null) {
            Serializable object = arguments.getSerializable("obj");
            if (object != null) {
                existingDoc = true;
                document = (SalesDocument) object;
                // The number view is only looked up here, so it is read below only when
                // existingDoc is true.
                docNumberText = findViewById(R.id.docNtextViewInv);
                docNumberText.setText(String.valueOf(document.getNumber()));
                // Filling date text view
                docDate = document.getDate();
                docDateText.setText(dateFormat.format(docDate));
                EditText docNoteText = findViewById(R.id.editNoteInv);
                docNoteText.setText(docStore.getNote(document));
            } else {
                docDate = new Date();
                docDateText.setText(dateFormat.format(docDate));
            }
        }

        // Set the activity title
        getSupportActionBar().setTitle(R.string.inventory);

        // Filling the ListView from the database
        rowStore = new InvRowStore(getApplicationContext());
        if (existingDoc) {
            // The id is read back from the number view, which was just filled with
            // document.getNumber().
            rows = rowStore.listRows(Long.parseLong(docNumberText.getText().toString()));
        } else
            rows = new ArrayList<>();


        // Filling out the listView line data from a database
        rowAdapter = new InvRowsAdapter(this, rows);
        // Taps only record the position; acting on a row is done through the toolbar items.
        rowsList = findViewById(R.id.doc_rows);
        rowsList.setOnItemClickListener(this);
        rowsList.setAdapter(rowAdapter);

        // Filter that restricts input to 3 decimal places
        factInput.setFilters(new InputFilter[]{new DecimalInputFilter(6, 3)});

        // Listener for factual balance
        factInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Recomputes difference = counted minus recorded at scale 3 with HALF_UP, e.g.
            // recorded "10" and counted "7.5" give -2.500, shown as "-2.5".
            @Override
            public void afterTextChanged(Editable s) {
                BigDecimal quantity, quantityFact;
                try {
                    quantity = new BigDecimal(quantityText.getText().toString());
                    quantityFact = new BigDecimal(factInput.getText().toString());
                } catch (NumberFormatException nfe) {
                    // If either text is not a number, such as the placeholder label left in
                    // quantityText, both fall back to 0 and the difference becomes 0.
                    quantity = new BigDecimal(0);
                    quantityFact = new BigDecimal(0);
                }
                // A negative count or an empty goods name leaves diffText at its previous value.
                if (quantityFact.signum() >= 0 && goodsInput.length() > 0) {
                    BigDecimal difference = quantityFact.subtract(quantity);
                    difference = difference.setScale(3, RoundingMode.HALF_UP);
                    diffText.setText(amountFormat.format(difference));
                }
            }
        });

        // The file PDFActivity writes; the save callback below may run before its result sets it
        filePath = getFilesDir() + "/temp_rep.pdf";
        // Launcher for receiving in activity saved pdf file path
        pdfLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // On success the PDF activity reports the path of the file it wrote under
                        // "filepath", replacing the default path.
                        if (result.getResultCode() == RESULT_OK) {
                            final Intent data = result.getData();
                            filePath = data.getStringExtra("filepath"); // Getting path to pdf file
                        }
                    }
                });

        // Desired location for saving new pdf doc
        saveFileLauncher =
                registerForActivityResult(
                        new ActivityResultContracts.StartActivityForResult(),
                        new ActivityResultCallback<ActivityResult>() {
                            @Override
                            public void onActivityResult(ActivityResult result) {
                                // Copies the generated PDF into the location the user picked, then
                                // deletes the source file. Any IO failure is reported to the user.
                                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                                    Uri uri = result.getData().getData(); // The URI with the location of the file
                                    // Reads whatever filePath holds when the picker returns, which
                                    // is the default path if the PDF activity has not reported
                                    // yet.
                                    File dataPDF = new File(filePath); // Source pdf file
                                    try (FileInputStream fIn = new FileInputStream(dataPDF); // For reading
                                         ParcelFileDescriptor pfd = getContentResolver().
                                                openFileDescriptor(uri, "w");// For writing data from a source file
                                         FileOutputStream fOut = new FileOutputStream(pfd.getFileDescriptor())) {
                                        // Copies the whole source, from position 0 to its current
                                        // size, into the file behind the picked URI.
                                        fOut.getChannel().transferFrom(fIn.getChannel(), 0, fIn.getChannel().size());
                                        // Delete the source file; the streams are closed as the try ends
                                        dataPDF.delete();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        // Any failure, including an unreadable source or an
                                        // unopenable target, ends in a long toast.
                                        Toast.makeText(DocInventoryActivityEdit.this, R.string.save_error, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        });

    }

    // Callback that returns data from another activities
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are dispatched by resultCode only; the goods directory returns RESULT_FIRST_USER
        // with the chosen Goods under "obj".
        if (resultCode == RESULT_FIRST_USER) { // Get data from the goods directory
            Bundle args = data.getExtras();
            selectedGoods = args != null ? (Goods) (args.getSerializable("obj")) : null;
            if (selectedGoods != null) {
                goodsInput.setText(selectedGoods.getName());
                String balance;
                try {
                    // The balance is taken as of the document date, parsed back from the date view
                    // with the same formatter and passed as epoch milliseconds in a string; a
                    // parse failure gives "0".
                    balance = accountingHelper.getGoodsBalance(
                            String.valueOf(dateFormat.parse(docDateText.getText().toString()).getTime()),
                            selectedGoods.getId());
                } catch (ParseException e) {
                    e.printStackTrace();
                    balance = "0";
                }

                BigDecimal quantity, quantityFact;
                try {
                    quantity = new BigDecimal(balance);
                } catch (NumberFormatException nfe) {
                    quantity = new BigDecimal(0);
                }
                // Shows the recorded quantity as BigDecimal text, so an unparsable balance appears
                // as "0".
                quantityText.setText(String.valueOf(quantity));

                String fact = factInput.getText().toString();
                // An empty count field is prefilled with the recorded balance, so the difference
                // starts at 0; setting the text also triggers the TextWatcher.
                if (fact.length() == 0) {
                    factInput.setText(balance);
                    fact = balance;
                }
                try {
                    quantityFact = new BigDecimal(fact);
                } catch (NumberFormatException nfe) {
                    quantityFact = new BigDecimal(0);
                    // A non-numeric count is reset to "0".
                    factInput.setText("0");
                }
                // Same difference rule as the TextWatcher; a negative count is replaced by the
                // balance and the difference forced to "0".
                if (quantityFact.signum() >= 0 && goodsInput.length() > 0) {
                    BigDecimal difference = quantityFact.subtract(quantity);
                    difference = difference.setScale(3, RoundingMode.HALF_UP);
                    diffText.setText(amountFormat.format(difference));
                } else {
                    factInput.setText(balance);
                    diffText.setText("0");
                }
            }
        }
        // Focus returns to the count field after any result, so the count can be typed right away.
        factInput.requestFocus();
    }

    @Override
    public void onBackPressed() {
        // Only a new document with rows prompts to save; rows of an existing document are already
        // written as each is changed, so leaving returns result code 3 with no data.
        if (!existingDoc && !rows.isEmpty()) {
            showSaveDialog();
        } else {
            Intent documentIntent = new Intent();
            setResult(3, documentIntent);
            finish();
        }
    }

    /* Method to save document data notification dialog*/
    private void showSaveDialog() {
        // alertBuilder is shared by every dialog here, so each use sets the message and buttons it
        // needs before show.
        alertBuilder.setMessage(getString(R.string.save_qstn));
        alertBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                saveDocument();
            }
        });
        alertBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                Intent documentIntent = new Intent();
                setResult(3, documentIntent);
                finish();
            }
        });
        alertBuilder.show();
    }

    // Method to save document data to the database
    private void saveDocument() {
        SalesDocument new_document;
        int r_code;
        // An existing document keeps its number and only its header is updated; a new one is
        // inserted with type 3, and the generated id becomes both its number and the key for all
        // its rows.
        if (existingDoc) {
            new_document = buildDocument();
            new_document.setNumber(document.getNumber());
            docStore.updateDoc(new_document);
            r_code = RESULT_FIRST_USER;
        } else {
            new_document = buildDocument();
            // Inserting a document into the database
            DocHeaderStore doc_store = new DocHeaderStore(this);
            long doc_id = doc_store.insertDoc(new_document, 3);
            new_document.setNumber(doc_id);
            // Inserting document lines into the database
            rowStore.insertRows(rows, doc_id);
            // The two result codes let the caller tell an update (RESULT_FIRST_USER) from an
            // insert (RESULT_FIRST_USER + 1); either way the document travels back under "obj".
            r_code = RESULT_FIRST_USER + 1;
        }
        // Creating an intent to return to the previous activity
        Bundle args = new Bundle();
        args.putSerializable("obj", new_document);
        Intent documentIntent = new Intent();
        documentIntent.putExtras(args);
        setResult(r_code, documentIntent);
        finish();
    }

    // Method to build the document data object
    private SalesDocument buildDocument() {
        SalesDocument new_document = new SalesDocument();
        // Status 3 is set on every built document, matching the type passed when inserting.
        new_document.setStatus(3);
        EditText docNote = findViewById(R.id.editNoteInv);
        String doc_note = docNote.getText().toString();
        try {
            // The date is parsed back from the date view with the same MEDIUM, default-locale
            // format that wrote it; on failure the current date is used.
            new_document.setDate(dateFormat.parse(docDateText.getText().toString()));
        } catch (ParseException e) {
            new_document.setDate(new Date());
            e.printStackTrace();
        }
        // The note text is stored as the document label.
        new_document.setLabel(doc_note);
        return new_document;
    }

    /* Method of the button for selecting goods */
    public void onClickGoodsInput(View view) {
        Intent refsIntent = new Intent(this, RefGoodsActivity.class);
        // "pick" set to true asks the directory to return a selection; the answer comes to
        // onActivityResult.
        refsIntent.putExtra("pick", true);
        startActivityForResult(refsIntent, 1);
    }

    // Override toolbar button selection method
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.save_doc:  // Return to previous activity and save data
                saveDocument();
                return true;
            // Same path as the back button: prompt for a new document with rows, otherwise return
            // code 3.
            case R.id.close_doc: // Return to previous activity
                if (!existingDoc && !rows.isEmpty()) {
                    showSaveDialog();
                } else {
                    Intent documentIntent = new Intent();
                    setResult(3, documentIntent);
                    finish();
                }
                return true;
            // Shown only for existing documents; on confirm the document is deleted by number and
            // returned with RESULT_CANCELED so the caller can drop it.
            case R.id.delete_doc: {  // Remove document from the database
                alertBuilder.setTitle(R.string.delete);
                alertBuilder.setMessage(R.string.deleteQuestion);
                alertBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        docStore.deleteDoc(document.getNumber());
                        Bundle args = new Bundle();
                        args.putSerializable("obj", document);
                        Intent documentIntent = new Intent();
                        documentIntent.putExtras(args);
                        setResult(RESULT_CANCELED, documentIntent);
                        finish();
                    }
                });
                alertBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                alertBuilder.show();
                return true;
            }
            case R.id.accounting_data: { // Adding a line of accounting data
                // Collects the goods ids already on the document so listStockExcluding can leave
                // them out.
                List<Long> rows_goods = new ArrayList();
                for (int i = 0; i < rows.size(); i++) {
                    Long id = rows.get(i).goods.getId();
                    rows_goods.add(id);
                }
                AvgCostDatabase costData = new AvgCostDatabase(getApplicationContext());
                ArrayList<InvRowStore> new_data = null;
                try {
                    // The adapter and the document date in epoch milliseconds go to
                    // listStockExcluding; the list is refreshed afterwards.
                    new_data = costData.
                            listStockExcluding(rows_goods, rowAdapter,
                                    String.valueOf(dateFormat.parse(docDateText.getText().toString()).getTime()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                rowAdapter.notifyDataSetChanged();
                // For an existing document the returned rows are also stored under its number; a
                // new document stores them when saved.
                if (existingDoc) {
                    rowStore.insertRows(new_data, document.getNumber());
                }
                Toast.makeText(this, R.string.adding_acc_data, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.doc_pdf: { // Creating A PDF File
                // document is set only when one was loaded, so a new document must be saved and
                // reopened before export.
                if (document == null) {
                    Toast.makeText(this, R.string.save_doc_first, Toast.LENGTH_LONG).show();
                } else {
                    try {
                        Toast.makeText(this, R.string.save_msg, Toast.LENGTH_LONG).show();
                        Bundle args = new Bundle(); // Creating an object to send to a new activity
                        // The PDF activity gets the rows, type "Inventory", the number as id and
                        // the date.
                        args.putSerializable("obj", rows); // Send rows of document
                        args.putString("type", "Inventory"); // Send document type
                        args.putString("id", String.valueOf(document.getNumber())); // Send document id
                        Date date = dateFormat.parse(docDateText.getText().toString()); // Send document date
                        // Parsing then formatting again passes the date on in the formatter's own
                        // form.
                        args.putString("date1", dateFormat.format(date));  // Send document date
                        Intent pdfIntent = new Intent(this, PDFActivity.class);
                        pdfIntent.putExtras(args);
                        pdfLauncher.launch(pdfIntent);

                        // Run the action of saving a file in a user-specified location
                        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("application/pdf");
                        String inventory = getString(R.string.inventory);
                        // Suggested file name is the localized title, " N", the number, a space
                        // and the date, e.g. number 12 gives "<title> N12 <date>".
                        inventory = inventory + " N" + document.getNumber() + " " + dateFormat.format(dateFormat.parse(docDateText.getText().toString()));
                        intent.putExtra(Intent.EXTRA_TITLE, inventory);
                        // The picker is launched right after the PDF activity without waiting for
                        // its result; the save callback copies from filePath.
                        saveFileLauncher.launch(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return true;
            }
            case R.id.remove_row: // Remove a row of data from the listView and database
                // Without a selection a toast asks for a row and false is returned.
                if (rowSelected) {
                    alertBuilder.setTitle(R.string.delete);
                    alertBuilder.setMessage(R.string.deleteQuestionRow);
                    alertBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The row is looked up by selectedIndex only when the user confirms,
                            // and removed from the list and, for an existing document, from the
                            // database.
                            selectedRow = rowAdapter.getItem(selectedIndex);
                            if (selectedRow != null) {
                                rowAdapter.remove(selectedRow);
                                rowAdapter.notifyDataSetChanged();
                                if (existingDoc) {
                                    rowStore.deleteRow(selectedRow);
                                }
                                rowSelected = false;
                            }

                        }
                    });
                    alertBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    alertBuilder.show();
                    // The selection is cleared as soon as the dialog shows, so another action
                    // needs a new tap.
                    rowSelected = false;
                } else {
                    Toast.makeText(this, R.string.choose_line, Toast.LENGTH_LONG).show();
                    return false;
                }
                return true;
            case R.id.edit_doc_row: // Editing a row of data from the listView
                // Loads the selected row into the input fields and sets editingRow, so the next
                // done_row updates this row instead of adding one.
                if (rowSelected) {
                    selectedRow = rowAdapter.getItem(selectedIndex);
                    if (selectedRow != null) {
                        selectedGoods = selectedRow.goods;
                        goodsInput.setText(selectedGoods.getName());
                        quantityText.setText(selectedRow.quantity);
                        factInput.setText(selectedRow.quantityFact);
                        // Setting the count above fires the TextWatcher; this line then restores
                        // the stored difference.
                        diffText.setText(selectedRow.diff);
                        editingRow = true;
                        rowSelected = false;
                    }
                    rowSelected = false;
                } else {
                    Toast.makeText(this, R.string.choose_line, Toast.LENGTH_LONG).show();
                    return false;
                }
                return true;
            case R.id.done_row: // Adding or editing a row of data
                float amount;
                try {
                    // -1 marks an unparsable count; a typed "-1" is rejected the same way.
                    amount = Float.parseFloat(factInput.getText().toString());
                } catch (NumberFormatException e) {
                    amount = -1;
                }
                if (goodsInput.length() == 0 || selectedGoods == null || amount == -1) {
                    alertBuilder.setMessage(R.string.choose_goods_quant).setCancelable(false);
                    alertBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    // Clears any negative button left on the shared builder by an earlier dialog.
                    alertBuilder.setNegativeButton(null, null);
                    alertBuilder.show();
                    return false;
                } else {
                    // Built with id 0; it is used only when adding, and the stores attach it to
                    // the document by its number.
                    InvRowStore row = new InvRowStore(0, selectedGoods,
                            quantityText.getText().toString(), factInput.getText().toString(),
                            diffText.getText().toString());
                    // selectedRow came from the adapter, so its fields are changed in place and
                    // the refresh shows them; the database is updated only for an existing
                    // document.
                    if (editingRow) {
                        if (selectedGoods != null)
                            selectedRow.goods = selectedGoods;
                        selectedRow.quantity = quantityText.getText().toString();
                        selectedRow.quantityFact = factInput.getText().toString();
                        selectedRow.diff = diffText.getText().toString();
                        editingRow = false;
                        if (existingDoc) {
                            rowStore.updateRow(selectedRow);
                        }
                    } else {
                        rowAdapter.add(row);
                        if (existingDoc) {
                            rowStore.insertRow(row, document.getNumber());
                        }
                    }
                    rowAdapter.notifyDataSetChanged();
                    goodsInput.setText("");
                    selectedGoods = null;
                    // Resets the inputs to their placeholder labels; the placeholder in
                    // quantityText is not a number, so the TextWatcher treats it as 0.
                    quantityText.setText(getString(R.string.quantity));
                    factInput.setText("");
                    diffText.setText(getString(R.string.difference));
                    factInput.requestFocus();
                    // Scrolling to the last line if it is not entirely visible
                    rowsList.post(new Runnable() {
                        @Override
                        public void run() {
                            // Select the last row so it will scroll into view...
                            rowsList.setSelection(rowAdapter.getCount() - 1);
                        }
                    });
                }
                return true;
            default:
                return false;
        }
    }

    // Create an options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_doc, menu);
        // Delete is offered only for a document that exists in the database.
        if (!existingDoc) {
            MenuItem item = menu.findItem(R.id.delete_doc);
            item.setVisible(false);
        }
        // Documents dated on or before the restriction date become read-only: every item that
        // changes rows or the document is hidden, while close and PDF export stay.
        if (docDate.before(restrictionDate) || docDate.equals(restrictionDate)){
            MenuItem item = menu.findItem(R.id.accounting_data);
            item.setVisible(false);
            item = menu.findItem(R.id.done_row);
            item.setVisible(false);
            item = menu.findItem(R.id.remove_row);
            item.setVisible(false);
            item = menu.findItem(R.id.edit_doc_row);
            item.setVisible(false);
            item = menu.findItem(R.id.save_doc);
            item.setVisible(false);
            item = menu.findItem(R.id.delete_doc);
            item.setVisible(false);
        }
        return true;
    }

    // ListView row selection method
    @Override
    public void onItemClick(AdapterView<?> a, View v, int i, long id) {
        // Only remembers the tapped position and marks a row as chosen for the remove and edit
        // actions.
        selectedIndex = i;
        rowSelected = true;
    }

}
