package com.welbebex.android.qbook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * What the screen does between a test's steps: time passes and frames are drawn.
 */
public class Screen {

    /**
     * Runs the main looper for the given time in steps of 100 ms and draws the window after each,
     * as frames would be drawn (the pager's page turns move on only while it is drawn).
     */
    public static void idle(Activity activity, long millis) throws InterruptedException {
        View window = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        for (long t = 0; t < millis; t += 100) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            window.draw(canvas);
        }
    }

    /** The views of the given class under root, in tree order. */
    public static <T extends View> List<T> find(View root, Class<T> type) {
        return find(root, type, "");
    }

    /** The views of the given class under root whose tag or text starts with prefix. */
    public static <T extends View> List<T> find(View root, Class<T> type, String prefix) {
        List<T> found = new ArrayList<>();
        String text = root instanceof TextView ? ((TextView) root).getText().toString() : "";
        if (type.isInstance(root) && (text.startsWith(prefix) || String.valueOf(root.getTag()).startsWith(prefix)))
            found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(find(((ViewGroup) root).getChildAt(i), type, prefix));
        return found;
    }
}
