/*
 * Shared string keys and fixed settings: settings key names, recording parameters for
 * MediaRecorder, support contact, sign-language video titles and a panel size. Interface fields
 * are implicitly public static final, so implementers and other classes read them directly.
 */
package com.welbebex.android.qbook;

import android.media.MediaRecorder;

public interface Constants {
    String BRUSH_SIZE = "PaintActivity.BRUSH_SIZE";
    String BRUSH_COLOR = "PaintActivity.BRUSH_COLOR";
    String SKETCH_POS = "PaintActivity.SKETCH_POS";
    String LAST_VERSION = "Book.CheckVersion";
    String CURRENT_LANGUAGE = "Main.CurrentLanguage";
    String BACKGROUND_MUSIC = "Sound.BackgroundMusic";
    String SHOW_WELCOME_SCREEN = "Welcome.ShowWelcomeScreen";
    String PDF_FILENAME = "qbook.pdf";

    String RECORDING_FILE_EXTENSION = ".mp4";
    /**
     * AAC audio in an MPEG-4 container matches the ".mp4" extension used for recordings.
     */
    int RECORDING_AUDIO_ENCODER = MediaRecorder.AudioEncoder.AAC;
    int RECORDING_OUTPUT_FORMAT = MediaRecorder.OutputFormat.MPEG_4;
    /**
     * Bitrate is in bits per second (192 kbit/s); sample rate is in hertz.
     */
    int RECORDING_AUDIO_ENCODING_BITRATE = 192000;
    int RECORDING_AUDIO_SAMPLE_RATE = 44100;
    String RECORDING_FILE_PREFIX = "recording_";   // used to make base recording file name

    String PROTECT_MY_NARRATION = "Narration.ProtectMyNarration";
    String USE_MY_NARRATION = "Narration.UseMyNarration";
    String[] SUPPORT_MAIL_ADDRESSES = new String[]{"support@vendor.example"};
    String ANDROID_DATA_DIR = "/Android/data";
    String VIDEOPLAYER_POSITION = "VideoPlayer.Position";

    String VIDEO_NZ_TITLE = "New Zealand Sign Language";
    String VIDEO_AU_TITLE = "Australian Sign Language";
    String VIDEO_US_TITLE = "American Sign Language";

    /**
     * Measured in density-independent pixels, so it must be converted to pixels before use.
     */
    int RECORDING_PANEL_HEIGHT_IN_DP = 100;
}
