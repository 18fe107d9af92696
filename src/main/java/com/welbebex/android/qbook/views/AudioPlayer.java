/*
 * Holds two process-wide media players, each created lazily on first request: a plain foreground
 * player and a looping background QMediaPlayer built from an activity and an audio element. Both
 * stay shared until resetAll stops and releases them and clears the fields, so the next request
 * builds fresh players.
 */
package com.welbebex.android.qbook.views;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.welbebex.android.qbook.activities.QbookMainActivity;
import com.welbebex.android.qbook.content.Element;

public class AudioPlayer {


    private static MediaPlayer foregroundPlayer;
    private static MediaPlayer backgroundPlayer;

    public static MediaPlayer getSharedForegroundPlayer() {
        // If construction fails the exception is only printed, and the caller may receive null.
        if( foregroundPlayer == null ) {
            try {
                foregroundPlayer = new MediaPlayer();
                foregroundPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return foregroundPlayer;
    }

	public static MediaPlayer getSharedBackgroundPlayer(QbookMainActivity mainActivity, Element audioElement) {

		// Once created, later calls return the same player and ignore their arguments.
		if (backgroundPlayer == null) {
			try {
				backgroundPlayer = new QMediaPlayer(mainActivity, audioElement);
				backgroundPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				backgroundPlayer.setLooping(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return backgroundPlayer;
	}

    public static void resetAll() {

        if (foregroundPlayer != null) {

            if (foregroundPlayer.isPlaying()) {
                foregroundPlayer.stop();
            }
            // Released players cannot be reused, so both fields are cleared below to force
            // recreation on the next request.
            foregroundPlayer.release();
        }
        
        if (backgroundPlayer != null) {

            if (backgroundPlayer.isPlaying()) {
                backgroundPlayer.stop();
            }
            backgroundPlayer.release();
        }

        foregroundPlayer = null;
        backgroundPlayer = null;

    }


}
