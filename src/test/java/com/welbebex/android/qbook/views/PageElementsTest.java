/*
 * Robolectric tests that open the reader on the sample book, add page elements to it through SQL
 * run before the reader starts, tap those elements and check the screen and the media players.
 * Taps go through Screen, and Screen.idle lets the main looper run so that timed work, such as
 * frame changes and page rebuilds, takes place before each assertion. Pictures are checked by
 * comparing pixels of the drawn views with the book's media files decoded from disk. NATIVE
 * graphics mode makes these decodes and drawings produce real pixels. Each test sets the reader
 * field, and language() reads through it.
 */
package com.welbebex.android.qbook.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.kiwadigital.android.qbook.R;

import com.welbebex.android.qbook.AppHost;
import com.welbebex.android.qbook.BLD0001.MainActivity;
import com.welbebex.android.qbook.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Elements of a page that a tap sets going: an animation, a caption panel, a full-screen picture
 * and language switches.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageElementsTest {

    /**
     * Set by each test before anything else; language() uses it as the context for the default
     * preferences, so it must not be called before openReader returns.
     */
    private MainActivity reader;

    @Test
    public void aTapOnAPlayableAnimationPlaysItsFramesToTheLast() throws Exception {
        // Background tasks run at once in the thread that starts them: the frame decoder starts
        // before the view's constructor goes on.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // element 15: the three page pictures as frames, 100 ms apart, holding the last
        reader = AppHost.openReader(db -> {
            db.execSQL("INSERT INTO elements VALUES (15, 'anim', 2, 1, 2, 600, 40, 160, 120, 0, 0, 1.0, 0, '', 0)");
            db.execSQL("INSERT INTO elements_filters VALUES (15, 1)");
            // The third value orders the frames 0, 1, 2. The assertions expect page1's colour
            // before the tap and page3's after, so the last asset in this order is the frame that
            // must be held.
            db.execSQL("INSERT INTO elements_assets VALUES (15, 11, 0, ''), (15, 21, 1, ''), (15, 31, 2, '')");
            db.execSQL("INSERT INTO animation_options VALUES (1, 15, 9, 0, 0, 1, 0)");
            db.execSQL("INSERT INTO basic_interactions VALUES (2, 15, 1, 0, 0, 0, '')");
        });
        // get(0) throws if no AssetAnimationView was built, so the test stops here rather than at
        // a pixel check.
        View animation = Screen.find(reader.getWindow().getDecorView(), AssetAnimationView.class).get(0);
        // Before any tap the animation shows its first frame.
        assertEquals(colour("page1"), middle(animation));

        Screen.tap(animation);
        // With frames 100 ms apart the third one is due at 200 ms, and 500 ms leaves room to
        // spare; because the last frame is held, the check does not depend on exact timing.
        Screen.idle(reader, 500);
        assertEquals(colour("page3"), middle(animation));
    }

    @Test
    public void aCaptionPanelOpensWithItsSoundAndItsHideLinkClosesIt() throws Exception {
        // caption button 15 with the chime; its panel: picture 16 and a "hide sibling" link 17
        reader = AppHost.openReader(db -> {
            // Elements 16 and 17 carry 15 in their last column, which puts them in the panel of
            // caption button 15.
            db.execSQL("INSERT INTO elements VALUES (15, 'caption', 502, 1, 2, 600, 40, 160, 80, 0, 0, 1.0, 0, '', 0),"
                    + " (16, 'panel', 1, 1, 2, 0, 100, 160, 80, 0, 0, 1.0, 0, '', 15),"
                    + " (17, 'hide', 500, 1, 2, 200, 0, 80, 80, 0, 0, 1.0, 0, '', 15)");
            db.execSQL("INSERT INTO elements_filters VALUES (15, 1), (16, 1), (17, 1)");
            // Asset 3 on the button is the chime the tap must play, and asset 21 is the panel's
            // picture.
            db.execSQL("INSERT INTO elements_assets VALUES (15, 3, 0, ''), (16, 21, 0, '')");
            db.execSQL("INSERT INTO basic_interactions VALUES (2, 17, 1, 0, 0, 0, 'hide sibling')");
        });
        List<MediaPlayer> players = new ArrayList<>();
        // Records each MediaPlayer created from here on, so the last entry after a tap is the
        // player that tap made; get(size - 1) throws if the tap made none.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        View panel = Screen.element(reader, 16);
        // The panel stays hidden until its button is tapped.
        assertEquals(View.INVISIBLE, panel.getVisibility());

        Screen.tap(Screen.element(reader, 15));
        assertEquals(View.VISIBLE, panel.getVisibility());
        MediaPlayer sound = players.get(players.size() - 1);
        assertEquals(AppHost.bookAudio(3), shadowOf(sound).getDataSource());
        assertTrue(sound.isPlaying());

        Screen.tap(Screen.element(reader, 17));
        assertEquals(View.INVISIBLE, panel.getVisibility());
        // END is the state after release(), so the hide link must release the chime's player, not
        // just pause it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).getState());
    }

    @Test
    public void aShowImageLinkOpensThePictureFullScreenWithItsSoundAndCloseDismissesIt() throws Exception {
        reader = AppHost.openReader(db -> {
            db.execSQL("INSERT INTO elements VALUES (15, 'show', 500, 1, 2, 600, 40, 160, 80, 0, 0, 1.0, 0, 'show_image', 0)");
            db.execSQL("INSERT INTO elements_filters VALUES (15, 1)");
            db.execSQL("INSERT INTO elements_assets VALUES (15, 21, 0, ''), (15, 3, 1, '')");
        });
        // The same shared player that word narration uses also plays the picture's sound, so both
        // actions below go through one player.
        MediaPlayer player = AudioPlayer.getSharedForegroundPlayer();
        // As a device's player, it throws on a call its state does not allow.
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // The word "Page" (its box: book/sample.sql) plays to its end first.
        View text = Screen.find(reader.findViewById(R.id.pager), AudioTextView.class, "Page one").get(0);
        int[] at = new int[2];
        text.getLocationInWindow(at);
        // A stroke that starts and ends at one point is a tap; the offsets (36, 30) from the
        // text's corner fall in the box of "Page".
        Screen.stroke(text, at[0] + 36, at[1] + 30, at[0] + 36, at[1] + 30);
        // After 1.5 s "Page" has finished, which leaves the player in its completed state; under
        // EMULATE, the show-image tap fails if it makes a call that state does not allow.
        Screen.idle(reader, 1500);

        Screen.tap(Screen.element(reader, 15));
        // The most recently shown dialog, which is the one the link opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ImageView picture = dialog.findViewById(R.id.imgDisplay);
        assertEquals(View.VISIBLE, picture.getVisibility());
        // Bitmap.sameAs also compares configs, so the file is decoded as RGB_565 to match the
        // displayed bitmap before the pixels are compared.
        assertTrue(picture("page2", Bitmap.Config.RGB_565).sameAs(((BitmapDrawable) picture.getDrawable()).getBitmap()));
        assertEquals(AppHost.bookAudio(3), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());

        dialog.findViewById(R.id.btnClose).performClick();
        assertFalse(dialog.isShowing());
        // Closing the dialog both dismisses it and stops the sound on the shared player.
        assertFalse(player.isPlaying());
    }

    @Test
    public void aSwitchLanguageLinkAndALanguageButtonSwitchTheLanguage() throws Exception {
        // a second language, Maori, showing the pictures and a button (16) back to language 0;
        // the English page 1 has a link (15) to Maori
        reader = AppHost.openReader(db -> {
            db.execSQL("INSERT INTO filters VALUES (2, 'Maori', 'Te Reo Maori', 1, 2)");
            // Every page is also placed in language 2, so the pager keeps the same pages after the
            // switch.
            db.execSQL("INSERT INTO pages_filters SELECT id, 2 FROM pages");
            // Only type 1 elements, the pictures, join language 2; the text does not, which is why
            // "Page one" is missing in Maori.
            db.execSQL("INSERT INTO elements_filters SELECT id, 2 FROM elements WHERE type = 1");
            db.execSQL("INSERT INTO elements VALUES (15, 'toMaori', 500, 1, 2, 600, 40, 160, 80, 0, 0, 1.0, 0, 'switch_language:Maori', 0),"
                    + " (16, 'language', 5001, 1, 2, 600, 40, 160, 80, 0, 0, 1.0, 0, '', 0)");
            // Link 15 exists only in language 1 and button 16 only in language 2, so each can be
            // found only while its own language is shown.
            db.execSQL("INSERT INTO elements_filters VALUES (15, 1), (16, 2)");
            // The command '0' is the language the button goes back to.
            db.execSQL("INSERT INTO basic_interactions VALUES (2, 16, 1, 0, 0, 0, '0')");
        });
        View pager = reader.findViewById(R.id.pager);
        Screen.tap(Screen.element(reader, 15));
        // Idling lets the pager rebuild its pages in the new language before they are searched.
        Screen.idle(reader, 500);
        assertEquals("Maori", language());
        assertEquals(0, Screen.find(pager, TextView.class, "Page one").size());

        Screen.tap(Screen.element(reader, 16));
        Screen.idle(reader, 500);
        assertEquals("English", language());
        assertEquals(1, Screen.find(pager, TextView.class, "Page one").size());
    }

    private String language() {
        // Returns "" when the key is unset, so the "English" check shows that the button wrote the
        // name back.
        return PreferenceManager.getDefaultSharedPreferences(reader).getString("Main.CurrentLanguage", "");
    }

    private static Bitmap picture(String name, Bitmap.Config config) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = config;
        // The path is relative to the working directory; decodeFile returns null for a missing
        // file, and callers then fail with a NullPointerException.
        return BitmapFactory.decodeFile("book/media/" + name + ".png", options);
    }

    private static int colour(String picture) {
        // The colour of the file's pixel at (32, 24), compared with the centre of a drawn view.
        return picture(picture, Bitmap.Config.ARGB_8888).getPixel(32, 24);
    }

    private static int middle(View view) {
        // Integer division picks the centre pixel, rounding down on odd sizes.
        return Screen.picture(view).getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }
}
