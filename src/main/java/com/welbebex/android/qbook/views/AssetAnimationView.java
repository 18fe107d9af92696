/*
 * Plays an element's list of image assets as a frame animation inside a view, advancing one frame
 * per draw pass. The constructor reads the element's first animation option and first basic
 * interaction. It starts a background task that decodes every asset into bitmapsToLoad, and it
 * draws a separately decoded start frame until the first running pass recycles it. Each onDraw
 * while running schedules the next redraw, so repeated invalidation, not a timer, drives playback.
 * Local broadcasts about page changes and window openings stop or restart playback, and a click
 * restarts it when the interaction is playable.
 */
package com.welbebex.android.qbook.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;

import com.welbebex.android.qbook.QBookNotifications;
import com.welbebex.android.qbook.content.AnimationOption;
import com.welbebex.android.qbook.content.Asset;
import com.welbebex.android.qbook.content.BasicInteraction;
import com.welbebex.android.qbook.content.Element;

import java.util.List;

public class AssetAnimationView extends ImageAssetView implements View.OnClickListener, QBookNotifications {

    private static final String TAG = "AssetAnimationView";
    
    private AnimationOption animationOption;
    private BasicInteraction basicInteraction;
    private List<Asset> assets;
    /**
     * Index into bitmapsToLoad of the frame the next draw shows; onDraw keeps it below numFrames.
     */
    private int frameNr;
    private int numFrames;
    private int loopIntervalMsec;
    private int frameIntervalMsec;
    /**
     * True while onDraw should advance frameNr and post the next delayed redraw.
     */
    private boolean running;
    /**
     * First asset, decoded on the calling thread so something can be drawn before the background
     * task fills the array; set to null once recycled.
     */
    private Bitmap startFrame;
    /**
     * Starts as the option's loop flag and is cleared for playable interactions, at the end of
     * each full cycle and on stop, which limits how long onLayout keeps auto-starting.
     */
    private boolean isLooping;
    private double extraScale;
    private Element assetElement;
    private int elementId;
    private final int pageNr;

    /**
     * One slot per asset, filled by the background task; slots not yet decoded stay null and are
     * skipped when drawing.
     */
    public Bitmap[] bitmapsToLoad;
    String authority;
    String bookPath;
    private String identifier;

    public AssetAnimationView(Context context, Element element, double pExtraScale) {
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
        isLooping = false;
        extraScale = 0.0;

        assetElement = element;
        elementId = element.getId();
        setBackgroundColor(Color.TRANSPARENT);

        assets = element.getAssets();

        // The element needs at least one animation option, basic interaction and asset, since each
        // list is read with get(0).
        animationOption = element.getAnimationOptions().get(0);
        basicInteraction = (BasicInteraction) element.getBasicInteractions().get(0);
        extraScale = pExtraScale;

        pageNr = element.getPage().getPageNr();

        Log.d("Anim:","Playable: " + basicInteraction.isPlayable());

        bitmapsToLoad = new Bitmap[element.getAssets().size()];

        isLooping = animationOption.isLoop();

        authority = context.getPackageName();
        bookPath = element.getPage().getBook().getBookPath();
        identifier = element.getIdentifier();

        final long maxMemory = Runtime.getRuntime().maxMemory()/1024;

        numFrames = assets.size();
        // Frames are decoded in the background; onDraw shows the start frame until they are ready
        DownloadBitmapsFromDB downloadBitmaps = new DownloadBitmapsFromDB(getContext(), this, element);
        downloadBitmaps.execute();

        registerNotifications();

        // Each interval is the option value times 1000 divided by 90, rounded; for example a frame
        // interval of 9 gives 9 * 1000 / 90 = 100 ms between frames.
        loopIntervalMsec = (int) Math.round(animationOption.getLoopInterval() * 1000 / 90.0);
        frameIntervalMsec = (int) Math.round(animationOption.getFrameInterval() * 1000 / 90.0);

        Log.d("Anim:","Frame Interval: " + frameIntervalMsec);

        // A playable animation waits for a click instead of starting from onLayout.
        if (basicInteraction.isPlayable())
        {
            isLooping = false;
        }

        Asset lAsset = element.getAssets().get(0);
        lAsset.setExtraScale(extraScale);

        startFrame = lAsset.getBitmap((int)element.getWidth(),(int)element.getHeight());

        // Drawing must be enabled for onDraw to run; stopAnimation can turn it off again for views
        // that do not auto-start.
        setWillNotDraw(false);
    }

    /**
     * Decodes every asset at the element's width and height off the UI thread, reading the outer
     * view's numFrames and writing straight into its bitmapsToLoad slots.
     */
    private class DownloadBitmapsFromDB extends AsyncTask<Context, Integer, String> {

        private Context mContext;
        Element elem;
        AssetAnimationView assetAnim;

        public DownloadBitmapsFromDB(Context pContext, AssetAnimationView pAssetAnim, Element pElem)
        {
            this.mContext = pContext;
            this.assetAnim = pAssetAnim;
            this.elem = pElem;
        }

        @Override
        protected String doInBackground(Context... contexts) {

            Log.d("Anim:","Coming here: ");
            int i=numFrames;

            for (i=0; i < numFrames; i++) {
                Log.d("Anim:","Coming here: " + i);
                Asset lAsset = assetAnim.assets.get(i);

                bitmapsToLoad[i] = lAsset.getBitmap((int)elem.getWidth(),(int)elem.getHeight());
            }

            return "OK";
        }

        @Override
        protected void onPostExecute(String args) {
            Log.i("TAG","finished installation thread");
        }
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
            // A change to another page stops playback and rewinds; a change to this view's own
            // page restarts from frame 0 when the option auto-starts.
            if ("QBookNotification.action.PageChanged" == action) {

                final int newPageNr = intent.getIntExtra("QBookNotification.param.PageNumber", 0);

                if (newPageNr != pageNr) {
                    stopAnimation();
                    frameNr = 0;
                }


                if (newPageNr == pageNr) {
                    if (animationOption.isAutoStart()) {
                        frameNr = 0;
                        startAnimation();
                    }
                }


            } else {
                // An opening activity window stops and rewinds the animation.
                if ("QBookNotification.action.ActivityWindowWillOpen" == action) {
                    stopAnimation();
                    frameNr = 0;

                }
            }
        }
    };

    public boolean isAutoStart() {
        return animationOption.isAutoStart();
    }

    public boolean isLooping() {
        return isLooping;
    }

    public String getIdentifier() {
        return identifier;
    }

    @Override
    protected void  onLayout (boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Log.d(TAG,"onLayout: Elementid: " + elementId + "," + "isLooping: " + isLooping);
        // Each layout pass restarts playback from frame 0 while isLooping holds; once a full cycle
        // ends or the view is stopped, layout no longer triggers a start.
        if (isLooping) {
            startAnimation();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawColor(Color.TRANSPARENT);

        // Every frame is scaled into the element's width and height, whatever the bitmap's own
        // size.
        final Rect assetRect = new Rect (0, 0, (int)assetElement.getWidth(), (int)assetElement.getHeight());

        // Until the first running pass the start frame is shown; after that frames come from
        // bitmapsToLoad, where an undecoded slot draws nothing.
        if (startFrame == null) {
            Bitmap frame = bitmapsToLoad[frameNr];
            if (frame!=null && !frame.isRecycled()) {

                final Rect frameRect = new Rect(0, 0, frame.getWidth(), frame.getHeight());
                canvas.drawBitmap(frame, frameRect, assetRect, null);
            }
        } else {

            final Rect frameRect = new Rect(0, 0, startFrame.getWidth(), startFrame.getHeight());
            canvas.drawBitmap(startFrame, frameRect, assetRect, null);
        }


        if (running) {

            // frameNr advances after drawing, so with 3 frames a run draws the start frame, then
            // slots 1 and 2, and wraps on reaching 3; slot 0 of the array appears only on later
            // loops.
            frameNr++;

            if (frameNr==numFrames) {
                frameNr = 0;
                running = false;
                isLooping = false;

                // Looping waits loopIntervalMsec before the next cycle; otherwise no redraw is
                // posted and frameNr is left on the last frame or on 0 for whatever draw comes
                // next.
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

            // The start frame is needed only for the first pass, so it is recycled once it has
            // been drawn while running.
            if (startFrame != null) {
                startFrame.recycle();
                startFrame = null;
            }
        }
    }

    /**
     * Rewinds and requests a draw; the running flag makes that draw begin the self-scheduling
     * chain of delayed redraws.
     */
    public void startAnimation() {
        frameNr = 0;
        running = true;
        if (startFrame==null)
            Log.w(TAG, "StartFrame is NULL");
        else
            Log.w(TAG, "StartFrame is not NULL");
        setWillNotDraw(false);
        invalidate();
    }

    /**
     * Delayed redraws already posted still arrive, but with running false they only redraw the
     * current frame and schedule nothing more.
     */
    public void stopAnimation() {
        invalidate();
        running = false;
        isLooping = false;

        if (!isAutoStart()) {
            setWillNotDraw(true);
        }
    }

    @Override
    public void onClick(View v) {
        Log.w(TAG,"onClick BASIC INTERACTION not implemented");

        // A click during playback stops it first; a playable interaction then restarts from frame
        // 0, while any other interaction only stops.
        if (running) {
            Log.w(TAG, "Running true");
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
        // Unregisters the receiver registered in the constructor, so broadcasts no longer reach a
        // detached view.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);

    }
}
