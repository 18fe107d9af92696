/*
 * Shows countdownValue centred on a translucent grey rectangle that fills the whole surface. Each
 * new value starts at full surface height and shrinks over about 900 ms, driven by a
 * CountDownTimer that ticks every 100 ms. surfaceCreated measures the surface, sets the text size
 * and starts both the paint thread and the timer; surfaceDestroyed stops the thread and waits for
 * it. The timer and the setters change textPaint and countdownValue, then call paintNotification
 * to wake the paint thread, which draws while holding the view's monitor.
 */
package com.welbebex.android.qbook.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * A translucent surface drawn on top of other views by its own thread. The thread redraws when
 * woken by paintNotification, or at least once a second.
 */
public class CountDownView extends SurfaceView implements
        SurfaceHolder.Callback, Runnable {
    private final static String TAG = "CountDownView";
    private final Paint backgroundFill;
    private final Paint textPaint;
    private final SurfaceHolder holder;
    private RectF backgroundRectF;
    /**
     * Read by the paint thread's loop; cleared by stop and surfaceDestroyed.
     */
    private boolean running = false;
    private Thread paintThread = null;
    private int height = 0;
    private int width = 0;
    private int countdownValue;
    /**
     * Equal to the surface height in pixels once surfaceCreated has run; 0 before that.
     */
    private int maxTextSize;
    private final CountDownTimer countDownTimer;

    public CountDownView(Context context, int startingValue) {
        super(context);
        // Drawing on top with a translucent format lets cleared areas show the views below.
        setZOrderOnTop(true);
        this.holder = getHolder();
        holder.setFormat(PixelFormat.TRANSLUCENT);
        holder.addCallback(this);

        backgroundFill = new Paint();
        textPaint = new Paint();
        countdownValue = startingValue;
        initPaints();

        // Runs for 900 ms with a tick every 100 ms.
        countDownTimer = new CountDownTimer(1000 - 100, 100) {
            @Override
            public void onTick(long msUntilFinished) {
                // Example: with maxTextSize 300 and 400 ms left, 300 × 500 / 900 ≈ 166.7, which
                // rounds to 167. The product is a long, so the division by 900f is done in
                // floating point.
                textPaint.setTextSize(Math.round(maxTextSize * (msUntilFinished + 100) / 900f));
                paintNotification();
            }

            @Override
            public void onFinish() {
            }
        };
    }

    public int getCountdownValue() {
        return countdownValue;
    }

    public void setCountdownValue(int countdownValue) {
        // Cancelling before restarting makes each new value begin at full size with a full 900 ms
        // shrink.
        countDownTimer.cancel();
        textPaint.setTextSize((maxTextSize));
        this.countdownValue = countdownValue;
        paintNotification();
        countDownTimer.start();
    }

    @Override
    public void run() {
        while (running) {
            synchronized (this) {
                if ((holder != null) && (holder.getSurface().isValid())) {
                    Canvas c = holder.lockCanvas();
                    // Width and height stay 0 until surfaceCreated, so nothing is drawn before
                    // then.
                    if (c != null && width > 0 && height > 0) {
                        int centerx = c.getWidth() / 2;
                        int centery = c.getHeight() / 2;
                        // The value is centred on the translucent background at the text size
                        // the timer has reached.
                        c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                        c.drawRect(backgroundRectF, backgroundFill);
                        // Moving the baseline by half of (descent + ascent) centres the glyphs
                        // vertically. Example: ascent −80 and descent 20 give −60, so the baseline
                        // sits 30 px below centre.
                        c.drawText(String.valueOf(countdownValue), centerx, centery - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
                        holder.unlockCanvasAndPost(c);
                    }
                    // wait releases the monitor, so paintNotification can wake the thread;
                    // otherwise it redraws after one second.
                    waitForPaintNotification();
                }
            }
        }
    }

    public void stop() {
        // The thread only ends after its current wait, up to one second later.
        running = false;
    }

    // Wakes the paint thread so it draws again
    public void paintNotification() {
        synchronized (this) {
            // notify must be called while holding the monitor the paint thread waits on.
            notify();
        }
    }

    private void waitForPaintNotification() {
        try {
            wait(1000);
        } catch (InterruptedException ie) {
            Log.e(TAG, ie.getMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        height = holder.getSurfaceFrame().bottom - holder.getSurfaceFrame().top;
        width = holder.getSurfaceFrame().right - holder.getSurfaceFrame().left;
        backgroundRectF = new RectF(holder.getSurfaceFrame());
        maxTextSize = height;
        textPaint.setTextSize(maxTextSize);
        running = true;
        paintThread = new Thread(this);
        paintThread.start();
        countDownTimer.start();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The paint thread is woken and waited for, so it never draws on the destroyed surface
        // and a new surface starts the only paint thread.
        this.running = false;
        paintNotification();
        try {
            paintThread.join();
        } catch (InterruptedException ie) {
            Log.e(TAG, ie.getMessage());
        }
    }

    private void initPaints() {
        // Both colours are ARGB with alpha 0x80 and 0xcc, so the background and the digits stay
        // see-through.
        backgroundFill.setColor(0x80666666);
        backgroundFill.setStyle(Paint.Style.FILL);
        backgroundFill.setFlags(Paint.ANTI_ALIAS_FLAG);

        textPaint.setColor(0xccffffff);

        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
    }


}
