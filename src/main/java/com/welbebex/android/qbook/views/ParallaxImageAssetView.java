/*
 * Gives an image asset view a tilt-driven parallax effect. A local broadcast with rotationPitch
 * and rotationRoll extras feeds the two rotation setters, which clamp each angle, derive target
 * margin shifts and trigger a redraw. onDraw then steps the applied rotation and margins one unit
 * toward those targets and writes them to the FrameLayout parameters and the view rotation. Pitch
 * drives X rotation and the left margin; roll drives Y rotation and the top margin.
 */
package com.welbebex.android.qbook.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.FrameLayout;

import com.welbebex.android.qbook.content.Asset;

public class ParallaxImageAssetView extends ImageAssetView {

	// ////////////////////////////////////////////////////////////
	private static final String TAG = "ParallaxImageAssetView";

	/**
	 * Pitch is clamped to -10..10 and roll to -6..6 before any margin is derived from them.
	 */
	private int maxRotationPitch = 10;
	private int maxRotationRoll = 6;

	// ///////////////////////////////////////////////////////////
	// PRIVATE
	// ///////////////////////////////////////////////////////////

	// The basic intensity (amplitude) of the parallax effect
	// This will be multiplied by the rotation to get the margin shift
	private int mParallaxIntensity = 0;

	// Rotation sensor data
	private float mRotationPitch = 0;
	/**
	 * These are the clamped targets. onDraw truncates them to int, so from rest a roll of 3.7 is
	 * approached as 3, one step per draw: 1, 2, 3.
	 */
	private float mRotationRoll = 0;

	// Rotation of the img, 0 is none
	private int mCurrentRotationPitch = 0;
	private int mCurrentRotationRoll = 0;

	// Margins, 0 is none
	private int mOriginalLeftMargin = 0;
	/**
	 * The original margins are captured once, on the first draw. Shifts are added to them, so the
	 * view sits back at these margins when the shifts reach zero.
	 */
	private int mOriginalTopMargin = 0;
	private int mCurrentLeftMargin = 0;
	private int mCurrentTopMargin = 0;
	/**
	 * These are the target shifts. Each rotation setter overwrites its own one, so a value from
	 * setLeftMarginAdjust or setTopMarginAdjust holds only until the next rotation broadcast.
	 */
	private int mLeftMargin = 0;
	private int mTopMargin = 0;

	private Boolean mHasFlagged = false;

	// /////////////////////////////////////////////////////////////
	// SETTERS
	// /////////////////////////////////////////////////////////////
	public void setParallaxIntensity(int amplitude) {
		// Only margins derived by later rotation calls see the new value.
		mParallaxIntensity = amplitude;
	}

	public int getParallaxIntensity() {
		return mParallaxIntensity;
	}

	public void setTopMarginAdjust(int val) {
		mTopMargin = val;
	}

	public void setLeftMarginAdjust(int val) {
		mLeftMargin = val;
	}

	/**
	 * Example: with intensity 3, a pitch of 15 clamps to 10 and gives a left shift of -(10/3)*3 =
	 * -10. A negative pitch shifts the image right.
	 */
	public void setRotationPitch(float values) {
		if (values > maxRotationPitch)
			values = maxRotationPitch;

		if (values < -maxRotationPitch)
			values = -maxRotationPitch;

		mRotationPitch = values;

		// Adjust Left Margin
		mLeftMargin = (int) (-1f * (mRotationPitch / 3) * mParallaxIntensity);
	}

	/**
	 * Unlike pitch, roll has no sign flip: with intensity 4, a roll of -9 clamps to -6 and gives a
	 * top shift of (-6/2)*4 = -12.
	 */
	public void setRotationRoll(float values) {
		if (values > maxRotationRoll)
			values = maxRotationRoll;

		if (values < -maxRotationRoll)
			values = -maxRotationRoll;

		mRotationRoll = values;

		// Adjust Top Margin
		mTopMargin = (int) ((mRotationRoll / 2) * mParallaxIntensity);
	}

	private BroadcastReceiver broadcastReceiver = null;

	// /////////////////////////////////////////////////////////////
	// CONSTRUCTORS
	// /////////////////////////////////////////////////////////////
	public ParallaxImageAssetView(Context context, Asset iAsset) {
		super(context, iAsset);
		
		final ParallaxImageAssetView self = this;
		broadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Missing extras read as 0, which sends both targets back to rest.
				float xPitch = intent.getFloatExtra("rotationPitch", 0);
				float xRoll = intent.getFloatExtra("rotationRoll", 0);
				self.setRotationPitch(xPitch);
				self.setRotationRoll(xRoll);
				self.invalidate();
			}
		};
		LocalBroadcastManager.getInstance(context).registerReceiver((broadcastReceiver),
				new IntentFilter("QBookNotification.action.ParallaxMoving"));
	}

	// ////////////////////////////////////////////////////////////
	// ON DRAW
	// ////////////////////////////////////////////////////////////
	@Override
	protected void onDraw(Canvas canvas) {
		// The cast requires the parent to supply FrameLayout parameters.
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.getLayoutParams();

		// Flags the original margin values to use as base
		if (!mHasFlagged) {
			mOriginalLeftMargin = layoutParams.leftMargin;
			mOriginalTopMargin = layoutParams.topMargin;
			mHasFlagged = true;
		}

		// ////////////////////////////////////////////////////////////////////
		// Calculate CURRENT values
		// ////////////////////////////////////////////////////////////////////
		// Gradually (animated) move to the target values
		if ((int) mRotationPitch > mCurrentRotationPitch)
			mCurrentRotationPitch += 1;

		if ((int) mRotationRoll > mCurrentRotationRoll)
			mCurrentRotationRoll += 1;

		if ((int) mRotationPitch < mCurrentRotationPitch)
			mCurrentRotationPitch -= 1;

		if ((int) mRotationRoll < mCurrentRotationRoll)
			mCurrentRotationRoll -= 1;

		// Margins move one pixel per draw, so reaching a shift of -10 from rest takes ten draws.
		if (mLeftMargin > mCurrentLeftMargin)
			mCurrentLeftMargin += 1;

		if (mLeftMargin < mCurrentLeftMargin)
			mCurrentLeftMargin -= 1;

		if (mTopMargin > mCurrentTopMargin)
			mCurrentTopMargin += 1;

		if (mTopMargin < mCurrentTopMargin)
			mCurrentTopMargin -= 1;

		// ////////////////////////////////////////////////////////////////////
		// Apply CURRENT values
		// ////////////////////////////////////////////////////////////////////
		// Apply the calculated MARGINS
		layoutParams.leftMargin = mOriginalLeftMargin + mCurrentLeftMargin;
		layoutParams.topMargin = mOriginalTopMargin + mCurrentTopMargin;

		// Setting the parameters back makes the new margins take part in layout.
		this.setLayoutParams(layoutParams);

		// Define the PIVOT POINT for the animation
		this.setPivotX(this.getWidth() / 2);
		this.setPivotY(this.getHeight() / 2);

		// Apply the calculated ROTATION
		this.setRotationX(mCurrentRotationPitch);
		this.setRotationY(mCurrentRotationRoll);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Pairs with the registration in the constructor: a page's views leave the window only
		// to be dropped.
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);
	}
}
