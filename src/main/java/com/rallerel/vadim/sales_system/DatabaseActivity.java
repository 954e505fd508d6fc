/*
 * Runs database maintenance from one screen: a full average-cost recalculation, backup of the
 * SalesSystem.db file into a zip document the user picks, restore from such a zip, and shrinking
 * of goods history up to an entered date. onClick dispatches by button id. Save and restore both
 * go through the system document picker, using two launchers registered in onCreate. Below API 33
 * they first need WRITE_EXTERNAL_STORAGE, and its grant returns through onRequestPermissionsResult
 * with request code 1 for save and 2 for restore. A successful restore ends with restartApp, which
 * finishes the task's activities.
 */
package com.rallerel.vadim.sales_system;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

// activity to execute database utilities.
public class DatabaseActivity extends AppCompatActivity implements Toolbar.OnMenuItemClickListener {

    /**
     * Performs the average-cost recalculation and stores the date it was last brought up to date.
     */
    private AvgCostDatabase databaseMaintenance;
    /**
     * One medium, default-locale format serves both the recalculation bounds and the parsing of
     * the shrink date, so the shrink field must hold text in exactly this form.
     */
    private DateFormat dateFormat;
    private EditText shrinkDateInput;
    private ImageButton saveButton;
    private CheckBox sendFileCheckBox;
    /**
     * Set in createBackupFile before the save picker opens; the save callback masks the returned
     * grant flags with it, so only read and write grants are persisted.
     */
    private int persistFlags;

    /**
     * Registered in onCreate, so each activity instance has its own.
     */
    private ActivityResultLauncher<Intent> saveFileLauncher;
    private ActivityResultLauncher<Intent> restoreFileLauncher;

    /**
     * Handles the recalculation, save, restore and shrink buttons by view id; any other view id
     * does nothing.
     */
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.recalcAvgCost_btn:
                AlertDialog.Builder caution = new AlertDialog.Builder(this);
                caution.setMessage(getString(R.string.full_recalc_qstn));
                caution.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String current_date = dateFormat.format(new Date());
                        try {
                            // The range runs from the epoch (new Date(0)) to today, both passed as
                            // text in dateFormat; the actuality date moves to today only if the
                            // recalculation did not throw ParseException.
                            databaseMaintenance.recalculateAvgCost(dateFormat.format(new Date(0)), current_date, true);
                            databaseMaintenance.setActualityDate(current_date);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                });
                caution.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });
                caution.show();
                break;
            case R.id.saveDB_btn:
                // From API 33 WRITE_EXTERNAL_STORAGE is no longer granted to apps, so the picker
                // alone grants access to the chosen file.
                if(Build.VERSION.SDK_INT >= 33) {
                    saveDatabase();

                } else {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                        // True after an earlier refusal: a dialog explains first, OK asks again
                        // with code 1, and Cancel only shows a toast.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setMessage(getString(R.string.allow_permission));
                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    ActivityCompat.requestPermissions(DatabaseActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                                }
                            });
                            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Toast.makeText(DatabaseActivity.this, R.string.allow_permission, Toast.LENGTH_LONG).show();
                                    dialog.cancel();
                                }
                            });
                            builder.show();

                        } else {
                            // Code 1 sends a granted result on to saveDatabase in
                            // onRequestPermissionsResult.
                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                        }
                    } else {
                        saveDatabase();
                    }
                }
                break;
            case R.id.restoreDB_btn:
                // Same permission flow as for save, but with request code 2, which leads back to
                // showRestoreDialog.
                if(Build.VERSION.SDK_INT >= 33) {
                    showRestoreDialog();
                } else {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setMessage(getString(R.string.allow_permission));
                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    ActivityCompat.requestPermissions(DatabaseActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                                }
                            });
                            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Toast.makeText(DatabaseActivity.this, R.string.allow_permission, Toast.LENGTH_LONG).show();
                                    dialog.cancel();
                                }
                            });
                            builder.show();

                        } else {
                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                        }
                    } else {
                        showRestoreDialog();
                    }
                }
                break;
            case R.id.shrink_btn:
                SharedPreferences settings = getSharedPreferences(String.valueOf(getString(R.string.preference_file_key)), Context.MODE_PRIVATE);
                // Only a purchase (2) counts: a missing key reads as 0, and the billing check
                // stores -1 when nothing was purchased.
                boolean isFullVersion = settings.getInt("isFullVersion", 0) > 0;
                // Without a purchase, only a notice is shown and the history is left as it is.
                if (isFullVersion) {
                    AlertDialog.Builder shrinkConfirmation = new AlertDialog.Builder(this);
                    shrinkConfirmation.setMessage(getString(R.string.shrink_qstn));
                    shrinkConfirmation.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            try {
                                // An empty or malformed date field throws ParseException here:
                                // nothing is shrunk, and the user is told.
                                Date cutoffDate = dateFormat.parse(shrinkDateInput.getText().toString());
                                DocGoodsRow docGoodsRow = new DocGoodsRow(getApplicationContext());
                                // The parsed cutoff date is the only input the shrink receives.
                                docGoodsRow.shrinkHistory(cutoffDate);
                            } catch (ParseException e) {
                                Toast.makeText(getApplicationContext(), R.string.data_missing, Toast.LENGTH_LONG).show();
                                e.printStackTrace();
                            }
                        }
                    });
                    shrinkConfirmation.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    });
                    shrinkConfirmation.show();
                } else {
                    AlertDialog.Builder subscribeWarning = new AlertDialog.Builder(this);
                    subscribeWarning.setMessage(getString(R.string.subs_required));
                    subscribeWarning.setPositiveButton(R.string.ok, null);
                    subscribeWarning.show();
                }
                break;
        }
    }

    /**
     * Asks for confirmation before the file picker opens, because a restore replaces the whole
     * database.
     */
    private void showRestoreDialog() {
        AlertDialog.Builder caution = new AlertDialog.Builder(this);
        caution.setMessage(getString(R.string.restore_caution));
        caution.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                pickBackupFile();
            }
        });
        caution.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        caution.show();
    }
    /**
     * Offers only zip documents; the chosen file is handled by the restoreFileLauncher callback.
     */
    private void pickBackupFile(){
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/zip");
        restoreFileLauncher.launch(intent);
    }
    private void saveDatabase(){
        // The toast is shown before the picker opens; the result arrives later in the save
        // callback.
        Toast.makeText(this, R.string.save_msg, Toast.LENGTH_LONG).show();
        createBackupFile();
    }

    /**
     * Suggests the name "SalesSystem.zip" for the new document, and sets persistFlags before
     * launching, since the callback reads them.
     */
    private void createBackupFile() {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/zip");
        intent.putExtra(Intent.EXTRA_TITLE, "SalesSystem.zip");
        persistFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        saveFileLauncher.launch(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences settings = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
        setTheme(settings.getInt("theme", R.style.AppTheme));

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_database);
        // Fixed to portrait, so a rotation does not recreate the activity.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        View loading_panel = findViewById(R.id.loadingPanel);
        // Kept hidden until the restore callback shows it.
        loading_panel.setVisibility(View.INVISIBLE);

        Toolbar bar = findViewById(R.id.toolbar_set);
        setSupportActionBar(bar);
        bar.setOnMenuItemClickListener(this);

        dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        databaseMaintenance = new AvgCostDatabase(this.getApplicationContext());

        shrinkDateInput = findViewById(R.id.shrink_date);
        shrinkDateInput.setRawInputType(InputType.TYPE_NULL); // no keyboard input
        // Binds the read-only shrink date field to this helper for choosing its date.
        DateFieldHandler shrinkCalendar = new DateFieldHandler(shrinkDateInput, this);

        // The save button and the send-file check box are looked up here, but nothing in this
        // screen's code reads either field.
        saveButton = findViewById(R.id.saveDB_btn);

        sendFileCheckBox = findViewById(R.id.checkBoxSendFile);

        saveFileLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // There are no request codes
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        try {
                            if (result.getData() != null) {
                                Uri fileUri = result.getData().getData();
                                // Keeps access to the chosen document beyond this callback, with the
                                // read and write flags that the picker granted.
                                getContentResolver().takePersistableUriPermission(fileUri, result.getData().getFlags() & persistFlags);

                                Context context = getApplicationContext();
                                // Resolves the name within the app's own database directory.
                                File db = context.getDatabasePath("SalesSystem.db");
                                // When no database file exists yet, nothing is written and no
                                // message is shown.
                                if (db.exists()) {
                                    // The document is opened in "w" mode, and try-with-resources
                                    // closes the output stream, the descriptor and then the input
                                    // stream even when zipping fails.
                                    try (FileInputStream fileInputStream = new FileInputStream(db);
                                         ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(fileUri, "w");
                                         FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor())) {

                                        // Only the one database file path is handed to
                                        // ZipUtils.zipFiles, which writes the archive to the
                                        // chosen document.
                                        String[] paths = {db.getPath()};
                                        ZipUtils.zipFiles(paths, fileOutputStream);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Any failure is logged and shown; the app goes on.
                            Log.d("Zip", Log.getStackTraceString(e));
                            Toast.makeText(this, R.string.save_error, Toast.LENGTH_LONG).show();
                        }
                    }
                });

        restoreFileLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    View loading = findViewById(R.id.loadingPanel);
                    // The panel is shown at the start of every result, including a cancelled pick,
                    // and hidden again at the end.
                    loading.setVisibility(View.VISIBLE);
                    // A cancelled pick or a missing result intent skips straight to hiding the
                    // panel.
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                        try {
                            Uri fileUri = result.getData().getData();
                            Context context = getApplicationContext();
                            File db = context.getDatabasePath("SalesSystem.db");
                            // When the app has no database file yet, nothing is restored and no
                            // message is shown.
                            if (db.exists()) {
                                // The backup is extracted beside the database, which it replaces
                                // only when the extraction succeeded and gave data.
                                File restored = new File(db.getPath() + ".restore");
                                try (ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(fileUri, "r");
                                     FileInputStream fileInputStream = new FileInputStream(pfd.getFileDescriptor());
                                     FileOutputStream fileOutputStream = new FileOutputStream(restored, false)) {
                                    ZipUtils.extractZip(fileInputStream, fileOutputStream); // from input to output
                                }
                                // A zip that yields no bytes leaves restored at length 0, so this
                                // throws and the old database is kept; if the rename fails, the
                                // .restore file stays beside it.
                                if (restored.length() == 0 || !restored.renameTo(db))
                                    throw new IOException("No database restored from " + fileUri);
                                // Called after the streams are closed, so the replaced file is
                                // complete before every activity of the task is finished.
                                restartApp();
                            }
                        } catch (IOException e) {
                            // The database stays as it was and the user is told. The loading panel
                            // is still hidden below, and the app is not restarted.
                            e.printStackTrace();
                            Toast.makeText(this, R.string.restore_error, Toast.LENGTH_LONG).show();
                        }
                    }
                    // Runs after every outcome, also after restartApp, because finishAffinity only
                    // requests the finishing and returns.
                    View loading_panel1 = findViewById(R.id.loadingPanel);
                    loading_panel1.setVisibility(View.GONE);
                }
        );

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.toolbar_settings, menu);
        // Shares the settings toolbar menu but hides its info item on this screen.
        menu.findItem(R.id.menu_info).setVisible(false);
        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Only the close item is handled; other items return false, so the default handling
        // applies.
        if (item.getItemId() == R.id.close) {
            finish();
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Codes 1 and 2 match the requests made in onClick for save and for restore.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {
                // An interrupted request gives an empty result array, which counts here as a
                // refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, R.string.save_msg, Toast.LENGTH_LONG).show();
                    saveDatabase();

                } else {
                    Toast.makeText(this, R.string.allow_permission, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showRestoreDialog();

                } else {
                    Toast.makeText(this, R.string.allow_permission, Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    public void restartApp() {
        // Finishes this activity and the ones below it in the task that share its affinity;
        // nothing in this method starts a new activity.
        finishAffinity();
    }
    @Override
    public void onBackPressed() {
        // Back only closes this screen.
        finish();
    }
}
