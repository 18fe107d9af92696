/*
 * Supplies paint images either from the app's bundled "sketch_images" asset folder or from the
 * paint extra module of a book database, and decodes each into a bitmap scaled by the caller's
 * factor. The Context constructor marks an image that getBitmap opens by file name from the
 * assets. The book-path constructor marks an image whose blob getContent fetches on first use and
 * caches. Each database loader opens and closes its own read-only connection.
 */
package com.welbebex.android.qbook.content;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents an sketch image.
 */
public class SketchImage extends AbstractVisibleQBookObject {

	private static final long serialVersionUID = 1001001001004L;
	/**
	 * Selects only scale 1.0 assets of 'paint' modules, ordered by sort_order, with the book id
	 * fixed at 1; the _DB variant binds the book id instead.
	 */
	private static final String SKETCH_IMAGES_SQL_STR = "SELECT a.id, ea.sort_order, a.identifier, a.type, a.scale,  a.width, a.height, a.content FROM extra_modules e, extra_modules_assets ea, assets a WHERE e.type_description = 'paint' AND e.book_id = 1 AND e.id = ea.extra_module_id AND ea.asset_id = a.id and scale = 1.0 ORDER BY ea.sort_order";
	private static final String SKETCH_IMAGES_SQL_STR_DB = "SELECT a.id, ea.sort_order, a.identifier, a.type, a.scale,  a.width, a.height, a.content FROM extra_modules e, extra_modules_assets ea, assets a WHERE e.type_description = 'paint' AND e.book_id = ? AND e.id = ea.extra_module_id AND ea.asset_id = a.id and scale = 1.0 ORDER BY ea.sort_order";
	/**
	 * Used by getContent to fetch one image's blob by asset id.
	 */
	private static final String CONTENT_SQL_STR = "SELECT DISTINCT content FROM assets WHERE id=? and scale = 1.0";
	private static final String TAG = "SketchImage";
	private final String bookPath;
	private final int pageNumber;
	private final String type;
	private final double scale;
	/**
	 * Null until getContent finds a row; after that it is cached for later calls.
	 */
	private byte[] content;
	private final static String ASSET_PATH = "sketch_images";
	/**
	 * Null for database images; getBitmap tests it to pick the image source.
	 */
	private final Context context;
	
	public static List<SketchImage> getSketchImages(Context context, double scaleFactor, double width, double height) {
		List<SketchImage> res = new ArrayList<SketchImage>();
        AssetManager assetManager = context.getAssets();
        String[] files;
        try {
            // An IOException from list is logged and yields an empty list.
            files = assetManager.list(ASSET_PATH);
            for (String file : files) {
        		Log.i(TAG,"SketchImage "+file);
        		String type="png";
        		// For example, "tree.jpg" becomes "image/jpg"; a name with no dot, or only a
        		// leading one, keeps the "png" default.
        		int p=file.lastIndexOf('.');
        		if (p>0) type=file.substring(p+1);
               // Every asset image gets id 1 and page number 1; the file name serves as the
               // identifier that getBitmap opens.
               res.add(new SketchImage(context, scaleFactor, 1, 1, file,
            		   "image/"+type,1d,width,height));
            }
        } catch (IOException e) {
        	 Log.w(TAG, "Error: "+e.toString());
        }
		return res;
	}

	/**
	 * Load sketch-images from sqlite db
	 */
	public static List<SketchImage> getSketchImages(String bookPath, double scaleFactor) {
		List<SketchImage> res = new ArrayList<SketchImage>();
		// Exceptions from opening or querying propagate to the caller; there is no finally here.
		SQLiteDatabase bookDataBase = SQLiteDatabase.openDatabase(bookPath, null,
				SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);			
		Cursor cursor = bookDataBase.rawQuery(SKETCH_IMAGES_SQL_STR, new String[0]);
		while (cursor.moveToNext()) {
			int id = cursor.getInt(0);
			int sortorder = cursor.getInt(1);
			String identifier = cursor.getString(2);
			String type = cursor.getString(3);
			double scale = cursor.getDouble(4);
			double width = cursor.getDouble(5);
			double height = cursor.getDouble(6);
			// The module's sort_order becomes the image's page number.
			res.add(new SketchImage(bookPath, scaleFactor, id, sortorder, identifier, type, scale,
					width, height));
		}
		cursor.close();
		bookDataBase.close();		
		return res;
	}

	public SketchImage(String bookPath, double scaleFactor, int id, int pageNumber, String identifier,
			String type, double scale, double width, double height) {		
		super(id, identifier, scaleFactor, 0, 0, width, height);
		this.context=null;
		this.bookPath = bookPath;
		this.pageNumber = pageNumber;
		this.type = type;
		this.scale = scale;
	}
	

	public SketchImage(Context context, double scaleFactor, int id, int pageNumber, String identifier,
			String type, double scale, double width, double height) {		
		super(id, identifier, scaleFactor, 0, 0, width, height);
		this.context=context;
		this.bookPath = null;
		this.pageNumber = pageNumber;
		this.type = type;
		this.scale = scale;
	}
	

	public int getPageNumber() {
		return pageNumber;
	}

	public String getType() {
		return type;
	}

	public double getScale() {
		return scale;
	}

	public byte[] getContent() {
		// When no row matches, content stays null and the next call queries again.
		if (content == null) {
			SQLiteDatabase bookDataBase = SQLiteDatabase.openDatabase(bookPath, null,
					SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
			Cursor cursor = bookDataBase.rawQuery(CONTENT_SQL_STR, new String[] { String.valueOf(id) });
			if (cursor.moveToNext()) {
				content = cursor.getBlob(0);
			}
			cursor.close();
			bookDataBase.close();						
		}		
		return content;
	}

	public Bitmap getBitmap() {
		final Bitmap bitmap;
		if (context==null) {			
			// getContent runs before content.length is read, since Java evaluates arguments left
			// to right, so the field is set by then.
			bitmap = BitmapFactory.decodeByteArray(getContent(), 0, content.length);
		} else {
			try {
			    InputStream stream = context.getAssets().open(ASSET_PATH+"/"+identifier);
			    bitmap = BitmapFactory.decodeStream(stream);			
			    stream.close();
			} catch (IOException e) {
				Log.e(TAG, "Error: " + e.toString());
				return null;
			}			
		}
		// For example, a factor of 0.5 returns a scaled copy and recycles the decoded bitmap, so
		// the caller only gets the copy; a factor of exactly 1 returns the decoded bitmap as it
		// is.
		if (bitmap != null && this.scaleFactor != 1) {
			Bitmap result = Asset.createScaledBitmap(bitmap, this.scaleFactor);
			bitmap.recycle();
			return result;
		} else {
			return bitmap;
		}
	}
	
	/**
	 * Same as the two-argument loader, but binds bookId to the query instead of using the fixed
	 * book id.
	 */
	public static List<SketchImage> getSketchImages(String bookPath, double scaleFactor, int bookId) {
        List<SketchImage> res = new ArrayList<SketchImage>();
        SQLiteDatabase bookDataBase = SQLiteDatabase.openDatabase(bookPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS
                | SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = bookDataBase.rawQuery(SKETCH_IMAGES_SQL_STR_DB, new String[] { bookId + "" });
        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);
            int sortorder = cursor.getInt(1);
            String identifier = cursor.getString(2);
            String type = cursor.getString(3);
            double scale = cursor.getDouble(4);
            double width = cursor.getDouble(5);
            double height = cursor.getDouble(6);
            res.add(new SketchImage(bookPath, scaleFactor, id, sortorder, identifier, type, scale, width, height));
        }
        cursor.close();
        bookDataBase.close();
        return res;
    }

}
