/*
 * Builds a goods-movement (turnover) table for a chosen date range and can export it to a PDF
 * document the user picks. The done item parses the two date fields. It clamps the range so it
 * does not end after today or start after its end. When the end is later than the stored actuality
 * date, it has AvgCostDatabase recalculate average costs, then loads the table. The PDF item
 * reuses the last built rows and dates, so a build must succeed first. Export starts PDFActivity,
 * then a create-document picker whose result receives a copy of a temporary PDF.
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

import app.grid.StockTableBuilder;
import app.grid.TurnoverRow;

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
public class RepGoodsActivity extends AppCompatActivity implements Toolbar.OnMenuItemClickListener {

// =================================================================================================
// Нижеприведённые данные соответствуют странице "Движение товаров"
// =================================================================================================

    private Date today;
    /**
     * Date1 and Date2 hold the range as text in dateFormat's layout; each build parses them again,
     * and clamping writes corrected text back into them.
     */
    private EditText Date1;
    private EditText Date2;
    private DateFormat dateFormat;
    /**
     * The last parsed and clamped range. Both are reset to null when a build starts, so rep_pdf
     * refuses to run until a build has parsed both fields.
     */
    private Date date1;
    private Date date2;
    private AvgCostDatabase db;
    /**
     * Set to true when no recalculation is needed, or to the value setActualityDate returns after
     * one.
     */
    private boolean actual;
    /**
     * Starts as an empty ArrayList and is replaced by each loadGoodsReport call; the PDF export
     * sends this same list.
     */
    private List<TurnoverRow> objTurnoverList;
    /**
     * Today formatted once in onCreate. It is the initial field text, the upper bound of
     * recalculation and the new actuality date, so it stays fixed while the activity lives.
     */
    private String currentDate;
    private Context context;
    /**
     * Absolute path of temp_rep.pdf in the app's internal files directory, built from
     * getFilesDir() through string concatenation; the picker callback reads and then deletes this
     * file.
     */
    private String filePathCur;
    /**
     * Launches PDFActivity with the report rows and dates as extras.
     */
    private ActivityResultLauncher<Intent> activityResultLauncher;
    /**
     * Launches the create-document picker; its callback copies the temporary PDF into the returned
     * document.
     */
    private ActivityResultLauncher<Intent> someActivityResultLauncher;


// =================================================================================================
// Конец описания страницы "Движение товаров"
// =================================================================================================

    // Загрузка таблицы движения по товарам
    private void loadGoodsReport(String date1, String date2) {
        // Both bounds arrive as epoch milliseconds in decimal text; a moment one day after the
        // epoch, for example, is passed as "86400000".
        objTurnoverList = db.buildTurnoverReport(date1, date2);
        TableFixHeaders tableFixHeaders = findViewById(R.id.tablefixheaders);
        StockTableBuilder stockTableBuilder = new StockTableBuilder(getApplicationContext());
        // A new adapter is built on each call and replaces whatever the table showed before.
        tableFixHeaders.setAdapter(stockTableBuilder.buildTable(objTurnoverList));
    }

    // Возврат на главное окно настроек отчётов на нажатие кнопки "Назад" на устройстве
    @Override
    public void onBackPressed() {
        // Back starts MainActivity and finishes this screen, rather than only popping it.
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * The stored theme must be set before super.onCreate and setContentView so the layout inflates
     * with it; AppTheme is the fallback when no "theme" value is saved. Both launchers are
     * registered here because registerForActivityResult must be called before the activity is
     * started.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences sharedPreferences = this.getSharedPreferences(this.getString(R.string.preference_file_key), MODE_PRIVATE);
        int Style = sharedPreferences.getInt("theme", R.style.AppTheme);
        setTheme(Style);
        super.onCreate(savedInstanceState);
        actual = false;
        setContentView(R.layout.activity_rep_goods);
        // Задаём разрешение для формата дат
        dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        // Заполняем поля дат и передаём обработку полей в DateFieldHandler
        Date1 = findViewById(R.id.Date1_rep_goods);
        // With raw input type TYPE_NULL the field is not edited as typed text. Each field is
        // handed to its own DateFieldHandler together with this activity.
        Date1.setRawInputType(InputType.TYPE_NULL);
        DateFieldHandler handler1 = new DateFieldHandler(Date1, this);
        Date2 = findViewById(R.id.Date2_rep_goods);
        Date2.setRawInputType(InputType.TYPE_NULL);
        DateFieldHandler handler2 = new DateFieldHandler(Date2, this);
        // Дата на сегодняшний день
        today = new Date();
        // В строку помещаем сегодняшнюю дату в настроенном формате
        currentDate = dateFormat.format(today);
        // Both fields start at today, so building at once gives a one-day range.
        Date1.setText(currentDate);
        Date2.setText(currentDate);
        // Инициализация организации доступа к базе данных
        db = new AvgCostDatabase(getApplicationContext());
        // список для объектов строк таблицы
        objTurnoverList = new ArrayList<>();
        // Инициализация Toolbar
        Toolbar toolbar = findViewById(R.id.rep_goods_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setOnMenuItemClickListener(this);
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
                                // The temp PDF must exist when the user confirms the document.
                                // If it does not, or the copy fails, the catch shows save_error.
                                // The file is deleted only after a successful copy.
                                File file = new File(filePathCur);
                                // The resources close in reverse order: the output stream, then
                                // the descriptor opened in "w" mode on the chosen URI, then the
                                // input stream.
                                try (FileInputStream fileInputStream = new FileInputStream(file);
                                     ParcelFileDescriptor fileDescriptor = getContentResolver().openFileDescriptor(uri, "w");
                                     FileOutputStream fileOutputStream = new FileOutputStream(fileDescriptor.getFileDescriptor())) {
                                    FileChannel src = fileInputStream.getChannel();
                                    FileChannel dest = fileOutputStream.getChannel();
                                    // The whole temporary file is written starting at position 0
                                    // of the target document.
                                    dest.transferFrom(src, 0, src.size());
                                    file.delete();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // The activity is named explicitly because this code runs
                                    // inside an anonymous callback.
                                    Toast.makeText(RepGoodsActivity.this, R.string.save_error, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                });
    }

    // Создаём меню
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the report toolbar menu shared by the report screens.
        getMenuInflater().inflate(R.menu.toolbar_rep, menu);
        MenuItem calcBack = menu.findItem(R.id.by_last_price);
        // by_last_price is hidden because this screen's switch has no case for it.
        calcBack.setVisible(false);
        return true;
    }

    // Кнопки меню
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Дата последнего пересчёта
        Date dateActual = db.getActualityDate();
        // The actuality date is read from the database on every menu click, close and PDF
        // included, before the item is known.
        switch (item.getItemId()) {
            // Обработка кнопки "Построить"
            case R.id.done:
                // A failed parse leaves the PDF item blocked. If Date1 fails, both stay null. If
                // only Date2 fails, date1 is set but date2 stays null.
                date1 = null;
                date2 = null;
                // Получаем даты в формате Date, помещаем их в date1 и date2
                try {
                    // Parsing uses the same MEDIUM locale format as setText, so text this class
                    // writes parses back; the parsed dates fall at midnight.
                    date1 = dateFormat.parse(Date1.getText().toString());
                    date2 = dateFormat.parse(Date2.getText().toString());
                } catch (ParseException parseExc) {
                    Toast.makeText(this, R.string.select_date, Toast.LENGTH_LONG).show();
                    return false;
                }

                if (Date1 != null && Date2 != null) {
                    // today keeps onCreate's time of day while date2 is midnight, so choosing
                    // today does not trigger this. A later day is replaced by today's text, and
                    // date2 becomes the onCreate instant.
                    if (date2.after(today)) {
                        Date2.setText(dateFormat.format(today));
                        date2 = today;
                    }
                    // Проверка условия: date1 не может быть позже date2
                    if (date1.after(date2)) {
                        // For example, if Date1 is two days after Date2, Date1 is rewritten with
                        // Date2's text and the range shrinks to that single day.
                        Date1.setText(dateFormat.format(date2));
                        date1 = date2;
                    }
                    // Если date2 позже даты последнего пересчёта, выполняем пересчёт
                    if (date2.after(dateActual)) {
                        // Recalculation runs only when the end date is strictly later than the
                        // stored actuality date.
                        SharedPreferences sharedPreferences = this.getSharedPreferences(this.getString(R.string.preference_file_key), MODE_PRIVATE);
                        Toast.makeText(this, R.string.calc, Toast.LENGTH_LONG).show();
                        try {
                            // The first pass starts at the saved restriction_date. When none is
                            // saved, 0 ms formats as the epoch in the local time zone. Both passes
                            // run to currentDate, not to date2. The second pass starts at the
                            // epoch with the flag set to true.
                            db.recalculateAvgCost(dateFormat.format(new Date(sharedPreferences.getLong("restriction_date", 0))), currentDate, false);
                            db.recalculateAvgCost(dateFormat.format(new Date(0)), currentDate, true);
                            // Stores currentDate as the new actuality date.
                            actual = db.setActualityDate(currentDate);
                        } catch (ParseException e) {
                            // A ParseException from either pass or from setActualityDate is only
                            // printed, and the report below is still loaded.
                            e.printStackTrace();
                        }
                        loadGoodsReport(String.valueOf(date1.getTime()), String.valueOf(date2.getTime()));
                    } else {
                        // When the end date equals the actuality date or is earlier, no
                        // recalculation happens and the data is treated as current.
                        actual = true;
                        loadGoodsReport(String.valueOf(date1.getTime()), String.valueOf(date2.getTime()));
                    }
                } else {
                    Toast.makeText(this, R.string.select_date, Toast.LENGTH_LONG).show();
                    return false;
                }
                return true;
            // Обработка кнопки "Печать в PDF"
            case R.id.rep_pdf:
                // date1 and date2 are set only by the done case, so export needs a completed
                // build.
                if (date1 == null || date2 == null) {
                    Toast.makeText(this, R.string.select_date, Toast.LENGTH_LONG).show();
                    return false;
                }
                try {
                    Toast.makeText(this, R.string.save_msg, Toast.LENGTH_LONG).show();
                    // Создание объекта для передачи данных
                    Bundle bundle = new Bundle();
                    // Помещаем наши данные в объект
                    bundle.putSerializable("obj", (Serializable) objTurnoverList);
                    // The dates travel as formatted text, not as milliseconds, next to the rows
                    // under "obj".
                    bundle.putString("type", "GoodsReport");
                    bundle.putString("date1", dateFormat.format(date1));
                    bundle.putString("date2", dateFormat.format(date2));
                    // Передача объекта
                    Intent pdfIntent = new Intent(RepGoodsActivity.this, PDFActivity.class);
                    pdfIntent.putExtras(bundle);
                    // Открываем окно содания документа PDF
                    activityResultLauncher.launch(pdfIntent);
                    // The picker is launched right after PDFActivity, without waiting for its
                    // result; the copy reads temp_rep.pdf only when the picker returns.
                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("application/pdf");
                    // The suggested file name is the goods_report string followed by both
                    // formatted dates, joined by " - ".
                    intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.goods_report) + " " + dateFormat.format(date1) + " - " + dateFormat.format(date2));
                    someActivityResultLauncher.launch(intent);
                } catch (Exception e) {
                    // Any exception here, including a failed Serializable cast, is only printed,
                    // and the item is still reported as handled.
                    e.printStackTrace();
                }
                return true;
            // Обработка кнопки "Закрыть"
            case R.id.close:
                // Close behaves like back: it starts MainActivity and finishes this screen.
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
