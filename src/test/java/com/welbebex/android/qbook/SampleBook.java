package com.welbebex.android.qbook;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Builds a book database file from SQL scripts and media files, e.g. the sample book of
 * book/schema.sql, book/sample.sql and book/media (paths relative to the project root, where the
 * tests run).
 */
public class SampleBook {

    public static final File BOOK_DIR = new File("book");

    /**
     * Builds the sample book into dbFile (an existing file is replaced) and returns dbFile.
     */
    public static File build(File dbFile) throws IOException {
        return build(dbFile, BOOK_DIR, "schema.sql", "sample.sql");
    }

    /**
     * Runs the scripts of bookDir in order, one statement at a time, then fills the content of
     * every asset row that has a filename, no content and a file of that name in bookDir/media.
     * Scripts: statements end with ';' at the end of a line; comment lines start with "--".
     */
    public static File build(File dbFile, File bookDir, String... scripts) throws IOException {
        dbFile.delete();
        dbFile.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile.getPath(), null,
                SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        try {
            db.beginTransaction();
            for (String script : scripts) {
                StringBuilder statement = new StringBuilder();
                for (String line : Files.readAllLines(new File(bookDir, script).toPath(),
                        StandardCharsets.UTF_8)) {
                    if (line.trim().startsWith("--"))
                        continue;
                    statement.append(line).append('\n');
                    String sql = statement.toString().trim();
                    // A ';' inside a string literal leaves an odd number of quotes before it.
                    if (sql.endsWith(";") && sql.replaceAll("[^']", "").length() % 2 == 0) {
                        db.execSQL(sql);
                        statement.setLength(0);
                    }
                }
            }
            File[] media = new File(bookDir, "media").listFiles();
            if (media != null) {
                for (File file : media) {
                    db.execSQL("UPDATE assets SET content=? WHERE filename=? AND content IS NULL",
                            new Object[] { Files.readAllBytes(file.toPath()), file.getName() });
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
        return dbFile;
    }
}
