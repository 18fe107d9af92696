package com.welbebex.android.qbook.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.net.Uri;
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
import java.util.Set;
import java.util.TreeSet;

/**
 * Read-to-me and the words of page 1 dragged over to play them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class NarrationTest {

    @Test
    public void readToMeStartsEachPagesNarrationOnce() throws Exception {
        MainActivity reader = AppHost.openReader();
        DataSource narration2 = DataSource.toDataSource(reader,
                Uri.parse("content://" + reader.getPackageName() + reader.getBook().getBookPath() + "?id=23"));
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
