/*
 * A text span that puts one typeface and one pixel size on the paint, both when text is measured
 * and when it is drawn.
 */
package com.welbebex.android.qbook.views;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Sets a typeface and an absolute text size in pixels.
 */
public class FontSpan extends MetricAffectingSpan {
    private final Typeface typeface;
    private final int sizePx;

    public FontSpan(String fontName, Typeface typeface, int sizePx) {
        this.typeface = typeface;
        this.sizePx = sizePx;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        apply(paint);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        apply(paint);
    }

    /**
     * Both states are set so that line heights are measured at the same size the text is drawn at.
     */
    private void apply(TextPaint paint) {
        paint.setTypeface(typeface);
        paint.setTextSize(sizePx);
    }
}
