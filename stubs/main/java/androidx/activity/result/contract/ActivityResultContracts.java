// Stand-in for AndroidX Activity's ActivityResultContracts: only the marker for "start an
// activity by intent and get its result code and data back", which is the one contract the app
// registers.
package androidx.activity.result.contract;

public final class ActivityResultContracts {

    private ActivityResultContracts() {
    }

    public static final class StartActivityForResult {
    }
}
