/*
 * Robolectric tests of the book model, run against a sample book database that SampleBook builds
 * afresh in a temporary folder before each test. A test changes the database with execSQL, which
 * opens its own read-write connection for each statement and then closes it. The book is then
 * opened with Book.openBook for a 1280 x 800 screen, with a bare activity as context. The tests
 * check page order by language, scaling, loaded elements and their timings, fonts written to disk,
 * stored options and narration durations. Elements and viewports load only when a test opens the
 * database read-only and calls loadElements and loadViewPorts.
 */
package com.welbebex.android.qbook.content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.welbebex.android.qbook.SampleBook;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BookTest {

    /**
     * Gives each test a new folder, so database changes and written fonts do not carry over
     * between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File dbFile;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        dbFile = SampleBook.build(new File(tmp.newFolder("book"), "BLD0001"));
        // get() without create(): the activity is only a Context and the owner of the default
        // preferences.
        activity = Robolectric.buildActivity(Activity.class).get();
    }

    private Book openBook() {
        return Book.openBook(dbFile.getPath(), 1280, 800, activity);
    }

    private void execSQL(String sql, Object... args) {
        // NO_LOCALIZED_COLLATORS skips Android's locale metadata setup; the connection is closed
        // after the statement, so a later openBook reads the change.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile.getPath(), null,
                SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        db.execSQL(sql, args);
        db.close();
    }

    /**
     * Collects ids in list order, so assertArrayEquals checks order as well as membership.
     */
    private static int[] ids(List<? extends AbstractQbookObject> objects) {
        int[] ids = new int[objects.size()];
        for (int i = 0; i < ids.length; i++)
            ids[i] = objects.get(i).getId();
        return ids;
    }

    @Test
    public void openBookLoadsThePagesOfTheChosenLanguageInPageOrder() {
        execSQL("INSERT INTO filters VALUES (?, ?, ?, 1, 2)", 2, "Deutsch", "Deutsch");
        // Page 5 is inserted first, but its sort value of 2 against page 4's 1 puts Seite 1 (id 4)
        // before Seite 2 (id 5).
        execSQL("INSERT INTO pages VALUES (?, ?, 1, 1024, 768, ?, ''), (?, ?, 1, 1024, 768, ?, '')",
                5, "Seite 2", 2, 4, "Seite 1", 1);
        execSQL("INSERT INTO pages_filters VALUES (?, 2), (?, 2)", 5, 4);

        Book book = openBook();
        // Here the factor is the height ratio 800 / 768 ≈ 1.042, which is smaller than the width
        // ratio 1280 / 1024 = 1.25.
        assertEquals(800 / 768.0, book.getScaleFactor(), 1e-6);
        assertArrayEquals(new int[] { 1, 2, 3 }, ids(book.getPages()));
        // Page widths come back scaled: 1024 × 1.042 ≈ 1066.7.
        assertEquals(1024 * book.getScaleFactor(), book.getPages().get(0).getWidth(), 1e-9);

        // commit() writes the language at once, so the next openBook sees Deutsch and loads only
        // pages 4 and 5.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("Main.CurrentLanguage", "Deutsch").commit();
        assertArrayEquals(new int[] { 4, 5 }, ids(openBook().getPages()));
    }

    @Test
    public void pageLoadsItsElementsWithAssetsTimingsAndSubTexts() throws Exception {
        execSQL("INSERT INTO viewports VALUES (?, 1, ?, 0, 300, 1024, 468)", 7, "lower");
        Page page = openBook().getPages().get(0);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile.getPath(), null,
                SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        // Elements and viewports load only on request, given an open database and the language
        // name.
        page.loadElements(db, "English", null);
        page.loadViewPorts(db, "English", null);
        db.close();

        List<Element> elements = page.getElements();
        assertEquals(4, elements.size());
        // Element index 2 is the text, type 300, and its x of 40 is multiplied by the page's scale
        // factor.
        Element text = elements.get(2);
        assertEquals(300, text.getType());
        assertEquals(40 * page.getScaleFactor(), text.getX(), 1e-6);
        // The text's first asset holds the words, and its second asset is the audio/mpeg
        // narration.
        assertEquals("Page one. The cat sat.", text.getAssets().get(0).getText());
        assertEquals("audio/mpeg", text.getAssets().get(1).getType());
        // The fourth element's first asset decodes to a bitmap 64 pixels wide.
        assertEquals(64, elements.get(3).getAssets().get(0).getBitmap().getWidth());

        List<String> timed = new ArrayList<String>();
        for (TextTiming timing : text.getTextTimings())
            timed.add(timing.getName() + "@" + timing.getLocation());
        List<String> words = new ArrayList<String>();
        for (SubText subText : text.getSubTexts()) {
            words.add(subText.getName() + "@" + subText.getLocation());
            assertEquals(2, subText.getAssetId());
            assertTrue(subText.getChildren().isEmpty());
        }
        assertEquals("[Page@0, one@5, The@10, cat@14, sat@18]", timed.toString());
        // The subtexts must match the timings word for word and offset for offset.
        assertEquals(timed, words);
        assertEquals(7, page.viewPorts.get(0).getId());

        // The fragment hands the page over as a Serializable.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(page);
    }

    @Test
    public void loadFontsWritesTheFontBesideTheBookAndNoWhereElse() throws Exception {
        // A font asset whose filename climbs one folder up out of the book folder.
        execSQL("INSERT INTO assets (id, identifier, type, filename, content, additional_info)"
                + " VALUES (?, ?, 'font/ttf', ?, ?, '')", 6, "Evil", "../evil.ttf", new byte[] { 1 });
        execSQL("INSERT INTO text_attributes VALUES (10, 12, 0, 4, 6, ?, 32, 40, '#000000', 0)", "Evil");

        Font.loadFonts(openBook());

        // The file written beside the database is DejaVuSans.ttf, with the same bytes as the copy
        // in book/media.
        File font = new File(dbFile.getParentFile(), "DejaVuSans.ttf");
        assertArrayEquals(Files.readAllBytes(new File("book/media/DejaVuSans.ttf").toPath()),
                Files.readAllBytes(font.toPath()));
        // Font id 1 is recorded under the absolute path of that file.
        assertEquals(font.getAbsolutePath(), Font.loadedFonts.get(1).getFilename());
        assertFalse(new File(tmp.getRoot(), "evil.ttf").exists());
        // Neither a file nor a loadedFonts entry exists for asset 6.
        assertFalse(Font.loadedFonts.containsKey(6));
    }

    @Test
    public void bookAndFilterOptionsKeepTheStoredSwipeToRead() {
        // With no option rows stored, the English filter already reports swipe-to-read.
        assertTrue(FilterOptions.getFilterOptions("English", dbFile.getPath()).getHasSwipeToRead());
        // Stored swipe_to_read rows of 1 at book and filter level leave the option on at both
        // levels.
        execSQL("INSERT INTO book_options VALUES (1, 'swipe_to_read', 1)");
        execSQL("INSERT INTO filter_options VALUES (1, 'swipe_to_read', 1)");
        assertTrue(BookOptions.getBookOptions(dbFile.getPath()).getHasSwipeToRead());
        assertTrue(FilterOptions.getFilterOptions("English", dbFile.getPath()).getHasSwipeToRead());
    }

    @Test
    public void autoPlayPageDurationsGiveEachPagesNarrationLength() {
        Map<Integer, AutoPlayPageDuration> durations = openBook().getAutoPlayPageDurations();
        assertEquals(3, durations.size());
        double[] seconds = { 0.5, 0.6, 0.4 };
        for (int page = 1; page <= 3; page++) {
            // Page p's narration element has the id p × 10 + 2, giving 12, 22 and 32, with
            // durations of 0.5, 0.6 and 0.4 s.
            assertEquals(page * 10 + 2, durations.get(page).getElementId());
            assertEquals(seconds[page - 1], durations.get(page).getDuration(), 1e-9);
        }
    }
}
