package com.welbebex.android.qbook.content;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * A word (or a part of a word) of a text element (a sub_texts row): its place in the text, its box
 * in page coordinates and the asset of its own audio. Parts of a word point to the word through
 * parent_sub_text_id and are its children.
 */
public class SubText extends AbstractVisibleQBookObject {

    private static final long serialVersionUID = 1001001001006L;

    /**
     * Id of the sub text this one is a part of; 0 for a top-level word.
     */
    public int parent_sub_text_id;

    private final Element element;
    private final int location;
    private final int length;
    private final int assetId;
    private final List<SubText> children = new ArrayList<SubText>();

    public SubText(int id, String name, Element element, double scaleFactor, double x, double y,
            double width, double height, int parentSubTextId, int location, int length,
            int assetId) {
        super(id, name, scaleFactor, x, y, width, height);
        this.element = element;
        this.parent_sub_text_id = parentSubTextId;
        this.location = location;
        this.length = length;
        this.assetId = assetId;
    }

    /**
     * Reads a row of sub_texts joined with its assets row. The joined assets columns come after
     * the sub_texts ones and win the plain names id, width and height, so the sub text's own are
     * read through the aliases idsub, subwidth and subheight. asset is the word's audio, read from
     * the same row; its id is 0 when the sub text has none.
     */
    public static SubText GetSubTextFromCursor(Cursor cursor, Element e, SQLiteDatabase db,
            Asset asset) {
        int id = cursor.getInt(cursor.getColumnIndex("idsub"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        double x = cursor.getDouble(cursor.getColumnIndex("x"));
        double y = cursor.getDouble(cursor.getColumnIndex("y"));
        double width = cursor.getDouble(cursor.getColumnIndex("subwidth"));
        double height = cursor.getDouble(cursor.getColumnIndex("subheight"));
        int parentSubTextId = cursor.getInt(cursor.getColumnIndex("parent_sub_text_id"));
        int location = cursor.getInt(cursor.getColumnIndex("location"));
        int length = cursor.getInt(cursor.getColumnIndex("length"));
        return new SubText(id, name, e, e.getScaleFactor(), x, y, width, height, parentSubTextId,
                location, length, asset.getId());
    }

    /**
     * Adds to parent's children every sub text of the list that names it as its parent, in list
     * order.
     */
    public static void GetSubTextChildren(SubText parent, List<SubText> subTexts) {
        for (SubText subText : subTexts) {
            if (subText.parent_sub_text_id == parent.getId())
                parent.children.add(subText);
        }
    }

    /**
     * The word itself; it equals the name of the word's TextTiming.
     */
    public String getName() {
        return identifier;
    }

    public Element getElement() {
        return element;
    }

    public int getLocation() {
        return location;
    }

    public int getLength() {
        return length;
    }

    /**
     * Id of the assets row of this word's audio; 0 when it has none.
     */
    public int getAssetId() {
        return assetId;
    }

    /**
     * Never null; empty when the word has no parts.
     */
    public List<SubText> getChildren() {
        return children;
    }
}
