// Stand-in for AndroidX Core's ContextCompat: the colour and permission look-ups, done by the
// platform Context directly (the app runs on new enough SDKs for both).
package androidx.core.content;

import android.content.Context;

public final class ContextCompat {

    private ContextCompat() {
    }

    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
