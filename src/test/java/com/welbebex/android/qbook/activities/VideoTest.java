/*
 * Robolectric tests of video playback, judged against files in the expansion file. Each test adds
 * rows to the sample book's database through openReader's callback: assets, an element, its filter
 * link, its asset links and sometimes a text timing command. It then reads the VideoView or
 * VideoPlayer that results through Robolectric shadows. Files are expected either as paths under
 * Helpers.getSaveFilePath or as URIs of the package's zipprovider content provider. Taps and
 * strokes go through Screen, and the looper is idled when a change needs time to finish.
 */
package com.welbebex.android.qbook.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.VideoView;

import com.google.android.vending.expansion.downloader.Helpers;
import com.kiwadigital.android.qbook.R;
import com.welbebex.android.qbook.AppHost;
import com.welbebex.android.qbook.BLD0001.MainActivity;
import com.welbebex.android.qbook.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashSet;
import java.util.Set;

/**
 * Videos of the expansion file: the sign-language video in the video player, an inline video and
 * a page's float video with its clips.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class VideoTest {

    private MainActivity reader;

    @Test
    public void theLanguageButtonOfAOneLanguageBookPlaysTheSignVideoAndBackShowsTheNextPage() throws Exception {
        reader = AppHost.openReader(db -> {
            db.execSQL("INSERT INTO elements VALUES (15, 'language', 5001, 1, 2, 600, 40, 160, 80, 0, 0, 1.0, 0, '', 0)");
            db.execSQL("INSERT INTO elements_filters VALUES (15, 1)");
        });
        // Taps the first Button inside the pager, which is the language element added above.
        Screen.tap(Screen.find(reader.findViewById(R.id.pager), Button.class).get(0));

        // Brings up the VideoPlayer activity that the tap started.
        VideoPlayer player = AppHost.followToNextActivity(reader);
        VideoView video = player.findViewById(R.id.myvideoview);
        // The sign-language file MOE0001_sign.m4v is played from the expansion file's save folder.
        assertEquals(Helpers.getSaveFilePath(player) + "/MOE0001_sign.m4v", shadowOf(video).getVideoPath());
        // Back leaves the player, and a second of looper time lets the reader move on before the
        // page number is read.
        player.onBackPressed();
        Screen.idle(reader, 1000);
        // The reader started on page 1, so 2 is the next page.
        assertEquals(2, reader.getCurrentPageNumber());
    }

    @Test
    public void inlineVideosGetTheirFilesInTheExpansionFile() throws Exception {
        // two on one page, built by one loading thread
        reader = AppHost.openReader(db -> {
            // Two video assets, 40 and 41, each linked through elements_assets to its own element
            // on page 1.
            db.execSQL("INSERT INTO assets (id, identifier, type, filename) VALUES (40, 'film', 'video/mp4', 'film.m4v'),"
                    + " (41, 'film2', 'video/mp4', 'film2.m4v')");
            db.execSQL("INSERT INTO elements VALUES (15, 'film', 200, 1, 2, 600, 40, 320, 240, 0, 0, 1.0, 0, '', 0),"
                    + " (16, 'film2', 200, 1, 2, 600, 300, 320, 240, 0, 0, 1.0, 0, '', 0)");
            db.execSQL("INSERT INTO elements_filters VALUES (15, 1), (16, 1)");
            db.execSQL("INSERT INTO elements_assets VALUES (15, 40, 0, ''), (16, 41, 0, '')");
        });
        // Inline videos get content URIs under the package's zipprovider followed by the file
        // name.
        String provider = "content://" + reader.getPackageName() + ".zipprovider/";
        Set<String> shown = new HashSet<>();
        // Each VideoView's URI goes into a set, so the check holds in whatever order the loading
        // thread added the views.
        for (VideoView video : Screen.find(reader.findViewById(R.id.pager), VideoView.class))
            shown.add(shadowOf(video).getVideoURIString());
        // Set equality also proves there are exactly two distinct URIs, one for each element.
        assertEquals(Set.of(provider + "film.m4v", provider + "film2.m4v"), shown);
    }

    @Test
    public void aPagesFloatVideoIsCuedAndAWordsPlayCommandPlaysItsClip() throws Exception {
        // float video 15: its main video and a clip, which the word "cat" plays
        reader = AppHost.openReader(db -> {
            db.execSQL("INSERT INTO assets (id, identifier, type, filename) VALUES (40, 'main', 'video/mp4', 'main.m4v'),"
                    + " (41, 'clip', 'video/mp4', 'clip.m4v')");
            db.execSQL("INSERT INTO elements VALUES (15, 'float', 33, 1, 2, 600, 40, 320, 240, 0, 0, 1.0, 0, '', 0)");
            db.execSQL("INSERT INTO elements_filters VALUES (15, 1)");
            db.execSQL("INSERT INTO elements_assets VALUES (15, 40, 0, 'main_video'), (15, 41, 1, 'cat')");
            db.execSQL("UPDATE text_timings SET command = 'play;1;cat' WHERE id = 4");
        });
        VideoView video = Screen.find(reader.findViewById(R.id.pager), VideoView.class).get(0);
        String folder = Helpers.getSaveFilePath(reader) + "/";
        // Before any word is touched, the float video is cued with its main_video asset as a file
        // path in the save folder.
        assertEquals(folder + "main.m4v", shadowOf(video).getVideoPath());

        // the word "cat": its box at 292, 610, 54 x 40 on the page, which fills the window
        Screen.stroke(video, 319, 630, 319, 630);
        // The same VideoView now points at the clip tagged cat.
        assertEquals(folder + "clip.m4v", shadowOf(video).getVideoPath());
    }

    @Test
    public void aFloatVideosMinimiseButtonFoldsItIntoItsCornerAndPausesIt() throws Exception {
        // float video 15 (type 201) at 600, 40, 320 x 240, its minimise button at its top right
        reader = AppHost.openReader(db -> {
            db.execSQL("INSERT INTO assets (id, identifier, type, filename) VALUES (40, 'main', 'video/mp4', 'main.m4v')");
            db.execSQL("INSERT INTO elements VALUES (15, 'float', 201, 1, 2, 600, 40, 320, 240, 0, 0, 1.0, 0, 'min_button;top;right', 0)");
            db.execSQL("INSERT INTO elements_filters VALUES (15, 1)");
            db.execSQL("INSERT INTO elements_assets VALUES (15, 40, 0, 'main_video')");
        });
        VideoView video = Screen.find(reader.findViewById(R.id.pager), VideoView.class).get(0);
        // Started by hand so the pause after minimising can be seen.
        video.start();

        Screen.tap(Screen.find(reader.findViewById(R.id.pager), Button.class).get(0));
        // Half a second lets the fold finish before sizes are read.
        Screen.idle(reader, 500);
        // Folded into its top right corner, the view has zero width and its left edge at 600 + 320
        // = 920, the right edge of its box.
        assertEquals(0, video.getWidth());
        assertEquals(920, video.getLeft());
        assertFalse(video.isPlaying());
    }
}
