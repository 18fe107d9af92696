package com.welbebex.android.qbook.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import com.welbebex.android.qbook.QBookApplication;
import com.welbebex.android.qbook.content.Element;

/**
 * A transparent zone over a link element. Its layout params give it the element's size and place;
 * callers set what a click does.
 */
public class ClickableLinkView extends View {

    public ClickableLinkView(Context context, Element element) {
        super(context);

        if (QBookApplication.getConfigManager().DrawDebugBorder()) {
            // Detection rectangle around the link zone
            GradientDrawable drawable = new GradientDrawable();
            drawable.setStroke(1, Color.BLACK);
            setBackground(drawable);
        }
    }
}
