package com.welbebex.android.qbook.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.welbebex.android.qbook.content.Asset;

/*
 * ImageAssetView
 * 
 * This is an ImageView that allows for the storing of the asset
 * object and also handles the changing of the image source based
 * on the asset to set the correct background, and then handle
 * the toggling between the background and selected background.
 */
public class ImageAssetView extends ImageView {
    private final static String TAG = "ImageAssetView";

    protected Asset asset = null;
    protected Bitmap backgroundBitmapOff = null;
    protected Bitmap backgroundBitmapOn = null;
    public boolean on = false;
    public short buttonPressCount = 0;

    public ImageAssetView(Context context) {
        super(context);
    }

    public ImageAssetView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageAssetView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ImageAssetView(final Context context, Asset asset) {
        super(context);
        // No separate "on" image
        initImageAssetView(asset,null);
    }

    public ImageAssetView(final Context context, Asset assetOff, Asset assetOn) {
        super(context);
        initImageAssetView(assetOff, assetOn);
    }

    /**
     * assetOff must not be null. It becomes the stored asset and the visible background.
     */
    public void initImageAssetView(Asset assetOff, Asset assetOn) { 
        asset = assetOff;
        initBackgroundNew(assetOff, true);
        if (assetOn != null) 
            initBackgroundNew(assetOn, false);  
        // The image is shown as the background, so the view itself does not draw
        setWillNotDraw(true);
    }

    protected void initBackgroundNew(Asset asset, boolean isOffImage) {
        // The off image becomes the background right away; the on image is kept for toggle().
        if (isOffImage) {
            backgroundBitmapOff = asset.getBitmap();
            setBackgroundBitmap(backgroundBitmapOff);
        }else {
            backgroundBitmapOn = asset.getBitmap();
        }
    }

    protected void setBackgroundBitmap(Bitmap bitmap) {
        setBackground(new BitmapDrawable(getResources(), bitmap));
    }
    
    protected void initBackground(Asset assetOff, Asset assetOn) {    	
    	initBackgroundNew(assetOff, true);
    	if (assetOn != null)
    		initBackgroundNew(assetOn, false);
    }

    /**
     * Recycles both bitmaps. Afterwards toggle does nothing, because it needs both images.
     */
    protected void clearBackground() {
        Log.d(TAG, "Clear background");
        if (backgroundBitmapOff != null) {
            backgroundBitmapOff.recycle();
            backgroundBitmapOff = null;
            setBackgroundDrawable((Drawable) null);
        }
        if (backgroundBitmapOn != null) {
            backgroundBitmapOn.recycle();
            backgroundBitmapOn = null;
        }
    }

    public Asset getAsset() {
        return this.asset;
    }

    public void setAsset(Asset asset) {
        this.asset = asset;
    }
    
    /**
     * Flips between the off and on images only when both exist. Otherwise the state is left alone.
     */
    public void toggle() {      
        if (backgroundBitmapOff != null && backgroundBitmapOn != null) {
            Log.d("Happy", "Both are not null: ");
            if (on) {
                on = false;
            	setBackground(null);
                setBackground(new BitmapDrawable(getResources(), backgroundBitmapOff));
            }
            else {
                on = true;
            	setBackground(null);
                setBackground(new BitmapDrawable(getResources(), backgroundBitmapOn));
            }
        }       
        return;
    }
    /**
     * Forces the off image whatever the current state is.
     */
    public void MakeAllImagesNormal(){
        on = false;
        Log.d("Happy", "On is true " + on);
        setBackground(null);
        setBackground(new BitmapDrawable(getResources(), backgroundBitmapOff));
    }

    /**
     * Bitmaps are recycled on detach, so a reattached view needs initImageAssetView again.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        clearBackground();
    }
    
}
