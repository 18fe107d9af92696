/*
 * Gives a text view its gravity and a margin increase factor.
 */
package com.welbebex.android.qbook.views;

public interface TextViewParameter {
    int getTextGravity();

    double getMarginIncreaseFactor();
}
