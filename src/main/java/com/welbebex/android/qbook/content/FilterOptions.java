/*
 * Reads a named filter's on/off switches from a book database and packs them into a value that has
 * getters only. getFilterOptions starts from fixed defaults, opens the database read-only, and
 * overwrites a default for each row whose key it recognises. Unknown keys are ignored, and when a
 * key appears twice the later row wins.
 */
package com.welbebex.android.qbook.content;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;

/**
 * Immutable container for filter information related to a book.
 */
public class FilterOptions implements Serializable {
  /**
   * Joins filter_options to filters by id and selects the key/is_on pairs for the filter whose
   * name is bound as the parameter.
   */
  private static final String FILTER_OPTIONS_SQL = "select key, is_on from filter_options fo, filters f where fo.filter_id = f.id and f.name = ?";

  private static final long serialVersionUID = 2001001001002L;

  private Boolean hasPageVideo;
  private Boolean isWordTouchable;
  private Boolean isLetterTouchable;
  private Boolean hasSwipeToRead;
  private Boolean hasAutoPlay;
  private Boolean isSignLanguageMode;

  public FilterOptions(Boolean hasPageVideo, Boolean isWordTouchable, Boolean isLetterTouchable, Boolean hasSwipeToRead, Boolean hasAutoPlay, Boolean isSignLanguageMode) {
    super();
    this.hasPageVideo = hasPageVideo;
    this.isWordTouchable = isWordTouchable;
    this.isLetterTouchable = isLetterTouchable;
    this.hasSwipeToRead = hasSwipeToRead;
    this.hasAutoPlay = hasAutoPlay;
    this.isSignLanguageMode = isSignLanguageMode;
  }

  /**
   * Loads filter options from db with the given filter name.
   * 
   * @param filterName
   * @param dbPath
   * @return filter options for this filter
   */
  public static FilterOptions getFilterOptions(String filterName, String dbPath) {
    // Defaults used when a key has no row, when the filter name matches nothing, or when opening
    // the database fails: page video and sign language off, the other four switches on.
    boolean hasPageVideo = false;
    boolean isWordTouchable = true;
    boolean isLetterTouchable = true;
    boolean hasSwipeToRead = true;
    boolean hasAutoPlay = true;
    boolean isSignLanguageMode = false;

    SQLiteDatabase db = null;
    // Read-only access is enough here. NO_LOCALIZED_COLLATORS skips Android's locale collator
    // setup.
    int openFlags = SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS;
    Cursor cursor = null;
    try {
    	db = SQLiteDatabase.openDatabase(dbPath, null, openFlags);

        cursor = db.rawQuery(FILTER_OPTIONS_SQL, new String[] { filterName });

    Boolean isOn = false;
    while (cursor.moveToNext()) {
      String key = cursor.getString(0);
      // Only exactly 1 counts as on. For example, is_on 2 gives false.
      isOn = cursor.getInt(1) == 1;

      if (key.equals("has_page_video")) {
        hasPageVideo = isOn;
      }

      if (key.equals("word_touchable")) {
        isWordTouchable = isOn;
      }

      if (key.equals("letter_touchable")) {
        isLetterTouchable = isOn;
      }

      if (key.equals("swipe_to_read")) {
        hasSwipeToRead = isOn;
      }

      if (key.equals("has_autoplay")) {
        hasAutoPlay = isOn;
      }

      if (key.equals("for_signlanguage")) {
        isSignLanguageMode = isOn;
      }

    }
    } catch (Exception e) {
		// falls back to the values read so far
	}finally {
    if (cursor != null)
      cursor.close();
    }
    
    // Closed after the cursor, outside the try, and only if opening succeeded.
    if (db != null)
        db.close();

    return new FilterOptions(hasPageVideo, isWordTouchable, isLetterTouchable, hasSwipeToRead, hasAutoPlay, isSignLanguageMode);
  }

  public Boolean getHasPageVideo() {
    return hasPageVideo;
  }

  public Boolean getIsWordTouchable() {
    return isWordTouchable;
  }

  public Boolean getIsLetterTouchable() {
    return isLetterTouchable;
  }

  public Boolean getHasSwipeToRead() {
    return hasSwipeToRead;
  }

  public Boolean getHasAutoPlay() {
    return hasAutoPlay;
  }

  public Boolean getIsSignLanguageMode() {
	return isSignLanguageMode;
}

}
