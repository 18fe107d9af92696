/*
 * Extracts font files stored in a book's SQLite database to disk, next to the database file, and
 * registers each usable one in the static loadedFonts table keyed by asset id. loadFonts joins
 * text_attributes with assets to find the fonts. It rejects any filename that resolves outside the
 * database's folder, as judged by isInsideFolder. It reuses a file already on disk and otherwise
 * writes the stored blob with dumpFontToFile. Errors are logged and swallowed, so a caller only
 * sees fewer entries in loadedFonts, and entries from earlier calls stay in it.
 */
package com.welbebex.android.qbook.content;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Represents a Font that can be used for a text element.
 * Loaded fonts are stored in loadedFonts (disc location and fontname).
 */
public class Font extends AbstractQbookObject {

	private static final long serialVersionUID = 1001001001023L;
	private static final String TAG = "qbook.Font";
	/**
	 * Keyed by asset id, so a later font with the same id replaces the earlier entry; Hashtable
	 * synchronizes each single put and get.
	 */
	public final static Hashtable<Integer, Font> loadedFonts = new Hashtable<Integer, Font>();
	public final static Hashtable<String, Font> unloadedFonts = new Hashtable<String, Font>();
	/**
	 * DISTINCT keeps one row per id, font name and filename, so a font used by many text
	 * attributes is handled once.
	 */
	private static final String FONT_SQL_STRING = "SELECT DISTINCT a.id, ta.font_name, a.filename from text_attributes ta, assets a where a.identifier = ta.font_name";
	/**
	 * Queried only when the font file is missing on disk, with the asset id bound as a string
	 * parameter.
	 */
	private static final String FONT_CONTENT_SQL_STRING = "SELECT content from  assets where id=?";
    private final String fontname;
    private final String filename;


	/**
	 * searches through all text_attributes and stores the font in loadedfonts
	 */
	public static void loadFonts(Book book) {
		SQLiteDatabase bookDataBase = null;
		Cursor cursor = null;
		Cursor contentCursor = null;
		try {
			// Opened read-only; the outer finally closes it even when a query throws.
			bookDataBase = SQLiteDatabase.openDatabase(book.getBookPath(), null,
					SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);	
			// Fonts are written into the database's own directory, which is also the boundary
			// isInsideFolder enforces.
			File path = new File(book.getBookPath()).getParentFile();
				
			List<Byte> byteList = new ArrayList<Byte>();
			List<List<Byte>> byteArrayList = new ArrayList<List<Byte>>();
			cursor = bookDataBase.rawQuery(FONT_SQL_STRING, new String[0]);
			while (cursor.moveToNext()) {
				int fontId = cursor.getInt(0);
				String fontName = cursor.getString(1);
				String filename = cursor.getString(2);
				File fontFile = new File(path, filename);
				// For example, a stored filename of "../x.ttf" canonicalises to the parent
				// directory and is skipped with a warning.
				if (!isInsideFolder(path, fontFile)) {
					Log.w(TAG, "Load font " + fontName + " not possible - invalid filename");
					continue;
				}
				Font font = new Font(fontId, fontName, fontFile.getAbsolutePath());
				File f = new File(fontFile.getAbsolutePath());
				// An existing file is registered as it is, without rereading the blob or comparing
				// it with the file.
				if (!f.exists()) {
					contentCursor = bookDataBase.rawQuery(FONT_CONTENT_SQL_STRING, new String[]{String.valueOf(fontId)});
					try {
						if (contentCursor.moveToNext()) {
							byte[] content = contentCursor.getBlob(contentCursor.getColumnIndex("content"));						
							// The font is registered only after the write returns; an IOException
							// jumps to the inner catch, so this font is skipped and the loop goes
							// on.
							dumpFontToFile(font.filename,content);							
							loadedFonts.put(font.id, font);
						} else {
							Log.w(TAG, "Load font " + font.fontname + " not possible - no content found");
						}
					} catch (Exception e) {
						Log.e(TAG, "Error: " + e.getMessage());
					}finally{
						// Closed for each missing font because the same variable is reassigned on
						// every pass.
						contentCursor.close();
					}
				} else {
					loadedFonts.put(font.id, font);
				}
				// Logged as done even when the font was skipped for missing content or a write
				// error.
				Log.i(TAG, "Load font " + fontName + " done");
			}
		} catch (Exception e) {
			// An exception that reaches here, such as the IOException from isInsideFolder, ends
			// the whole loop; fonts already registered remain.
			Log.e(TAG, "Error: " + e.getMessage());
		} finally {
			if (cursor != null)
				try {
					cursor.close();
				} catch (Exception e) {
				}
			if (bookDataBase != null)
				try {
					bookDataBase.close();
				} catch (Exception e) {
				}
		}
	}

	public Font(int id, String fontname, String filename) {
		super(id);
		this.fontname = fontname;
		this.filename = filename;
	}

	/**
	 * @return the fontname
	 */
	public String getFontname() {
		return fontname;
	}

	/**
	 * @return the filename
	 */
	public String getFilename() {
		return filename;
	}

	/**
	 * Compares canonical paths, so ".." segments and symlinks are resolved first. The appended
	 * separator keeps a sibling such as "/books/a2" from matching the folder "/books/a". A null
	 * folder falls back to the current working directory.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String folderPath = (folder != null ? folder : new File("")).getCanonicalPath();
		if (!folderPath.endsWith(File.separator)) {
			folderPath = folderPath + File.separator;
		}
		return file.getCanonicalPath().startsWith(folderPath);
	}

	/**
	 * Overwrites any existing file at path. A write error removes the partly written file and is
	 * thrown, so the font is not registered.
	 */
	private static void dumpFontToFile(String path, byte[] bytes) throws IOException {
		
		Log.i(TAG,"Save font to "+path);
		// try-with-resources closes the stream before the catch runs, so the delete acts on a
		// closed file.
		try (FileOutputStream fOut = new FileOutputStream(path)) {
			fOut.write(bytes);
		} catch (IOException e) {
		    new File(path).delete();
		    throw e;
		}
	}
}
