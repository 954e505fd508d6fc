/*
 * Helpers for tests that write their output under one folder. draw lays out the activity's window
 * if needed and renders it to a bitmap, writePng saves such a bitmap there, and dump walks the
 * view tree depth first into indented text.
 */
package com.rallerel.vadim.sales_system.support;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Test helpers: where to write files, draw a window to PNG, dump the view tree as text. */
public final class Screens {
    private Screens() {}

    public static File outDir() {
        // The "sales.buildDir" system property picks the base folder; without it, "target" is
        // taken relative to the working directory.
        File dir = new File(System.getProperty("sales.buildDir", "target"), "screens");
        dir.mkdirs();
        return dir;
    }

    /** Draws the activity's decor view into a bitmap (needs @GraphicsMode(NATIVE)). */
    public static Bitmap draw(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // A window that was never laid out has zero size, and Bitmap.createBitmap rejects a zero
        // width or height. It is therefore measured and laid out at the display size, for example
        // 720x1280 pixels for 360x640dp at xhdpi (2x).
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            root.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, dm.widthPixels, dm.heightPixels);
        }
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        return bmp;
    }

    public static File writePng(Bitmap bmp, String name) throws IOException {
        File f = new File(outDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // compress reports failure by returning false, which is turned into an exception here.
            // The quality argument has no effect for PNG.
            if (!bmp.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IOException("compress failed");
            }
        }
        return f;
    }

    /** Text form of what is on screen: one line per visible view. */
    public static String dump(View v) {
        StringBuilder sb = new StringBuilder();
        dump(v, 0, sb);
        return sb.toString();
    }

    private static void dump(View v, int depth, StringBuilder sb) {
        // A view that is not VISIBLE is skipped together with its whole subtree, even children
        // that are themselves VISIBLE.
        if (v.getVisibility() != View.VISIBLE) return;
        String id = "";
        if (v.getId() != View.NO_ID) {
            // getResourceEntryName throws for ids that match no resource entry, such as generated
            // ones, so those fall back to the raw id in hex.
            try {
                id = " #" + v.getResources().getResourceEntryName(v.getId());
            } catch (RuntimeException e) {
                id = " #0x" + Integer.toHexString(v.getId());
            }
        }
        String text = "";
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            // Null or empty text is left out, so labels without text show no quotes.
            if (t != null && t.length() > 0) text = " \"" + t + "\"";
        }
        String extra = "";
        if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
            extra = " items=" + ((AdapterView<?>) v).getAdapter().getCount();
        }
        // Two spaces per level of depth, so a child of the root starts with two spaces, then class
        // name, id, text, item count and the laid-out size in pixels.
        sb.append("  ".repeat(depth)).append(v.getClass().getSimpleName()).append(id).append(text)
                .append(extra).append(" [").append(v.getWidth()).append('x').append(v.getHeight())
                .append("]\n");
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1, sb);
        }
    }
}
