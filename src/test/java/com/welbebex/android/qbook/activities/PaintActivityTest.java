/*
 * Checks paint mode as reached from the reader's drawer. PAINT must start it with the book's
 * templates, strokes must draw in the chosen colour and width, and colour, size and template must
 * survive a new opening. SHARE must send the painting as a PNG, INFO must show the version, and
 * PAINT must lead back to the reader, with no paint activity kept alive after a rotation and
 * return. paintIntentFrom captures the intent the reader starts instead of letting it run, and
 * open builds the activity from that intent, so one intent can open paint mode more than once.
 */
package com.welbebex.android.qbook.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.kiwadigital.android.qbook.R;
import com.welbebex.android.qbook.AppHost;
import com.welbebex.android.qbook.BLD0001.MainActivity;
import com.welbebex.android.qbook.Screen;
import com.welbebex.android.qbook.popovers.OptionsPopover;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.ref.WeakReference;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class PaintActivityTest {

    /**
     * Opens the reader on the sample book, then its drawer, and taps the menu's PAINT button;
     * returns the intent the reader starts.
     */
    private static Intent paintIntentFromReader() throws Exception {
        return paintIntentFrom(AppHost.openReader());
    }

    private static Intent paintIntentFrom(MainActivity reader) throws Exception {
        // The reader's button is tagged PAINT:OFF; paint mode itself taps PAINT:ON to leave.
        Screen.tapMenu(reader, "PAINT:OFF");
        Screen.idle(reader, 1000);   // its drawer closes
        // The started intent is only recorded, not run; callers start PaintActivity from it
        // themselves.
        return shadowOf(reader).getNextStartedActivity();
    }

    private static ActivityController<PaintActivity> open(Intent intent) {
        ActivityController<PaintActivity> controller = Robolectric.buildActivity(PaintActivity.class, intent).setup();
        // Running the main looper after setup lets work posted while starting finish before the
        // test touches the activity.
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
        // Two templates, and one thumbnail row for each.
        assertEquals(2, paint.sketchImages.size());
        assertEquals(2, ((ListView) paint.findViewById(R.id.drawer_page_list)).getAdapter().getCount());
    }

    @Test
    public void aStrokeOnTheTemplateDrawsInTheChosenColourAndSize() throws Exception {
        PaintActivity paint = start(paintIntentFromReader());
        View window = paint.getWindow().getDecorView();
        // Row 2 of the colour list is tapped as a finger would; the brush popover then sets the
        // width.
        Screen.tap(((ListView) paint.findViewById(R.id.colorList)).getChildAt(2));   // #FFF44336
        paint.findViewById(R.id.brushButton).performClick();
        ((SeekBar) paint.findViewById(R.id.seekBar)).setProgress(20);   // width 52
        Screen.idle(paint, 100);
        Screen.stroke(window, 200, 700, 200, 700);   // beside the popover: closes it

        // The first line of the template (its first pixel that is not white) shows in the window.
        Bitmap template = Screen.picture(paint.paintSurfaceView);
        int first = 0;
        // Pixels are scanned in row order: index first maps to x = first % width and y = first /
        // width, e.g. first 1605 in an 800-wide picture is (5, 2).
        while (template.getPixel(first % template.getWidth(), first / template.getWidth()) == Color.WHITE)
            first++;
        int[] at = new int[2];
        paint.paintSurfaceView.getLocationInWindow(at);
        int x = first % template.getWidth() + at[0], y = first / template.getWidth() + at[1];
        // The same pixel, shifted by the surface's place in the window, must show unchanged, so
        // the template is not covered.
        assertEquals(template.getPixel(x - at[0], y - at[1]), Screen.picture(window).getPixel(x, y));

        Screen.stroke(window, 300, 300, 400, 300, 500, 300);
        Bitmap after = Screen.picture(window);

        int red = Color.parseColor("#FFF44336");
        // With width 52 the line covers 26 pixels on each side of y 300: y 320 is 20 away and red,
        // y 330 is 30 away and not.
        assertEquals(red, after.getPixel(450, 300));
        assertEquals(red, after.getPixel(350, 320));
        assertNotEquals(red, after.getPixel(350, 330));
    }

    @Test
    public void theChosenColourSizeAndTemplateAreKeptForTheNextOpening() throws Exception {
        Intent intent = paintIntentFromReader();
        ActivityController<PaintActivity> controller = open(intent);
        PaintActivity paint = controller.get();
        ListView thumbs = paint.findViewById(R.id.drawer_page_list);
        // Picking thumbnail 1 chooses the second template.
        thumbs.performItemClick(thumbs.getChildAt(1), 1, 1);
        paint.findViewById(R.id.coloursButton).performClick();
        View palette = paint.findViewById(R.id.paletteView);
        long t = SystemClock.uptimeMillis();
        // A single down event at (5, 5) picks the palette colour; no up event is sent.
        palette.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));   // red
        paint.findViewById(R.id.brushButton).performClick();
        ((SeekBar) paint.findViewById(R.id.seekBar)).setProgress(50);
        // The first paint activity is fully destroyed, so the second opening can only get its
        // choices from what was stored.
        controller.pause().stop().destroy();

        PaintActivity again = start(intent);
        assertEquals(Color.parseColor("#FFF44336"), again.paintSurfaceView.getBrushColor());
        // Progress 50 gives 130, as progress 20 gave width 52 above: both are 2.6 times the
        // progress.
        assertEquals(130, again.paintSurfaceView.getBrushSize());
        ListView thumbsAgain = again.findViewById(R.id.drawer_page_list);
        // A fresh row view for position 1 shows its selection mark, so the second template is
        // still the chosen one.
        assertEquals(View.VISIBLE, thumbsAgain.getAdapter().getView(1, null, thumbsAgain)
                .findViewById(R.id.SelectedImage).getVisibility());
    }

    @Test
    public void shareSendsThePaintingAsItStandsAsAPng() throws Exception {
        PaintActivity paint = start(paintIntentFromReader());
        Screen.stroke(paint.getWindow().getDecorView(), 100, 700, 300, 700);
        // The surface is drawn before sharing, so the sent PNG must match it pixel for pixel.
        Bitmap painting = Screen.picture(paint.paintSurfaceView);
        Screen.tapMenu(paint, "SHARE");

        Intent chooser = shadowOf(paint).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        // The receiving app must be allowed to read the PNG's URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri png = send.getParcelableExtra(Intent.EXTRA_STREAM);
        Bitmap sent = BitmapFactory.decodeStream(paint.getContentResolver().openInputStream(png));
        assertTrue(sent.sameAs(painting));
        // The stroke ran at window y 700; subtracting the surface's y gives its row in the
        // surface, where the line, drawn with no colour chosen, must be black.
        assertEquals(Color.BLACK, sent.getPixel(200, 700 - (int) paint.paintSurfaceView.getY()));
    }

    @Test
    public void infoShowsTheAppsVersion() throws Exception {
        PaintActivity paint = start(paintIntentFromReader());
        Screen.tapMenu(paint, "INFO");
        OptionsPopover popover = Screen.find(paint.getWindow().getDecorView(), OptionsPopover.class).get(0);
        assertEquals("Version: 1.0", ((TextView) popover.findViewById(R.id.version)).getText().toString());
    }

    @Test
    public void paintGoesBackToTheReader() throws Exception {
        PaintActivity paint = start(paintIntentFromReader());
        // PAINT:ON in paint mode's own drawer leaves it.
        Screen.tapMenu(paint, "PAINT:ON");
        assertTrue(paint.isFinishing());
    }

    @Test
    public void afterBackFromPaintModeWithItsDrawerOpenPlayInTheReaderTurnsReadToMeOn() throws Exception {
        MainActivity reader = AppHost.openReader();
        ActivityController<PaintActivity> paint = open(paintIntentFrom(reader));
        Screen.tap(paint.get().findViewById(R.id.Drawer_Hamburger));
        Screen.idle(paint.get(), 1000);
        View window = paint.get().getWindow().getDecorView();
        // Back arrives as a key pair on the window while paint mode's drawer is open; it must
        // finish the activity, not just close the drawer.
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(paint.get().isFinishing());
        paint.pause().stop().destroy();   // as the host does once the reader is in front

        // PLAY must still toggle read-to-me in the reader after paint mode is gone.
        Screen.tapMenu(reader, "PLAY");
        assertTrue(reader.getIsAutoPlay());
    }

    @Test
    public void paintModeTurnedAndLeftForTheReaderIsReleased() throws Exception {
        ActivityController<PaintActivity> controller = open(paintIntentFromReader());
        WeakReference<PaintActivity> landscape = new WeakReference<>(controller.get());
        RuntimeEnvironment.setQualifiers("w768dp-h1024dp-port-mdpi");
        // controller.get() now returns the new portrait instance, tracked apart from the landscape
        // one.
        controller.configurationChange().visible();   // the device turned: paint mode is made again
        WeakReference<PaintActivity> portrait = new WeakReference<>(controller.get());
        Screen.tapMenu(portrait.get(), "PAINT:ON");
        controller.pause().stop().destroy();   // as the host does once the reader is in front
        controller = null;
        shadowOf(Looper.getMainLooper()).idle();
        // Up to 20 collections 50 ms apart, stopping once both activities are gone.
        for (int i = 0; i < 20 && (landscape.get() != null || portrait.get() != null); i++) {
            System.gc();
            Thread.sleep(50);
        }
        assertNull(landscape.get());
        assertNull(portrait.get());
    }
}
