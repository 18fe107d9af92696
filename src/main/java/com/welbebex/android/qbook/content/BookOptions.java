/*
 * Reads a book's feature flags from the book_options table into a set of Booleans that cannot
 * change after construction. getBookOptions starts from fixed defaults and overrides a flag for
 * each row whose key it knows, and unknown keys are ignored. If the file cannot be opened or the
 * query fails, the flags read so far are kept and the rest stay at their defaults.
 */
package com.welbebex.android.qbook.content;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;

public class BookOptions implements Serializable {
	
	private Boolean hasPageVideo;
	private Boolean isWordTouchable;
	private Boolean isLetterTouchable;
	private Boolean hasSwipeToRead;
	private Boolean hasRecording;
	private Boolean hasPainting;
	private Boolean hasAutoPlay;
	private Boolean isSignLanguageMode;
	private Boolean hasBookOwner;

	private static final long serialVersionUID = 2001001001001L;
	
	public BookOptions(Boolean hasPageVideo,
						Boolean isWordTouchable,
						Boolean isLetterTouchable,
						Boolean hasSwipeToRead,
						Boolean hasRecording,
						Boolean hasPainting,
						Boolean hasAutoPlay,
						Boolean isSignLanguageMode,
						Boolean hasBookOwner){
		this.hasPageVideo = hasPageVideo;
		this.isWordTouchable = isWordTouchable;
		this.isLetterTouchable = isLetterTouchable;
		this.hasSwipeToRead = hasSwipeToRead;
		this.hasRecording =  hasRecording;
		this.hasPainting = hasPainting;
		this.hasAutoPlay = hasAutoPlay;
		this.isSignLanguageMode = isSignLanguageMode;
		this.hasBookOwner = hasBookOwner;

	}

	static private final String BOOK_OPTIONS_SQL = "select key, is_on from book_options where book_id = ?";
	
	static public BookOptions getBookOptions(String bookPath){
		// defaults
		Boolean hasPageVideo = false;
		Boolean isWordTouchable = true;
		Boolean isLetterTouchable = true;
		Boolean hasSwipeToRead = true;
		Boolean hasRecording =  false;
		Boolean hasPainting = false;
		Boolean hasAutoPlay = true;
		Boolean isSignLanguageMode = false;
		Boolean hasBookOwner = false;
		
		    // Options are always read for book id 1, whatever the book's own id is.
		    int book_id = 1;
		    SQLiteDatabase db = null;
		    Cursor cursor = null;
		    try {
		    	db = SQLiteDatabase.openDatabase(	bookPath, 
													null,
													SQLiteDatabase.NO_LOCALIZED_COLLATORS
													+ SQLiteDatabase.OPEN_READONLY);
			     cursor = db.rawQuery(BOOK_OPTIONS_SQL, new String[] {String.valueOf(book_id)});

	             String key;
	             Boolean isOn = false;
	             while (cursor.moveToNext())
	             {
		            key = cursor.getString(0);
		            // Only an is_on of exactly 1 counts as on; 0, 2 or any other value means off.
		            isOn = cursor.getInt(1) == 1;
		            // The checks are separate ifs, so if a key appears in two rows, the later row
		            // wins. A NULL key throws here, which ends the loop through the catch below.
		            if (key.equals("has_page_video"))
		            	hasPageVideo = isOn;
		            if (key.equals("word_touchable"))
		            	isWordTouchable = isOn;
		            if (key.equals("letter_touchable"))
		            	isLetterTouchable = isOn;
		            if (key.equals("swipe_to_read"))
		            	hasSwipeToRead = isOn;
		            if (key.equals("has_autoplay"))
		            	hasAutoPlay = isOn;
		            if (key.equals("for_signlanguage"))
		            	isSignLanguageMode = isOn;
		            if (key.equals("painting"))
		            	hasPainting = isOn;
		            if (key.equals("recording"))
		            	hasRecording = isOn;
		            if (key.equals("has_book_owner"))
		            	hasBookOwner = isOn;
	             }
		     }
		     catch (Exception e) {
		    	 // keep the values read so far
		     }
		     finally {
		    	 if (cursor!= null)
		    		 cursor.close();
		     }
			// db is still null if openDatabase threw, so it is closed only if it was opened.
			if (db != null)
				db.close();
		    
		    
		    return new BookOptions(hasPageVideo, isWordTouchable,
		    										isLetterTouchable, hasSwipeToRead,hasRecording,
		    										hasPainting,hasAutoPlay,isSignLanguageMode,
		    										hasBookOwner);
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

	public Boolean getHasRecording() {
		return hasRecording;
	}

	public Boolean getHasPainting() {
		return hasPainting;
	}

	public Boolean getHasAutoPlay() {
		return hasAutoPlay;
	}

	public Boolean getIsSignLanguageMode() {
		return isSignLanguageMode;
	}

	public Boolean getHasBookOwner() {
		return hasBookOwner;
	}
	
}
