/*
 * Finds the app's launcher activity through the package manager, starts it under Robolectric at a
 * 360x640dp xhdpi screen, and prints its label, class, title and visible view tree. It then draws
 * the window to a PNG with Screens and takes the activity down through pause, stop and destroy.
 */
package com.rallerel.vadim.sales_system;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import java.io.File;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import com.rallerel.vadim.sales_system.support.Screens;

/**
 * Not a test: a "launcher". Its name matches none of surefire's default includes
 * (Test*, *Test, *Tests, *TestCase), so plain `mvn test` skips it; run it alone with
 *   mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(ctx.getPackageName());
        List<ResolveInfo> found = ctx.getPackageManager().queryIntentActivities(main, 0);
        // Throws IndexOutOfBoundsException if the manifest declares no MAIN/LAUNCHER activity; if
        // it declares several, the first one returned is used.
        ResolveInfo ri = found.get(0);
        // Makes the intent explicit, so the activity built below receives the same intent a
        // launcher would send.
        main.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(ri.activityInfo.name);

        // setup() takes the activity through create, start, post-create, resume and visible, so it
        // has a window to dump and draw.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, main).setup();
        Activity a = controller.get();
        // Runs the work the activity posted to the main looper while starting, so the dump and
        // screenshot show the screen after those posts.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("=== " + ri.loadLabel(ctx.getPackageManager()) + " / " + cls.getSimpleName()
                + " (title: " + a.getTitle() + ") ===");
        System.out.print(Screens.dump(a.getWindow().getDecorView()));
        File png = Screens.writePng(Screens.draw(a), "StartApp.png");
        System.out.println("=== screenshot: " + png + " ===");
        controller.pause().stop().destroy();
    }
}
