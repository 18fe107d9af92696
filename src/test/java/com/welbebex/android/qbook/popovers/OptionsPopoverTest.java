/*
 * Robolectric tests of the options popover that the drawer's INFO entry opens: deleting the user's
 * recordings behind a confirmation dialog, and the feedback mail. openOptions finds the popover in
 * the window after the tap. resetMyNarration clicks the reset button and then the dialog's
 * negative button, idling the looper after each click so the dialog exists before its button is
 * pressed. The reset test flips protect-my-narration on and then off, and checks the same
 * recording file after each reset.
 */
package com.welbebex.android.qbook.popovers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;

import com.kiwadigital.android.qbook.R;
import com.welbebex.android.qbook.BLD0001.MainActivity;
import com.welbebex.android.qbook.AppHost;
import com.welbebex.android.qbook.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class OptionsPopoverTest {

    private MainActivity reader;

    @Test
    public void resetMyNarrationDeletesTheRecordingsButNotWhileProtectMyNarrationIsOn() throws Exception {
        reader = AppHost.openReader();
        // The folder where recordings are kept; one file under the page-1 English name is enough
        // to see whether a reset deletes it.
        File recordings = new File(Environment.getExternalStorageDirectory(), "Android/data/" + reader.getPackageName());
        recordings.mkdirs();
        File recording = Files.write(new File(recordings, "recording_English_1.mp4").toPath(), new byte[] { 1 }).toFile();

        OptionsPopover options = openOptions();

        // The first click turns protection on, so the reset must keep the file and show the
        // can-not-reset dialog.
        options.findViewById(R.id.protectMyNarrationSwitch).performClick();
        resetMyNarration(options);
        assertTrue(recording.exists());
        assertEquals(reader.getString(R.string.can_not_reset_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // The second click turns protection off again, and the same reset now deletes the file.
        options.findViewById(R.id.protectMyNarrationSwitch).performClick();
        resetMyNarration(options);
        assertFalse(recording.exists());
    }

    @Test
    public void feedbackStartsAMailToSupportWithTheSubjectAndBodyFilled() throws Exception {
        reader = AppHost.openReader();
        openOptions().findViewById(R.id.feedbackBtn).performClick();

        // The feedback button starts an ACTION_SEND intent addressed to the support mailbox.
        Intent mail = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"support@vendor.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Feedback: QBook", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body starts with the package name, then version 1.0 and then the Android version,
        // each on its own line.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith(
                "Application: " + reader.getPackageName() + "\nVersion: 1.0\nAndroid Version: "));
    }

    /** The drawer's INFO button opens the options. */
    private OptionsPopover openOptions() throws Exception {
        Screen.tapMenu(reader, "INFO");
        return Screen.find(reader.getWindow().getDecorView(), OptionsPopover.class).get(0);
    }

    /** "Reset my narration", then "Reset" in the confirmation. */
    private void resetMyNarration(OptionsPopover options) throws Exception {
        options.findViewById(R.id.resetMyNarrationBtn).performClick();
        Screen.idle(reader, 100);
        // The confirming Reset is the dialog's negative button, so BUTTON_NEGATIVE is the one
        // pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Screen.idle(reader, 100);
    }
}
