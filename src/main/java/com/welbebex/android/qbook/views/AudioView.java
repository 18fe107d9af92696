package com.welbebex.android.qbook.views;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;

import com.welbebex.android.qbook.QBookNotifications;
import com.welbebex.android.qbook.activities.QbookMainActivity;
import com.welbebex.android.qbook.content.Element;

/**
 * A sound zone (type 100) or the sound of a caption panel (type 502). It draws nothing and takes
 * no touches itself: PageFragment hit-tests it and calls onClick, and starts and stops a loop or
 * autostart sound with the page. Each playback has its own player, so it works whether or not the
 * view is in a window.
 */
public class AudioView extends View implements View.OnClickListener {
    private static final String TAG = "AudioView";

    private final Element element;
    private MediaPlayer player = null;

    public AudioView(Context context, Element element) {
        super(context);
        this.element = element;
    }

    /**
     * Plays the element's audio from the start, looping when its audio options say so.
     * AudioTextViews are told first, so they stop their narration.
     */
    public void startAudioPlayback() {
        stopAudioPlayback();

        Intent intent = new Intent(QBookNotifications.AUDIO_VIEW_WILL_START_PLAYING);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

        try {
            player = new QMediaPlayer((QbookMainActivity) getContext(), element);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setLooping(element.isAudioLoop());
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopAudioPlayback();
                }
            });
            player.prepare();
            player.start();
        } catch (Exception e) {
            Log.w(TAG, "Sound of element " + element.getId() + " could not play: " + e.getMessage());
            stopAudioPlayback();
        }
    }

    public void stopAudioPlayback() {
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            player = null;
        }
    }

    /**
     * A tap starts the sound; a tap while it plays stops it.
     */
    @Override
    public void onClick(View view) {
        if (player != null) {
            stopAudioPlayback();
        } else {
            startAudioPlayback();
        }
    }
}
