/*
 * A Drawable that strokes one circle with its own paint. The circle's centre follows the bounds'
 * centre plus a fixed offset, and its colour, alpha and filter can be changed, each redrawing it.
 */
package com.welbebex.android.qbook.views;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A ring outline: a circle of the given diameter and stroke width, centred in the bounds and
 * moved by (offsetX, offsetY).
 */
public class RingDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int diameter;
    private final int offsetX;
    private final int offsetY;

    public RingDrawable(int diameter, int strokeWidth, int offsetX, int offsetY) {
        this.diameter = diameter;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The stroke is centred on the path, so half its width lies outside the radius. With
        // diameter 40 and stroke 4, the radius is 18 and the outer edge reaches 20, keeping the
        // ring within the diameter.
        float radius = (diameter - paint.getStrokeWidth()) / 2f;
        canvas.drawCircle(bounds.exactCenterX() + offsetX, bounds.exactCenterY() + offsetY, radius, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Only the outline is painted and the rest is left transparent, so the result is never
        // opaque.
        return PixelFormat.TRANSLUCENT;
    }
}
