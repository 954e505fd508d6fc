// Stand-in for a barcode-scan intent integrator: starts a barcode scanner app by intent for a
// result and reads the scanned text back from that result.
package scanner;

import android.app.Activity;
import android.content.Intent;

public class ScanIntegrator {

    public static final int REQUEST_CODE = 0x0000c0de;

    private static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";
    private static final String EXTRA_ORIENTATION_LOCKED = "SCAN_ORIENTATION_LOCKED";
    private static final String EXTRA_BEEP_ENABLED = "BEEP_ENABLED";
    private static final String EXTRA_RESULT = "SCAN_RESULT";

    private final Activity activity;
    private boolean orientationLocked = true;
    private boolean beepEnabled = true;

    public ScanIntegrator(Activity activity) {
        this.activity = activity;
    }

    public void setOrientationLocked(boolean locked) {
        orientationLocked = locked;
    }

    public void setBeepEnabled(boolean enabled) {
        beepEnabled = enabled;
    }

    public void initiateScan() {
        Intent intent = new Intent(ACTION_SCAN);
        intent.putExtra(EXTRA_ORIENTATION_LOCKED, orientationLocked);
        intent.putExtra(EXTRA_BEEP_ENABLED, beepEnabled);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Null when the result is not a scan's; otherwise the scan, whose contents are null when it
     * was cancelled or brought no data.
     */
    public static ScanResult parseActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) {
            return null;
        }
        if (resultCode == Activity.RESULT_OK && data != null) {
            return new ScanResult(data.getStringExtra(EXTRA_RESULT));
        }
        return new ScanResult(null);
    }
}
