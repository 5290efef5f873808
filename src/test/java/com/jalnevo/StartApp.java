/*
 * Launches TitleActivity with a launcher intent and follows it to the next screen, saving PNGs
 * along the way; it asserts nothing. Location is granted beforehand, so the title skips its
 * permission dialog (see TitleActivityTest). The test polls until the title starts an activity,
 * then builds that activity by class name and lets it run for about three seconds before each
 * decor view is drawn into a bitmap and written out.
 */
package com.jalnevo;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.StandIns;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches TitleActivity as the launcher does, with the stand-ins running, waits
 * through the splash to the album screen and saves a PNG of each screen under target/screens.
 * Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        StandIns.start();
        // Without this grant, TitleActivity shows a permission dialog and starts nothing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity title = Robolectric.buildActivity(TitleActivity.class, launcher).setup().get();
        save(title, "1-title");

        Intent next = null;
        // Waits up to 100 x 100 ms = 10 s, idling the main looper so the splash's delayed start
        // can run.
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(title).getNextStartedActivity();
        }
        // The class is taken from the started intent's component, so this follows whatever screen
        // the title opens.
        Activity album = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        // A fixed three seconds of idling lets the album finish loading before it is captured.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        save(album, "2-album");
    }

    private static void save(Activity activity, String name) throws Exception {
        View view = activity.getWindow().getDecorView();
        // Bitmap.createBitmap rejects zero sizes, so an unmeasured view gives a 1x1 image instead.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The screens.dir system property overrides the output folder; mkdirs creates it if
        // needed.
        File dir = new File(System.getProperty("screens.dir", "target/screens"));
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + new File(dir, name + ".png").getAbsolutePath());
    }
}
