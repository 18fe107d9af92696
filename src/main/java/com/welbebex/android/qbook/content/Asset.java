/*
 * Represents one stored asset of a page element, such as text or an image, and reads its bytes and
 * text styling from the book's SQLite file when first asked. GetAssetFromCursor builds it from an
 * assets row with no content, so getContent later fetches the blob and keeps it, and getText and
 * getBitmap decode that blob according to the type prefix. getTextAttributes,
 * getTextHighLightedColor and getParagraphAttributes each open the database at the path reached
 * through element, page and book, run one query, and close it. Only the content and the paragraph
 * attributes are cached. Font lookups go through the static maps on Font, which all assets share.
 */
package com.welbebex.android.qbook.content;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class Asset extends AbstractVisibleQBookObject {

	private final Element element;
	private final String type;
	private final double duration;
	private final double scale;
	private final String filename;
	private String additionalInfo;
	private byte[] content;

	/**
	 * Added to scaleFactor only when getBitmap rescales; 0 adds nothing.
	 */
	private double extraScale = 0;

	private static final long serialVersionUID = 1001001001004L;

	public Asset(int id, String identifier, Element element, String type,
			double scaleFactor, double width, double height, double duration,
			double scale, String filename, byte[] content, String additionalInfo) {
		super(id, identifier, scaleFactor, 0, 0, width, height);
		this.element = element;
		this.type = type;
		this.duration = duration;
		this.scale = scale;
		this.filename = filename;
		this.content = content;
		this.additionalInfo = additionalInfo;
	}

	/**
	 * 
	 * @param bm
	 * @param scale
	 *            the factor to scale the image
	 */
	public static Bitmap createScaledBitmap(Bitmap bm, double scale) {
		// Scales both axes by the same factor, so a 200x100 bitmap with scale 0.5 becomes 100x50.
		// The source is recycled unless createBitmap handed back the same object, so callers must
		// use only the returned bitmap afterwards.
		int width = bm.getWidth();
		int height = bm.getHeight();
		Matrix matrix = new Matrix();
		matrix.postScale((float) scale, (float) scale);
		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height,
				matrix, true);
		if (bm != resizedBitmap)
			bm.recycle(); // the resized bitmap has a new new ref counter of 1
						// and is returned
		// delete the old one
		return resizedBitmap;
	}

	public static Bitmap createScaledBitmap(Bitmap bm, int newWidth,
			int newHeight) {
		int width = bm.getWidth();
		int height = bm.getHeight();
		Matrix matrix = new Matrix();
		// Each axis gets its own float ratio. Resizing 400x200 to 200x50 gives factors 0.5 and
		// 0.25, so the aspect ratio is not kept.
		matrix.postScale((float) newWidth / width, (float) newHeight / height);
		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height,
				matrix, true);

		if (bm != resizedBitmap) {
			bm.recycle(); // the resized bitmap has a new new ref counter of 1
							// and is returned
		}
		// delete the old one
		return resizedBitmap;
	}

	public String getType() {
		return type;
	}

	public double getDuration() {
		return duration;
	}

	public double getScale() {
		return scale;
	}

	public String getFilename() {
		return filename;
	}

	public double getExtraScale() {
		return extraScale;
	}

	public String getAdditionalInfo() {
		return additionalInfo;
	}

	public void setExtraScale(double extraScale) {
		this.extraScale = extraScale;
	}

	public byte[] getContent() {
		// The query runs only while content is null; after the first row is read the blob is
		// reused. If no row exists, content stays null and every call queries again.
		if (this.content == null) {
			// The two flags are separate bits, so adding them gives the same value as OR-ing them.
			SQLiteDatabase db = SQLiteDatabase.openDatabase(
					element.getPage().getBook().bookPath, null,
					SQLiteDatabase.NO_LOCALIZED_COLLATORS
							+ SQLiteDatabase.OPEN_READONLY);
			Cursor cursor = db
					.rawQuery(
							"SELECT DISTINCT content FROM assets WHERE id=? order by scale",
							new String[] { String.valueOf(this.id) });
			try {
				// Only the first row is used; with ORDER BY scale, that is the row with the
				// smallest scale value.
				if (cursor.moveToNext())
					content = cursor.getBlob(0);
			} finally {
				cursor.close();
			}
			db.close();
		}
		return content;
	}

	public String getText() {
		// A non-text asset gives the string "Error: " followed by its type instead of throwing.
		if (!type.startsWith("text"))
			return "Error: " + type;
		byte[] contentLocal = getContent();
		if (this.id == 5670) {
			Log.d("Got Assit", "Asset ID: " + this.id + "  identifier: "
					+ this.identifier + "  filename: " + this.filename);
		}
		// The bytes are decoded with the platform's default charset, not a charset stored in the
		// book.
		return new String(contentLocal, Charset.defaultCharset());
	}

	public Bitmap getBitmap() {
		if (!type.startsWith("image"))
			return null;
		Bitmap bm;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		// RGB_565 uses two bytes per pixel instead of four and has no alpha channel; dithering
		// softens the banding that the lower colour depth causes.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inDither = true;
		// Arguments are evaluated left to right, so getContent() fills the content field before
		// content.length reads it.
		bm = BitmapFactory.decodeByteArray(getContent(), 0, content.length,
				options);
		// Rescaling happens only when scaleFactor is not 1.0, and then extraScale is added: a
		// scaleFactor of 0.8 with extraScale 0.1 scales by 0.9. At scaleFactor 1.0, extraScale has
		// no effect.
		if (scaleFactor != 1.0) {
			Bitmap newBm = createScaledBitmap(bm, scaleFactor + extraScale);
			if (newBm != bm)
				bm.recycle();
			bm = newBm;
		}

		return bm;
	}

	public Bitmap getBitmap(int width, int height) {

		if (!type.startsWith("image"))
			return null;
		Bitmap bm;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A sample size of 2 decodes at half the width and height, so an 800x600 image comes back
		// as 400x300.
		options.inSampleSize = 2;
		bm = BitmapFactory.decodeByteArray(getContent(), 0, content.length,
				options);
		if (width == bm.getWidth() || height == bm.getHeight()) {
			return bm;
		}
		return bm;
	}

	public String getContentUrlString() {
		// Joins the book path, a slash and this asset's id.
		return element.getPage().getBook().bookPath + "/" + id;
	}

	private static final String TEXT_ATTRIBUTES_SQL_STR = "SELECT  * from text_attributes WHERE asset_id=? and status=?";
	private static final String FONT_FILENAME_SQL_STR = "SELECT  filename from assets WHERE identifier=?";

	public List<TextAttribute> getTextAttributes(int status_id) {
		// Non-text assets get an empty list. Nothing is cached, so every call queries the database
		// again.
		List<TextAttribute> textAttList = new ArrayList<TextAttribute>();
		if (type.startsWith("text")) {
			SQLiteDatabase db = SQLiteDatabase.openDatabase(
					element.getPage().getBook().bookPath, null,
					SQLiteDatabase.NO_LOCALIZED_COLLATORS
							+ SQLiteDatabase.OPEN_READONLY);
			Cursor cursor = db.rawQuery(TEXT_ATTRIBUTES_SQL_STR, new String[] {
					String.valueOf(id), String.valueOf(status_id) });
			TextAttribute att;
			try {
				while (cursor.moveToNext()) {
					// Columns are read by position, so text_attributes must keep the order id,
					// asset_id, location, length, font id, font identifier, size, height, color.
					int att_id = cursor.getInt(0);
					int asset_id = cursor.getInt(1);
					int location = cursor.getInt(2);
					int length = cursor.getInt(3);
					int font_id = cursor.getInt(4);
					String font_identifier = cursor.getString(5);
					double point_size = cursor.getDouble(6);
					double point_height = cursor.getDouble(7);
					String foreground_color = cursor.getString(8);
					// Fonts are resolved in three steps: loadedFonts by id, then unloadedFonts by
					// identifier, and only then a lookup of the filename in assets. A Font made
					// that way gets id 0 and is stored under its identifier, so later attributes
					// using the same font skip the query.
					Font font = Font.loadedFonts.get(font_id);
					if (font == null) {

						font = Font.unloadedFonts.get(font_identifier);
						if (font == null) {
							// load the filename
							Cursor fontCursor = db.rawQuery(
									FONT_FILENAME_SQL_STR,
									new String[] { font_identifier });
							String filename = null;
							try {
								// Only the first filename is taken because of the break. If no
								// asset has this identifier, filename stays null.
								while (fontCursor.moveToNext()) {
									filename = fontCursor.getString(0);

									break;
								}
							} finally {
								fontCursor.close();
							}

							font = new Font(0, font_identifier, filename);
							Font.unloadedFonts.put(font_identifier, font);

						}
					}
					// Unlike the columns above, status is found by name, so its position in the
					// row does not matter.
					int status = cursor.getInt(cursor
							.getColumnIndex("status"));
					att = new TextAttribute(att_id, this, location, length,
							font, point_size, foreground_color, status);
					textAttList.add(att);
					// The attribute object is already in the list, so setting scaleFactor after
					// add still reaches it.
					att.scaleFactor = scaleFactor;
				}
			} finally {
				cursor.close();
			}
			db.close();
		}
		return textAttList;
	}

	private static final String TEXT_HIGHLIGHTED_COLOR_SQL_STR = "SELECT  color_foreground from text_attributes WHERE asset_id=?";

	/**
	 * Keeps the last colour read. It is not cleared, so a non-text asset or a query with no rows
	 * returns the previous value.
	 */
	public String colorHighlighted;

	public String getTextHighLightedColor() {
		if (type.startsWith("text")) {
			SQLiteDatabase db = SQLiteDatabase.openDatabase(
					element.getPage().getBook().bookPath, null,
					SQLiteDatabase.NO_LOCALIZED_COLLATORS
							+ SQLiteDatabase.OPEN_READONLY);

			Cursor fontCursor = db.rawQuery(TEXT_HIGHLIGHTED_COLOR_SQL_STR,
					new String[] { String.valueOf(id) });
			try {
				// Each row overwrites the last, and the query has no ORDER BY, so the colour kept
				// is whichever row SQLite returns last.
				while (fontCursor.moveToNext()) {
					colorHighlighted = fontCursor.getString(0);
				}
			} finally {
				fontCursor.close();
			}

			db.close();
		}
		return colorHighlighted;
	}

	private static final String PARAGRAPH_ATTRIBUTES_SQL_STR = "SELECT  * from paragraph_attributes WHERE asset_id=?";
	/**
	 * Null until the first call on a text asset; it stays null for any other type.
	 */
	List<ParagraphAttribute> paragraphAttributes = null;

	public List<ParagraphAttribute> getParagraphAttributes() {
		if (type.startsWith("text")) {
			if (paragraphAttributes == null) {
				SQLiteDatabase db = SQLiteDatabase.openDatabase(
						element.getPage().getBook().bookPath, null,
						SQLiteDatabase.NO_LOCALIZED_COLLATORS
								+ SQLiteDatabase.OPEN_READONLY);
				Cursor cursor = db.rawQuery(PARAGRAPH_ATTRIBUTES_SQL_STR,
						new String[] { String.valueOf(id) });
				try {
					// The list is created before the loop, so an asset with no paragraph rows
					// caches an empty list and is not queried again.
					paragraphAttributes = new ArrayList<ParagraphAttribute>();
					while (cursor.moveToNext()) {
						int att_id = cursor.getInt(0);
						int asset_id = cursor.getInt(1);
						int location = cursor.getInt(2);
						int length = cursor.getInt(3);
						int alignment = cursor.getInt(4);
						int firstIndent = cursor.getInt(5);
						int heading_level = cursor.getInt(6);
						int list_level = cursor.getInt(7);
						ParagraphAttribute paraAtt = new ParagraphAttribute(
								att_id, asset_id, location, length,
								alignment, firstIndent, heading_level,
								list_level);
						paragraphAttributes.add(paraAtt);
						paraAtt.scaleFactor = scaleFactor;
					}
				} finally {
					cursor.close();
				}

				db.close();
			}// no paragraphAtt
		}// not text
		return paragraphAttributes;
	}

	private static final String CONTENT_SQL_STR = "SELECT DISTINCT content FROM assets WHERE id=? order by scale";

	/**
	 * Reads columns by name, so their order in the cursor does not matter. Content is passed as
	 * null so the blob loads only when asked for, and scaleFactor starts at 1.0.
	 */
	public static Asset GetAssetFromCursor(Cursor cursor, Element e) {
		int id = cursor.getInt(cursor.getColumnIndex("id"));
		String identifier = cursor.getString(cursor
				.getColumnIndex("identifier"));
		String type = cursor.getString(cursor.getColumnIndex("type"));
		int columnIndex = cursor.getColumnIndex("width");
		columnIndex = (columnIndex > 0) ? columnIndex : cursor
				.getColumnIndex("width");
		double width = cursor.getDouble(columnIndex);
		columnIndex = cursor.getColumnIndex("height");
		columnIndex = (columnIndex > 0) ? columnIndex : cursor
				.getColumnIndex("height");
		double height = cursor.getDouble(columnIndex);
		double duration = cursor.getDouble(cursor.getColumnIndex("duration"));
		double scale = cursor.getDouble(cursor.getColumnIndex("scale"));
		String filename = cursor.getString(cursor.getColumnIndex("filename"));
		String additionalInfo = cursor.getString(cursor
				.getColumnIndex("additional_info"));
		if (id == 5670 || id == 3705) {
			Log.d("Got Assit", "Asset ID: " + id + "  identifier: " + identifier
					+ "  filename: " + filename);
		}
		return new Asset(id, identifier, e, type, 1.0, width, height,
				duration, scale, filename, null, additionalInfo);
	}
}
