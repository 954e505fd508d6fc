// Stand-in for a barcode-scan intent integrator's result: the scanned text, or null when the
// scan was cancelled.
package scanner;

public class ScanResult {

    private final String contents;

    ScanResult(String contents) {
        this.contents = contents;
    }

    public String getContents() {
        return contents;
    }
}
