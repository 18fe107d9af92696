/*
 * Checks that the app's content provider serves a blob from the assets table of a book database
 * file named by the URI path. It also checks that the provider refuses both an id with no row and
 * an id that steps out with "../".
 */
package com.welbebex.android.qbook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ContentResolver;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class AudioProviderTest {

    @Test
    public void servesAnAssetOfTheBookAndRefusesUnknownOrEscapingIds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File book = new File(app.getExternalFilesDir(null), "BLD0001");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(book, null);
        db.execSQL("CREATE TABLE assets (id INTEGER, content BLOB)");
        db.execSQL("INSERT INTO assets VALUES (?, ?)", new Object[]{7, new byte[]{1, 2, 3}});
        db.close();

        // A file outside the book, in the app's data directory beside the cache directory, for the
        // "../x" id to aim at.
        java.nio.file.Files.write(new File(app.getCacheDir().getParentFile(), "x.mp4").toPath(), new byte[]{9});

        ContentResolver resolver = app.getContentResolver();
        // The package name is the authority and the book's absolute path is the URI path; only the
        // id query varies between requests.
        String base = "content://" + app.getPackageName() + book.getAbsolutePath() + "?id=";
        try (InputStream in = resolver.openInputStream(Uri.parse(base + "7"))) {
            assertArrayEquals(new byte[]{1, 2, 3}, in.readAllBytes());
        }
        // Each id must throw FileNotFoundException; reaching fail means the provider served it.
        for (String id : new String[]{"8", "../x"}) {
            try {
                resolver.openInputStream(Uri.parse(base + id)).close();
                fail("served id " + id);
            } catch (FileNotFoundException expected) {
            }
        }
    }
}
