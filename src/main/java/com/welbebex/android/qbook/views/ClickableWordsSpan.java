/*
 * Handles taps on one word span of an AudioTextView. onClick tells single from double taps by
 * comparing the current time with lastPressTime. A single tap is put off for DOUBLE_PRESS_INTERVAL
 * ms on a Handler and is dropped if a second tap sets mHasDoubleClicked in the meantime. Both
 * paths hand this span to AudioTextView.startTextAudioAnimation. onPrepared then starts playback
 * and posts timing tasks, and its completion listener steps through the word's child parts. The
 * fields spellingHappening, spellingIndex, totalLettersSpoken and audioTextView are written in
 * onClick and read later in onPrepared and the completion callback.
 */
package com.welbebex.android.qbook.views;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;

import com.welbebex.android.qbook.content.Asset;
import com.welbebex.android.qbook.content.FilterOptions;
import com.welbebex.android.qbook.content.SubText;
import com.welbebex.android.qbook.content.TextTiming;

import java.util.List;

/*
 * ClickableWordSpan
 * 
 * Span for a word in an AudioTextView. A "play" command starts the
 * matching partial video; otherwise a single tap plays the word's
 * audio and a double tap spells the word out part by part.
 */
public class ClickableWordsSpan  extends ClickableSpan implements MediaPlayer.OnPreparedListener {
    private final static String TAG = "ClickableWordsSpan";
    private TextTiming textTiming = null;   // Timing data for this word
    public SubText subText = null;          // The subText for this word
    private AudioTextView audioTextView = null;
    /**
     * Two taps at most 325 ms apart (inclusive) count as a double tap. The same delay holds back
     * single-tap handling so that a second tap can still cancel it.
     */
    private static final long DOUBLE_PRESS_INTERVAL = 325;  // The delay after which to ignore double click
    /**
     * Starts at 0, so the first tap always differs by far more than the interval and is treated as
     * a single tap.
     */
    private long lastPressTime;                 // To detect double clicks
    private boolean mHasDoubleClicked = false;
    private boolean spellingHappening = false;
    /**
     * Index into subText's children of the part being spelled; onPrepared passes it to the timing
     * task so the view can mark that part.
     */
    private int spellingIndex = 0;
    /**
     * Characters of already-finished parts, compared with the word name's length to decide when
     * spelling is over.
     */
    private int totalLettersSpoken = 0;
    /**
     * Only set and read through the accessors below; no logic in this class depends on it.
     */
    private boolean playingSelection = false;
    private char[] spellingArray;
    
    public ClickableWordsSpan(TextTiming textTiming, SubText subText) {
        super();
        this.textTiming = textTiming;
        this.subText = subText;
    }

    @Override
    public void onClick(final View currView) {
        Boolean wordTouchable = true;
        Boolean letterTouchable = true;

        if (currView instanceof AudioTextView) {
            AudioTextView textView = (AudioTextView) currView;
            FilterOptions filterOptions = textView.getActivity().getFilterOptions();
        
            // The prefix test is case-insensitive, so "Play" and "PLAY" both take this path.
            if(textTiming.getCommand().toLowerCase().startsWith("play")) {
                String[] commandFields = textTiming.getCommand().split(";");
                // A command with fewer than three ';'-separated fields plays nothing. The third is
                // matched against each asset's additional info, and the last matching asset wins.
                if (commandFields.length < 3)
                    return;
                String additionalInfo = commandFields[2];
                String videoFileName = "";
                for(Asset asset : textView.getActivity().getFloatVideoElement().getAssets()) {
                    Log.i(TAG, "AssetAddInfo: " + asset.getAdditionalInfo() + " / " + additionalInfo);
                    if (asset.getAdditionalInfo().equals(additionalInfo))
                        videoFileName = asset.getFilename();
                }
                if(videoFileName.length() > 0)
                    textView.getActivity().playPartialVideo(videoFileName);
                // Returning here keeps play commands out of tap handling even when no asset
                // matched and nothing plays.
                return;
            }

            // Filter options are only consulted for an AudioTextView; any other view keeps both
            // flags true.
            wordTouchable = filterOptions.getIsWordTouchable();
            letterTouchable = filterOptions.getIsLetterTouchable();
        }
        
        long currTime = System.currentTimeMillis();
        
        // Example: taps at 1000 ms and 1300 ms differ by 300, which is within 325, so the second
        // tap is a double tap.
        if(currTime - lastPressTime <= DOUBLE_PRESS_INTERVAL)  {
            mHasDoubleClicked = true;
        
            // Returning here skips the lastPressTime update, so the first tap's time stays the
            // reference for the next tap.
            if(letterTouchable==false)
            	return;
            
            // With an empty name, spelling mode stays off, so the first part plays but its
            // completion only posts the end hint.
            if(textTiming.getName().length() > 0) {
                spellingHappening = true;
            }
            spellingIndex = 0;
            totalLettersSpoken = 0;
            List<SubText> parts = subText.getChildren();
            // A word with no child parts plays nothing on a double tap.
            if (parts.size() > 0) {
                // The cast assumes the tapped view is an AudioTextView.
                audioTextView = (AudioTextView) currView;
                audioTextView.setSubTextsClickedWord(parts);
                SubText firstPart = parts.get(0);
                audioTextView.setParentWordStartLocation(firstPart.getLocation());
                // Spelling always starts at part 0, matching the reset spellingIndex that
                // onPrepared reads.
                audioTextView.startTextAudioAnimation(this, parts.get(0).getAssetId(), true);
            }
        }
        else {
            mHasDoubleClicked = false;
            // Final copies let the anonymous Handler read these values when the delayed message
            // arrives.
            final Boolean canClickFinal = wordTouchable; 
            final ClickableWordsSpan thisSpan = this;
            // The Handler is bound to the calling thread's looper, so the delayed check runs on
            // that thread after DOUBLE_PRESS_INTERVAL ms.
            new Handler() {
                @Override
                public void handleMessage(Message msg)  {
                    //Check if the double tapped happened
                    //Do nothing if it did
                    if(mHasDoubleClicked)
                        return;
                    
                    // An asset id of 0 means the word has no audio, so a single tap does nothing.
                    if(canClickFinal && subText.getAssetId() != 0) {
                        spellingHappening = false;
                        audioTextView = (AudioTextView) currView;
                        Log.i(TAG, "Word clicked: " + textTiming.getName());
                        audioTextView.startTextAudioAnimation(thisSpan, subText.getAssetId(), true);
                    }
                }                   
            }.sendMessageDelayed(new Message(), DOUBLE_PRESS_INTERVAL); // Delay time in milliseconds
        }
        // Records this tap as the reference for detecting the next double tap.
        lastPressTime = currTime;

    }

    @Override
    public void onPrepared(final MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        final Handler handler = audioTextView.getHandler();
        // Children are read once here and shared with the completion listener below.
        final List<SubText> children = subText.getChildren();
        // The start hint carries the spelling flag and current index, so the view marks either the
        // whole word or just the current part.
        handler.post(audioTextView.getTextTimingTask(textTiming, AudioTextView.POSITION_HINT_START, spellingHappening, spellingIndex));

        final ClickableWordsSpan thisSpan = this;
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                if(spellingHappening) {
                    Log.d("ClickableWordsSpan", "OnCompletion: totalLettersSpoken: " + totalLettersSpoken + " textTiming.getName().length():  " + textTiming.getName().length());
                    SubText subText = children.get(spellingIndex);
                    // The part at index 0 adds no length. From index 1 on, each finished part's
                    // length is added before checking against the name length.
                    if(spellingIndex >= 1)
                        totalLettersSpoken += subText.getLength();
                    if(totalLettersSpoken < textTiming.getName().length()) {
                        spellingIndex++;
                        Boolean audioFound = false;
                        // Skips parts without audio (asset id not above 0), adding their lengths.
                        // It stops on the first part with audio, or when the name length is
                        // covered or the children run out; the last two post the end hint and end
                        // spelling.
                        while (audioFound == false) {
                            subText = children.get(spellingIndex);
                            if (subText.getAssetId() > 0) {
                                audioFound = true;
                            	// Stops the current player before the next part's audio is
                            	// started.
                            	mediaPlayer.stop();
                                Log.i(TAG, "Playing spellingIndex: " + spellingIndex + " assetID: " + children.get(spellingIndex).getAssetId());
                                audioTextView.startTextAudioAnimation(thisSpan, children.get(spellingIndex).getAssetId(), true);
                            }else {
                                totalLettersSpoken += subText.getLength();
                                spellingIndex++;
                                if(spellingIndex < children.size()) {
                                	subText = children.get(spellingIndex);
                                	if(totalLettersSpoken >= textTiming.getName().length()) {
                                		audioFound = true;
    	                                handler.post(audioTextView.getTextTimingTask(null, AudioTextView.POSITION_HINT_END));
    	                                spellingHappening = false;
                                	}
                                }else {
                                    audioFound = true;
                                    handler.post(audioTextView.getTextTimingTask(null, AudioTextView.POSITION_HINT_END));
                                    spellingHappening = false;
                                }   
                            }
                        }
                    }
                    else {
                        // All letters are covered, so the end hint is posted and spelling mode
                        // ends.
                        handler.post(audioTextView.getTextTimingTask(null, AudioTextView.POSITION_HINT_END));
                        spellingHappening = false;
                    }
                }
               else
                   handler.post(audioTextView.getTextTimingTask(null, AudioTextView.POSITION_HINT_END));
            }
        });
    }
        
    @Override
    public void updateDrawState(TextPaint ds) {// override updateDrawState
        super.updateDrawState(ds);
        // Words show no underline, and the zero background colour leaves them unhighlighted.
        ds.setUnderlineText(false); // set to false to remove underline
        ds.bgColor = 0;
    }
    
    public void stopSpelling() {
        // Clearing the flag makes the next completion post the end hint instead of moving to
        // another part.
        spellingHappening = false;
    }
    
    public void setPlayingSection(boolean playingSection) {
        this.playingSelection = playingSection;
    }
    
    public boolean getPlayingSection() {
        return this.playingSelection;
    }

	public TextTiming getTextTiming() {
		return textTiming;
	}
}
