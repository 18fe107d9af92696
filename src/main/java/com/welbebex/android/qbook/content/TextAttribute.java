/*
 * Holds one styled run of text: its asset, start location and length, font, size, foreground color
 * string and status, all fixed when the object is built. The color string is parsed once in the
 * constructor into an Android color int, while the font size is multiplied by a configuration
 * scale each time it is read.
 */
package com.welbebex.android.qbook.content;

import android.graphics.Color;

import com.welbebex.android.qbook.QBookApplication;

/**
 * Text attributes have specific text styles applied to Text objects using the text attribute. If
 * there is a range of attributes then this class describes the range.
 *
 */
public class TextAttribute extends AbstractQbookObject {
    private static final long serialVersionUID = 10010010010011L;
    private final Asset asset;
    private final int location;
    private final int length;
    private final int status;
    private final Font font;
    private final double fontSize;
    private final String colorForeground;
    private final int textColor;

    public TextAttribute(int id, Asset asset, int location, int length, Font font,
                         double fontSize, String color, int status) {
        super(id);
        this.asset = asset;
        this.location = location;
        this.length = length;
        this.status = status;
        this.font = font;
        this.fontSize = fontSize;
        this.colorForeground = color;
        // A null color string falls back to black; a non-null string that Color.parseColor cannot
        // read makes the constructor throw IllegalArgumentException.
        if (this.colorForeground != null) {
            this.textColor = Color.parseColor(this.colorForeground);
        } else {
            this.textColor = Color.BLACK;
        }

    }

    public Asset getAsset() {
        return asset;
    }

    public int getLocation() {
        return location;
    }


    public int getLength() {
        return length;
    }

    public Font getFont() {
        return font;
    }

    public int getStatus() {
        return status;
    }

    public double getFontSize() {
        // The scale is fetched on every call, so later configuration changes show up at once; for
        // example, a stored 20.0 with scale 1.5 returns 30.0.
        double scale = QBookApplication.getConfigManager().getFontScaleAdjustment();
        return fontSize * scale;
    }

    public String getColorForeground() {
        return colorForeground;
    }

    public int getTextColor() {
        return textColor;
    }
}
