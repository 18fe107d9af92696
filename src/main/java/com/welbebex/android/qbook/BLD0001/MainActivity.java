/*
 * Main reading screen for this build, adding an intro-music player to the shared main activity.
 * The background-music setting is read from preferences at creation. After that, a local broadcast
 * receiver keeps it current and stops the intro when the user taps, a window is about to open, the
 * page changes, or music is switched off. startAudioIntro and stopAudioIntro share the single
 * mediaPlayer field: start creates one only when none exists, and stop releases and clears it.
 * Pausing and destroying the activity both stop the intro, and destroying also unregisters the
 * receiver.
 */
package com.welbebex.android.qbook.BLD0001;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.welbebex.android.qbook.Constants;
import com.welbebex.android.qbook.activities.QbookMainActivity;
import com.welbebex.android.qbook.popovers.PopoverView;

public class MainActivity extends QbookMainActivity implements Constants {

	private static final String TAG = "MainActivity";

	private MediaPlayer mediaPlayer = null;
	private boolean allowBackgroundMusic = true;
	private BroadcastReceiver broadcastReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Defaults to true, so music is allowed until the user turns it off.
		allowBackgroundMusic = sp.getBoolean(BACKGROUND_MUSIC, true);
		Log.i(TAG, "Allow background music: " + allowBackgroundMusic);

		broadcastReceiver = new BroadcastReceiver() {
			@SuppressWarnings("ResourceType")
			@Override
			public void onReceive(Context context, Intent intent) {

				String action = intent.getAction();

				if (USER_TAPPED_ON_SCREEN == action ||
						ACTIVITY_WINDOW_WILL_OPEN == action) {
					stopAudioIntro();

				} else if (PAGE_CHANGED == action) {
					int pageNumber = intent.getIntExtra(PAGE_NUMBER, 0);

                    stopAudioIntro();
				} else if (ALLOW_BACKGROUND_MUSIC_CHANGED == action) {
					// A broadcast without the extra counts as music being allowed.
					allowBackgroundMusic = intent.getBooleanExtra(IS_ALLOW_BACKGROUND_ON, true);
					Log.i(TAG, "Allow background music: " + allowBackgroundMusic);

					if (!allowBackgroundMusic) {
						stopAudioIntro();
					} else {
						int pageNumber = MainActivity.this.pageNumber;
					}
				}
			}
		};

		// The same receiver is registered once per action, so the single unregister call in
		// onDestroy removes all four.
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
		lbm.registerReceiver(broadcastReceiver, new IntentFilter(USER_TAPPED_ON_SCREEN));
		lbm.registerReceiver(broadcastReceiver, new IntentFilter(PAGE_CHANGED));
		lbm.registerReceiver(broadcastReceiver, new IntentFilter(ACTIVITY_WINDOW_WILL_OPEN));
		lbm.registerReceiver(broadcastReceiver, new IntentFilter(ALLOW_BACKGROUND_MUSIC_CHANGED));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
		lbm.unregisterReceiver(broadcastReceiver);

		stopAudioIntro();
	}

	@Override
	protected void onPause() {
		// Playback stops before the base pause runs, so no sound continues while the screen is
		// hidden.
		stopAudioIntro();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (allowBackgroundMusic) {
			int pageNumber = this.pageNumber;
		}
	}

	/**
	 * A second call while a player exists is ignored, so the song never restarts or overlaps;
	 * playback returns only after stopAudioIntro has cleared the field.
	 */
	public void startAudioIntro(int songResource) {
		if (!allowBackgroundMusic) return;

		if (mediaPlayer == null) {
			mediaPlayer = MediaPlayer.create(this, songResource);
			mediaPlayer.start();
		}
	}

	/**
	 * Calling this with no player does nothing, which is why every lifecycle and broadcast path
	 * can call it freely. Releasing and nulling the player lets the next start build a fresh one.
	 */
	public void stopAudioIntro() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public int getTextGravity() {
		return 153;
	}

	@Override
	public double getMarginIncreaseFactor() {
		return 0.10;
	}

	@Override
	public void popoverViewDidShow(PopoverView view) {
	}

	@Override
	public void popoverViewWillShow(PopoverView view) {

	}

	@Override
	public void popoverViewDidDismiss(PopoverView view) {
		super.popoverViewWillDismiss(view);
	}
}
