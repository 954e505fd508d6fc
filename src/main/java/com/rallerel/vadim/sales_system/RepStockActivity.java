/*
 * Builds a stock-balance table for one chosen date and can export it to a PDF document the user
 * picks. The done item parses the date field. When that date is later than the stored actuality
 * date, it has AvgCostDatabase recalculate average costs up to today. It then loads the balances
 * through buildBalanceReport. The PDF item reuses the last built rows and date. Export starts
 * PDFActivity, then a create-document picker; the picker's result receives a copy of a temporary
 * PDF from the app's files directory, which is deleted afterwards. Close and back only finish this
 * screen.
 */
package com.rallerel.vadim.sales_system;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.grid.ProfitRow;
import app.grid.ProfitRowTableBuilder;

import com.inqbarna.tablefixheaders.TableFixHeaders;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Toolbar clicks reach onMenuItemClick because onCreate sets this activity as the toolbar's
 * listener.
 */
public class RepStockActivity extends AppCompatActivity implements Toolbar.OnMenuItemClickListener {

// =================================================================================================
// Нижеприведённые данные соответствуют странице "Остаток"
// =================================================================================================

    private EditText dateField;
    private DateFormat dateFormat;
    /**
     * The last parsed date. It is reset to null at the start of each build, so a parse failure
     * keeps rep_pdf blocked.
     */
    private Date date;
    private AvgCostDatabase db;
    /**
     * Set to true when no recalculation is needed, or to what setActualityDate returns after one.
     */
    private boolean actual;
    /**
     * Rows of the last built balance table. No list is created in onCreate, so it holds rows only
     * after a build.
     */
    private List<ProfitRow> objBalanceList;
    /**
     * Today formatted once in onCreate. It is the field's initial text, the upper bound of
     * recalculation and the new actuality date.
     */
    private String todayText;
    private Context context;
    /**
     * Path of temp_rep.pdf in the internal files directory. The picker callback reads it and
     * deletes it after a copy that does not throw.
     */
    private String filePathCur;
    /**
     * Launches PDFActivity with the rows and date as extras.
     */
    private ActivityResultLauncher<Intent> activityResultLauncher;
    /**
     * Launches the create-document picker whose callback copies the temporary PDF.
     */
    private ActivityResultLauncher<Intent> someActivityResultLauncher;


// =================================================================================================
// Конец описания страницы "Остаток"
// =================================================================================================

    // Загрузка таблицы остатков по товарам
    private void loadStockReport(String date1) {
        // The date arrives as epoch milliseconds in decimal text; one day after the epoch, for
        // example, is "86400000".
        objBalanceList = db.buildBalanceReport(date1);
        TableFixHeaders tableFixHeaders = findViewById(R.id.tablefixheaders);
        ProfitRowTableBuilder stockTableBuilder = new ProfitRowTableBuilder(getApplicationContext());
        // Each build sets a new adapter, replacing the previous table.
        tableFixHeaders.setAdapter(stockTableBuilder.buildTable(objBalanceList));
    }

    /**
     * The theme is applied before super.onCreate so the layout inflates with it. Both launchers
     * are registered here because registration must precede the activity's start.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //Load preferences for theme.
        SharedPreferences sharedPreferences = this.getSharedPreferences(this.getString(R.string.preference_file_key), MODE_PRIVATE);
        int Style = sharedPreferences.getInt("theme", R.style.AppTheme);
        setTheme(Style);
        super.onCreate(savedInstanceState);
        actual = false;
        setContentView(R.layout.activity_rep_stock_t);
        //Initialize Database access organization.
        db = new AvgCostDatabase(getApplicationContext());
        //Initialize toolbar.
        Toolbar toolbar = findViewById(R.id.rep_stock_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setOnMenuItemClickListener(this);

        // Задаём разрешение для формата дат
        dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        // Заполняем поле даты и передаём обработку поля соответствующему обработчику
        dateField = findViewById(R.id.date_rep_stock);
        // With raw input type TYPE_NULL the field is not edited as typed text; the field goes to a
        // DateFieldHandler together with this activity.
        dateField.setRawInputType(InputType.TYPE_NULL);
        DateFieldHandler handler = new DateFieldHandler(dateField,this);
        Date dateToday = new Date();
        todayText = dateFormat.format(dateToday);
        // The field starts at today, so an immediate build shows today's balances.
        dateField.setText(todayText);
        context = getApplicationContext();
        filePathCur = context.getFilesDir() + "/temp_rep.pdf";
        activityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            Intent data = result.getData();
                        }
                    }
                });

        // Регистрируем ActivityResultLauncher
        someActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // Здесь обрабатываем результаты: копируем временный PDF в выбранный документ
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            Intent data = result.getData();
                            if (data != null) {
                                Uri uri = data.getData();
                                // If the temp PDF does not exist or the copy fails, the catch
                                // shows save_error. The file is deleted only after a successful
                                // copy.
                                File file = new File(filePathCur);
                                // Closing runs in reverse order: the output stream, then the "w"
                                // descriptor for the chosen URI, then the input stream.
                                try (FileInputStream fileInputStream = new FileInputStream(file);
                                     ParcelFileDescriptor fileDescriptor = getContentResolver().openFileDescriptor(uri, "w");
                                     FileOutputStream fileOutputStream = new FileOutputStream(fileDescriptor.getFileDescriptor())) {
                                    FileChannel src = fileInputStream.getChannel();
                                    FileChannel dest = fileOutputStream.getChannel();
                                    // Copies the full length of the temporary file, starting at
                                    // position 0 of the document.
                                    dest.transferFrom(src, 0, src.size());
                                    file.delete();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // Named explicitly because this code is inside an anonymous
                                    // callback.
                                    Toast.makeText(RepStockActivity.this, R.string.save_error, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_rep, menu);
        MenuItem calcBack = menu.findItem(R.id.by_last_price);
        // by_last_price is hidden because this switch has no case for it.
        calcBack.setVisible(false);
        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            //Button pressed "Build report"
            case R.id.done:
                // Unlike the range screens, the actuality date is read only when a build is
                // requested.
                Date dateActual = db.getActualityDate();
                date = null;
                // Получаем дату в формате Date, помещаем в date
                try {
                    // Parses with the same MEDIUM locale format used by setText. The result is
                    // midnight of the shown day, and no clamp to today follows.
                    date = dateFormat.parse(dateField.getText().toString());
                } catch (ParseException parseExc) {
                    Toast.makeText(this, R.string.select_date, Toast.LENGTH_LONG).show();
                    return false;
                }
                // Проверка условия: поле даты должно существовать
                if (dateField != null) {
                    // Если дата позже даты последнего пересчёта, выполняем пересчёт
                    if (date.after(dateActual)) {
                        // Recalculation runs only when the chosen date is strictly after the
                        // actuality date. A future date also triggers it, but the pass still ends
                        // at todayText.
                        SharedPreferences sharedPreferences = this.getSharedPreferences(this.getString(R.string.preference_file_key), MODE_PRIVATE);
                        Toast.makeText(this, R.string.calc, Toast.LENGTH_LONG).show();
                        try {
                            // Starts at the saved restriction_date, which defaults to 0 ms,
                            // formatted through dateFormat, and runs to todayText.
                            db.recalculateAvgCost(dateFormat.format(new Date(sharedPreferences.getLong("restriction_date", 0))), todayText, false);
                            // Stores today as the new actuality date.
                            actual = db.setActualityDate(todayText);
                        } catch (ParseException e) {
                            // A failed recalculation shows data_missing and is printed; the report
                            // is still loaded below.
                            Toast.makeText(getApplicationContext(), R.string.data_missing, Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                        loadStockReport(String.valueOf(date.getTime()));
                    } else {
                        // When the date equals the actuality date or is earlier, no recalculation
                        // happens.
                        actual = true;
                        loadStockReport(String.valueOf(date.getTime()));
                    }
                } else {
                    Toast.makeText(this, R.string.select_date, Toast.LENGTH_LONG).show();
                    return false;
                }
                // Returning true marks the click as consumed.
                return true;
            // Обработка кнопки "Печать в PDF"
            case R.id.rep_pdf:
                // Only a completed build sets date, so export requires one.
                if (date == null) {
                    Toast.makeText(this, R.string.select_date, Toast.LENGTH_LONG).show();
                    return false;
                }
                try {
                    Toast.makeText(this, R.string.save_msg, Toast.LENGTH_LONG).show();
                    // Создание объекта для передачи данных
                    Bundle bundle = new Bundle();
                    // Помещаем наши данные в объект
                    bundle.putSerializable("obj", (Serializable) objBalanceList);
                    bundle.putString("type", "StockReport");
                    // A single date is sent under the "date1" key as formatted text, not as
                    // milliseconds.
                    bundle.putString("date1", dateFormat.format(date));
                    // Передача объекта
                    Intent pdfIntent = new Intent(RepStockActivity.this, PDFActivity.class);
                    pdfIntent.putExtras(bundle);
                    // Открываем окно содания документа PDF
                    activityResultLauncher.launch(pdfIntent);
                    // The picker is launched right after PDFActivity, without waiting for its
                    // result; temp_rep.pdf is read only when the picker returns.
                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("application/pdf");
                    // The suggested file name is the stock_report string followed by the formatted
                    // date.
                    intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.stock_report) + " " + dateFormat.format(date));
                    someActivityResultLauncher.launch(intent);
                } catch (Exception e) {
                    // Any exception here, including a failed Serializable cast, is only printed,
                    // and the click still counts as handled.
                    e.printStackTrace();
                }
                return true;
            // Обработка кнопки "Закрыть"
            case R.id.close:
                // Unlike the range screens, close only finishes, so whatever activity lies beneath
                // becomes visible.
                finish();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onBackPressed() {
        // Back also only finishes, the same as close.
        finish();
    }
}
