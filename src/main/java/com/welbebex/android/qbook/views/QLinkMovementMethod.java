/*
 * Handles touches on an AudioTextView's timed words and tells a tap on one word from a drag across
 * several. Pressing a word stops the running text animation, broadcasts that the page's text block
 * finished, and stops the ancestor ViewPager from taking the gesture; releasing lets it page
 * again. A tap calls the word span's onClick, while a drag that ends on a later word highlights
 * every word in the range and plays its audio. The firstWord and lastWord fields carry the
 * selection across events, so one gesture's events must arrive in order. Touches are ignored while
 * the activity is in auto play.
 */
package com.welbebex.android.qbook.views;

import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.TextView;

import com.welbebex.android.qbook.content.TextTiming;

import java.util.List;

public class QLinkMovementMethod extends LinkMovementMethod {

	// DEBUG
	private static final String TAG = "LinkMovementMethod";
	public static boolean SWIPE_SHOULD_STOP = false;
	/**
	 * These are the selection bounds. firstWord is set on press, and lastWord only moves forward
	 * as the drag passes words that end later in the text.
	 */
	private ClickableWordsSpan firstWord = null;
	private ClickableWordsSpan lastWord = null;

	private AudioTextView audioTextView = null;

	public QLinkMovementMethod(AudioTextView textView) {
		audioTextView = textView;
	}

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer,
			MotionEvent event) {

		if (this.audioTextView.getActivity().getIsAutoPlay()) {
			return false;
		}

		int action = event.getAction();
		Log.i(TAG, "Action: " + action);

		if (action == MotionEvent.ACTION_UP) {
			Log.i(TAG, "Action: " + MotionEvent.ACTION_UP);
		}

		// //////////////////////////////////////////////////////
		// FIND THE VIEWPAGER CONTROL FOR LOCKING
		// //////////////////////////////////////////////////////
		boolean found = false;
		// The loop checks at most ten ancestors for a ViewPager; if none is found, currentParent
		// ends as null.
		int count = 0;
		ViewParent currentParent = widget.getParent();
		while (!found) {
			if (currentParent instanceof ViewPager) {
				found = true;
			} else {
				count++;
				currentParent = currentParent.getParent();
			}

			if (count >= 10) {
				currentParent = null;
				break;
			}
		}

		// //////////////////////////////////////////////////////
		// GET THE CLICKABLE WORD
		// //////////////////////////////////////////////////////
		int x = (int) event.getX();
		int y = (int) event.getY();

		// View coordinates are turned into text layout coordinates: a touch at x 120 with 20 left
		// padding and no scroll lands at 100.
		x -= widget.getTotalPaddingLeft();
		y -= widget.getTotalPaddingTop();

		x += widget.getScrollX();
		y += widget.getScrollY();

		Layout layout = widget.getLayout();
		int line = layout.getLineForVertical(y);
		int off = layout.getOffsetForHorizontal(line, x);

		// These are the spans covering the character under the touch; the array is empty when the
		// touch is off any word.
		ClickableWordsSpan[] link = buffer.getSpans(off, off,
				ClickableWordsSpan.class);

		if (action == MotionEvent.ACTION_MOVE) {

			// An empty span array makes link[0] throw, and the catch then consumes the move event
			// by returning true.
			try {
				// MOVING
				// Set the starting point
				if (firstWord == null) {

					firstWord = link[0];

				} else {

					// Is the new one ahead of the previous one???
					if (buffer.getSpanEnd(link[0]) > buffer
							.getSpanEnd(lastWord))
						lastWord = link[0];
				}
			} catch (Exception ex) {
				Log.i(TAG, "Exception Happened Moving: " + ex.getMessage());
				return true;
			}

			// This runs on every move where the range spans more than one word, so each such move
			// lays down a fresh set of highlight spans.
			if (firstWord != null && lastWord != null && firstWord != lastWord) {

				// MULTIPLE WORDS IMPLEMENTATION FROM HERE
				TextTiming firstWordTiming = firstWord.getTextTiming();
				TextTiming lastWordTiming = lastWord.getTextTiming();

				Handler wordAnimationHandler = this.audioTextView.getHandler();
				List<TextTiming> textTimings = this.audioTextView
						.getTimings();
				Spannable text = this.audioTextView.getSpannableText();

				// Play highlight all words
				for (TextTiming timing : textTimings) {

					// Words are picked by start time, between the first and last word inclusive.
					if (timing.getStart() >= firstWordTiming.getStart()
							&& timing.getStart() <= lastWordTiming.getStart()) {
						ForegroundColorSpan spanNew = new ForegroundColorSpan(
								Color.parseColor(audioTextView
										.getColorforTextTiming(
												timing,
												audioTextView.textAttributesSelected)));
						audioTextView.AddSpan(spanNew);
						text.setSpan(spanNew,timing.getLocation(),timing.getLocation() + timing.getLength(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

						// A highlight is removed after its word's offset from the first word plus
						// its own duration, times 1000: an offset of 1.5 and a duration of 0.5
						// give 2000 ms.
						wordAnimationHandler
								.postDelayed(
										audioTextView
												.removeTextTimingTask(spanNew),
										(int) Math
												.round((timing.getStart()
														- firstWordTiming
																.getStart() + timing
															.getDuration()) * 1000.0));
					}
				}

			}
			
		}

		if (action == MotionEvent.ACTION_UP
				|| action == MotionEvent.ACTION_DOWN) {

			if (action == MotionEvent.ACTION_UP) {

				// FOR NORMAL MODE ALLOW PAGE FLIPPING AGAIN
				// RESTORE SWIPE to scroll pages and click.
				((ViewPager) currentParent)
						.requestDisallowInterceptTouchEvent(false);

				// The release point can extend the selection one last time, by the same
				// forward-only rule as during the drag. If the bounds then match, including both
				// being null, the release counts as a tap on link[0].
				if (link.length != 0) {
					// We clicked or moved to on a clickeable word/link
					if (buffer.getSpanEnd(link[0]) > buffer
							.getSpanEnd(lastWord))
						lastWord = link[0];
				}

				// Start the removeTextTimingTask
				if (firstWord != lastWord) {
					// //////////////////////////////////////////////////////////
					// MULTIPLE MODE
					// //////////////////////////////////////////////////////////
					if (firstWord != null && lastWord != null) {
						// MULTIPLE WORDS IMPLEMENTATION FROM HERE
						TextTiming firstWordTiming = firstWord
								.getTextTiming();
						TextTiming lastWordTiming = lastWord.getTextTiming();

						// Audio for the whole range starts first, then the same timed highlights
						// as during the drag are laid down.
						Handler wordAnimationHandler = this.audioTextView
								.getHandler();
						List<TextTiming> textTimings = this.audioTextView
								.getTimings();

						// Play all words in range
						this.audioTextView.playAudioFrom(
								firstWordTiming,
								lastWordTiming);

						Log.i(TAG,
								"Play selection start: "
										+ buffer.getSpanStart(firstWord)
										+ " end: "
										+ buffer.getSpanEnd(lastWord));

						// Play highlight all words
						Spannable text = this.audioTextView.getSpannableText();
						for (TextTiming timing : textTimings) {

							if (timing.getStart() >= firstWordTiming
									.getStart()
									&& timing.getStart() <= lastWordTiming
											.getStart()) {
								ForegroundColorSpan spanNew = new ForegroundColorSpan(
										Color.parseColor(audioTextView
												.getColorforTextTiming(
														timing,
														audioTextView.textAttributesSelected)));
								audioTextView.AddSpan(spanNew);
								text.setSpan(spanNew,
										timing.getLocation(),
										timing.getLocation()
												+ timing.getLength(),
										Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

								wordAnimationHandler
										.postDelayed(
												audioTextView
														.removeTextTimingTask(spanNew),
												(int) Math
														.round((timing
																.getStart()
																- firstWordTiming
																		.getStart() + timing
																	.getDuration()) * 1000.0));
							}
						}
						// Clearing firstWord ends the selection, so the next gesture starts from
						// its own press.
						firstWord = null;
					}// END PLAY ACTIONS

				} else {
					// //////////////////////////////////////////////////////////
					// NORMAL MODE
					// //////////////////////////////////////////////////////////
					if (link.length != 0)
						link[0].onClick(widget);
				}

			} else if (action == MotionEvent.ACTION_DOWN) {
				// FOR NORMAL MODE PREVENT PAGE FLIPPING
				// Set the FLAG if we clicked on a clickable word to prevent
				// SWIPE to interfere with the click action
				if (link.length > 0) {
					// Only a press on a word claims the gesture from the ViewPager; presses
					// elsewhere leave paging alone.
					if (currentParent != null
							&& currentParent instanceof ViewPager) {
						((ViewPager) currentParent)
								.requestDisallowInterceptTouchEvent(true);
					}
					this.audioTextView.stopTextAudioAnimation();
					final Intent endedTextBlockIntent = new Intent("QBookNotification.action.TextBlockFinishedPlaying");
					endedTextBlockIntent.putExtra("QBookNotification.param.PageNumber", this.audioTextView.getPageNumber());
					LocalBroadcastManager.getInstance(this.audioTextView.getContext()).sendBroadcast(endedTextBlockIntent);
					// flag the clicked word as the start of a selection
					firstWord = link[0];
					// lastWord is cleared so a drag from this press builds a new range.
					lastWord = null;
					Log.i(TAG,
							"Word hover Start: "
									+ buffer.getSpanStart(link[0]) + " end: "
									+ buffer.getSpanEnd(link[0]));
				}
			}
		}

		// return false to prevent the use of Selection
		return false;
	}

}
