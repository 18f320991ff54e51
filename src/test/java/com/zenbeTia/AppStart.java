/*
 * Runs MainActivity once under Robolectric with native graphics. It waits for the first archive
 * row to fill, prints the texts and check states of the window's views, and writes a PNG of the
 * whole window. main runs the single JUnit test itself, so the class can be started as a plain
 * program; it exits with 0 on success and 1 otherwise.
 */
package com.zenbeTia;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start: opens MainActivity under Robolectric as on a device with storage and all-files access,
 * prints what the screen shows and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // Added before the activity is built so the storage is already present when the activity
        // starts.
        ShadowEnvironment.addExternalDir("sdcard0");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Polls at most 50 times, 100 ms apart, which is about 5 seconds, until the first archive
        // row has text. Each round idles the paused main looper so that results posted from
        // background work actually run. If the text never arrives, the loop simply ends and the
        // screen is printed as it is.
        for (int i = 0; i < 50 && ((TextView) activity.findViewById(R.id.mrrobot_archive1Text)).length() == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Starting from the root view prints the whole window tree, not only the activity's
        // content view.
        print(activity.findViewById(R.id.mrrobot_versionText).getRootView());

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the size of the decor view as laid out by setup(), so drawing that view
        // captures the whole window.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream does not create folders, so the target directory must already exist or
        // this throws.
        try (FileOutputStream out = new FileOutputStream(new File("target", "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screen.png");
    }

    /**
     * Walks the tree depth first and prints one line per text view. CheckBox is tested before
     * TextView because a CheckBox is also a TextView. Views that are neither, and are not groups,
     * print nothing.
     */
    private static void print(View view) {
        if (view instanceof CheckBox) {
            CheckBox box = (CheckBox) view;
            System.out.println("[" + (box.isChecked() ? "x" : " ") + "] " + box.getText() + (box.isEnabled() ? "" : " (disabled)"));
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(text.getText() + (text.isEnabled() ? "" : " (disabled)"));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
