/*
 * Records microphone audio for one page into numbered MPEG-4 part files, draws a level meter and
 * an elapsed-time bar on a transparent surface, and can join the parts into one file. start()
 * deletes old parts and begins part 1 with a countdown just over 30 s; pause() stops the recorder
 * and timer, and resume() begins the next part using the time left at the last tick. Each timer
 * tick updates shared rectangles and a smoothed peak, then wakes the paint thread. That thread
 * redraws while holding the holder's monitor and otherwise waits up to 2.5 s. File names combine
 * the stored language name and page number under the app's directory on external storage;
 * mergeAudioFiles concatenates the parts and deletes them.
 */
package com.welbebex.android.qbook.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.media.MediaRecorder;
import android.os.CountDownTimer;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.welbebex.android.qbook.Constants;
import com.welbebex.android.qbook.QBookApplication;
import com.welbebex.android.qbook.events.FinishRecordingEvent;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * View that records audio and shows the recording level and the elapsed time.
 */
@SuppressLint("ViewConstructor")
public class AudioRecorderView extends SurfaceView
                               implements Constants, SurfaceHolder.Callback, Runnable {

    private static final String TAG = "AudioRecorderView";

    /**
     * Full recording budget of 30000 ms. onTick measures elapsed time and bar widths against it,
     * even after resume restarts the timer with less time.
     */
    private static int MAX_RECORDING_MILLIS = 30 * 1000;

    private final SurfaceHolder holder;
    /**
     * Keeps the paint loop in run() alive. It is set true when the surface is created, and false
     * when the surface is destroyed, the countdown finishes or a merge starts.
     */
    private boolean running = false;
    private Thread paintThread = null;
    /**
     * Created lazily in startRecording and then reused. stop() resets it to the idle state so the
     * next startRecording can configure it again, and surfaceDestroyed releases it.
     */
    public MediaRecorder recorder;

    /** Paints and colors. */
    private final Paint borderStroke;
    private final Paint scaleStroke;
    private final Paint backgroundFill;
    private final Paint amplitudeFillGreen;
    private final Paint amplitudeFillOrange;
    private final Paint amplitudeFillRed;
    private final Paint amplitudeFillGreenDark;
    private final Paint amplitudeFillOrangeDark;
    private final Paint amplitudeFillRedDark;
    private final Paint amplitudeFillGray;
    private final Paint maxAmplitudeFill;
    private final Paint elapsedTimeFill;
    
    private final Path amplitudeScalePath;

    /** Instruments. */
    private final RectF elapsedTimeInstrumentRect;
    private final RectF elapsedTimeRect;
    private final RectF maxAmplitudeIndicatorRect;
    private final RectF maxAmplitudeRect;
    private final RectF amplitudeRect;
    
    private float scaleWidth;
    private float instrumentWidth;
    /**
     * Width in pixels of the filled part of the elapsed-time bar, recomputed on each tick.
     */
    private float elapsedTimeRectValue;

    private CountDownTimer countDownTimer;

    /** Used to get absolute SurfaceView size. */
    private int height = 0;
    /**
     * Both stay 0 until surfaceCreated, and run() draws nothing while either is 0.
     */
    private int width = 0;
    private final int pageNumber;
    /**
     * Smoothed meter level that stays between 0.02 and 0.99 once ticks begin. It jumps up at once
     * and falls slowly, so the hold marker lingers after loud input.
     */
    private float peak = 0f;

    /**
     * Remaining countdown time at the last tick. resume() uses it as the length of the next part's
     * countdown, so paused time is not counted.
     */
    private long millisUntilFinishedSaved = 0;

    /**
     * One-based index of the part being recorded, used in the file name. Parts are numbered from 1
     * with no gaps, which mergeAudioFiles and removeExistingFiles rely on when they stop at the
     * first missing index.
     */
    private int videoPartNumber = 1;

    /**
     * Constructor.
     * 
     * @param context context
     * @param pageNumber page number
     */
    public AudioRecorderView(final Context context, final int pageNumber) {

        super(context);
        // Placing the surface above the window, together with the translucent format, lets areas
        // cleared to transparent in run() show the views beneath.
        this.setZOrderOnTop(true);
        // The context must be an Activity, otherwise this cast throws ClassCastException.
        final Activity activity = (Activity) context;

        this.pageNumber = pageNumber;

        holder = getHolder();
        holder.setFormat(PixelFormat.TRANSLUCENT);
        // Registers for surfaceCreated and surfaceDestroyed, which start and stop the paint
        // thread.
        holder.addCallback(this);

        // Paint objects.
        borderStroke = new Paint();
        scaleStroke = new Paint();
        backgroundFill = new Paint();
        amplitudeFillGreen = new Paint();
        amplitudeFillOrange = new Paint();
        amplitudeFillRed = new Paint();
        amplitudeFillGreenDark = new Paint();
        amplitudeFillOrangeDark = new Paint();
        amplitudeFillRedDark = new Paint();
        amplitudeFillGray = new Paint();
        maxAmplitudeFill = new Paint();
        elapsedTimeFill = new Paint();
        
        amplitudeScalePath = new Path();

        // Instruments.
        elapsedTimeInstrumentRect = new RectF();
        elapsedTimeRect = new RectF();
        maxAmplitudeIndicatorRect = new RectF();
        maxAmplitudeRect = new RectF();
        amplitudeRect = new RectF();

        initPaints();
    }

    /**
     * Begins a fresh take: it deletes parts left from an earlier take of this page and language,
     * restarts numbering at 1 and runs the timer 100 ms past the budget.
     */
    public void start() {
    	removeExistingFiles();
    	videoPartNumber = 1;
        startRecording(MAX_RECORDING_MILLIS + 100);
    }

    /**
     * Ends the current part. Its file stays on disk, and millisUntilFinishedSaved keeps the time
     * left for resume().
     */
    public void pause() {
        stop();
    }

    /**
     * Starts the next numbered part, so pausing and resuming during part 1 writes part 2. Example:
     * paused with 12000 ms left, the new countdown runs 12000 ms and onTick still computes elapsed
     * time as 30000 minus the remaining time.
     */
    public void resume() {
    	videoPartNumber++;
        startRecording(millisUntilFinishedSaved);
    }

    /**
     * Joins parts 1, 2, ... of this page into recording_<language>_<page>.mp4, then deletes the
     * parts.
     */
    public void mergeAudioFiles() {
        // Ends the paint loop after its current pass.
        this.running = false;

        File sdCard = Environment.getExternalStorageDirectory();
        String packageName = getContext().getPackageName();
        String recordingsPathName =
                sdCard.getAbsolutePath() + "/Android/data" + File.separatorChar + packageName;

        List<Movie> movies = new ArrayList<Movie>();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                  getContext().getApplicationContext());
        String languageName = prefs.getString(
        		"Main.CurrentLanguage", QBookApplication.getConfigManager().defaultLanguageName());
        
        File videoDirectory = new File(recordingsPathName);
        try {
            if (videoDirectory.exists()) {
                // Reads parts in order and stops at the first missing index; at most 50 parts are
                // considered.
                for (int i = 1; i <= 50; i++) {
                	File video = new File(
                			videoDirectory, "recording_" + languageName + "_" +
                					pageNumber + "_" + i + ".mp4");
                	if (!video.exists()) {
                		break;
                	}
                	Log.i("KIWA_I", video.getPath());
                	Log.i("KIWA_I", video.getAbsolutePath());
                	// Parses the part file into a movie. A read error here throws IOException and
                	// skips to the catch below.
                	Movie m = MovieCreator.build(video.getPath());
                	movies.add(m);
                }
            }
            
            if (movies.size() > 0) {
	            List<Track> videoTracks = new LinkedList<Track>();
	            List<Track> audioTracks = new LinkedList<Track>();
	
	            // Tracks are grouped by handler type so audio is appended only to audio and video
	            // only to video. startRecording sets only an audio source, so the video list
	            // normally stays empty.
	            for (Movie m : movies) {
	                for (Track t : m.getTracks()) {
	                    if (t.getHandler().equals("soun")) {
	                        audioTracks.add(t);
	                    }
	                    if (t.getHandler().equals("vide")) {
	                        videoTracks.add(t);
	                    }
	                }
	            }
	
	            Movie movie = new Movie();
	
	            if (audioTracks.size() > 0) {
	                // AppendTrack plays the given tracks one after another in list order, which
	                // follows the part numbers. Every part uses the same encoder settings from
	                // startRecording.
	                movie.addTrack(new AppendTrack(audioTracks.toArray(
	                		new Track[audioTracks.size()])));
	            }
	            if (videoTracks.size() > 0) {
	                movie.addTrack(new AppendTrack(videoTracks.toArray(
	                		new Track[videoTracks.size()])));
	            }
	
	            File result = new File(videoDirectory, "recording_" + languageName + "_" +
					pageNumber + ".mp4");
	            
	            // Builds the MP4 box structure for the combined movie and writes it to the result
	            // file through a file channel.
	            Container out = new DefaultMp4Builder().build(movie);
	            FileChannel fc = new RandomAccessFile(result, "rw").getChannel();
	            out.writeContainer(fc);
	            fc.close();
            }
        } catch (IOException e) {
            // After an IOException the merge is abandoned and the method goes on to the deletion
            // below.
            e.printStackTrace();
        }
        
        // Runs even when no parts were found or the merge failed.
        removeExistingFiles();
    }

    /**
     * Configures the recorder for AAC audio in an MPEG-4 container and writes to the current part
     * file. It then starts a countdown of the given length that drives the meter with 50 ms ticks.
     */
    public void startRecording(final long recordingMillis) {
    	File recordingAudioFile = getRecordingAudioFile();

        // After stop(), the recorder has been reset to the idle state, so it can be configured
        // again here.
        if (this.recorder == null) {
            this.recorder = new MediaRecorder();
        }

        try {
            // MediaRecorder needs the source set before the output format, and the format set
            // before the encoder and output file; prepare() must follow all of these.
            this.recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            this.recorder.setAudioSamplingRate(44100); // in Hz
            this.recorder.setAudioEncodingBitRate(192000); // in bits per second
            this.recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            this.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            
            this.recorder.setOutputFile(recordingAudioFile.getAbsolutePath());

            this.recorder.prepare();
            this.recorder.start();
            Log.i("KIWA_I", "Set Can Stop True 3");
        } catch (Exception e) {
            Log.e(TAG, "Error: " + e.getMessage());
        }

        this.countDownTimer = new CountDownTimer(recordingMillis, 50) {

            public void onTick(final long millisUntilFinished) {

            	millisUntilFinishedSaved = millisUntilFinished;
                // Elapsed time measured against the full 30 s budget. Example: 12000 ms remaining
                // gives t = 18000.
                float t = MAX_RECORDING_MILLIS - millisUntilFinished;

                // Scales elapsed time to the bar width. With the bar from 224 to 890 (surface
                // width 950), t = 18000 gives 666 * 18000 / 30000 = 399.6 px.
                elapsedTimeRectValue = (t * ((elapsedTimeInstrumentRect.right
                        - elapsedTimeInstrumentRect.left))) / MAX_RECORDING_MILLIS;
                elapsedTimeRect.right = elapsedTimeInstrumentRect.left + elapsedTimeRectValue;

                // Update amplitude rect.
                float newPeak = (float) recorder.getMaxAmplitude() / 32768.0f;
                if (newPeak < 0.02f) {
                	newPeak = 0.02f;
                }
                else if (newPeak > 0.9f) {
                	newPeak = 0.9f;
                }
                float adaptSpeedFactor = 0.1f;
                // The hold level jumps to 110% of a louder reading; otherwise it falls by 10% of
                // the gap each tick. Example: peak 0.8 and newPeak 0.3 give 0.8 - 0.5 * 0.1 =
                // 0.75.
                if (1.1f * newPeak > peak) {
                    peak = 1.1f * newPeak;
                }
                else {
                	peak = peak - (peak - newPeak) * adaptSpeedFactor;
                }
                
                // Snaps the hold level to whole meter elements. Example: instrumentWidth 678, peak
                // 0.5 and scaleWidth 670 / 48 = 13.96 give round(24.3) = 24 elements, so
                // maxAmplitudeRect.right = round(224 + 335) = 559.
                int instrumentRectNumberOfScaleElements =
                		Math.round((instrumentWidth * peak) / scaleWidth);
                
                maxAmplitudeRect.right = Math.round(
                		maxAmplitudeRect.left + instrumentRectNumberOfScaleElements * scaleWidth);
                // The indicator is the last element-wide slice of the hold range; run() greys
                // every element whose right edge passes it.
                maxAmplitudeIndicatorRect.right = maxAmplitudeRect.right;
                maxAmplitudeIndicatorRect.left = maxAmplitudeRect.right - scaleWidth;

                // The live level is snapped the same way, but without the 1.1 boost or smoothing.
                instrumentRectNumberOfScaleElements =
                		Math.round(instrumentWidth * newPeak / scaleWidth);
                
                amplitudeRect.right = Math.round(amplitudeRect.left +
                		instrumentRectNumberOfScaleElements * scaleWidth);

                // Wakes the paint thread so the new rectangles are drawn.
                paintNotification();
            }

            // Stops the paint loop and posts the end of the budget on the application's event bus.
            // The recorder itself keeps running until stop() is called.
            public void onFinish() {
                running = false;
                QBookApplication.getEventBus().post(new FinishRecordingEvent());
            }
        };

        this.countDownTimer.start();
    }

    /**
     * Paint loop of the thread started in surfaceCreated. Each pass clears the surface, draws the
     * meter and the elapsed-time bar from the rectangles onTick updates, then waits for the next
     * notification.
     */
    @Override
    public void run() {
        while (running) {
            // The loop holds the holder monitor. wait() inside waitForPaintNotification releases
            // it so paintNotification can notify.
            synchronized (holder) {
                // Drawing is skipped while the surface is not valid.
                if ((holder != null) && holder.getSurface().isValid()) {

                    Canvas canvas = holder.lockCanvas();

                    if (canvas != null && width > 0 && height > 0) {

                        // Clears to fully transparent so the view beneath shows through between
                        // elements.
                        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                        // Layout proportions come from a 950 x 185 design grid. Example: on a 950
                        // x 185 surface the meter starts at x 224, is 678 wide, and spans y 100 to
                        // 128.
                        int scaleXStart = width * 224 / 950;
                        int scaleLength = width * 678 / 950;
                        float scaleYStart = height * 100 / 185;
                        float scaleYEnd = scaleYStart + (height * 28) / 185;

                        int scaleHeight = Math.round(0.07f * height);

                        // Overwrites the width set by initInstruments, so ticks after the first
                        // draw size levels against 678/950 of the width instead of 666/950.
                        instrumentWidth = Math.round(scaleLength);

                        // The meter has 48 slots (7 + 35 + 6), and only even slots are drawn,
                        // leaving a gap between elements: 14 green, 2 orange and 8 red. Example: a
                        // meter 678 px wide gives 14.125 px per slot.
                        float scaleElementWidth = (float) scaleLength / (float) (7 + 35 + 6);
                        
                        scaleStroke.setStrokeWidth(scaleWidth);
                        
                        // Amplitude scale form.
                        for (int i = 0; i < 28; i += 2) {
                        	RectF rectF = new RectF();
                        	rectF.left = scaleXStart + i * scaleElementWidth;
                        	rectF.top = scaleYStart;
                        	rectF.right = rectF.left + scaleElementWidth;
                        	rectF.bottom = scaleYEnd;
                        	// An element is grey past the hold indicator, dark when it lies
                        	// strictly inside the hold range, and bright otherwise, which covers
                        	// the elements touching the range's edges.
                        	if (rectF.right > maxAmplitudeIndicatorRect.right) {
        	            		canvas.drawRect(rectF, amplitudeFillGray);
                        	}
                        	else if (rectF.left > maxAmplitudeRect.left &&
                        			rectF.right < maxAmplitudeRect.right) {
                        		canvas.drawRect(rectF, amplitudeFillGreenDark);
                        	}
                        	else {
        	                	canvas.drawRect(rectF, amplitudeFillGreen);
                        	}
                        }
                        // Same rule for slots 28 and 30, in orange.
                        for (int i = 28; i < 32; i += 2) {
                        	RectF rectF = new RectF();
                        	rectF.left = scaleXStart + i * scaleElementWidth;
                        	rectF.top = scaleYStart;
                        	rectF.right = rectF.left + scaleElementWidth;
                        	rectF.bottom = scaleYEnd;
                        	if (rectF.right > maxAmplitudeIndicatorRect.right) {
        	            		canvas.drawRect(rectF, amplitudeFillGray);
                        	}
                        	else if (rectF.left > maxAmplitudeRect.left &&
                        			rectF.right < maxAmplitudeRect.right) {
                        		canvas.drawRect(rectF, amplitudeFillOrangeDark);
                        	}
                        	else {
                        		canvas.drawRect(rectF, amplitudeFillOrange);
                        	}
                        }
                        // Same rule for slots 32 to 46, in red.
                        for (int i = 32; i < 7 + 35 + 6; i += 2) {
                        	RectF rectF = new RectF();
                        	rectF.left = scaleXStart + i * scaleElementWidth;
                        	rectF.top = scaleYStart;
                        	rectF.right = rectF.left + scaleElementWidth;
                        	rectF.bottom = scaleYEnd;
                        	if (rectF.right > maxAmplitudeIndicatorRect.right) {
        	            		canvas.drawRect(rectF, amplitudeFillGray);
                        	}
        	            	else if (rectF.left > maxAmplitudeRect.left &&
                        			rectF.right < maxAmplitudeRect.right) {
        	            		canvas.drawRect(rectF, amplitudeFillRedDark);
                        	}
                        	else {
        	                	canvas.drawRect(rectF, amplitudeFillRed);
                        	}
                        }

                        // Elapsed time.
                        canvas.drawRect(elapsedTimeInstrumentRect, backgroundFill);
                        // The full bar is drawn first as background, then the elapsed part over
                        // it.
                        canvas.drawRect(elapsedTimeRect, elapsedTimeFill);

                        // Release the canvas.
                        holder.unlockCanvasAndPost(canvas);
                    }

                    // Wait for the next paint notification.
                    waitForPaintNotification();
                }
            }
        }
    }
    
    /**
     * Deletes part files 1, 2, ... for this page and the current language, stopping at the first
     * missing index. The merged file is left alone.
     */
    private void removeExistingFiles() {
    	File sdCard = Environment.getExternalStorageDirectory();
        String packageName = getContext().getPackageName();
        String recordingsPathName =
                sdCard.getAbsolutePath() + "/Android/data" + File.separatorChar + packageName;
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                getContext().getApplicationContext());
        String languageName = prefs.getString(
        		"Main.CurrentLanguage", QBookApplication.getConfigManager().defaultLanguageName());

        File videoDirectory = new File(recordingsPathName);
        if (videoDirectory.exists()) {
            for (int i = 1; i <= 50; i++) {
            	File videoFile = new File(videoDirectory, "recording_" + languageName + "_" +
    					pageNumber + "_" + i + ".mp4");
                if (!videoFile.exists()) {
                	return;
                }
                videoFile.delete();
            }
        }
    }

    /**
     * Returns the file for the current part without creating it, but creates the recordings
     * directory if needed.
     */
    private File getRecordingAudioFile() {
    	File sdCard = Environment.getExternalStorageDirectory();
        String packageName = getContext().getPackageName();
        String recordingsPathName =
                sdCard.getAbsolutePath() + "/Android/data" + File.separatorChar + packageName;

        // Prepare directory.
        File videosDirectory = new File(recordingsPathName);
        if (!videosDirectory.exists()) {
        	// Also creates any missing parent directories.
        	videosDirectory.mkdirs();
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                getContext().getApplicationContext());
        String languageName = prefs.getString(
        		"Main.CurrentLanguage", QBookApplication.getConfigManager().defaultLanguageName());
        
        // Prepare file.
        Log.d("getRecordingAudioFile", "Audio-FileName: recording_" + languageName + "_" +
				pageNumber + ".mp4");
        File recordingFile =
       		new File(videosDirectory, "recording_" + languageName + "_" +
							pageNumber + "_" + videoPartNumber + ".mp4");
        
        return recordingFile;
    }

    /**
     * Stops audio recording.
     */
    public void stop() {
        // The timer is cancelled first so no further ticks read the recorder once it has been
        // reset.
        if (this.countDownTimer != null) {
            this.countDownTimer.cancel();
        }
        if (this.recorder == null) {
            return;
        }
        try {
            // MediaRecorder.stop throws a RuntimeException when recording never started or nothing
            // valid was captured. That case is logged, and reset still runs.
            this.recorder.stop();
        } catch (Exception e) {
            Log.w(TAG, "Error: " + e.toString());
        }
        // reset returns the recorder to its idle state for reuse by startRecording.
        this.recorder.reset();
    }
    
    /**
     * Notify the thread about a new paint.
     */
    private void paintNotification() {
        // notify must be called while holding the holder's monitor; the paint thread releases that
        // monitor while it waits.
        synchronized (holder) {
            holder.notify();
        }
    }

    /**
     * Wait for the next paint notification.
     */
    private void waitForPaintNotification() {
        try {
            // Called from run() while it holds the holder's monitor, which wait requires. The 2.5
            // s timeout makes the loop repeat at least that often even with no ticks.
            holder.wait(2500);
        } catch (InterruptedException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public void surfaceChanged(final SurfaceHolder holder, final int format, final int width2,
            final int height2) {
        // Do nothing.
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        // Size is taken from the surface frame before the paint thread starts, so run() and the
        // tick handler see laid-out rectangles.
        this.height = holder.getSurfaceFrame().bottom - holder.getSurfaceFrame().top;
        this.width = holder.getSurfaceFrame().right - holder.getSurfaceFrame().left;
        initInstruments(this.width, this.height);

        // running must be true before the thread starts, or run() would exit at once.
        this.running = true;
        this.paintThread = new Thread(this);
        this.paintThread.start();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Stops the paint loop, the timer and the recorder, then frees the recorder's native
        // resources.
        this.running = false;
        this.stop();
        if (this.recorder != null) {
            this.recorder.release();
        }
    }

    /**
     * Bright and dark variants of green, orange and red match the meter zones in run(), and grey
     * marks elements above the hold level.
     */
    private void initPaints() {
    	// Border
        borderStroke.setColor(Color.BLACK);
        borderStroke.setStrokeWidth(3);
        borderStroke.setStyle(Style.STROKE);
        borderStroke.setFlags(Paint.ANTI_ALIAS_FLAG);

        // Scale
        scaleStroke.setColor(Color.BLACK);
        scaleStroke.setStrokeWidth(5);
        scaleStroke.setStyle(Style.STROKE);
        scaleStroke.setFlags(Paint.ANTI_ALIAS_FLAG);

        // Background
        backgroundFill.setColor(Color.argb(255, 235, 255, 213));
        backgroundFill.setStyle(Style.FILL);

        // Elapsed time fill.
        elapsedTimeFill.setColor(Color.BLACK);
        elapsedTimeFill.setStyle(Style.FILL);

        // Amplitude fill green
        amplitudeFillGreen.setColor(Color.GREEN);
        amplitudeFillGreen.setStyle(Style.FILL);

        // Amplitude fill gray
        amplitudeFillGray.setColor(Color.GRAY);
        amplitudeFillGray.setStyle(Style.FILL);

        // Amplitude fill dark green
        amplitudeFillGreenDark.setColor(Color.argb(255, 0, 185, 0));
        amplitudeFillGreenDark.setStyle(Style.FILL);

        // Amplitude fill orange.
        amplitudeFillOrange.setColor(Color.argb(255, 255, 146, 0));
        amplitudeFillOrange.setStyle(Style.FILL);

        // Amplitude fill dark orange.
        amplitudeFillOrangeDark.setColor(Color.argb(255, 199, 114, 0));
        amplitudeFillOrangeDark.setStyle(Style.FILL);

        // Amplitude fill red.
        amplitudeFillRed.setColor(Color.RED);
        amplitudeFillRed.setStyle(Style.FILL);

        // Amplitude fill dark red
        amplitudeFillRedDark.setColor(Color.argb(255, 203, 0, 0));
        amplitudeFillRedDark.setStyle(Style.FILL);

        // Max amplitude fill.
        maxAmplitudeFill.setColor(Color.rgb(0, 102, 0));
        maxAmplitudeFill.setStyle(Style.FILL);
    }

    /**
     * Initialize the instrument rectangles for the given surface size.
     */
    private void initInstruments(float width2, float height2) {
    	// Example on a 950 x 185 surface: the elapsed-time bar spans x 224 to 890 and y 60 to 79,
    	// and its filled part starts with zero width.
    	float elapsedTimeInstrumentStartX = 224 * width2 / 950;
    	elapsedTimeInstrumentRect.left = elapsedTimeInstrumentStartX;
        elapsedTimeInstrumentRect.top = 60 * height2 / 185;
        elapsedTimeInstrumentRect.bottom = 79 * height2 / 185;
        elapsedTimeInstrumentRect.right = 890 * width2 / 950;

        // Elapsed time - all the 30 seconds.
        elapsedTimeRect.left = elapsedTimeInstrumentStartX;
        elapsedTimeRect.top = elapsedTimeInstrumentRect.top;
        elapsedTimeRect.bottom = elapsedTimeInstrumentRect.bottom;
        elapsedTimeRect.right = elapsedTimeInstrumentStartX;

        int amplitudeScaleYStart = Math.round(0.35f * height2);
        int amplitudeScaleHeight = Math.round(0.07f * height2);
        
        // Element width is 670/950 of the surface split into 48 slots, about 13.96 px at width
        // 950. onTick uses it to snap levels to whole elements, while run() draws slots of 678/950
        // split the same way.
        float scaleElementMaxWidth = 670 * width2 / 950;
        scaleWidth = scaleElementMaxWidth / (7 + 35 + 6);
        // Meter width used by ticks before the first draw: 666 px at width 950.
        instrumentWidth = elapsedTimeInstrumentRect.right - elapsedTimeInstrumentStartX;
        scaleStroke.setStrokeWidth(scaleWidth);

        // The hold, indicator and level rectangles all start empty at the meter's left edge, so
        // every element is drawn grey until the first tick.
        maxAmplitudeIndicatorRect.left = maxAmplitudeIndicatorRect.right = elapsedTimeInstrumentStartX;
        maxAmplitudeIndicatorRect.top = amplitudeScaleHeight;
        maxAmplitudeIndicatorRect.bottom = amplitudeScaleYStart + amplitudeScaleHeight;

        maxAmplitudeRect.left = maxAmplitudeRect.right = elapsedTimeInstrumentStartX;
        maxAmplitudeRect.top = amplitudeScaleHeight;
        maxAmplitudeRect.bottom = amplitudeScaleYStart + amplitudeScaleHeight;

        amplitudeRect.left = amplitudeRect.right = elapsedTimeInstrumentStartX;
        amplitudeRect.top = amplitudeScaleHeight;
        amplitudeRect.bottom = amplitudeScaleYStart + amplitudeScaleHeight;
    }    
}
