package com.welbebex.android.qbook.views;

import android.content.Context;

/**
 * The transparent hit area of a caption panel (type 502). PageFragment flips the inherited
 * {@code on} flag on each click.
 */
public class CaptionButtonView extends ImageAssetView {

    public CaptionButtonView(Context context) {
        super(context);
    }
}
