// Stand-in for ZXing Android Embedded's IntentIntegrator: starts a barcode scanner app by intent
// for a result and reads the scanned text back from that result. (The library is an AAR whose
// IntentIntegrator needs AndroidX Fragment to load.)
package com.google.zxing.integration.android;

import android.app.Activity;
import android.content.Intent;

public class IntentIntegrator {

    public static final int REQUEST_CODE = 0x0000c0de;

    private static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";
    private static final String EXTRA_ORIENTATION_LOCKED = "SCAN_ORIENTATION_LOCKED";
    private static final String EXTRA_BEEP_ENABLED = "BEEP_ENABLED";
    private static final String EXTRA_RESULT = "SCAN_RESULT";

    private final Activity activity;
    private boolean orientationLocked = true;
    private boolean beepEnabled = true;

    public IntentIntegrator(Activity activity) {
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
    public static IntentResult parseActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) {
            return null;
        }
        if (resultCode == Activity.RESULT_OK && data != null) {
            return new IntentResult(data.getStringExtra(EXTRA_RESULT));
        }
        return new IntentResult(null);
    }
}
