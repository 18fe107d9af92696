package com.welbebex.android.qbook.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.kiwadigital.android.qbook.R;
import com.welbebex.android.qbook.AppHost;
import com.welbebex.android.qbook.BLD0001.MainActivity;
import com.welbebex.android.qbook.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

/**
 * Read-to-me, and touches on the words of the sample book's page 1, "Page one. The cat sat.":
 * the word boxes (book/sample.sql) lie on the line y 610-650 of the page, "one" at x 130, "The"
 * 220, "cat" 292.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class NarrationTest {

    private MainActivity reader;
    private AudioTextView text;

    @SafeVarargs
    private final void open(Consumer<SQLiteDatabase>... changes) throws Exception {
        reader = AppHost.openReader(changes);
        text = Screen.find(reader.getWindow().getDecorView(), AudioTextView.class, "Page one").get(0);
    }

    /** Window x and y of the point (x, 630) of page 1. */
    private float[] at(float x) {
        int[] page = new int[2];
        ((View) text.getParent()).getLocationInWindow(page);
        return new float[]{page[0] + x, page[1] + 630};
    }

    /** Whether characters start to end of page 1's text have a colour other than its black. */
    private boolean coloured(int start, int end) {
        Spanned shown = (Spanned) text.getText();
        for (ForegroundColorSpan span : shown.getSpans(start, end, ForegroundColorSpan.class))
            if (shown.getSpanStart(span) <= start && shown.getSpanEnd(span) >= end && span.getForegroundColor() != 0xFF000000)
                return true;
        return false;
    }

    @Test
    public void aTapOnAWordPlaysItsOwnSoundAndColoursIt() throws Exception {
        // "cat" gets a sound of its own, asset 6, a copy of the shared word sound lasting 5 s.
        open(db -> db.execSQL("INSERT INTO assets (id, identifier, type, duration, filename, content) "
                + "SELECT 6, 'cat', type, 5, 'cat.wav', content FROM assets WHERE id = 2"),
                db -> db.execSQL("UPDATE sub_texts SET asset_id = 6 WHERE id = 4"));
        float[] cat = at(319);

        Screen.stroke(text, cat[0], cat[1], cat[0], cat[1]);
        Screen.idle(reader, 400);

        MediaPlayer player = AudioPlayer.getSharedForegroundPlayer();
        assertEquals(AppHost.bookAudio(6), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        assertTrue(coloured(14, 17));
        assertFalse(coloured(10, 13));
    }

    @Test
    public void aDoubleTapOnAWordPlaysItsPartsInTurn() throws Exception {
        // "cat" (sub text 4) gets parts: first the whole word, then its letters, each with a
        // sound of its own (assets 7 to 10, copies of the word sound).
        open(db -> db.execSQL("INSERT INTO assets (id, identifier, type, duration, filename, content) "
                + "SELECT 7 + n, 'part' || n, type, 0.2, 'part.wav', content FROM assets, "
                + "(SELECT 0 AS n UNION SELECT 1 UNION SELECT 2 UNION SELECT 3) WHERE id = 2"),
                db -> db.execSQL("INSERT INTO sub_texts VALUES (16, 12, 4, 7, 'cat', 14, 3, 0, 0, 0, 0), "
                        + "(17, 12, 4, 8, 'c', 0, 1, 0, 0, 0, 0), (18, 12, 4, 9, 'a', 1, 1, 0, 0, 0, 0), "
                        + "(19, 12, 4, 10, 't', 2, 1, 0, 0, 0, 0)"));
        List<DataSource> heard = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            if (heard.isEmpty() || !heard.get(heard.size() - 1).equals(source))
                heard.add(source);
            return new ShadowMediaPlayer.MediaInfo(200, 0);
        });
        float[] cat = at(319);

        // The reader tells a double tap by the wall clock; these taps come well within 325 ms.
        Screen.stroke(text, cat[0], cat[1], cat[0], cat[1]);
        Screen.stroke(text, cat[0], cat[1], cat[0], cat[1]);
        Screen.idle(reader, 1500);

        assertEquals(List.of(AppHost.bookAudio(7), AppHost.bookAudio(8), AppHost.bookAudio(9), AppHost.bookAudio(10)), heard);
    }

    @Test
    public void aDragAcrossWordsPlaysThePhraseFromItsFirstWord() throws Exception {
        // Words of a second each ("one" from 1 s to 2 s), the narration (asset 13) 5 s long.
        open(db -> db.execSQL("UPDATE text_timings SET start = start * 10, duration = duration * 10 WHERE element_id = 12"),
                db -> db.execSQL("UPDATE assets SET duration = 5 WHERE id = 13"));
        float[] one = at(157), the = at(247), cat = at(319);

        Screen.stroke(text, one[0], one[1], the[0], the[1], cat[0], cat[1]);

        MediaPlayer player = AudioPlayer.getSharedForegroundPlayer();
        assertEquals(AppHost.bookAudio(13), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        assertTrue(player.getCurrentPosition() >= 1000 && player.getCurrentPosition() < 2000);
    }

    @Test
    public void aTapAwayFromTheWordsStopsTheNarration() throws Exception {
        open();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        float[] cat = at(319);
        Screen.stroke(text, cat[0], cat[1], cat[0], cat[1]);
        Screen.idle(reader, 400);
        MediaPlayer player = AudioPlayer.getSharedForegroundPlayer();
        assertTrue(player.isPlaying());

        // Away from the words, on the picture: at (600, 300) of the page.
        float[] away = at(600);
        Screen.stroke(text, away[0], away[1] - 330, away[0], away[1] - 330);

        assertFalse(player.isPlaying());
        assertFalse(coloured(14, 17));
    }

    @Test
    public void readToMeStartsEachPagesNarrationOnce() throws Exception {
        MainActivity reader = AppHost.openReader();
        DataSource narration2 = AppHost.bookAudio(23);
        int[] starts = {0};
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            starts[0] += source.equals(narration2) ? 1 : 0;
            return new ShadowMediaPlayer.MediaInfo(600, 0);
        });
        reader.findViewById(R.id.Drawer_Hamburger).performClick();
        Screen.idle(reader, 1000);
        Screen.find(reader.findViewById(R.id.drawer_menu_list), View.class, "PLAY:").get(0).performClick();
        // Page 1's narration, the turn, then page 2's narration from about 3.5 s.
        Screen.idle(reader, 4500);
        assertEquals(2, reader.getCurrentPageNumber());
        assertEquals(1, starts[0]);
    }

    /** Page 1 with its words five times as long: 0.5 s each, "one" from 0.5 s to 1 s. */
    private AudioTextView dragOverPageOne() throws Exception {
        MainActivity reader = AppHost.openReader(db -> db.execSQL("UPDATE text_timings SET start = start * 5, duration = duration * 5"));
        AudioTextView text = Screen.find(reader.findViewById(R.id.pager), AudioTextView.class, "Page one").get(0);
        int[] at = new int[2];
        text.getLocationInWindow(at);
        // From "Page" to "sat", 30 px below the text's top (word boxes: book/sample.sql).
        Screen.stroke(text, at[0] + 36, at[1] + 30, at[0] + 290, at[1] + 30, at[0] + 351, at[1] + 30);
        return text;
    }

    private static Set<String> wordsIn(AudioTextView text, String colour) {
        Spanned spanned = (Spanned) text.getText();
        Set<String> words = new TreeSet<>();
        for (ForegroundColorSpan span : spanned.getSpans(0, spanned.length(), ForegroundColorSpan.class))
            if (span.getForegroundColor() == Color.parseColor(colour))
                words.add(spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString().trim());
        return words;
    }

    @Test
    public void draggedWordsEachTurnThePlayingColourForTheirOwnTime() throws Exception {
        AudioTextView text = dragOverPageOne();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(650));
        assertEquals(Set.of("one"), wordsIn(text, "#0055CC"));
    }

    @Test
    public void aTapOffTheWordsClearsAllTheirColours() throws Exception {
        AudioTextView text = dragOverPageOne();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(650));
        int[] at = new int[2];
        text.getLocationInWindow(at);
        Screen.stroke(text, at[0] + 460, at[1] - 300, at[0] + 460, at[1] - 300);
        assertEquals(Set.of(), wordsIn(text, "#0055CC"));
        assertEquals(Set.of(), wordsIn(text, "#CC0000"));
    }
}
