/*
 * Checks the zip content provider in two ways. A video element added to page 1 gets a URI that
 * serves the bytes of its file from the expansion file. The provider's authority and the URIs it
 * builds come from the package name even when no activity is current.
 */
package com.welbebex.android.qbook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.widget.VideoView;

import com.welbebex.android.qbook.BLD0001.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class ZipContentProviderTest {

    @Test
    public void theInlineVideoOfAPageIsServedFromTheExpansionFile() throws Exception {
        // Page 1 gets an inline video (type 200) whose file, clip.m4v, is in the expansion file.
        MainActivity reader = AppHost.openReader(db -> {
            db.execSQL("INSERT INTO elements VALUES (15, 'video1', 200, 1, 2, 600, 200, 320, 240, 0, 0, 1.0, 0, '', 0)");
            db.execSQL("INSERT INTO elements_filters VALUES (15, 1)");
            // The asset row names clip.m4v but sets no content, so its bytes can come only from
            // the expansion file.
            db.execSQL("INSERT INTO assets (id, identifier, type, width, height, duration, filename) "
                    + "VALUES (6, 'clip', 'video/mp4', 320, 240, 1, 'clip.m4v')");
            // Linking element 15 to asset 6 is what gives the video its file.
            db.execSQL("INSERT INTO elements_assets VALUES (15, 6, 0, '')");
        });
        // Any bytes do here; the test only needs them back unchanged.
        byte[] clip = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'};
        AppHost.addToExpansionFile("clip.m4v", clip);
        VideoView video = Screen.find(reader.getWindow().getDecorView(), VideoView.class).get(0);

        // The host's video decoder reads what the video's URI serves.
        Uri source = Uri.parse(shadowOf(video).getVideoURIString());
        try (InputStream in = reader.getContentResolver().openInputStream(source)) {
            assertArrayEquals(clip, in.readAllBytes());
        }
    }

    @Test
    public void theProviderAndItsUrisNameTheAppWithNoActivityInFront() {
        // As with the app in the background, or another app asking.
        QBookApplication.setCurrentActivity(null);
        ZipContentProvider provider = Robolectric.setupContentProvider(ZipContentProvider.class);
        // The expected authority is the package name plus ".zipprovider", and buildUri puts the
        // file name as the whole path.
        String authority = AppHost.app().getPackageName() + ".zipprovider";
        assertEquals(authority, provider.getAuthority());
        assertEquals("content://" + authority + "/clip.m4v", ZipContentProvider.buildUri("clip.m4v").toString());
    }
}
