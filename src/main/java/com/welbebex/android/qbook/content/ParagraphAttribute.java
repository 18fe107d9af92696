/*
 * Holds one paragraph_attributes row in final fields set once by the constructor; only the
 * alignment code has a getter.
 */
package com.welbebex.android.qbook.content;

/**
 * Paragraph layout of a range of a text asset (a paragraph_attributes row). Alignment: 0 left,
 * 1 center, 2 right, 4 none.
 */
public class ParagraphAttribute extends AbstractQbookObject {

    private static final long serialVersionUID = 1001001001013L;

    private final int assetId;
    /**
     * location and length give the start and size of the range, within the text asset that assetId
     * names.
     */
    private final int location;
    private final int length;
    private final int alignment;
    private final int firstIndent;
    private final int headingLevel;
    private final int listLevel;

    public ParagraphAttribute(int id, int assetId, int location, int length, int alignment,
            int firstIndent, int headingLevel, int listLevel) {
        super(id);
        this.assetId = assetId;
        this.location = location;
        this.length = length;
        this.alignment = alignment;
        this.firstIndent = firstIndent;
        this.headingLevel = headingLevel;
        this.listLevel = listLevel;
    }

    /**
     * Returns the stored code unchanged, including values outside those listed.
     */
    public int getAlignment() {
        return alignment;
    }
}
