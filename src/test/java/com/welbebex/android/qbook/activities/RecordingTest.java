/*
 * Robolectric tests of the recording flow, with AppHost.Microphone installed as a shadow: the
 * drawer's RECORDING entry starts RecordActivity, and the result is kept in the app's folder on
 * external storage as recording_English_<page>.mp4. Each test opens the reader itself, grants
 * RECORD_AUDIO where it records, and moves time on with ShadowLooper so the countdown and the
 * recording limit pass without real waiting. The last test writes a one-byte file under a
 * recording's name and turns on use-my-narration to see that read-to-me plays that file instead of
 * the book's narration.
 */
package com.welbebex.android.qbook.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.kiwadigital.android.qbook.R;
import com.welbebex.android.qbook.AppHost;
import com.welbebex.android.qbook.BLD0001.MainActivity;
import com.welbebex.android.qbook.Screen;
import com.welbebex.android.qbook.popovers.OptionsPopover;
import com.welbebex.android.qbook.views.AudioPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * The user's own narration: recorded for a page, and read to the user in place of the book's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi", shadows = AppHost.Microphone.class)
public class RecordingTest {

    /**
     * Each test assigns this first; the menu and recordings helpers read it, so they must not run
     * before openReader.
     */
    private MainActivity reader;

    @Test
    public void recordingRecordsThePageAndJoinsItsPartsWhenTheTimeIsUp() throws Exception {
        reader = AppHost.openReader();
        // Granted before the menu tap, so the permission is already there when RecordActivity
        // starts.
        shadowOf(reader.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Screen.tapMenu(reader, "RECORDING");
        RecordActivity recorder = AppHost.followToNextActivity(reader);

        // the 3-2-1 countdown, then the 30 s a recording may last
        ShadowLooper.idleMainLooper(34, TimeUnit.SECONDS);
        AppHost.settle();
        assertTrue(recorder.isFinishing());
        File folder = recordings();
        // The part file with the _1_1 suffix must be gone once its content is joined into the
        // page's single recording_English_1.mp4.
        assertFalse(new File(folder, "recording_English_1_1.mp4").exists());
        // mp4parser reads the joined file; its first track must carry the "soun" handler of an
        // audio track and hold ten samples.
        Track sound = MovieCreator.build(new File(folder, "recording_English_1.mp4").getPath()).getTracks().get(0);
        assertEquals("soun", sound.getHandler());
        assertEquals(10, sound.getSamples().size());
    }

    @Test
    public void leavingDuringTheCountdownRecordsNothing() throws Exception {
        reader = AppHost.openReader();
        shadowOf(reader.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Screen.tapMenu(reader, "RECORDING");
        // Started by hand, as AppHost.followToNextActivity would let the countdown run out.
        Intent next = shadowOf(reader).getNextStartedActivity();
        while (next.getComponent() == null)
            next = shadowOf(reader).getNextStartedActivity();
        // Brought up to resume but not yet made visible, so the countdown has drawn no frame.
        ActivityController<RecordActivity> recorder = Robolectric.buildActivity(RecordActivity.class, next)
                .create().start().postCreate(null).resume();

        // The user leaves before the countdown's first frame; its three seconds run as the window shows.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(recorder.get());
        // The activity is already paused when its window first shows.
        recorder.visible();
        // Four seconds covers the three-second countdown with one second to spare.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertTrue(recorder.get().isFinishing());
        // After the countdown the recorder finishes and has written no part file.
        assertFalse(new File(recordings(), "recording_English_1_1.mp4").exists());
    }

    @Test
    public void withUseMyNarrationOnReadToMePlaysThePagesRecording() throws Exception {
        reader = AppHost.openReader();
        File recording = new File(recordings(), "recording_English_1.mp4");
        // One byte is enough, because the test checks only which file the player was given and not
        // what it contains.
        Files.write(recording.toPath(), new byte[]{1});
        Screen.tapMenu(reader, "INFO");
        // Clicking the switch turns use-my-narration on.
        Screen.find(reader.getWindow().getDecorView(), OptionsPopover.class).get(0)
                .findViewById(R.id.useMyNarrationSwitch).performClick();

        // The first tap, beside the options, closes them; read-to-me starts the page's narration
        // a second after it is turned on.
        Screen.tap(menu("PLAY"));
        Screen.tap(menu("PLAY"));
        // 1300 ms is 300 ms past the one-second delay before read-to-me starts the page's
        // narration.
        Screen.idle(reader, 1300);
        MediaPlayer player = AudioPlayer.getSharedForegroundPlayer();
        // Compares Robolectric's DataSource for the recording's file Uri with the shared player's
        // source, so the page's recording, not the book's audio, must have been set.
        assertEquals(DataSource.toDataSource(reader, Uri.fromFile(recording)), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
    }

    private View menu(String name) {
        // Drawer entries are matched by text that starts with the name followed by a colon, and
        // the first match is used.
        return Screen.find(reader.findViewById(R.id.drawer_menu_list), View.class, name + ":").get(0);
    }

    private File recordings() {
        // Recordings live under Android/data/<package> on external storage; mkdirs makes sure the
        // folder exists before a test writes a file there or checks one.
        File folder = new File(Environment.getExternalStorageDirectory(), "Android/data/" + reader.getPackageName());
        folder.mkdirs();
        return folder;
    }
}
