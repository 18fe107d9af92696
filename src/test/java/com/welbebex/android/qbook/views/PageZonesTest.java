/*
 * Robolectric tests of page 1's sound zone and link zone and of elements added to that page,
 * driven by taps and checked through the media players, the pager, the page's scroll and the
 * started activities. Each test opens the reader with AppHost, optionally changing the book's
 * tables first through SQL. Media info providers and create listeners are installed before the
 * tap, so the players the tap creates can be picked out afterwards. Timed work, such as page turns
 * and rebuilds, runs under Screen.idle or AppHost.settle before the assertions.
 */
package com.welbebex.android.qbook.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.kiwadigital.android.qbook.R;
import com.welbebex.android.qbook.BLD0001.MainActivity;
import com.welbebex.android.qbook.AppHost;
import com.welbebex.android.qbook.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * The sound zone and the link zone of the sample book's page 1, and a caption panel added to it,
 * tapped on the page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class PageZonesTest {

    @Test
    public void aTapOnTheSoundZonePlaysItsSoundAndASecondTapOrLeavingThePageStopsIt() throws Exception {
        MainActivity reader = AppHost.openReader();
        // The zone's sound is the chime, asset 3, as AudioProvider serves it; made long here, so
        // that only a tap or leaving the page ends it.
        DataSource chime = AppHost.bookAudio(3);
        ShadowMediaPlayer.setMediaInfoProvider(
                source -> source.equals(chime) ? new ShadowMediaPlayer.MediaInfo(60000, 0) : null);
        final List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        View soundZone = Screen.find(reader.getWindow().getDecorView(), AudioView.class).get(0);

        Screen.tap(soundZone);
        // The last player created is the one this tap made.
        MediaPlayer first = players.get(players.size() - 1);
        assertTrue(first.isPlaying());
        Screen.tap(soundZone);
        // The second tap releases the player, and END is the state after release().
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());

        // The first player is released, so this tap must create a second one.
        Screen.tap(soundZone);
        MediaPlayer second = players.get(players.size() - 1);
        assertTrue(second.isPlaying());
        ((ViewPager) reader.findViewById(R.id.pager)).setCurrentItem(2);
        Screen.idle(reader, 500);
        // Leaving the page must release the second player as well.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
    }

    @Test
    public void aTapOnTheSoundZonePlaysOneSoundOnceTheReaderIsBackInFront() throws Exception {
        MainActivity reader = AppHost.openReader();
        // The user leaves the reader and comes back: the page is built anew.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(reader);
        // Pausing and resuming rebuilds the page, and settle lets that rebuild finish.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(reader);
        AppHost.settle();
        DataSource chime = AppHost.bookAudio(3);
        ShadowMediaPlayer.setMediaInfoProvider(
                source -> source.equals(chime) ? new ShadowMediaPlayer.MediaInfo(60000, 0) : null);
        final List<MediaPlayer> players = new ArrayList<>();
        // Installed after the rebuild, so the list holds only players created by the tap below.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        Screen.tap(Screen.find(reader.getWindow().getDecorView(), AudioView.class).get(0));
        // Exactly one of those players must be playing; two playing chimes would make the count 2.
        assertEquals(1, players.stream().filter(MediaPlayer::isPlaying).count());
    }

    @Test
    public void aTapOnALinkZoneWithAPageCommandTurnsToThatPage() throws Exception {
        // Page 2, pager position 1: a link to page 3, the last, would land there even one page off.
        MainActivity reader = AppHost.openReader(db -> db.execSQL("UPDATE basic_interactions SET command = ? WHERE element_id = 14", new Object[]{"2"}));
        Screen.tap(Screen.find(reader.getWindow().getDecorView(), ClickableLinkView.class).get(0));

        // The pager is zero-based: position 1 shows page 2, the page the command "2" names.
        assertEquals(1, ((ViewPager) reader.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void aHideSiblingLinkClosesTheCaptionPanelAndItsImageTurnsNormal() throws Exception {
        // Caption button 15 (normal image: picture 1, selected: picture 2) with a picture and a
        // "hide sibling" link in its panel.
        MainActivity reader = AppHost.openReader(db -> {
            // The placeholders are bound in order, 15, 16, 15, 17, 15: elements 16 and 17 get 15
            // in their last column, which puts them in caption 15's panel.
            db.execSQL("INSERT INTO elements VALUES (?, 'caption', 502, 1, 3, 600, 100, 100, 100, 0, 0, 1.0, 0, '', 0), "
                    + "(?, 'panelpic', 1, 1, 3, 110, 0, 200, 100, 0, 0, 1.0, 0, '', ?), "
                    + "(?, 'close', 500, 1, 4, 0, 110, 100, 40, 0, 0, 1.0, 0, '', ?)", new Object[]{15, 16, 15, 17, 15});
            db.execSQL("INSERT INTO elements_filters VALUES (?, 1), (?, 1), (?, 1)", new Object[]{15, 16, 17});
            // Element 15 gets asset 11 as its normal image (order 0) and asset 21 as its selected
            // image (order 1); element 16 shows asset 31.
            db.execSQL("INSERT INTO elements_assets VALUES (?, ?, 0, 'normal'), (?, ?, 1, 'selected'), (?, ?, 0, '')",
                    new Object[]{15, 11, 15, 21, 16, 31});
            db.execSQL("INSERT INTO basic_interactions VALUES (2, ?, 1, 0, 0, 0, ?)", new Object[]{17, "hide sibling"});
        });
        View caption = Screen.element(reader, 15), panelPicture = Screen.element(reader, 16);
        // The test uses the first ImageAssetView that has a selected bitmap loaded; get() throws
        // if there is none.
        ImageAssetView image = Screen.find(reader.findViewById(R.id.pager), ImageAssetView.class).stream()
                .filter(v -> v.backgroundBitmapOn != null).findFirst().get();

        Screen.tap(caption);
        assertEquals(View.VISIBLE, panelPicture.getVisibility());
        Screen.tap(Screen.element(reader, 17));
        assertEquals(View.INVISIBLE, panelPicture.getVisibility());
        // assertSame checks identity: after the hide, the background must be the very bitmap held
        // in backgroundBitmapOff.
        assertSame(image.backgroundBitmapOff, ((BitmapDrawable) image.getBackground()).getBitmap());
        // A tap after the hide must open the panel again and show the selected image.
        Screen.tap(caption);
        assertEquals(View.VISIBLE, panelPicture.getVisibility());
        assertSame(image.backgroundBitmapOn, ((BitmapDrawable) image.getBackground()).getBitmap());
    }

    @Test
    public void onAPageTallerThanTheScreenAViewportLinkScrollsToItsViewport() throws Exception {
        // Page 1 and its picture twice the screen's height, with a viewport at y 700 and a link
        // (type 400) to it.
        MainActivity reader = AppHost.openReader(db -> {
            db.execSQL("UPDATE pages SET height = 1536 WHERE id = 1");
            // Both heights are 1536, twice the screen's 768.
            db.execSQL("UPDATE elements SET height = 1536 WHERE id = 11");
            // The viewport named 'lower' starts at y 700; because 700 + 768 = 1468 fits within
            // 1536, the scroll to it needs no clamping.
            db.execSQL("INSERT INTO viewports VALUES (1, 1, 'lower', 0, 700, 1024, 768)");
            db.execSQL("INSERT INTO elements VALUES (15, 'down', 400, 1, 2, 864, 600, 120, 80, 0, 0, 1.0, 0, '', 0)");
            db.execSQL("INSERT INTO elements_filters VALUES (15, 1)");
            // The trigger refers to the viewport by its name, 'lower'.
            db.execSQL("INSERT INTO event_trigger_options VALUES (1, 15, 0, 0, 'lower', '')");
        });
        View down = Screen.element(reader, 15);
        // The element's grandparent is the page view that scrolls.
        View page = (View) down.getParent().getParent();
        assertEquals(0, page.getScrollY());

        Screen.tap(down);

        // The page must scroll by exactly the viewport's y of 700.
        assertEquals(700, page.getScrollY());
    }

    @Test
    public void aTapOnALinkZoneWithAURLCommandOpensItInTheBrowser() throws Exception {
        MainActivity reader = AppHost.openReader(db -> {
            db.execSQL("INSERT INTO elements VALUES (15, 'web', 500, 1, 2, 240, 40, 160, 80, 0, 0, 1.0, 0, '', 0)");
            db.execSQL("INSERT INTO elements_filters VALUES (15, 1)");
            db.execSQL("INSERT INTO basic_interactions VALUES (2, 15, 1, 0, 0, 0, 'https://example.org/books')");
        });

        Screen.tap(Screen.element(reader, 15));

        // Returns null if the tap started no activity, and the next line then fails.
        Intent started = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The intent's data must be the URI parsed from the interaction's command.
        assertEquals(Uri.parse("https://example.org/books"), started.getData());
    }
}
