package com.welbebex.android.qbook.content;

/**
 * A named area of a page (a viewports row) that an event trigger can scroll to.
 */
public class Viewport extends AbstractVisibleQBookObject {

    private static final long serialVersionUID = 1001001001012L;

    public Viewport(int id, String identifier, double scaleFactor, double x, double y,
            double width, double height) {
        super(id, identifier, scaleFactor, x, y, width, height);
    }
}
