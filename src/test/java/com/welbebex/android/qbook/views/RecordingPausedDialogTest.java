/*
 * Drives the recording screen through its paused dialog: with microphone permission granted, it
 * opens the reader, taps the drawer's RECORDING entry and follows to the RecordActivity that
 * opens. Each step presses the stop button, taps one dialog button and checks the recorder the
 * screen then holds. Resume, restart and finish share one activity, so finish, which ends it, must
 * come last.
 */
package com.welbebex.android.qbook.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.media.MediaRecorder;
import android.view.View;

import com.kiwadigital.android.qbook.R;
import com.welbebex.android.qbook.AppHost;
import com.welbebex.android.qbook.Screen;
import com.welbebex.android.qbook.BLD0001.MainActivity;
import com.welbebex.android.qbook.activities.RecordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class RecordingPausedDialogTest {

    /**
     * Set once by the test method and read by both helpers, so they must run after it is assigned.
     */
    private RecordActivity recording;

    @Test
    public void thePausedRecordingIsResumedRestartedOrFinishedFromTheDialog() throws Exception {
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity reader = AppHost.openReader();
        // the drawer's RECORDING button; the recording starts after the countdown
        Screen.tapMenu(reader, "RECORDING");
        recording = AppHost.followToNextActivity(reader);

        pauseAndTap(R.id.btnResume);
        // Resume leaves the recorder writing a file ending in _1_2, not the first one; restart
        // below brings the name back to _1_1.
        assertTrue(recorder().getOutputPath().endsWith("recording_English_1_2.mp4"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder().getState());

        pauseAndTap(R.id.btnRestart);
        assertTrue(recorder().getOutputPath().endsWith("recording_English_1_1.mp4"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder().getState());

        pauseAndTap(R.id.btnFinish);
        // Finishing may happen only after posted work runs, so this idles up to 20 times 100 ms,
        // about 2 s, stopping as soon as the activity is finishing.
        for (int i = 0; i < 20 && !recording.isFinishing(); i++)
            Screen.idle(recording, 100);
        assertTrue(recording.isFinishing());
    }

    /** The stop button pauses the recording; then a button of the dialog it shows. */
    private void pauseAndTap(int buttonId) throws Exception {
        recording.findViewById(R.id.stopBtn).performClick();
        Dialog paused = ShadowDialog.getLatestDialog();
        paused.findViewById(buttonId).performClick();
        assertFalse(paused.isShowing());
        // Lets work posted by the button run before the recorder's state is checked.
        Screen.idle(recording, 100);
    }

    private ShadowMediaRecorder recorder() throws Exception {
        // Takes the first AudioRecorderView in the window, so at least one must be showing; the
        // field is read on every call, so a recorder replaced after a pause is the one checked.
        View recorderView = Screen.find(recording.getWindow().getDecorView(), AudioRecorderView.class).get(0);
        Field field = AudioRecorderView.class.getDeclaredField("recorder");
        field.setAccessible(true);
        return shadowOf((MediaRecorder) field.get(recorderView));
    }
}
