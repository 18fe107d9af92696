package com.welbebex.android.qbook.content;

/**
 * An object with a name and a box on the page. The fields keep the base (design) coordinates as
 * stored in the database; the getters return them in screen pixels, multiplied by scaleFactor.
 */
public abstract class AbstractVisibleQBookObject extends AbstractQbookObject {

    private static final long serialVersionUID = 1001001001002L;

    protected String identifier;
    protected double x;
    protected double y;
    protected double width;
    protected double height;

    protected AbstractVisibleQBookObject(int id, String identifier, double scaleFactor, double x,
            double y, double width, double height) {
        super(id);
        this.identifier = identifier;
        this.scaleFactor = scaleFactor;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public String getIdentifier() {
        return identifier;
    }

    public double getX() {
        return x * scaleFactor;
    }

    public double getY() {
        return y * scaleFactor;
    }

    public double getWidth() {
        return width * scaleFactor;
    }

    public double getHeight() {
        return height * scaleFactor;
    }
}
