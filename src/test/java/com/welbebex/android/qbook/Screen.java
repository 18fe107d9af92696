package com.welbebex.android.qbook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.kiwadigital.android.qbook.R;
import com.welbebex.android.qbook.BLD0001.MainActivity;
import com.welbebex.android.qbook.content.Element;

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
        frames(activity.getWindow().getDecorView(), millis);
    }

    private static void frames(View window, long millis) throws InterruptedException {
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        for (long t = 0; t < millis; t += 100) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            window.draw(canvas);
        }
    }

    /**
     * A finger down at the middle of the view and up there 50 ms later, dispatched to its window
     * (the root view) as the screen would, then 100 ms of frames.
     */
    public static void tap(View view) throws InterruptedException {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        stroke(view, x, y, x, y);
    }

    /**
     * A finger on the window that holds view, through the window points (x, y) given as pairs,
     * 50 ms apart, while the main looper runs: down at the first, moves, up at the last; then
     * 100 ms of frames.
     */
    public static void stroke(View view, float... xy) throws InterruptedException {
        View window = view.getRootView();
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            if (i > 0)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            window.dispatchTouchEvent(MotionEvent.obtain(down, down + 25 * i, action, xy[i], xy[i + 1], 0));
        }
        frames(window, 100);
    }

    /**
     * Opens the activity's drawer with its hamburger and taps the drawer menu's button whose tag
     * starts with name.
     */
    public static void tapMenu(Activity activity, String name) throws InterruptedException {
        tap(activity.findViewById(R.id.Drawer_Hamburger));
        idle(activity, 1000);
        tap(find(activity.findViewById(R.id.drawer_menu_list), View.class, name).get(0));
    }

    /** The view of the given element of the page the reader shows. */
    public static View element(MainActivity reader, int elementId) {
        for (Element e : reader.getCurrentPageFragment().getPage().getElements())
            if (e.getId() == elementId)
                return e.getView();
        throw new AssertionError("no element " + elementId);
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

    /** What the view shows, drawn into a new picture of its size. */
    public static Bitmap picture(View view) {
        Bitmap picture = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(picture));
        return picture;
    }
}
