/*
 * Plays a single video, named by the "fileName" extra, from the app's expansion-file folder. It
 * seeks to the "startTime" extra before playback begins. When the video ends, a local
 * "VideoPlayerCompleted" broadcast is sent. When the back button is pressed, a
 * "VideoPlayerStopped" broadcast is sent carrying the playback position in seconds. A new intent
 * delivered to a running instance replaces the current video through the same playFileRes path.
 */
package com.welbebex.android.qbook.activities;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.google.android.vending.expansion.downloader.Helpers;
import com.kiwadigital.android.qbook.R;

public class VideoPlayer extends Activity implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, View.OnTouchListener {

    private VideoView videoView;
    /**
     * Stored by playFileRes and read in onPrepared, because seeking is possible only after the
     * player is prepared.
     */
    private int mStartTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videoplayer);

        // With no extras the name stays empty, so playFileRes stops playback and closes the
        // activity.
        String fileName = "";
        int startTime = 0;
        // see if we've been handed a videofile to play, yet...
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            fileName = extras.getString("fileName");
            startTime = extras.getInt("startTime");
        }

        videoView = (VideoView) findViewById(R.id.myvideoview);
        videoView.setOnCompletionListener(this);
        videoView.setOnPreparedListener(this);

        // Enable Buttons:
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);

        if (!playFileRes(fileName, startTime)) {
            return;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes the getIntent call below read the new extras rather than the ones from
        // the first launch.
        setIntent(intent);
        String fileName = "";
        int startTime = 0;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            fileName = extras.getString("fileName");
            startTime = extras.getInt("startTime");
        }
        playFileRes(fileName, startTime);
    }

    private boolean playFileRes(final String fileName, int startTime) {
        mStartTime = startTime;
        // An empty name ends playback and finishes the activity instead of loading a file.
        if (fileName.equals("")) {
            stopPlaying();
            return false;
        }

        String filePath = Helpers.getSaveFilePath(this);
        // Adds a trailing slash and turns every "/data" segment into "/obb". For example,
        // ".../Android/data/pkg" becomes ".../Android/obb/pkg/", and the file name is then
        // appended.
        filePath = (filePath + "/").replace("/data", "/obb");
        videoView.setVideoPath(filePath + fileName);
        return true;
    }

    public void stopPlaying() {
        videoView.stopPlayback();
        finish();
    }

    // When video is completed, this method is called.

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {

        Intent intent = new Intent("QBookNotification.action.VideoPlayerCompleted");
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        broadcastManager.sendBroadcast(intent);

        finish();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {

        // start playing the video file from the requested start time
        mp.setLooping(false);
        // startTime is in milliseconds. Playback starts only once the seek completes.
        mp.seekTo(mStartTime);
        mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {

            @Override
            public void onSeekComplete(MediaPlayer mp) {
                // The seek listener removes itself before starting, so later seeks made from the
                // media controller do not call start again.
                mp.setOnSeekCompleteListener(null);
                mp.start();
            }
        });
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Log.d("VidePlayer", "current position: " + videoView.getCurrentPosition());
        Intent intent = new Intent("QBookNotification.action.VideoPlayerStopped");
        // The position in milliseconds is divided by 1000 to give whole seconds, so 12345 ms is
        // sent as 12.
        intent.putExtra("VideoPlayer.Position", videoView.getCurrentPosition() / 1000);

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        broadcastManager.sendBroadcast(intent);

    }
}
