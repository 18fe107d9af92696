/*
 * Animates a view's MarginLayoutParams over 300 ms, shrinking it to nothing or growing it back to
 * a saved size. One corner stays fixed while it does. prepare must come first. collapse records
 * the full size and position that expand later restores, so expand before any collapse scales a
 * size of 0.
 */
package com.welbebex.android.qbook.views;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

/**
 * Minimises the float video into the corner where its minimise button sits, and restores it.
 * additionalInfo is "min_button;<top|bottom>;<left|right>" (Element.MINIMISE_*).
 */
public class ResizeAnimation {

    private View view;
    private boolean toBottom;
    private boolean toRight;
    private boolean isCollapsed = false;
    private int width;
    private int height;
    private int left;
    private int top;

    /**
     * Missing or other parts count as top and left. "min_button;bottom;right" pins the
     * bottom-right corner; "min_button" pins the top-left.
     */
    public void prepare(View view, String additionalInfo) {
        this.view = view;
        String[] corner = additionalInfo.split(";");
        toBottom = corner.length > 1 && corner[1].equals("bottom");
        toRight = corner.length > 2 && corner[2].equals("right");
    }

    public boolean getIsCollapsed() {
        return isCollapsed;
    }

    /**
     * The current params are taken as the full size, so collapsing again while collapsed would
     * save the shrunken size.
     */
    public void collapse() {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        width = lp.width;
        height = lp.height;
        left = lp.leftMargin;
        top = lp.topMargin;
        isCollapsed = true;
        // isCollapsed is already true here, before the animation has run.
        animate(1f, 0f);
    }

    public void expand() {
        isCollapsed = false;
        animate(0f, 1f);
    }

    /**
     * Scales the saved size by the animated fraction, keeping the chosen corner in place.
     */
    private void animate(float from, float to) {
        ValueAnimator animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = (Float) animation.getAnimatedValue();
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                lp.width = Math.round(width * fraction);
                lp.height = Math.round(height * fraction);
                // Moves the margin by the width lost so the pinned edge stays put. With width 400,
                // left 100 and fraction 0.5: lp.width is 200 and leftMargin is 100 + 400 - 200 =
                // 300, so the right edge stays at 500.
                lp.leftMargin = toRight ? left + width - lp.width : left;
                lp.topMargin = toBottom ? top + height - lp.height : top;
                view.setLayoutParams(lp);
            }
        });
        animator.start();
    }
}
