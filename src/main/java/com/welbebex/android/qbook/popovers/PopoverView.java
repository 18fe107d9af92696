/*
 * Draws a full-parent, half-transparent black backdrop with a content layout centred on it. A tap
 * on the backdrop reaches onClick and dismisses, while the content is clickable and keeps its own
 * taps. The optional delegate is told before and after each show and each dismiss.
 */
package com.welbebex.android.qbook.popovers;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * A popover: its content layout shown over a dimmed screen. A tap beside the content dismisses it.
 */
public class PopoverView extends RelativeLayout implements View.OnClickListener {

    public interface PopoverViewDelegate {
        void popoverViewWillShow(PopoverView view);

        void popoverViewDidShow(PopoverView view);

        void popoverViewWillDismiss(PopoverView view);

        void popoverViewDidDismiss(PopoverView view);
    }

    private PopoverViewDelegate delegate;

    public PopoverView(Context context, int contentLayoutId) {
        // Inflates contentLayoutId as the centred content.
        this(context, null, 0, contentLayoutId);
    }

    public PopoverView(Context context, View anchorView) {
        this(context, null, 0, anchorView);
    }

    public PopoverView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Alpha 128 of 255 dims what lies under the popover to about half.
        setBackgroundColor(Color.argb(128, 0, 0, 0));
        setOnClickListener(this);
    }

    public PopoverView(Context context, AttributeSet attrs, View anchorView) {
        this(context, attrs, 0, anchorView);
    }

    public PopoverView(Context context, AttributeSet attrs, int defStyle, int contentLayoutId) {
        this(context, attrs, defStyle);
        // Inflating against this parent without attaching keeps the layout's own width and height
        // in its params, copied below.
        View content = LayoutInflater.from(context).inflate(contentLayoutId, this, false);
        // Without this, taps on the content would fall through to the backdrop and dismiss the
        // popover.
        content.setClickable(true);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                content.getLayoutParams().width, content.getLayoutParams().height);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(content, params);
    }

    /**
     * The popover is shown over its whole parent, so the anchor view does not place it.
     */
    public PopoverView(Context context, AttributeSet attrs, int defStyle, View anchorView) {
        this(context, attrs, defStyle);
    }

    public void setDelegate(PopoverViewDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Shows the popover over the whole of the given view group, e.g. an activity's content view.
     */
    public void showPopover(ViewGroup parent) {
        if (delegate != null)
            delegate.popoverViewWillShow(this);
        // MATCH_PARENT makes the backdrop cover all of parent; adding a popover that already has a
        // parent throws.
        parent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if (delegate != null)
            delegate.popoverViewDidShow(this);
    }

    /**
     * animated has no effect. Removal is skipped when the popover is not attached, but the
     * delegate is still told.
     */
    public void dismissPopover(boolean animated) {
        if (delegate != null)
            delegate.popoverViewWillDismiss(this);
        if (getParent() != null)
            ((ViewGroup) getParent()).removeView(this);
        if (delegate != null)
            delegate.popoverViewDidDismiss(this);
    }

    @Override
    public void onClick(View v) {
        dismissPopover(true);
    }
}
