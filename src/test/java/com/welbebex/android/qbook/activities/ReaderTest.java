/*
 * Robolectric tests that drive the reader activity AppHost opens on a landscape 1024 x 768 dp
 * screen: they swipe its ViewPager page by page, swap in book settings by reflection, and pause
 * and resume it through the instrumentation. Each test opens its own reader and sends gestures
 * through Screen.stroke or Screen.tap. It then gives the main looper time with Screen.idle or
 * AppHost.settle before it checks views and media players. The store-page test replaces the
 * application's static config manager before it calls openReader, so the replacement is already in
 * place when the reader is created.
 */
package com.welbebex.android.qbook.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.support.v4.view.ViewPager;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.kiwadigital.android.qbook.R;
import com.welbebex.android.qbook.AppHost;
import com.welbebex.android.qbook.ConfigManager;
import com.welbebex.android.qbook.QBookApplication;
import com.welbebex.android.qbook.BLD0001.MainActivity;
import com.welbebex.android.qbook.Screen;
import com.welbebex.android.qbook.views.AudioPlayer;
import com.welbebex.android.qbook.views.AudioTextView;
import com.welbebex.android.qbook.views.AudioView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Reading the sample book: turning its pages, leaving the reader and coming back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class ReaderTest {

    /** The view of the reader's window whose text starts with the given one. */
    private static AudioTextView text(MainActivity reader, String start) {
        // Searches the whole decor view and takes the first match, so the start given must tell
        // the wanted text apart from every other text in the window.
        return Screen.find(reader.getWindow().getDecorView(), AudioTextView.class, start).get(0);
    }

    @Test
    public void aSwipeToTheLeftShowsPageTwoWithItsText() throws Exception {
        MainActivity reader = AppHost.openReader();
        View pager = reader.findViewById(R.id.pager);

        // Five points run from x 900 to 100 at y 300, each 200 pixels left of the one before; this
        // leftward drag moves the pager forward one page.
        Screen.stroke(pager, 900, 300, 700, 300, 500, 300, 300, 300, 100, 300);
        // One second of looper time lets the page scroll settle before the pager's item is read.
        Screen.idle(reader, 1000);

        // Items count from 0, so 1 is the book's second page.
        assertEquals(1, ((ViewPager) pager).getCurrentItem());
        int[] at = new int[2];
        text(reader, "Page two. A dog ran by.").getLocationInWindow(at);
        // The text element sits at x 40 on its page, so a left edge of 40 in the window means page
        // two has scrolled fully into place and is not caught mid-scroll.
        assertEquals(40, at[0]);
    }

    @Test
    public void aBookWithAStorePageEndsOnItsStoreButtons() throws Exception {
        // The book's settings with a store page: HasPlayStorePage true.
        Context app = AppHost.app();
        // Uses the app's own assets, metrics and configuration, answers "true" for
        // HasPlayStorePage and passes every other string id to the real resources.
        Resources settings = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(), app.getResources().getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.HasPlayStorePage ? "true" : super.getString(id);
            }
        };
        // Reflection reaches the Context constructor and the static mConfigManager field, and
        // setAccessible lets the test use them whatever their declared access.
        Constructor<ConfigManager> create = ConfigManager.class.getDeclaredConstructor(Context.class);
        create.setAccessible(true);
        Field manager = QBookApplication.class.getDeclaredField("mConfigManager");
        manager.setAccessible(true);
        // The null target works because the field is static; the new manager gets a ContextWrapper
        // whose getResources returns the altered settings, so it reads the store page as turned
        // on.
        manager.set(null, create.newInstance(new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return settings;
            }
        }));
        MainActivity reader = AppHost.openReader();
        ViewPager pager = reader.findViewById(R.id.pager);

        // Three leftward swipes from the first page, each given a second to settle, land on item
        // 3, the page after the book's three story pages.
        for (int page = 1; page <= 3; page++) {
            Screen.stroke(pager, 900, 300, 700, 300, 500, 300, 300, 300, 100, 300);
            Screen.idle(reader, 1000);
        }

        assertEquals(3, pager.getCurrentItem());
        // isShown needs the button and every ancestor to be visible and attached, so the store
        // page must really be on screen.
        assertTrue(reader.findViewById(R.id.btnPlayStore).isShown());
    }

    @Test
    public void pausingStopsReadToMeAndThePageSoundsAndResumingRebuildsThePage() throws Exception {
        // Page 1 gets a link zone that starts read-to-me, its last word lasts a minute and so does
        // every sound.
        MainActivity reader = AppHost.openReader(db -> {
            db.execSQL("UPDATE text_timings SET duration = 60 WHERE id = 5");
            // Element 15 is linked to filter 1, the default English filter, so the English page
            // loads it.
            db.execSQL("INSERT INTO elements VALUES (15, 'play', 500, 1, 2, 240, 40, 160, 80, 0, 0, 1.0, 0, 'autoplay', 0)");
            db.execSQL("INSERT INTO elements_filters VALUES (15, 1)");
        });
        // Every data source reports 60000 ms, so no player reaches its end during the test, and
        // isPlaying changes only through start, pause and stop.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Records each MediaPlayer created from here on, so the sound started by the AudioView tap
        // can be picked out later.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        View window = reader.getWindow().getDecorView();
        // Tapping element 15 starts read-to-me, and 1.5 s of looper time lets the narration begin.
        Screen.tap(Screen.element(reader, 15));
        Screen.idle(reader, 1500);
        Screen.tap(Screen.find(window, AudioView.class).get(0));
        // Narration runs on AudioPlayer's shared foreground player; the player created last is
        // taken to be the AudioView's sound.
        MediaPlayer narration = AudioPlayer.getSharedForegroundPlayer(), sound = players.get(players.size() - 1);
        assertTrue(narration.isPlaying() && sound.isPlaying());
        // Kept so the test can check, after resuming, that the page's views were built anew and
        // not reused.
        AudioTextView shown = text(reader, "Page one");

        // The user switches to another app and back.
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        // Pause and then stop, the order Android uses when another app comes to the front; both
        // players must be silent after the stop.
        host.callActivityOnPause(reader);
        host.callActivityOnStop(reader);
        assertFalse(narration.isPlaying() || sound.isPlaying());
        // Restart, start and resume is the order for coming back, and settle then lets any posted
        // work run.
        host.callActivityOnRestart(reader);
        host.callActivityOnStart(reader);
        host.callActivityOnResume(reader);
        AppHost.settle();

        // Read-to-me does not start again by itself on return.
        assertFalse(narration.isPlaying());
        // A different view with the same text shows that the page was rebuilt, and the next check
        // confirms that the new view is displayed.
        assertNotSame(shown, text(reader, "Page one"));
        assertTrue(text(reader, "Page one").isShown());
    }
}
