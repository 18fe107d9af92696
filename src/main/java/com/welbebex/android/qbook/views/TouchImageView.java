/*
 * Replaces the image's own scaling with a matrix it keeps itself. Each touch event goes to a scale
 * detector, which scales the matrix about the pinch focus, and then one-finger moves translate it.
 * The matrix is set on the view after every event.
 */
package com.welbebex.android.qbook.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView whose picture can be zoomed with two fingers and moved with one. The picture
 * starts as laid out in XML; the first touch takes over its matrix.
 */
public class TouchImageView extends ImageView {

    /**
     * Holds the pan and zoom built up over every gesture. Each change is post-applied to what is
     * already there.
     */
    private final Matrix matrix = new Matrix();
    private final PointF last = new PointF();
    private final ScaleGestureDetector scaleDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                // Scaling about the focus point keeps the spot between the fingers still while
                // zooming.
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // On the first touch, the matrix the layout's scale type produced is copied, so the
        // picture does not jump when the mode switches to MATRIX.
        if (getScaleType() != ScaleType.MATRIX) {
            matrix.set(getImageMatrix());
            setScaleType(ScaleType.MATRIX);
        }
        // The detector sees every event, including single-finger ones, so it can tell when a pinch
        // starts.
        scaleDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Panning goes on from the finger that stays down.
                int index = event.getActionIndex() == 0 ? 1 : 0;
                last.set(event.getX(index), event.getY(index));
                break;
            case MotionEvent.ACTION_MOVE:
                // No panning during a pinch or with more than one finger down, so the zoom is not
                // pulled sideways.
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
                }
                // Updated even when no translation happened, so panning after a pinch starts from
                // the current spot rather than jumping.
                last.set(event.getX(), event.getY());
                break;
        }
        setImageMatrix(matrix);
        // Consuming every event keeps the whole gesture coming to this view.
        return true;
    }
}
