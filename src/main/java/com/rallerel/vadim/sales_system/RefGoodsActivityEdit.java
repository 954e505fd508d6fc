/*
 * Creates a new reference goods item or edits an existing one, covering its name, EAN-8 barcode
 * and purchase and selling prices. onCreate loads an item passed as "obj" into the fields from the
 * repository; for a new item it may instead start a tip sequence driven by focus changes and
 * showTipBubble. Price watchers record which prices were touched, and save item packs the fields
 * into a fresh Goods, updates or inserts it and returns it to the caller with result code 1 or 2.
 * The barcode can be generated, scanned through ZXing, or saved as a PNG after a storage
 * permission check and a document picker.
 */
package com.rallerel.vadim.sales_system;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.FileOutputStream;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;

import coachmark.CoachMarkBuilder;

public class RefGoodsActivityEdit extends AppCompatActivity
        implements Toolbar.OnMenuItemClickListener {

    /**
     * tipTarget is the field the next tip bubble points at; the focus listeners set it before
     * calling showTipBubble.
     */
    private EditText nameEdit, purchasePriceEdit, sellingPriceEdit, barcodeEdit, tipTarget;
    private Goods refGoods;
    private GoodsRepository repository;
    private boolean isEditMode = false;
    /**
     * Both flags are passed to repository.update and decide on save whether a price gets a new
     * date.
     */
    private boolean purchasePriceChanged = false;
    private boolean sellingPriceChanged = false;
    private SharedPreferences prefs;
    /**
     * Set only when creating an item while the start_help preference is true.
     */
    private boolean helpEnabled = false;
    /**
     * Tip sequence position: 0 before the first tip, 1 name, 2 purchase price, 3 selling price, 4
     * the final confirm tip at a fixed screen point.
     */
    private int tutorialStep = 0;
    /**
     * Kept in a field so that onRequestPermissionsResult can save the image for the code that was
     * entered when Save barcode was pressed.
     */
    private String barcodeText;
    private ActivityResultLauncher<Intent> saveLauncher;
    /**
     * Filled from the ImageView's drawing cache in saveBarcodeImage and read later by the
     * saveLauncher callback once a document has been chosen.
     */
    Bitmap barcodeBitmap;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        prefs = getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // The stored theme is applied before super.onCreate and setContentView so the inflated
        // views use it; AppTheme is the fallback.
        int themeNum = prefs.getInt("theme", R.style.AppTheme);
        setTheme(themeNum);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_ref_goods);
        Toolbar toolbar = findViewById(
                R.id.ref_goods_toolbar_save);
        setSupportActionBar(toolbar);
        toolbar.setOnMenuItemClickListener(this);
        java.text.DateFormat df = java.text.DateFormat.getDateInstance(
                java.text.DateFormat.MEDIUM, Locale.getDefault());
        repository = new GoodsRepository(this);
        nameEdit = findViewById(R.id.editNameRefGoods);
        purchasePriceEdit = findViewById(R.id.editPurchasePrice);
        sellingPriceEdit = findViewById(R.id.editSellingPrice);
        TextView purchaseDate = findViewById(R.id.purchase_price_date);
        TextView sellingDate = findViewById(R.id.selling_price_date);
        barcodeEdit = findViewById(R.id.barcodeRefGoods);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            refGoods = (Goods) extras.getSerializable("obj");
            if (refGoods != null) {
                isEditMode = true;
                // Name and barcode are read back from the database: a goods opened from a report
                // carries only its id and a name cut from the report's row label.
                Goods stored = repository.getById(refGoods.getId());
                nameEdit.setText(stored.getName());
                barcodeEdit.setText(stored.getBarcode());
                // Prices come from the repository and become text through string concatenation.
                // The text watchers are attached later in onCreate, so filling the fields here
                // leaves both change flags false.
                purchasePriceEdit.setText("" + repository.getPurchasePrice(refGoods));
                sellingPriceEdit.setText("" + repository.getSellingPrice(refGoods));
                // Date(0) marks a price without a date, and save item stores it for a zero price.
                // Only later dates are shown; otherwise the labels keep their layout text.
                Date defaultDate = new Date(0);
                Date purchDate = repository.getPurchaseDate(refGoods);
                if(purchDate.after(defaultDate)) {
                    purchaseDate.setText(df.format(purchDate));
                }
                Date sellDate = repository.getSellingDate(refGoods);
                if(sellDate.after(defaultDate)) {
                    sellingDate.setText(df.format(sellDate));
                }
            }
        } else {
            // The tip sequence runs only when creating an item, and its first step starts in
            // onWindowFocusChanged.
            if (prefs.getBoolean("start_help", false)) {
                helpEnabled = true;
            }
        }
        // An 8-character barcode is drawn right away; a value of any other length leaves the image
        // empty without a message.
        String barcodVal = barcodeEdit.getText().toString();
        if(barcodVal.length() == 8) {
            try {
                drawBarcode(barcodVal);
            } catch (WriterException | IllegalArgumentException e) {
                // ZXing refuses a stored code that is not a valid EAN-8.
                e.printStackTrace();
            }
        }

        purchasePriceEdit.setFilters(new InputFilter[]{new DecimalInputFilter(null, null)});
        sellingPriceEdit.setFilters(new InputFilter[]{new DecimalInputFilter(null, null)});
        // Each focus listener advances the tips only when leaving the field of the current step,
        // and the step never goes back, so the tips run once in the order name, purchase price,
        // selling price. The selling listener moves to step 4 without setting a target, because
        // that tip uses fixed coordinates.
        nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if(helpEnabled) {
                        if (tutorialStep == 1) {
                            tutorialStep = 2;
                            tipTarget = purchasePriceEdit;
                            showTipBubble();
                        }
                    }
                }
            }
        });
        purchasePriceEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if(helpEnabled) {
                        if (tutorialStep == 2) {
                            tutorialStep = 3;
                            tipTarget = sellingPriceEdit;
                            showTipBubble();
                        }
                    }
                }
            }
        });
        sellingPriceEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if(helpEnabled) {
                        if (tutorialStep == 3) {
                            tutorialStep = 4;
                            showTipBubble();
                        }
                    }
                }
            }
        });
        // Both watchers ignore beforeTextChanged and afterTextChanged; only onTextChanged sets a
        // flag.
        purchasePriceEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Set on any insertion or deletion, such as clearing the field or shortening it
                // with backspace. Once set, the flag stays true for the life of the activity.
                if (count>0 || before>0) {
                    purchasePriceChanged = true;
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        sellingPriceEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same rule as the purchase watcher, for the selling price flag.
                if (count>0 || before>0) {
                    sellingPriceChanged = true;
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        // Registered in onCreate because launchers must be registered before the activity starts.
        // The callback writes barcodeBitmap, captured in saveBarcodeImage, to the chosen document.
        // Any failure is reported to the user.
        saveLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // Only a confirmed pick that returns a Uri is written; cancelling the
                        // picker writes nothing.
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            if (result.getData() != null) {
                                try{
                                    Uri uri = result.getData().getData();
                                    ParcelFileDescriptor pfd = getContentResolver().
                                            openFileDescriptor(uri, "w");
                                    FileOutputStream outPutStream =
                                            new FileOutputStream(pfd.getFileDescriptor());
                                    // PNG is lossless, so the quality value 80 is ignored. The
                                    // streams are closed only on success; an exception skips the
                                    // closes and shows save_error.
                                    barcodeBitmap.compress(Bitmap.CompressFormat.PNG,80,
                                            outPutStream);
                                    outPutStream.close();
                                    pfd.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(RefGoodsActivityEdit.this, R.string.save_error, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.toolbar_item, menu);
        // Mark-for-deletion is hidden for a new item, so it only acts on an item passed in as
        // "obj".
        if(!isEditMode) {
            MenuItem markDel = menu.findItem(R.id.mark_del);
            markDel.setVisible(false);
        }
        if (refGoods != null) {
            // Type 1 is the marked state, for which the item offers to remove the mark; mark_del
            // flips the type between 1 and 0.
            if (refGoods.getType() == 1) {
                MenuItem markDel = menu.findItem(R.id.mark_del);
                markDel.setTitle(R.string.remove_del_mark);
            }
        }

        return true;
    }
    /**
     * Renders the code into a 200x60 bitmap, with bars in the upper rows, a white strip below them
     * and the digits as text along the bottom, then shows it in barcodeImg. Encoding errors from
     * ZXing propagate to the caller; a code whose length is not 8 only produces a toast.
     */
    private void drawBarcode(String code) throws WriterException {
        if(code.length() == 8) {
            MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
            // Digits pass through Uri.encode unchanged. The matrix is 200 by 200, but only its
            // first 41 rows are copied, which gives short bars.
            BitMatrix bitMatrix = multiFormatWriter.encode(Uri.encode(code, "utf-8"),
                    BarcodeFormat.EAN_8, 200, 200);
            // The bitmap is only 60 pixels high, so the bars take the top 41 rows and the text
            // fills the space below them.
            Bitmap bitmap = Bitmap.createBitmap(200, 60, Bitmap.Config.ARGB_8888);
            for (int i = 0; i < 200; i++) {
                for (int j = 0; j < 41; j++) {
                    bitmap.setPixel(i, j, bitMatrix.get(i, j) ? Color.BLACK : Color.WHITE);
                }
            }
            // Rows 43 to 58 are painted white for the text strip; rows 41, 42 and 59 and column
            // 199 are not written by these loops.
            for (int i = 0; i < 199; i++) {
                for (int j = 43; j < 59; j++) {
                    bitmap.setPixel(i, j, Color.WHITE);
                }
            }
            // Builds the readable line with spaced digits and a wider gap after the fourth digit:
            // 01234565 becomes "0 1 2 3   4 5 6 5" with three spaces in the middle.
            StringBuilder userCode = new StringBuilder(code.substring(0, 1));
            for (int i=1; i<=7; i++) {
                userCode.append(" ").append(code.charAt(i));
                if(i==3) {
                    userCode.append("  ");
                }
            }
            // Text size and side margins scale with screen density: at density 2 the text is 14 px
            // and the layout is 200 - 32 = 168 px wide.
            float scale = getApplicationContext().getResources().getDisplayMetrics().density;
            Canvas canvas = new Canvas(bitmap);
            TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(Color.BLACK);
            textPaint.setTextSize((int) (7 * scale));
            int imageSize = canvas.getWidth() - (int)(16 * scale);
            StaticLayout staticLayout = new StaticLayout(userCode, textPaint, imageSize,
                    Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
            int textHeight = staticLayout.getHeight();
            // With a 168 px layout, x = (200 - 168) / 2 = 16 centres the text, and y places the
            // layout's bottom edge on the bitmap's bottom edge.
            float x = (bitmap.getWidth() - imageSize) / 2;
            float y = (bitmap.getHeight() - textHeight);
            canvas.save();
            canvas.translate(x, y);
            staticLayout.draw(canvas);
            canvas.restore();

            ImageView imageViewQrCode = findViewById(R.id.barcodeImg);
            imageViewQrCode.setImageBitmap(bitmap);
        }
        else{
            Toast.makeText(this, R.string.only_8_digits_bc,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fills the barcode field with a random EAN-8 code, made of a leading 0, six random digits and
     * a check digit, and draws it.
     */
    public void onClickGenBarcode(View view) {
        String barcodeText = "";
        Random random = new Random();
        // nextInt(900000) + 100000 lies in 100000..999999, so the number always has six digits and
        // the code is always 8 characters long. The loop stores the digits most significant first.
        int randomCode = random.nextInt(900000) + 100000;
        int[] array = new int[6];
        int temp = randomCode;
        for (int i = 5; i >= 0; i--) {
            array[i] = temp % 10;
            temp = temp / 10;
        }
        // EAN-8 check digit for "0" followed by the six random digits
        int all = array[1] + array[3] + array[5];
        all *= 3;
        all = all + array[0] + array[2] + array[4];
        all = all % 10;
        if(all>0) {
            all = 10 - all;
        }
        // Worked example: 123456 gives 3*(2+4+6) + 1+3+5 = 45, and 45 % 10 = 5, so the check digit
        // is 10 - 5 = 5 and the code is 01234565. A remainder of 0 keeps the check digit at 0.
        barcodeText += "0" + randomCode + all;
        barcodeEdit.setText("");
        barcodeEdit.setText(barcodeText);
        try {
            drawBarcode(barcodeText);
        } catch (WriterException e) {
            Toast.makeText(this, R.string.only_8_digits_bc,
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.save_barcode:
                // Saved in the field for the permission callback; only an 8-character value goes
                // on to the permission check.
                barcodeText = barcodeEdit.getText().toString();
                if(barcodeText.length() != 8) {
                    Toast.makeText(this, R.string.only_8_digits_bc,
                            Toast.LENGTH_LONG).show();
                    return false;
                }
                else {
                    saveBarcodeWithPermission(barcodeText);
                }
                return true;
            case R.id.barcode_scan:
                // Starts the ZXing scanner with rotation allowed and no beep; the scanned text
                // arrives in onActivityResult.
                IntentIntegrator integrator = new IntentIntegrator(this);
                integrator.setOrientationLocked(false);
                integrator.setBeepEnabled(false);
                integrator.initiateScan();
                return true;
            case R.id.save_item:
                // Save builds a new Goods from the fields instead of changing refGoods. Unit holds
                // the purchase price text and code holds the selling price text, and an empty
                // field counts as "0".
                Goods saveObject = new Goods();
                Date defaultDate = new Date(0);
                Date currentDate = new Date();
                saveObject.setName(nameEdit.getText().toString());
                saveObject.setBarcode(barcodeEdit.getText().toString());
                String lastPrice;
                String lastCode;
                if (TextUtils.isEmpty(purchasePriceEdit.getText().toString())) {
                    lastPrice = "0";
                } else {
                    lastPrice = purchasePriceEdit.getText().toString();
                }
                if (TextUtils.isEmpty(sellingPriceEdit.getText().toString())) {
                    lastCode = "0";
                } else {
                    lastCode = sellingPriceEdit.getText().toString();
                }
                Intent i;
                int returnCode;
                // In edit mode a price date is written only if that field was edited: a nonzero
                // price gets today, while a cleared or "0" price gets Date(0). The check compares
                // text, so "0.00" counts as nonzero and is dated today.
                if (isEditMode) {
                    saveObject.setUnit(lastPrice);
                    saveObject.setCode(lastCode);
                    if(purchasePriceChanged){
                        if(!lastPrice.equals("0")){
                            saveObject.setStartDate(currentDate);
                        } else{
                            saveObject.setStartDate(defaultDate);
                        }
                    }
                    if(sellingPriceChanged) {
                        if (!lastCode.equals("0")) {
                            saveObject.setEndDate(currentDate);
                        } else{
                            saveObject.setEndDate(defaultDate);
                        }
                    }
                    // The id of the passed item selects the row to update.
                    saveObject.setId(refGoods.getId());
                    repository.update(saveObject, purchasePriceChanged, sellingPriceChanged);
                    // Result code 1 tells the caller it was an edit; code 2 below marks a new
                    // item.
                    returnCode = 1;
                } else {
                    // For a new item both prices are always dated: today when the text is not "0",
                    // and Date(0) otherwise.
                    if (!Objects.equals(lastPrice, "0")) {
                        saveObject.setUnit(lastPrice);
                        saveObject.setStartDate(currentDate);
                    }else{
                        saveObject.setStartDate(defaultDate);
                        saveObject.setUnit("0");
                    }
                    if(!Objects.equals(lastCode, "0")){
                        saveObject.setCode(lastCode);
                        saveObject.setEndDate(currentDate);
                    } else{
                        saveObject.setEndDate(defaultDate);
                        saveObject.setCode("0");
                    }
                    // The id returned by insert is put on the object before it is handed back.
                    long refGoodsId = repository.insert(saveObject);
                    saveObject.setId(refGoodsId);
                    returnCode = 2;
                }
                i = new Intent();
                Bundle objBox = new Bundle();
                objBox.putSerializable("obj", saveObject);
                i.putExtras(objBox);
                setResult(returnCode, i);
                // When start_help is true or absent, tutorial_step 2 is written to the preferences
                // before the screen closes.
                if(prefs.getBoolean("start_help", true)) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("tutorial_step", 2);
                    editor.apply();

                }
                finish();
                return true;
            case R.id.home_save:
                i = new Intent(this, MainActivity.class);
                startActivity(i);
                finish();
                return true;
            case R.id.report_product:
                // The balance report needs the id of an existing item, so nothing opens while a
                // new one is being created.
                if (refGoods != null) {
                    Intent j = new Intent(this, RepBalanceActivity.class);
                    j.putExtra("refID", refGoods.getId());
                    startActivity(j);
                }
                return true;
            case R.id.mark_del:
                // After toggling in the repository the local type is flipped as well, so the
                // object returned with result code 1 carries the new mark state.
                repository.toggleDeleted(refGoods);
                if (refGoods.getType() == 1) {
                    refGoods.setType(0);
                } else {
                    refGoods.setType(1);
                }
                Bundle objbundle = new Bundle();
                objbundle.putSerializable("obj", refGoods);
                Intent j = new Intent();
                j.putExtras(objbundle);
                setResult(1, j);
                finish();
                return true;
            case R.id.close_item:
                finish();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onBackPressed() {
        finish();// Достаточно для попадания на предыдущий экран
    }

    /**
     * Saves at once if WRITE_EXTERNAL_STORAGE is granted; otherwise it requests the permission
     * with request code 1, which onRequestPermissionsResult matches to finish the save.
     */
    private void saveBarcodeWithPermission(String value) {
        if (ContextCompat.checkSelfPermission(RefGoodsActivityEdit.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            // проверка pass. Тут write external storage (он в группу storage)
            saveBarcodeImage(value);
        } else {
            // When the system asks for a rationale, an explanation dialog comes first, and only
            // its OK button sends the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(RefGoodsActivityEdit.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // если пользователь не дал разрешение, создаем диалог с объяснением
                AlertDialog.Builder alertDialog =
                        new AlertDialog.Builder(RefGoodsActivityEdit.this);
                alertDialog.setMessage(getString(R.string.allow_permission));
                alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ActivityCompat.requestPermissions(
                                RefGoodsActivityEdit.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
                    }
                });
                alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Toast.makeText(RefGoodsActivityEdit.this, R.string.allow_permission,
                                Toast.LENGTH_LONG).show();
                        dialogInterface.cancel();
                    }
                });
                alertDialog.show();

            } else {
                // создание диалога не требуется, просто запрос на разрешение
                ActivityCompat.requestPermissions(RefGoodsActivityEdit.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
            }
        }
    }

    // REQUEST_CODE - позволяет фильтровать запросы, например разрешения или результата активити
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1 from saveBarcodeWithPermission is handled. An empty result array, as
        // after an interrupted request, counts as a denial.
        if(requestCode==1) {
            if(grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(RefGoodsActivityEdit.this, R.string.save_msg,
                        Toast.LENGTH_LONG).show();
                // Uses the barcodeText field set by Save barcode, because the value argument is
                // not carried through the permission request.
                saveBarcodeImage(barcodeText);
            }
            else{
                Toast.makeText(RefGoodsActivityEdit.this, R.string.allow_permission,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Captures the image currently shown in barcodeImg rather than rendering value again; value
     * only names the suggested file. The write happens in the saveLauncher callback after the user
     * picks a location.
     */
    private void saveBarcodeImage(String value)  {
        Toast.makeText(RefGoodsActivityEdit.this, R.string.save_msg,
                Toast.LENGTH_LONG).show();
        ImageView imageView = findViewById(R.id.barcodeImg);
        imageView.setDrawingCacheEnabled(true);
        // When there is no bitmap to capture, the user is told that the code needs 8 digits.
        barcodeBitmap = imageView.getDrawingCache();
        if(barcodeBitmap == null) {
            Toast.makeText(this, R.string.only_8_digits_bc,
                    Toast.LENGTH_LONG).show();
        }
        else {
            // The user chooses where the PNG goes; barcode 01234565, for example, is offered as
            // 01234565.png.
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/png");
            intent.putExtra(Intent.EXTRA_TITLE, value + ".png");
            saveLauncher.launch(intent);
        }
    }

    /**
     * Steps 1 to 3 show a bubble pointing at tipTarget, with the name text for step 1 and the
     * price text otherwise; any later step shows the confirm text at a fixed point.
     */
    private void showTipBubble() {
        int resId;
        LayoutInflater inflater = getLayoutInflater();
        View layout;
        TextView coachText;
        int[] ar = new int[2];
        if (tutorialStep <= 3) {
            layout = inflater.inflate(R.layout.layout_tip_text, null);
            coachText = layout.findViewById(R.id.coachMarkText);
            if (tutorialStep == 1) {
                coachText.setText(R.string.enter_name);
            } else {
                coachText.setText(R.string.enter_price);
            }
            // tip bubble anchored to the current input field
            new CoachMarkBuilder(this)
                    .setTipView(layout)
                    .setBubbleColor(ContextCompat.getColor(getApplicationContext(), R.color.coachbubble))
                    .setTargetView(tipTarget)
                    .setArrowStyle(1)
                    .setExitAnimation(0, 500, -50.0f, 800.0f)
                    .setFadeOut(500, 1.0f, 0.0f)
                    .setDismissOnTouch(true)
                    .setMovable(false)
                    .setPadding(24, 24)
                    .setOutsideColor(ContextCompat.getColor(getApplicationContext(),
                            R.color.outside_color_trans))
                    .show();
        } else {
            // resId holds the screen size class from the configuration, not a resource id.
            resId = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            layout = inflater.inflate(R.layout.layout_tip_text, null);
            coachText = layout.findViewById(R.id.coachMarkText);
            coachText.setText(R.string.confirm);
            // Small screens use point (250, 80); every other size uses (720, 140).
            if (resId == Configuration.SCREENLAYOUT_SIZE_SMALL) {
                ar[0] = 250;
                ar[1] = 80;
            } else if (resId == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                ar[0] = 720;
                ar[1] = 140;
            } else {
                ar[0] = 720;
                ar[1] = 140;
            }
            // tip bubble at fixed screen coordinates
            new CoachMarkBuilder(this)
                    .setTipView(layout)
                    .setBubbleColor(ContextCompat.getColor(getApplicationContext(), R.color.coachbubble))
                    .setTargetPosition(ar)
                    .setArrowStyle(2)
                    .setEnterAnimation(0, 1000, -600.0f, 100.0f, -50.0f, 50.0f, 0.0f)
                    .setExitAnimation(0, 500, -50.0f, 800.0f)
                    .setFadeIn(300, 0.0f, 1.0f)
                    .setFadeOut(300, 1.0f, 0.0f)
                    .setDismissOnTouch(true)
                    .setMovable(false)
                    .setPadding(24, 24)
                    .setOutsideColor(ContextCompat.getColor(getApplicationContext(),
                            R.color.outside_color_trans))
                    .show();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Starts the tips the first time the window gains focus, at step 1 on the name field;
        // later focus changes do nothing because the step is no longer 0.
        if (helpEnabled && tutorialStep == 0) {
            if (hasFocus) {
                tutorialStep = 1;
                tipTarget = nameEdit;
                showTipBubble();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult returns null for results that are not from the scanner, and those go
        // to the superclass. A scan with no contents leaves the field unchanged; scanned text is
        // put in the field but not drawn.
        IntentResult scanText = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if(scanText != null) {
            if(scanText.getContents() != null) {
                barcodeEdit.setText(scanText.getContents());
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
