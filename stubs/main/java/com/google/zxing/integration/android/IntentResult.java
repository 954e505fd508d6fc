// Stand-in for ZXing Android Embedded's IntentResult: the scanned text, or null when the scan
// was cancelled.
package com.google.zxing.integration.android;

public class IntentResult {

    private final String contents;

    IntentResult(String contents) {
        this.contents = contents;
    }

    public String getContents() {
        return contents;
    }
}
