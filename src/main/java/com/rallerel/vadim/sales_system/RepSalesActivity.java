/*
 * Builds a sales table for a chosen date range in one of two modes and can export it to a PDF
 * document the user picks. The done and by_last_price items parse and clamp the two date fields
 * the same way. Each recalculates average costs in AvgCostDatabase when the end date is after the
 * stored actuality date, then calls loadSalesReport with false or true. The PDF item exports
 * whichever table was built last. Export starts PDFActivity with the rows, then a create-document
 * picker; when the picker returns, a temporary PDF in the app's files directory is copied into the
 * chosen document and deleted.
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

import app.grid.ProfitTableBuilder;
import app.grid.StockRow;

import com.inqbarna.tablefixheaders.TableFixHeaders;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Toolbar clicks reach onMenuItemClick because onCreate registers this activity as the toolbar's
 * listener.
 */
public class RepSalesActivity extends AppCompatActivity implements Toolbar.OnMenuItemClickListener {

// =================================================================================================
// Нижеприведённые данные соответствуют странице "Продажи"
// =================================================================================================

    private Date today;
    /**
     * The range fields; each build parses them, and clamping writes corrected text back into them.
     */
    private EditText Date1;
    private EditText Date2;
    private DateFormat dateFormat;
    /**
     * The last parsed range. Both builders reset it to null before parsing, and rep_pdf refuses to
     * run while either bound is null.
     */
    private Date date1;
    private Date date2;
    private AvgCostDatabase db;
    /**
     * Set to true when no recalculation is needed, or to what setActualityDate returns after one.
     */
    private boolean actual;
    /**
     * Starts as an empty ArrayList. Both build items replace it through loadSalesReport, so the
     * PDF exports whichever mode ran last.
     */
    private List<StockRow> objSalesList;
    /**
     * Today formatted once in onCreate. It fills both fields, is the upper bound of each
     * recalculation and becomes the new actuality date.
     */
    private String currentDate;
    private Context context;
    /**
     * Path of temp_rep.pdf in the internal files directory; the same relative name is used by the
     * goods and stock screens.
     */
    private String filePathCur;
    /**
     * Launches PDFActivity with the rows and dates as extras.
     */
    private ActivityResultLauncher<Intent> activityResultLauncher;
    /**
     * Launches the create-document picker whose callback copies the temporary PDF.
     */
    private ActivityResultLauncher<Intent> someActivityResultLauncher;


// =================================================================================================
// Конец описания страницы "Продажи"
// =================================================================================================

    // Загрузка таблицы продаж по товарам
    private void loadSalesReport(String date11, String date22, boolean isLastFlag) {
        // The bounds are epoch milliseconds as decimal text. isLastFlag is false from done and
        // true from by_last_price, and the chosen ProfitTableBuilder table shows the result.
        objSalesList = db.buildProfitReport(date11, date22, isLastFlag);
        // Построение таблицы отчёта "Продажи"
        TableFixHeaders tableFixHeaders = findViewById(R.id.tablefixheaders);
        ProfitTableBuilder profitTableBuilder = new ProfitTableBuilder(getApplicationContext());
        // A new adapter replaces the previous table on every build.
        tableFixHeaders.setAdapter(profitTableBuilder.buildTable(objSalesList));
    }

    // Возврат на главное окно настроек отчётов на нажатие кнопки "Назад" на устройстве
    @Override
    public void onBackPressed() {
        // Back starts MainActivity and finishes this screen.
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * The theme has to be set before super.onCreate so the layout inflates with it. The launchers
     * are registered during onCreate because registration must happen before the activity starts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Задаём используемую тему для окон настроек отчётов
        SharedPreferences sharedPreferences = this.getSharedPreferences(this.getString(R.string.preference_file_key), MODE_PRIVATE);
        int Style = sharedPreferences.getInt("theme", R.style.AppTheme);
        setTheme(Style);
        super.onCreate(savedInstanceState);
        // переменная для работы с вновь добавленными данными
        actual = false;
        setContentView(R.layout.activity_rep_sales_t);
        // Задаём разрешение для формата дат
        dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        // Заполняем поля дат и передаём обработку полей в DateFieldHandler
        Date1 = findViewById(R.id.Date1_rep_sales);
        // With raw input type TYPE_NULL the fields are not edited as typed text; each is given to
        // a DateFieldHandler with this activity.
        Date1.setRawInputType(InputType.TYPE_NULL);
        DateFieldHandler handler1 = new DateFieldHandler(Date1, this);
        Date2 = findViewById(R.id.Date2_rep_sales);
        Date2.setRawInputType(InputType.TYPE_NULL);
        DateFieldHandler handler2 = new DateFieldHandler(Date2, this);
        // Дата на сегодняшний день
        today = new Date();
        // В строку помещаем сегодняшнюю дату в настроенном формате
        currentDate = dateFormat.format(today);
        // Both fields start at today, so an immediate build covers one day.
        Date1.setText(currentDate);
        Date2.setText(currentDate);
        // Инициализация организации доступа к базе данных
        db = new AvgCostDatabase(getApplicationContext());
        // список для объектов строк таблицы
        objSalesList = new ArrayList<>();
        // Инициализация Toolbar
        Toolbar toolbar = findViewById(R.id.rep_sales_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setOnMenuItemClickListener(this);
        // Дополнительные инструменты для создания файла PDF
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
                                // If the temp PDF does not exist when the user confirms the
                                // document, or the copy fails, the catch shows save_error.
                                File file = new File(filePathCur);
                                // Closing runs in reverse order: the output stream, then the "w"
                                // descriptor for the chosen URI, then the input stream.
                                try (FileInputStream fileInputStream = new FileInputStream(file);
                                     ParcelFileDescriptor fileDescriptor = getContentResolver().openFileDescriptor(uri, "w");
                                     FileOutputStream fileOutputStream = new FileOutputStream(fileDescriptor.getFileDescriptor())) {
                                    FileChannel src = fileInputStream.getChannel();
                                    FileChannel dest = fileOutputStream.getChannel();
                                    // Copies the full length of the temporary file into the
                                    // document from position 0.
                                    dest.transferFrom(src, 0, src.size());
                                    // The temporary file is removed only when the copy above did
                                    // not throw.
                                    file.delete();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // Named explicitly because this runs inside an anonymous
                                    // callback.
                                    Toast.makeText(RepSalesActivity.this, R.string.save_error, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                });
    }

    // Создаём меню
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Unlike the goods and stock screens, by_last_price stays visible here because this switch
        // handles it.
        getMenuInflater().inflate(R.menu.toolbar_rep, menu);
        return true;
    }

    // Кнопки меню
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Дата последнего пересчёта
        Date dateActual = db.getActualityDate();
        // Reading the actuality date before the switch means the database is queried for every
        // item, close included.
        switch (item.getItemId()) {
            // Обработка кнопки "Построить"
            case R.id.done:
                // If the first field fails to parse, both stay null; if only the second fails,
                // date2 stays null. Either way rep_pdf stays blocked.
                date1 = null;
                date2 = null;
                // Получаем даты в формате Date, помещаем их в date1 и date2
                try {
                    // Uses the same MEDIUM locale format as setText, so parsed values fall at
                    // midnight of the shown day.
                    date1 = dateFormat.parse(Date1.getText().toString());
                    date2 = dateFormat.parse(Date2.getText().toString());
                } catch (ParseException parseExc) {
                    Toast.makeText(this, R.string.select_date, Toast.LENGTH_LONG).show();
                    return false;
                }

                if (Date1 != null && Date2 != null) {
                    // today keeps onCreate's time of day, so only a later calendar day is replaced
                    // with today's text and instant.
                    if (date2.after(today)) {
                        Date2.setText(dateFormat.format(today));
                        date2 = today;
                    }
                    // Проверка условия: date1 не может быть позже date2
                    if (date1.after(date2)) {
                        // If the start is after the end, the range collapses to the end day; a
                        // start two days after the end, for example, becomes the end day itself.
                        Date1.setText(dateFormat.format(date2));
                        date1 = date2;
                    }
                    // Если date2 позже даты последнего пересчёта, выполняем пересчёт
                    if (date2.after(dateActual)) {
                        // Recalculation runs only when the end date is strictly after the
                        // actuality date.
                        SharedPreferences sharedPreferences = this.getSharedPreferences(this.getString(R.string.preference_file_key), MODE_PRIVATE);
                        Toast.makeText(this, R.string.calc, Toast.LENGTH_LONG).show();
                        try {
                            // Starts at the saved restriction_date, which defaults to 0 ms,
                            // formatted through dateFormat, and runs to currentDate. A single pass
                            // runs here, with the flag false.
                            db.recalculateAvgCost(dateFormat.format(new Date(sharedPreferences.getLong("restriction_date", 0))), currentDate, false);
                            // Stores currentDate as the new actuality date.
                            actual = db.setActualityDate(currentDate);
                        } catch (ParseException e) {
                            // A failed recalculation is only printed, and the report is still
                            // loaded below.
                            e.printStackTrace();
                        }
                        loadSalesReport(String.valueOf(date1.getTime()), String.valueOf(date2.getTime()), false);
                    } else {
                        // When the end date is not after the actuality date, nothing is
                        // recalculated.
                        actual = true;
                        loadSalesReport(String.valueOf(date1.getTime()), String.valueOf(date2.getTime()), false);
                    }
                } else {
                    Toast.makeText(this, R.string.select_date, Toast.LENGTH_LONG).show();
                    return false;
                }
                // Returning true marks the click as consumed.
                return true;
            // Обработка кнопки "По последней цене"
            case R.id.by_last_price:
                // Same parsing, clamping and recalculation steps as done; only the mode passed to
                // loadSalesReport differs.
                date1 = null;
                date2 = null;
                // Получаем даты в формате Date, помещаем их в date1 и date2
                try {
                    date1 = dateFormat.parse(Date1.getText().toString());
                    date2 = dateFormat.parse(Date2.getText().toString());
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Same end-date clamp as done: only a day after today is replaced by today's text
                // and instant.
                if (date2.after(today)) {
                    Date2.setText(dateFormat.format(today));
                    date2 = today;
                }
                // Проверка условия: date1 не может быть позже date2
                if (date1.after(date2)) {
                    // Pulls the start back to the end day, so an inverted range becomes a single
                    // day.
                    Date1.setText(dateFormat.format(date2));
                    date1 = date2;
                }
                // Same actuality check as done; equal dates skip recalculation.
                if (date2.after(dateActual)) {
                    SharedPreferences sharedPreferences = this.getSharedPreferences(this.getString(R.string.preference_file_key), MODE_PRIVATE);
                    Toast.makeText(this, R.string.calc, Toast.LENGTH_LONG).show();
                    try {
                        // Same single pass from restriction_date to currentDate as in done.
                        db.recalculateAvgCost(dateFormat.format(new Date(sharedPreferences.getLong("restriction_date", 0))), currentDate, false);
                        actual = db.setActualityDate(currentDate);
                    } catch (ParseException e) {
                        // Here a failed recalculation also shows the data_missing toast before the
                        // report is loaded.
                        Toast.makeText(getApplicationContext(), R.string.data_missing, Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                    // true selects the last-price mode of buildProfitReport.
                    loadSalesReport(String.valueOf(date1.getTime()), String.valueOf(date2.getTime()), true);
                } else {
                    actual = true;
                    loadSalesReport(String.valueOf(date1.getTime()), String.valueOf(date2.getTime()), true);
                }
                return true;
            // Обработка кнопки "Печать в PDF"
            case R.id.rep_pdf:
                // Export needs a range left by one of the two build items.
                if (date1 == null || date2 == null) {
                    Toast.makeText(this, R.string.select_date, Toast.LENGTH_LONG).show();
                    return false;
                }
                try {
                    Toast.makeText(this, R.string.save_msg, Toast.LENGTH_LONG).show();
                    // Создание объекта для передачи данных
                    Bundle bundle = new Bundle();
                    // Помещаем наши данные в объект
                    bundle.putSerializable("obj", (Serializable) objSalesList);
                    // The rows go under "obj"; the dates travel as formatted text, not as
                    // milliseconds.
                    bundle.putString("type", "SalesReport");
                    bundle.putString("date1", dateFormat.format(date1));
                    bundle.putString("date2", dateFormat.format(date2));
                    // Передача объекта
                    Intent pdfIntent = new Intent(RepSalesActivity.this, PDFActivity.class);
                    pdfIntent.putExtras(bundle);
                    // Открываем окно содания документа PDF
                    activityResultLauncher.launch(pdfIntent);
                    // The picker starts right after PDFActivity, without waiting for its result;
                    // temp_rep.pdf is read only when the picker returns.
                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("application/pdf");
                    // The suggested name is the sales_report string followed by both formatted
                    // dates, joined by " - ".
                    intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.sales_report) + " " + dateFormat.format(date1) + " - " + dateFormat.format(date2));
                    someActivityResultLauncher.launch(intent);
                } catch (Exception e) {
                    // Exceptions, including a failed Serializable cast, are only printed, and the
                    // click still counts as handled.
                    e.printStackTrace();
                }
                return true;
            // Обработка кнопки "Закрыть"
            case R.id.close:
                // Close starts MainActivity and finishes, the same as back.
                Intent repIntent = new Intent(this, MainActivity.class);
                startActivity(repIntent);
                finish();
                return true;
            default:
                // Items this screen does not handle return false.
                return false;
        }
    }
}
