package com.welbebex.android.qbook.content;

import java.io.Serializable;

/**
 * Base of every object read from the book database: its row id and the factor from the book's
 * base (design) size to screen pixels. Serializable, so a Page and all it holds can be put into a
 * fragment's arguments.
 */
public abstract class AbstractQbookObject implements Serializable {

    private static final long serialVersionUID = 1001001001001L;

    protected int id;
    /**
     * Set by the loaders (Book.openBook, Page, Asset); 1.0 leaves base sizes as they are.
     */
    protected double scaleFactor = 1.0;

    protected AbstractQbookObject(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public double getScaleFactor() {
        return scaleFactor;
    }
}
