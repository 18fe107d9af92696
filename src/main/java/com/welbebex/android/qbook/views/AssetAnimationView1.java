/*
 * Frame animation view that decodes every asset synchronously in the constructor and draws frames
 * unscaled at the view's top-left corner. Playback works the same way as in the background-loading
 * view: each onDraw while running shows the current frame, advances frameNr and posts the next
 * delayed redraw. Non-playable elements start on every layout pass, and playable ones start on
 * click. Leaving the page or opening an activity window, signalled by local broadcast, stops
 * playback, and nothing here restarts it on return to the page.
 */
package com.welbebex.android.qbook.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;

import com.welbebex.android.qbook.QBookNotifications;
import com.welbebex.android.qbook.content.AnimationOption;
import com.welbebex.android.qbook.content.Asset;
import com.welbebex.android.qbook.content.BasicInteraction;
import com.welbebex.android.qbook.content.Element;

import java.util.List;

public class AssetAnimationView1 extends ImageAssetView implements View.OnClickListener, QBookNotifications {

    private static final String TAG = "AssetAnimationView";

    private AnimationOption animationOption;
    private BasicInteraction basicInteraction;
    private List<Asset> assets;
    private int frameNr;
    private int numFrames;
    private int loopIntervalMsec;
    private int frameIntervalMsec;
    private boolean running;
    private Bitmap startFrame;
    /**
     * Starts true and is cleared only for playable interactions, so isLooping() reports whether
     * the element is not playable.
     */
    private boolean isLooping;
    private double extraScale;

    /**
     * One slot per asset, all filled before the constructor returns.
     */
    public Bitmap[] bitmapsToLoad;
    private final int pageNr;

    public AssetAnimationView1(Context context, Element element, double pExtraScale) {
        super(context);

        animationOption = null;
        basicInteraction = null;
        assets = null;
        frameNr = 0;
        numFrames = 0;
        loopIntervalMsec = 0;
        frameIntervalMsec = 0;
        running = false;
        startFrame = null;
        isLooping = true;
        extraScale = 0.0;

        setBackgroundColor(Color.TRANSPARENT);

        assets = element.getAssets();
        Log.d("Anim:","" + element.getAssets().size());

        bitmapsToLoad = new Bitmap[element.getAssets().size()];

        // Requires at least one animation option, basic interaction and asset, since each list is
        // read with get(0).
        animationOption = element.getAnimationOptions().get(0);
        basicInteraction = (BasicInteraction) element.getBasicInteractions().get(0);
        extraScale = pExtraScale;

        pageNr = element.getPage().getPageNr();

        // Decoding here runs in the constructor on the calling thread, one frame per asset.
        int i=0;

        for (i=0; i < assets.size(); i++)
        {
            Asset lAsset = assets.get(i);

            bitmapsToLoad[i] = lAsset.getBitmap((int)element.getWidth(),(int)element.getHeight());
        }


        registerNotifications();

        // Matches the frames decoded above, so frameNr stays within the filled slots.
        numFrames = assets.size();
        // Same conversion as the frame interval: a loop interval of 45 gives 45 * 1000 / 90 = 500
        // ms between cycles.
        loopIntervalMsec = (int) Math.round(animationOption.getLoopInterval() * 1000 / 90.0);
        frameIntervalMsec = (int) Math.round(animationOption.getFrameInterval() * 1000 / 90.0);

        if (basicInteraction.isPlayable())
        {
            isLooping = false;
        }
        
        // The extra scale is applied to asset 0 only, after the decode loop above has already run.
        Asset lAsset = element.getAssets().get(0);
        lAsset.setExtraScale(extraScale);
        
        // The start frame comes from asset 0, the first frame.
        startFrame = lAsset.getBitmap((int)element.getWidth(),(int)element.getHeight());

        Log.d("Anim:","After init" + element.getAssets().size());
        setWillNotDraw(false);
    }

    private void registerNotifications() {

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("QBookNotification.action.PageChanged");
        intentFilter.addAction("QBookNotification.action.ActivityWindowWillOpen");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(broadcastReceiver, intentFilter);
    }

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if ("QBookNotification.action.PageChanged" == action) {

                final int newPageNr = intent.getIntExtra("QBookNotification.param.PageNumber", 0);
                if (newPageNr != pageNr) {
                    stopAnimation();
                    frameNr = 0;
                }
            } else {
                if ("QBookNotification.action.ActivityWindowWillOpen" == action) {
                    stopAnimation();
                    frameNr = 0;
                }
            }
        }
    };

    public boolean isLooping() {
        return isLooping;
    }

    @Override
    protected void  onLayout (boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // A non-playable view restarts from frame 0 on each layout pass; a playable one only
        // requests a redraw, which shows the start frame until clicked.
        if (basicInteraction.isPlayable()) {
            postInvalidate();
        } else {
            startAnimation();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawColor(Color.TRANSPARENT);

        if (startFrame == null) {
            Log.d("AssetAnimationView","Draw Frame "+frameNr + " from "+ numFrames);
            Bitmap frame = bitmapsToLoad[frameNr];
            if (frame!=null && !frame.isRecycled()) {

                // The frame is drawn at its own size from the top-left corner, and kept for
                // later passes and a frozen last frame.
                canvas.drawBitmap(frame, 0, 0, null);
            }
        } else {

            canvas.drawBitmap(startFrame, 0, 0, null);
        }


        // With 4 frames, frameNr becomes 1, 2, 3 after successive draws and wraps on 4; a loop
        // then waits loopIntervalMsec, otherwise the last or first frame is kept for the next
        // draw.
        if (running) {

            frameNr++;

            if (frameNr==numFrames) {
                frameNr = 0;
                running = false;

                if (animationOption.isLoop()) {
                    running = true;
                    postInvalidateDelayed(loopIntervalMsec);
                } else {
                    if (animationOption.isFreezesWhenDone()) {
                        frameNr = numFrames - 1;
                    } else {
                        frameNr = 0;
                    }
                }
            } else {
                postInvalidateDelayed(frameIntervalMsec);
            }

            // Recycled after the first running pass, after which frames come only from
            // bitmapsToLoad.
            if (startFrame != null) {
                startFrame.recycle();
                startFrame = null;
            }
        }
    }

    /**
     * Rewinds and requests a draw; this class never disables drawing, so the will-not-draw flag is
     * left alone.
     */
    public void startAnimation() {
        frameNr = 0;
        running = true;
        invalidate();
    }

    /**
     * Only clears running; pending delayed redraws still arrive but schedule nothing further.
     */
    public void stopAnimation() {
        invalidate();
        running = false;
    }

    @Override
    public void onClick(View v) {
        Log.w(TAG,"onClick BASIC INTERACTION not implemented");

        // A click stops any current run, then restarts from frame 0 if the interaction is
        // playable.
        if (running) {
            stopAnimation();
        }

        if (basicInteraction.isPlayable()) {
            setBackgroundColor(Color.TRANSPARENT);
            startAnimation();
        } else {
            Log.w(TAG,"BASIC INTERACTION not implemented");
        }
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Pairs with the registration made in the constructor.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);

    }
}
