/*
 * Loads a book from an SQLite file. openBook reads the first books row, works out a scale that
 * fits the base size into the given view size, and loads the pages filtered by the current
 * language. The stored bookPath lets content classes such as Asset reopen the same file later.
 * getAutoPlayPageDurations builds, once, a map from page number to the longest text-timing total
 * of any element on that page, and keeps it.
 */
package com.welbebex.android.qbook.content;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import com.welbebex.android.qbook.Constants;
import com.welbebex.android.qbook.QBookApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class Book extends AbstractQbookObject {
	 private static final String TAG = "Book";
	 private static final String BOOK_SQL_STR =
	 "SELECT DISTINCT * FROM BOOKS";
	
	 /**
	  * Through the join, only pages tagged with a filter whose name equals the language are
	  * returned, in page_number order.
	  */
	 private static final String PAGES_SQL_STR =
	 "SELECT  p.* FROM pages p, pages_filters pf, filters f WHERE " +
	 		"pf.page_id = p.id and pf.filter_id=f.id and f.name=? and p.book_id=? " +
	 		"ORDER BY page_number";
	 
	
	private static final long serialVersionUID = 1001001001008L;
	
	/**
	 * Package-visible so that content classes such as Asset can read the path directly and open
	 * the database.
	 */
	String bookPath = null;
	
	private String title = null;
	private String description = null;
	
	int baseHeight;
	int baseWidth;
	int version;
	String versionName;
	List<Page> pages = null;

	Map<Integer,AutoPlayPageDuration> autoPlayPageDurationsMap = null;
	
	public Book(String bookPath, int id, String title, String description, int baseHeight,
			int baseWidth, int version, String versionName) {
		super(id);
		this.bookPath = bookPath;
		this.title = title;
		this.description = description;
		this.baseHeight = baseHeight;
		this.baseWidth = baseWidth;
		this.version = version;
		this.versionName = versionName;
	}
	
	public static Book openBook(String bookPath, float bookWidth, float bookHeight, Activity activity) {
		Log.d("QBookPath: ", " " + bookPath  );
		File dbFile = new File( bookPath );
		// A missing path or a directory gives null before any attempt to open the database.
		if (!dbFile.exists() || dbFile.isDirectory() )
			return null;

		Log.d("File exists: ", " " + dbFile.getPath()  );
		Book book = null;
		SQLiteDatabase db = SQLiteDatabase.openDatabase(bookPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS + SQLiteDatabase.OPEN_READONLY);
		
		try {
		Cursor cursor = db.rawQuery(BOOK_SQL_STR, new String[] {});
		try {
			// The break keeps only the first row. An empty books table leaves book null, skips the
			// page query, and makes openBook return null.
			while (cursor.moveToNext()) {
				// Columns are read by position: id, title, description, base width, base height,
				// version, version name.
				int id = cursor.getInt(0);
				String title = cursor.getString(1);
				String description = cursor.getString(2);
				int baseWidth = cursor.getInt(3);
				int baseHeight = cursor.getInt(4);
				int version = cursor.getInt(5);
				String versionName = cursor.getString(6);
				
				book = new Book(bookPath, id, title, description, baseHeight, baseWidth, version, versionName);
				
				// Gravity: calculate scaleFactor
				double scaleWidth = (float) bookWidth / book.getBaseWidth();
				double scaleHeight = (float) bookHeight / book.getBaseHeight();
				book.scaleFactor = Math.min(scaleWidth, scaleHeight);
				
				Log.i("Gravity:", "scaleFactor is " + book.scaleFactor + " (w: " + scaleWidth + " h: " + scaleHeight + ")");
				break;
			}
		}
		finally {
			cursor.close();
		}	
		if (book != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
	        // The language comes from shared preferences, or from the config manager's default
	        // when none is stored.
	        String language =     	 prefs.getString(Constants.CURRENT_LANGUAGE, QBookApplication.getConfigManager().defaultLanguageName());
			cursor = db.rawQuery(PAGES_SQL_STR, new String[] {language, String.valueOf(book.getId())});
			List<Page> pages = new ArrayList<Page>();
			try {
				while (cursor.moveToNext()) {
					int id = cursor.getInt(0);
					String name = cursor.getString(1);
					int book_id = cursor.getInt(2);
					int width = cursor.getInt(3);
					int height = cursor.getInt(4);
					int pageNumber = cursor.getInt(5);
					String additionalInfo = "";
					int additionalInfocolumnIndex = cursor.getColumnIndex("additional_info");
					// getColumnIndex returns -1 when the column is absent, and such pages keep an
					// empty string.
					if (additionalInfocolumnIndex>0)
						additionalInfo = cursor.getString(additionalInfocolumnIndex);

					// Pages whose book_id differs from this book's id are dropped.
					if (book.getId() == book_id)
						pages.add(new Page(id, name, book, pageNumber, book.scaleFactor, 0, 0, width, height, additionalInfo));
				}
			}
			finally{
					cursor.close();
			}
			book.setPages(pages);
		}
		} finally {
			db.close();
		}
		return book;
	}


	public void setPages(List<Page> pages) {
		this.pages = pages;
	}


	public List<Page> getPages() {
		return pages;
	}


	public String getTitle() {
		return title;
	}


	public String getDescription() {
		return description;
	}
	
	@Override
	public String toString() {
		// Needs pages to be set; before setPages, pages is null and this throws.
		return this.title + " (" + pages.size() + " pages)";
	}


	public String getBookPath() {
		return bookPath;
	}


	public int getBaseHeight() {
		return baseHeight;
	}


	public int getBaseWidth() {
		return baseWidth;
	}


	public int getVersion() {
		return version;
	}


	public String getVersionName() {
		return versionName;
	}
	
	/**
	 * The inner query sums text_timings durations for each element of type 300 on each page. The
	 * outer query keeps the largest sum per page number, and SQLite takes element_id from the row
	 * holding that maximum. The first column is the page number, not the page id.
	 */
	private static final String MAX_PAGES_TEXT_DURATION_SQL_STR = 
		"select x.page_number as id, x.element_id as element_id, max(sum) " +
		"from " +
			"(select p.page_number , e.id as element_id, sum(tt.duration) as sum " +
				"from  pages p,  elements e, text_timings tt  " +
				"where e.type = 300 AND e.page_id = p.id AND tt.element_id = e.id " +
				" group by p.page_number, e.id order by sum) x " +
		"group by x.page_number";


	
	public Map<Integer,AutoPlayPageDuration> getAutoPlayPageDurations()
	   {
	    // Built on first call and kept. Two first calls running at the same time may each run the
	    // query, but each assigns a complete map.
	    if(this.autoPlayPageDurationsMap == null)
	    {
		     SQLiteDatabase db =
			      SQLiteDatabase.openDatabase(this.bookPath, null,
				       SQLiteDatabase.NO_LOCALIZED_COLLATORS
				             + SQLiteDatabase.OPEN_READONLY);
		     try {
		     Cursor cursor =
			      db.rawQuery(MAX_PAGES_TEXT_DURATION_SQL_STR,
				       new String[] {});
		     Map<Integer,AutoPlayPageDuration> autoPlayPageDurationsMap = new Hashtable<Integer, AutoPlayPageDuration>();
		     try
		     {
              	while (cursor.moveToNext())
			      {
				       // Keyed by page number, so at most one entry exists per page.
				       int id = cursor.getInt(0);
				       int elementId = cursor.getInt(1);
				       double duration = cursor.getDouble(2);
					   AutoPlayPageDuration autoPlayPageDuration = new AutoPlayPageDuration(id, elementId, duration);
				       autoPlayPageDurationsMap.put(id, autoPlayPageDuration);
			      }
		    }
		     finally
		    {
			      cursor.close();
		    }
		    // Set only once filled: pages loading on other threads read it.
		    this.autoPlayPageDurationsMap = autoPlayPageDurationsMap;
		     } finally {
			      db.close();
		     }
	    }
	    return this.autoPlayPageDurationsMap;
	   }

}
