package com.welbebex.android.qbook.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.kiwadigital.android.qbook.R;
import com.welbebex.android.qbook.AppHost;
import com.welbebex.android.qbook.BLD0001.MainActivity;
import com.welbebex.android.qbook.views.PaintSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land")
public class PaintActivityTest {

    /**
     * Opens the reader on the sample book and taps the menu's PAINT button; returns the intent
     * the reader starts.
     */
    private static Intent paintIntentFromReader() throws Exception {
        MainActivity reader = AppHost.openReader();
        tap(reader, "PAINT:OFF");
        return shadowOf(reader).getNextStartedActivity();
    }

    private static void tap(Activity activity, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        activity.getWindow().getDecorView().findViewWithTag(tag).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ActivityController<PaintActivity> open(Intent intent) {
        ActivityController<PaintActivity> controller = Robolectric.buildActivity(PaintActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static PaintActivity start(Intent intent) {
        return open(intent).get();
    }

    @Test
    public void paintModeOpensFromTheReaderWithTheBooksTemplates() throws Exception {
        Intent intent = paintIntentFromReader();
        assertEquals(PaintActivity.class.getName(), intent.getComponent().getClassName());

        PaintActivity paint = start(intent);
        assertEquals(2, paint.sketchImages.size());
        assertEquals(2, ((ListView) paint.findViewById(R.id.drawer_page_list)).getAdapter().getCount());
    }

    @Test
    public void aStrokeDrawsInTheChosenColourAndSize() throws Exception {
        PaintActivity paint = start(paintIntentFromReader());
        ListView colors = paint.findViewById(R.id.colorList);
        colors.performItemClick(colors.getChildAt(2), 2, 2);   // #FFF44336
        shadowOf(Looper.getMainLooper()).idle();
        paint.findViewById(R.id.brushButton).performClick();
        ((SeekBar) paint.findViewById(R.id.seekBar)).setProgress(20);   // width 52

        PaintSurfaceView surface = paint.paintSurfaceView;
        long t = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 200, 100, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 300, 100, 0));
        Bitmap picture = Bitmap.createBitmap(surface.getWidth(), surface.getHeight(), Bitmap.Config.ARGB_8888);
        surface.draw(new Canvas(picture));

        int red = Color.parseColor("#FFF44336");
        assertEquals(red, picture.getPixel(250, 100));
        assertEquals(red, picture.getPixel(150, 120));
        assertNotEquals(red, picture.getPixel(150, 130));
    }

    @Test
    public void theChosenColourSizeAndTemplateAreKeptForTheNextOpening() throws Exception {
        Intent intent = paintIntentFromReader();
        ActivityController<PaintActivity> controller = open(intent);
        PaintActivity paint = controller.get();
        ListView thumbs = paint.findViewById(R.id.drawer_page_list);
        thumbs.performItemClick(thumbs.getChildAt(1), 1, 1);
        paint.findViewById(R.id.coloursButton).performClick();
        View palette = paint.findViewById(R.id.paletteView);
        long t = SystemClock.uptimeMillis();
        palette.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));   // red
        paint.findViewById(R.id.brushButton).performClick();
        ((SeekBar) paint.findViewById(R.id.seekBar)).setProgress(50);
        controller.pause().stop().destroy();

        PaintActivity again = start(intent);
        assertEquals(Color.parseColor("#FFF44336"), again.paintSurfaceView.getBrushColor());
        assertEquals(130, again.paintSurfaceView.getBrushSize());
        ListView thumbsAgain = again.findViewById(R.id.drawer_page_list);
        assertEquals(View.VISIBLE, thumbsAgain.getAdapter().getView(1, null, thumbsAgain)
                .findViewById(R.id.SelectedImage).getVisibility());
    }

    @Test
    public void paintGoesBackToTheReader() throws Exception {
        PaintActivity paint = start(paintIntentFromReader());
        tap(paint, "PAINT:ON");
        assertTrue(paint.isFinishing());
    }
}
