/*
 * Shows the goods reference list from GoodsRepository in a ListView through GoodsListAdapter and
 * lets the user search, edit, add and delete entries. When started with the "pick" extra it also
 * returns the chosen Goods to the caller with result code 1 and closes. Row clicks, long clicks
 * and the add action open RefGoodsActivityEdit with request code 1, and onActivityResult merges
 * the returned object back into the list. Barcode scans and last-digit searches filter the
 * adapter, while the SearchView text query is kept in a field and reapplied after each change.
 * Deletion removes unreferenced goods of type 1 and sends those still used in docRows or
 * docInvRows to ControlDelRefGoodsList.
 */
package com.rallerel.vadim.sales_system;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import coachmark.CoachMarkBuilder;

public class RefGoodsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, Toolbar.OnMenuItemClickListener, SearchView.OnQueryTextListener {
    private ListView listView;
    private GoodsListAdapter adapter;
    private SharedPreferences prefs;
    /**
     * List read from the repository, which the adapter is built over; the cast to ArrayList when
     * creating the adapter requires getAll to return an ArrayList at runtime.
     */
    private List<Goods>items;
    /**
     * Flag, 0 or 1, that stops the tutorial from showing again on every focus change; onPause sets
     * it back to 0.
     */
    private int helpShown;
    /**
     * Position of the row last clicked, used by onActivityResult to replace that row in items when
     * the editor returns code 1.
     */
    private int selectedPosition;
    /**
     * Read from the "search_mode" preference: 1 scans a barcode, 2 asks for the last digits, and 0
     * or any other value does nothing at start. A value of 1 also decides how every scan result is
     * handled.
     */
    private int searchMode;
    private GoodsRepository repository;
    /**
     * Used only by the delete action to query the document tables directly.
     */
    private SQLiteOpenHelper dbHelper;
    private String barcodeQuery;
    /**
     * The text filter's query, null until the filter is first used. From then on the adapter shows
     * its own copy of the list, so a change is made on a list read again and then filtered again.
     */
    private String query;
    // Режим выбора составляющей документа
    private boolean pickMode = false;
    /**
     * Read from the "no_code" preference and passed to each adapter that is created.
     */
    private boolean noCodeMode = false;

    /**
     * Each inner list starts with the goods id followed by the docID values from docRows, then the
     * docID values from docInvRows. A goods used in both tables gives a row such as [17, 3, 5, 8].
     */
    private void openDeleteList(List<List<Integer>> delArray){
        // ArrayList is Serializable, so the nested lists built in the delete action can travel in
        // the "list" extra. No result is requested, so the list is reloaded before this screen is
        // left.
        Intent intDeleteList = new Intent(this, ControlDelRefGoodsList.class);
        Bundle extras = new Bundle();
        extras.putSerializable("list", (Serializable)delArray);
        intDeleteList.putExtras(extras); //Передаем данные в Intent
        startActivity(intDeleteList);

    }

    /**
     * Called only from onCreate in pick mode, so the user can choose the item straight away. Mode
     * 1 starts the scanner without a beep, and its result arrives in onActivityResult. Mode 2 asks
     * for digits and passes them to selectByCode, which may end the activity.
     */
    private void showSearchDialog(int searchMode){
        // Сканирование штрих-кода для поиска
        if(searchMode==1){
            IntentIntegrator searchBarCode = new IntentIntegrator(this);
            searchBarCode.setOrientationLocked(false);
            searchBarCode.setBeepEnabled(false);
            searchBarCode.initiateScan();
        }
        // Поиск по последним 4 цифрам штрих-кода
        if(searchMode==2){
            final EditText input = new EditText(this);
            input.setInputType(InputType.TYPE_CLASS_NUMBER);  // опеределяем тип вводимых знаков в поле
            AlertDialog.Builder builder3 = new AlertDialog.Builder(RefGoodsActivity.this);
            builder3.setTitle(R.string.search);
            builder3.setMessage(R.string.barcode_last4_search);
            builder3.setView(input);
            builder3.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    barcodeQuery = input.getText().toString();
                    selectByCode(barcodeQuery);
                }
            });
            builder3.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder3.show();
        }
    }

    /**
     * Matches every non-null item whose barcode ends with the given digits. For example, a barcode
     * of 4600123456789 and the input 6789 match. With exactly one match, that item is returned
     * with code 1 and the activity finishes. With several matches, the adapter shows only those
     * items. With none, a toast is shown and false is returned. An empty input matches every item,
     * because endsWith("") is always true.
     */
    private boolean selectByCode(String barcode){
        List<Goods> selectedItems = new ArrayList<>();
        for (Goods item : items) {
            if (item != null) {
                String bcStr = item.getBarcode();
                // A full scanned code is a suffix of itself, so the same method also serves exact
                // scan lookups.
                if(bcStr.endsWith(barcode))selectedItems.add(item);
                }
            }
        int foundCount = selectedItems.size();
        if(foundCount >0){
            if(foundCount==1){
                Bundle extras = new Bundle();
                extras.putSerializable("obj", (Goods)selectedItems.get(0));
                Intent intMain = new Intent();
                intMain.putExtras(extras);
                setResult(1, intMain);
                finish();
            } else{
                adapter.clear();
                adapter.addAll(selectedItems);
                adapter.notifyDataSetChanged();
            }
            return true;
        }else{
            Toast.makeText(this, R.string.not_found, Toast.LENGTH_LONG).show();
            return false;
        }

    }

    /**
     * Builds a fresh adapter from a new repository read, which drops any active filter. Callers
     * that need the text query must apply it again, as onActivityResult does at its end.
     */
    private void reloadItems(){
         items = repository.getAll();
         adapter = new GoodsListAdapter(this, (ArrayList<Goods>)items, noCodeMode);
         listView.setAdapter(adapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 0 is a cancel and is skipped. From the editor, code 1 replaces the row at
        // selectedPosition, and any other nonzero code adds a new row. A scan's result goes only
        // to the scanner parser below.
        if(resultCode!=0 && requestCode != IntentIntegrator.REQUEST_CODE){
            // The editor returns the edited or new Goods under "obj"; if there are no extras,
            // nothing is merged.
            Bundle extras = data.getExtras();
            if (extras != null) {
                Goods mObject = (Goods) extras.getSerializable("obj");
                // While a text query has been used, positions on screen refer to the adapter's
                // filtered copy and not to items. The list is therefore read again, and the query
                // is reapplied at the end of this method.
                if (query != null) {
                    reloadItems();
                } else if (resultCode == 1){ //Это изменение существующего элемента
                    try {
                        // An out-of-range position throws, and the exception is caught and
                        // printed, so the list stays as it was.
                        items.set(selectedPosition, mObject);
                        adapter.notifyDataSetChanged();
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }else { //Это добавление
                    // The new row is appended to the end, so the end is where the list must
                    // scroll.
                    adapter.add(mObject);
                    adapter.notifyDataSetChanged();
                    // Posting waits until the list has processed the data change, so the count
                    // already includes the new row.
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            // Select the last row so it will scroll into view...
                            listView.setSelection(adapter.getCount() - 1);
                        }
                    });
                }
            }
        }

        // parseActivityResult returns null for request codes other than the scanner's, so editor
        // results fall through to super here.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if(scanResult != null){
            String contentText;
            if(scanResult.getContents() !=null){
                contentText = scanResult.getContents();
                // With search mode 1, every scan, including one started from the toolbar, goes
                // through selectByCode and can finish the activity with the found item. Otherwise
                // the adapter is only filtered by the scanned code.
                if(searchMode==1){
                    if(!selectByCode(contentText))super.onActivityResult(requestCode, resultCode, data);
                } else {
                    adapter.filterByCode(scanResult.getContents());
                }
            }
        }else{
            super.onActivityResult(requestCode, resultCode, data);
        }
        // Reapplied after any editor or scan change so the visible list still honours the typed
        // text.
        if (query != null) onQueryTextChange(query);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Preferences are read before super.onCreate because the stored theme has to be set first.
        prefs = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
        // Устанавливаем тему должно быть до вызова super
        setTheme(prefs.getInt("theme", R.style.AppTheme));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ref_goods);
        // Kept final so the long-click listener below can build its Intent.
        final Context context = getApplicationContext();
        if(prefs.getBoolean("no_code",false))noCodeMode = true;
        // Pick mode changes a row click from editing into returning the item to the caller.
        pickMode = getIntent().getBooleanExtra("pick",false);
        repository = new GoodsRepository (getApplicationContext());
        items = repository.getAll();
        adapter = new GoodsListAdapter(this, (ArrayList<Goods>)items, noCodeMode);
        listView = findViewById(R.id.ref_list);
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);

        Toolbar mToolbar = findViewById(R.id.ref_goods_toolbar);
        setSupportActionBar(mToolbar);
        mToolbar.setOnMenuItemClickListener(this);
        searchMode = prefs.getInt("search_mode",0);
        // In pick mode with a search mode set, the search opens immediately instead of waiting for
        // a tap.
        if(pickMode & searchMode > 0)showSearchDialog(searchMode);
        dbHelper = new SalesDbHelper(getApplicationContext());
        // A long click always opens the editor, even in pick mode, so goods can be corrected while
        // picking.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                selectedPosition = position;
                Bundle extras = new Bundle();
                extras.putSerializable("obj", adapter.getItem(position));
                Intent intEdit = new Intent(context, RefGoodsActivityEdit.class);
                intEdit.putExtras(extras); //Передаем данные в Intent
                startActivityForResult(intEdit, 1); // startActivityForResult - нужен для получения результата
                return true;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.toolbar_ref_list, menu);
        SearchManager searchManager = (SearchManager)
                getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchMenuItem = menu.findItem(R.id.app_bar_search);
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        // With no SearchManager, no searchable info is set, but the query listener still drives
        // filtering.
        searchView.setSearchableInfo(searchManager != null ?
                searchManager.getSearchableInfo(getComponentName()) : null);
        searchView.setOnQueryTextListener(this);
        // The list's text filter is active only while the search view is expanded. Both handlers
        // return true so that expand and collapse actually happen.
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                listView.setTextFilterEnabled(true);
                return true;
            }
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                listView.setTextFilterEnabled(false);
                // false если не надо закрывать
                return true;
            }
        });
        return true;
    }

    /**
     * The item is read from the adapter, so it is the row as shown, filtered or not.
     */
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        selectedPosition = position;
        Bundle extras = new Bundle();
        extras.putSerializable("obj", adapter.getItem(position));
        // In pick mode the chosen item goes back with code 1, the same code selectByCode uses for
        // a single match.
        if(pickMode){
            Intent intMPreath = new Intent();
            intMPreath.putExtras(extras); //Передаем данные в Intent
            setResult(1, intMPreath);
            finish();
        }else {
            Intent intEdit = new Intent(this, RefGoodsActivityEdit.class);
            intEdit.putExtras(extras); //Передаем данные в Intent
            startActivityForResult(intEdit, 1); // startActivityForResult - нужен для получения результата
        }
    }

    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            // The editor opens with no "obj" extra; a returned object other than code 1 is
            // appended as a new row.
            case R.id.add_item: {
                Intent intEdit = new Intent(this, RefGoodsActivityEdit.class);
                startActivityForResult(intEdit, 1); // startActivityForResult - нужен для получения результата
                return true;
            }
            case R.id.del_item: {
                // Создаем и запускаем диалог
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.deleteMarked);
                builder.setMessage(R.string.deleteQuestion);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Запускаем удаление из таблицы номенклатуры
                        // Сначала проверим наличие во внутренних документах
                        // Проверяем наличие в документах обслуживания продавцов
                        SQLiteDatabase db = dbHelper.getReadableDatabase();
                        List<List<Integer>> delArray = new ArrayList<>();
                        Cursor cursor = null;
                        for (int i = 0; i < items.size(); i++) { //проходим по всем строкам списка
                            boolean docsExist = false;
                            List<Integer> row = new ArrayList<>();
                            Goods item = items.get(i);
                            // Entries of any other type are neither checked nor deleted.
                            if (item.getType() == 1) { // Проверяем только номенклатуру
                                int invId = (int) item.getId();
                                // Each docRows line that refers to this goods adds its docID after
                                // the goods id, which opens the row.
                                Cursor dbCursorAO = db.query("docRows", null, "goodsID = " + String.valueOf(invId), null, null, null, null);
                                if (dbCursorAO.getCount() > 0) {
                                    docsExist = true;
                                    // Сохраняем список на удаление
                                    row.add(invId);
                                    while ((dbCursorAO.moveToNext())) {
                                        row.add(dbCursorAO.getInt(dbCursorAO.getColumnIndexOrThrow("docID")));
                                    }
                                }
                                dbCursorAO.close();
                                // Проверяем наличие в документах инвентаризации
                                cursor = db.query("docInvRows", null, "goodsID = " + String.valueOf(invId), null, null, null, null);
                                if (cursor.getCount() > 0) {
                                    docsExist = true;
                                    // Сохраняем список на удаление
                                    if (row.isEmpty()) row.add(invId);
                                    while ((cursor.moveToNext())) {
                                        row.add(cursor.getInt(cursor.getColumnIndexOrThrow("docID")));
                                    }
                                }
                                cursor.close();
                                // Выполняем проверку есть номенклатура в документах
                                if (docsExist) {
                                    delArray.add(row);
                                } else {
                                    repository.delete(item.getId());
                                }
                            }
                        }
                        db.close();
                        if(cursor != null)cursor.close();
                        // Обновляем список
                        reloadItems();
                        if(delArray.size()>0){
                            openDeleteList(delArray);
                        }
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.show();
                return true;
            }
            // Unlike the pick-mode scan, the beep is left at the scanner's default. The result is
            // handled in onActivityResult according to searchMode.
            case R.id.barcode_search:{
                // Сканирование штрих-кода для поиска
                IntentIntegrator searchBarCode = new IntentIntegrator(this);
                searchBarCode.setOrientationLocked(false);
                searchBarCode.initiateScan();
                return true;
            }
            // Unlike showSearchDialog, this only filters the shown list by barcode ending and
            // never returns an item or finishes.
            case R.id.bc4fig_search:{
                // Поиск по последним 4 цифрам штрих-кода
                final EditText input = new EditText(this);
                input.setInputType(InputType.TYPE_CLASS_NUMBER);  // опеределяем тип вводимых знаков в поле
                AlertDialog.Builder builder = new AlertDialog.Builder(RefGoodsActivity.this);
                builder.setTitle(R.string.search);
                builder.setMessage(R.string.barcode_last4_search);
                builder.setView(input);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        barcodeQuery = input.getText().toString();
                        adapter.filterByCodeSuffix(barcodeQuery);
                        // The text query is applied again on top of the digit filter, in the same
                        // way as after a scan.
                        if (query != null) onQueryTextChange(query);
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.show();
                return true;
            }
            case R.id.home_main:{ // Возврат в главное меню
                finish(); // Закрывает активити
                return true;
            }
        }
        return false;
    }

    /**
     * Shows one coach-mark tip chosen by the "tutorial_step" preference; step 0 shows nothing.
     * Steps 1 and 2 set their own text, arrow style and fixed pixel target for small screens, with
     * normal and larger screens sharing one target. Any other nonzero step shows the layout's
     * default text at target {0, 0} with arrow style 0.
     */
    private void showTutorial() {
        final View coachMarkView = getLayoutInflater().inflate(R.layout.layout_tip_text, null);
        TextView coachMarkText = coachMarkView.findViewById(R.id.coachMarkText);
        int currentTutorialStep = 0;
        int arrowStyle = 0;
        int screenType = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        int[] coordinates = new int[2];
        // Поехали с теорией
        currentTutorialStep = prefs.getInt("tutorial_step", 0);
        if (currentTutorialStep != 0 ) {
            // Показываем тему
            switch (currentTutorialStep) {
                case 1: {
                    coachMarkText.setText(R.string.addItem);
                    // The screen size class comes from the masked screenLayout bits read above.
                    if(screenType==Configuration.SCREENLAYOUT_SIZE_SMALL){
                        coordinates[0] = 400;
                        coordinates[1] = 80;
                    } else if(screenType==Configuration.SCREENLAYOUT_SIZE_NORMAL){
                        coordinates[0] = 720;
                        coordinates[1] = 140;
                    } else {
                        coordinates[0] = 720;
                        coordinates[1] = 140;
                    }
                    arrowStyle = 2;
                    break;
                }
                case 2: {
                    coachMarkText.setText(R.string.select_product);
                    if(screenType==Configuration.SCREENLAYOUT_SIZE_SMALL){
                        coordinates[0] = 180;
                        coordinates[1] = 130;
                    } else if(screenType==Configuration.SCREENLAYOUT_SIZE_NORMAL){
                        coordinates[0] = 180;
                        coordinates[1] = 220;
                    } else {
                        coordinates[0] = 180;
                        coordinates[1] = 220;
                    }
                    arrowStyle = 0;
                    break;
                }
            }
            // A touch dismisses the bubble, and it cannot be moved.
            new CoachMarkBuilder(this).setTipView(coachMarkView)
                    .setBubbleColor(ContextCompat.getColor(getApplicationContext(),R.color.coachbubble))
                    .setTargetPosition(coordinates).setArrowStyle(arrowStyle).setEnterAnimation(0, 1000, -600, 100, -50, 50, 0)
                    .setExitAnimation(0, 500, -50, 800).setFadeIn(300, 0, 1).setFadeOut(300, 1, 0).setDismissOnTouch(true)
                    .setMovable(false).setPadding(24, 24).setOutsideColor(ContextCompat.getColor(getApplicationContext(), R.color.outside_color_trans)).show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Step 2 is the last tutorial step on this screen, so leaving the screen at that step ends
        // the tutorial by storing 0.
        if(prefs.getInt("tutorial_step", 0)==2){ // Последний шаг обучения, связанный с данным экраном
            SharedPreferences.Editor edotor = prefs.edit();
            edotor.putInt("tutorial_step", 0);
            edotor.apply();
        }
        // Resetting allows the tip to appear again the next time the window gains focus.
        helpShown = 0; // сбрасываем флаг показа обучалки
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // "start_help" is true by default, so the tutorial runs unless it has been turned off. The
        // tip is shown on focus and not in onCreate, so the window already exists when the bubble
        // is attached.
        if(prefs.getBoolean("start_help", true) & helpShown==0 & hasFocus) {
            showTutorial();
            helpShown = 1;
        }
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // The query is stored so that editor results, scans and the digit filter can apply it
        // again later.
        this.query = query;
        adapter.getFilter().filter(query);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to the SearchView; filtering already happens as
        // the user types.
        return false;
    }

    @Override
    public void onBackPressed() {
        // Finishing without setResult leaves the caller a result code of 0, which a caller treats
        // as a cancel.
        finish();
    }
}
