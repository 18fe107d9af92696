/*
 * Runs a full-screen recording screen: a three-step countdown plays, then an AudioRecorderView is
 * sized from the stop button's parent, added above the button, and started. The stop button pauses
 * recording and shows a RecordingPausedDialog, while resumeRecording and restartRecording let
 * other classes continue or start over. The activity listens on the application event bus only
 * between onResume and onPause. A FinishRecordingEvent shows a progress dialog, stops and merges
 * the audio off the UI thread, then closes the screen. Leaving the screen at any point finishes
 * the activity, because onPause calls finish.
 */
package com.welbebex.android.qbook.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.kiwadigital.android.qbook.R;
import com.welbebex.android.qbook.QBookApplication;
import com.welbebex.android.qbook.QBookNotifications;
import com.welbebex.android.qbook.events.FinishRecordingEvent;
import com.welbebex.android.qbook.views.AudioRecorderView;
import com.welbebex.android.qbook.views.RecordingPausedDialog;
import com.squareup.otto.Subscribe;

public class RecordActivity extends Activity implements QBookNotifications{

    private static final String TAG = "RecordActivity";

    /**
     * Read from the launching intent and handed to the AudioRecorderView when it is created.
     */
    private int pageNumber = 0;
    /**
     * Stays null until the last countdown animation ends, so pausing, resuming, restarting and
     * finishing all depend on the countdown having completed.
     */
    private AudioRecorderView soundAmplitudeView;

    private Button stopButton;
    /**
     * Set only by startFinishRecording. It is dismissed when the background work ends, or in
     * onDestroy if it is still showing.
     */
    private ProgressDialog progress;
    private double scaleFactor = 1.0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must be called before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //reset audio mode
        AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_NORMAL);

        // Falls back to page 0 when the extra is absent.
        pageNumber = getIntent().getIntExtra("QBookNotification.param.PageNumber", 0);

        setContentView(R.layout.activity_record);

        stopButton = (Button) findViewById(R.id.stopBtn);
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pauseRecording();
            }
        });
        // The stop button's parent is also the container for the recorder view, so the layout must
        // give the button a FrameLayout parent for this cast to succeed.
        FrameLayout buttonLayout = (FrameLayout)stopButton.getParent();
        buttonLayout.setBackgroundColor(Color.TRANSPARENT);

        // The images form a chain: each fades to alpha 0 over 1000 ms, and its end listener hides
        // it and shows the next one. c3, c2 and c1 therefore run in turn over about three seconds.
        final ImageView c1 = (ImageView) findViewById(R.id.countdown1);
        final ImageView c2 = (ImageView) findViewById(R.id.countdown2);
        final ImageView c3 = (ImageView) findViewById(R.id.countdown3);

        final Context context = this;
        c3.animate()
                .setDuration(1000)
                .alpha(0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        c3.setVisibility(View.INVISIBLE);
                        c2.setVisibility(View.VISIBLE);
                        c2.animate()
                                .setDuration(1000)
                                .alpha(0)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        c2.setVisibility(View.INVISIBLE);
                                        c1.setVisibility(View.VISIBLE);
                                        c1.animate()
                                                .setDuration(1000)
                                                .alpha(0)
                                                .setListener(new AnimatorListenerAdapter() {
                                                    @Override
                                                    public void onAnimationEnd(Animator animation) {
                                                        // Nothing records once the user has left the screen.
                                                        if (isFinishing()) {
                                                            return;
                                                        }
                                                        // Recording setup runs only after the last countdown
                                                        // image ends, so the recorder view does not exist
                                                        // during the countdown.
                                                        c1.setVisibility(View.INVISIBLE);
                                                        stopButton.setVisibility(View.VISIBLE);

                                                        DisplayMetrics metrics = getResources().getDisplayMetrics();
                                                        double designWidth;
                                                        double designHeight;
                                                        if (metrics.widthPixels > metrics.heightPixels) {
                                                            designWidth = 1024;
                                                            designHeight = 768;
                                                        }
                                                        else {
                                                            designWidth = 768;
                                                            designHeight = 1024;
                                                        }
                                                        double widthFactor = metrics.widthPixels / designWidth;
                                                        double heightFactor = metrics.widthPixels / designHeight;

                                                        // The bar is 70% of the container width, with its
                                                        // height kept at a 950:185 ratio. For a 1000 px
                                                        // container this gives a width of 700, a height of
                                                        // 700*185/950 = 136 after integer truncation, a left
                                                        // margin of 150 and a top margin of 136*30/180 = 22.
                                                        int barWidth = (int) (buttonLayout.getMeasuredWidth() * 0.7);
                                                        int barHeight = barWidth * 185 / 950;
                                                        int barLeftMargin = (int) (buttonLayout.getMeasuredWidth() * 0.15);
                                                        int barTopMargin = barHeight * 30 / 180;
                                                        int audioViewWidth, audioViewHeight;
                                                        if (metrics.widthPixels > metrics.heightPixels) {
                                                            audioViewWidth = metrics.heightPixels;
                                                            audioViewHeight = metrics.widthPixels;
                                                        }
                                                        // The stop button's left margin comes from the
                                                        // screen height scaled to a 1024 design height. On a
                                                        // 1280x800 screen the factor is 0.78125 and 768
                                                        // scales to 600, so the margin is (1280-600)/3 =
                                                        // 226.
                                                        heightFactor = metrics.heightPixels / 1024.0;
                                                        int audioViewLeftMargin = (int) ((metrics.widthPixels - heightFactor * 768) / 3);

                                                        FrameLayout.LayoutParams audioViewLayoutParams = new FrameLayout.LayoutParams(barWidth,
                                                                barHeight);
                                                        audioViewLayoutParams.topMargin = barTopMargin;
                                                        audioViewLayoutParams.leftMargin = barLeftMargin;

                                                        FrameLayout.LayoutParams stopButtonLayoutParams = ((FrameLayout.LayoutParams) stopButton
                                                                .getLayoutParams());
                                                        // This value is replaced by audioViewLeftMargin when
                                                        // the button is sized further down.
                                                        stopButtonLayoutParams.leftMargin = barLeftMargin;


                                                        // The recorder view is created only now, so the
                                                        // bar's layout values are computed before it is
                                                        // added to the container.
                                                        soundAmplitudeView = new AudioRecorderView(context, pageNumber);
                                                        buttonLayout.addView(soundAmplitudeView, audioViewLayoutParams);
                                                        soundAmplitudeView.setBackgroundResource(R.drawable.menu_bar);

                                                        // The button is sized in proportion to the bar. With
                                                        // a 700x136 bar, the width is 700*86/800 = 75, the
                                                        // height is 136*110/180 = 83, and the offset is
                                                        // 136*36/180 = 27, so the top margin is 22+27 = 49.
                                                        int buttonWidth = barWidth * 86 / 800;
                                                        int buttonHeight = barHeight * 110 / 180;
                                                        int topMargin = barWidth * 63 / 600;
                                                        int buttonTopOffset = barHeight * 36 / 180;

                                                        stopButtonLayoutParams = ((FrameLayout.LayoutParams) stopButton
                                                                .getLayoutParams());
                                                        stopButtonLayoutParams.width = buttonWidth;
                                                        stopButtonLayoutParams.height = buttonHeight;
                                                        stopButtonLayoutParams.topMargin = barTopMargin + buttonTopOffset;
                                                        stopButtonLayoutParams.leftMargin = audioViewLeftMargin;

                                                        // The recorder view was added after the button, so
                                                        // in the FrameLayout it would draw on top of the
                                                        // button without this call.
                                                        stopButton.bringToFront();

                                                        soundAmplitudeView.start();
                                                    }
                                                });
                                    }
                                });
                    }
                });
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Registration is paired with the unregister in onPause, so FinishRecordingEvent reaches
        // this activity only while it is in the foreground.
        QBookApplication.getEventBus().register(this);

        // Dims the system bars while recording.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);


    }

    @Override
    protected void onPause() {
        // Any pause, including the screen turning off or another app opening, ends this recording
        // screen instead of keeping it for a later resume.
        finish();
        QBookApplication.getEventBus().unregister(this);
        super.onPause();

    }

    /**
     * Shows the dialog and then pauses the recorder view.
     */
    private void pauseRecording() {
        RecordingPausedDialog recordingPausedDialog = new RecordingPausedDialog(this);
        recordingPausedDialog.show();
        soundAmplitudeView.pause();
    }

    /**
     * Public so code outside this class can continue a paused recording. It relies on
     * soundAmplitudeView having been created by the countdown.
     */
    public void resumeRecording() {
        soundAmplitudeView.resume();
    }

    /**
     * Calls start again on the existing recorder view, the same call the countdown uses to begin
     * recording.
     */
    public void restartRecording() {
        soundAmplitudeView.start();
    }

    @Override
    protected void onDestroy() {
        // Any exception from dismissing is only printed, so super.onDestroy still runs.
        try {
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Called through the Otto bus when a FinishRecordingEvent is posted while this activity is
     * registered.
     */
    @Subscribe
    public void startFinishRecording(FinishRecordingEvent event) {
        // The dialog is indeterminate, with no progress value, and stays up until the background
        // work finishes.
        progress = ProgressDialog.show(this, "Recording", "Processing audio files", true);

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... aVoid) {

                // Stopping and merging run in doInBackground, off the UI thread; the merge starts
                // only after stop returns.
                soundAmplitudeView.stop();
                soundAmplitudeView.mergeAudioFiles();

              return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
              // onPostExecute runs on the UI thread once the merge is done.
              // overridePendingTransition(0,0) makes the screen close without an exit animation.
              progress.dismiss();
                finish();
                overridePendingTransition(0,0);
            }
        }.execute();
    }

}
