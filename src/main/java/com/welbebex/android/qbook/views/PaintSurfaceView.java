/*
 * Keeps an off-screen bitmap the size of the view and draws everything into it through its own
 * canvas. Each size change or new sketch repaints it white with the template fitted inside.
 * Touches then add dots and line segments in the brush paint, and onDraw copies the bitmap to the
 * screen. Strokes live only in that bitmap, so a resize or setSketch wipes them.
 */
package com.welbebex.android.qbook.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The paint mode's drawing surface: a bitmap of the view's size holding the sketch template,
 * scaled to fit, and the finger strokes drawn over it in the brush colour and size.
 */
public class PaintSurfaceView extends View {

    private final Paint brushPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The template image. It is only read, and drawn again on each clear.
     */
    private Bitmap sketch;
    private Bitmap bitmap;
    /**
     * Draws into bitmap. It is null until the first onSizeChanged.
     */
    private Canvas canvas;
    /**
     * The previous touch point, where the next segment starts.
     */
    private float lastX;
    private float lastY;

    public PaintSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        brushPaint.setColor(Color.BLACK);
        brushPaint.setStyle(Paint.Style.STROKE);
        brushPaint.setStrokeCap(Paint.Cap.ROUND);
        brushPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setBrushColor(int color) {
        brushPaint.setColor(color);
    }

    public int getBrushColor() {
        return brushPaint.getColor();
    }

    /**
     * With the round cap this is also the diameter of the dot a single tap leaves.
     */
    public void setBrushSize(int size) {
        brushPaint.setStrokeWidth(size);
    }

    /**
     * The stroke width is a float, so the cast truncates any fraction.
     */
    public int getBrushSize() {
        return (int) brushPaint.getStrokeWidth();
    }

    /**
     * Starts a new picture on the given template; the strokes of the previous picture are lost.
     */
    public void setSketch(Bitmap sketch) {
        this.sketch = sketch;
        clear();
    }

    /**
     * A new bitmap is made for every size, so any strokes drawn at the old size are dropped.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        clear();
    }

    /**
     * Before the first layout there is no canvas, so setSketch only stores the template;
     * onSizeChanged draws it later.
     */
    private void clear() {
        if (canvas == null)
            return;
        canvas.drawColor(Color.WHITE);
        if (sketch != null) {
            Matrix matrix = new Matrix();
            // CENTER scales evenly and centres. For example, a 200x100 sketch in a 400x400 bitmap
            // is scaled by 2 to 400x200 and placed 100 px down.
            matrix.setRectToRect(new RectF(0, 0, sketch.getWidth(), sketch.getHeight()),
                    new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), Matrix.ScaleToFit.CENTER);
            canvas.drawBitmap(sketch, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap != null)
            canvas.drawBitmap(bitmap, 0, 0, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // a touch alone leaves a dot of the brush size
                canvas.drawPoint(x, y, brushPaint);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Joins the previous point to this one. On a move, the previous point is the last
                // move; on the first move, it is the down point.
                canvas.drawLine(lastX, lastY, x, y, brushPaint);
                break;
        }
        lastX = x;
        lastY = y;
        invalidate();
        // Returning true claims the gesture, so the move and up events keep coming.
        return true;
    }
}
