/*
 * Lets the user pick a brush color from a palette image. init takes the bitmap from the
 * paletteView drawable and hands the caller's touch listener to that image. The listener can then
 * use isColorTouched and getColorPixel to read a color, and setBrushColor shows the choice in
 * colorView. init must run first, because the other methods use the fields it sets.
 */
package com.welbebex.android.qbook.popovers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.kiwadigital.android.qbook.R;

public class ColorPalettePopover extends PopoverView {

    Bitmap colorPaletteBitmap;
    View colorView;

    public ColorPalettePopover(Context context, AttributeSet attrs, int defStyle, int contentLayoutId) {
        super(context, attrs, defStyle, contentLayoutId);
    }

    public ColorPalettePopover(Context context, AttributeSet attrs, int defStyle, View anchorView) {
        super(context, attrs, defStyle, anchorView);
    }

    public ColorPalettePopover(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ColorPalettePopover(Context context, AttributeSet attrs, View anchorView) {
        super(context, attrs, anchorView);
    }

    public ColorPalettePopover(Context context, int contentLayoutId) {
        super(context, contentLayoutId);
    }

    public ColorPalettePopover(Context context, View anchorView) {
        super(context, anchorView);
    }

    public void init(int initialBrushColor, View.OnTouchListener onTouchListener) {
        ImageView imageView = (ImageView)findViewById(R.id.paletteView);

        // The cast requires the palette drawable to be a BitmapDrawable; any other drawable type
        // throws ClassCastException.
        BitmapDrawable drawable = (BitmapDrawable)imageView.getDrawable();
        colorPaletteBitmap = drawable.getBitmap();
        colorView = findViewById(R.id.colorView);
        setBrushColor(initialBrushColor);
        imageView.setOnTouchListener(onTouchListener);

    }

    /**
     * x and y are compared directly with bitmap pixel bounds, so a 200-pixel-wide bitmap accepts x
     * from 0 up to, but not including, 200.
     */
    public boolean isColorTouched(float x, float y) {
        return (x >= 0 && x < colorPaletteBitmap.getWidth() &&
                y >= 0 && y < colorPaletteBitmap.getHeight());
    }

    public int getColorPixel(float x, float y) {
        // The floats are truncated to ints; Bitmap.getPixel throws IllegalArgumentException
        // outside the bitmap, so isColorTouched should pass first.
        return colorPaletteBitmap.getPixel((int) x, (int) y);
    }

    public void setBrushColor(int brushColor) {
        colorView.setBackgroundColor(brushColor);
    }

}
