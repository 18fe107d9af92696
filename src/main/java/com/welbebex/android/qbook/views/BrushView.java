package com.welbebex.android.qbook.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * Preview of the brush: a dot of the brush colour, as wide as the brush, in the middle of the view.
 */
public class BrushView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int brushSize;

    public BrushView(Context context, int color, int brushSize) {
        super(context);
        this.brushSize = brushSize;
        paint.setColor(color);
    }

    public void setBrushSize(int brushSize) {
        this.brushSize = brushSize;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, brushSize / 2f, paint);
    }
}
