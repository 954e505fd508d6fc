// Stand-in for AndroidX AppCompat's AppCompatActivity: a platform Activity with the support
// action bar calls mapped onto the platform action bar, and activity-result registration done
// with request codes of its own over startActivityForResult/onActivityResult.
package androidx.appcompat.app;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;

import java.util.HashMap;
import java.util.Map;

public class AppCompatActivity extends Activity {

    // Kept above the app's own request codes (1, 2, 200, 0xc0de).
    private static final int FIRST_REQUEST_CODE = 0x10000;

    private final Map<Integer, ActivityResultCallback<ActivityResult>> resultCallbacks = new HashMap<>();
    private int nextRequestCode = FIRST_REQUEST_CODE;

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public ActionBar getSupportActionBar() {
        return getActionBar();
    }

    public ActivityResultLauncher<Intent> registerForActivityResult(
            ActivityResultContracts.StartActivityForResult contract,
            ActivityResultCallback<ActivityResult> callback) {
        final int requestCode = nextRequestCode++;
        resultCallbacks.put(requestCode, callback);
        return new ActivityResultLauncher<Intent>() {
            @Override
            public void launch(Intent input) {
                startActivityForResult(input, requestCode);
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ActivityResultCallback<ActivityResult> callback = resultCallbacks.get(requestCode);
        if (callback != null) {
            callback.onActivityResult(new ActivityResult(resultCode, data));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
