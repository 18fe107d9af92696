/*
 * Shows a brush preview together with a seek bar for its width. init must run after the content
 * layout is in place and before setBrushSize or getMaxWidth, because it creates the BrushView
 * those methods use. It adds the preview to brushParentView and turns the starting width into seek
 * bar progress. The caller supplies the seek bar listener, so width changes are handled outside
 * and passed back through setBrushSize.
 */
package com.welbebex.android.qbook.popovers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.kiwadigital.android.qbook.R;
import com.welbebex.android.qbook.views.BrushView;

public class BrushPopover extends PopoverView {

    /**
     * Null until init runs.
     */
    private BrushView brushView;

    public BrushPopover(Context context, AttributeSet attrs, int defStyle, int contentLayoutId) {
        super(context, attrs, defStyle, contentLayoutId);
    }

    public BrushPopover(Context context, AttributeSet attrs, int defStyle, View anchorView) {
        super(context, attrs, defStyle, anchorView);
    }

    public BrushPopover(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BrushPopover(Context context, AttributeSet attrs, View anchorView) {
        super(context, attrs, anchorView);
    }

    public BrushPopover(Context context, int contentLayoutId) {
        super(context, contentLayoutId);
    }

    public BrushPopover(Context context, View anchorView) {
        super(context, anchorView);
    }

    public void init(int initialBrushColor, int initialBrushWidth,
                     SeekBar.OnSeekBarChangeListener seekBarListener) {
        brushView = new BrushView(getContext(), initialBrushColor, initialBrushWidth);

        FrameLayout brushParentView = (FrameLayout)findViewById(R.id.brushParentView);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        params.leftMargin = 0;
        params.topMargin = 0;
        brushParentView.addView(brushView, params);

        SeekBar seekBar = (SeekBar)findViewById(R.id.seekBar);
        // Progress is width * 100 / 260, rounded to the nearest int, so width 260 maps to 100 and
        // width 52 maps to 20.
        double progress = (double)initialBrushWidth * 100.0 / 260.0;
        seekBar.setProgress((int) (Math.round(progress)));
        seekBar.setOnSeekBarChangeListener(seekBarListener);
    }

    public void setBrushSize(int brushSize) {
        brushView.setBrushSize(brushSize);
    }

    /**
     * This is the preview's laid-out width, which is 0 until the view has been measured.
     */
    public int getMaxWidth() {
        return brushView.getWidth();
    }

}
