/*
 * Displays one page of a book in a scrollable frame and builds one view for each of the page's
 * elements. onCreateView sets up the root layout, the lockable scroll view and the page layer that
 * receives touches, and registers for the autoplay and page-change broadcasts. onResume then calls
 * startLoadingIfRequired, which runs a background thread. That thread reads the page's elements,
 * event triggers and viewports from the book's SQLite file, then calls loadElementContents.
 * loadElementContents creates the views on that thread and posts each addView, and each addition
 * to the shared view lists, through handler to the main thread. Touches are sent to tapped
 * clickable views and to a word-selection flow that highlights and plays the text between the
 * first and last touched words.
 */
package com.welbebex.android.qbook.views;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.vending.expansion.downloader.Helpers;
import com.kiwadigital.android.qbook.R;
import com.welbebex.android.qbook.QBookApplication;
import com.welbebex.android.qbook.QBookNotifications;
import com.welbebex.android.qbook.ZipContentProvider;
import com.welbebex.android.qbook.activities.Drawer;
import com.welbebex.android.qbook.activities.QbookMainActivity;
import com.welbebex.android.qbook.content.Asset;
import com.welbebex.android.qbook.content.AutoPlayPageDuration;
import com.welbebex.android.qbook.content.BasicInteraction;
import com.welbebex.android.qbook.content.Book;
import com.welbebex.android.qbook.content.Element;
import com.welbebex.android.qbook.content.EventTriggerOption;
import com.welbebex.android.qbook.content.Page;
import com.welbebex.android.qbook.content.SubText;
import com.welbebex.android.qbook.content.TextTiming;
import com.welbebex.android.qbook.content.Viewport;
import com.suke.widget.SwitchButton;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Registered as the touch listener of its own pageView, so onTouch receives every touch that
 * reaches the page layer.
 */
public class PageFragment extends Fragment implements View.OnTouchListener, QBookNotifications {
    private static final String TAG = "PageFragment";
    /**
     * Set directly by newInstance, and read back from the "Page" argument in onCreate so that a
     * recreated fragment still has its page.
     */
    private Page page = null;
    /**
     * The last audio element that loops or auto-starts; it is started and stopped as the page is
     * shown, resumed or paused. Only one is kept, so a later such element replaces an earlier one.
     */
    private AudioView loopSoundView = null;
    /**
     * Holds the last value passed to setMenuVisibility; loading code reads it to decide whether a
     * newly built sound or float video belongs to the page now on screen.
     */
    private boolean isVisible = false;
    private BroadcastReceiver broadcastReceiver = null;
    /**
     * Overwritten by every autoplay or page-change broadcast and passed to each new AudioTextView
     * when paragraphs are built.
     */
    private boolean isAutoPlay = false;
    /**
     * Paragraph views whose addView has already run on the main thread. Word hit tests, highlights
     * and ranged playback only see views in this list.
     */
    private final ArrayList<AudioTextView> audioTextViews = new ArrayList<AudioTextView>();
    /**
     * Filled on the main thread as animation views are added; event triggers start these views by
     * identifier.
     */
    private final ArrayList<AssetAnimationView> animationViews = new ArrayList<AssetAnimationView>();
    /**
     * Hit-tested by onTouch on ACTION_UP. Every entry is also cast to View, so only views that
     * implement OnClickListener may be added.
     */
    private final ArrayList<View.OnClickListener> clickableViews = new ArrayList<View.OnClickListener>();
    /**
     * Filled on the loading thread as soon as each paragraph view is created, before its addView
     * has run; audioTextViews fills only once the post runs.
     */
    private final ArrayList<AudioTextView> totalAudioTextViews = new ArrayList<AudioTextView>();
    /**
     * Owner-name text boxes, added on the main thread when they are built.
     */
    private final ArrayList<EditText> listEditText = new ArrayList<EditText>();
    private FrameLayout pageView = null;
    /**
     * Locked while a word drag is in progress and while autoplay is on, so that finger movement
     * selects words instead of scrolling.
     */
    public LockableScrollView scrollView = null;
    private Context context = null;
    /**
     * The caption button and panel image clicked last; HideAllPanels turns them back off.
     */
    private CaptionButtonView lastCaptionButtonView = null;
    private ImageAssetView lastCaptionImageView = null;
    /**
     * Reference page size in pixels for the current orientation: 768x1024 or 1024x768 times the
     * page scale factor. A page whose size differs from it can scroll.
     */
    int mainWidth = 0;
    int mainHeight = 0;
    private Handler handler = null;
	/**
	 * Placeholder bitmap shown in pageView until a load completes without being cancelled; the
	 * reference is then dropped.
	 */
	private Bitmap lowResImage = null;

	private ImageView lowResImageView = null;
	private ImageView lastPageImageView = null;
    /**
     * The caption-panel sound started last, stopped when its panel is hidden.
     */
    private AudioView currentAudioView;
    public VideoView video_player_view = null;
    /**
     * The last element of type 33, 34 or the partial video holder, together with the VideoView
     * built for it.
     */
    private Element floatElement;
    private VideoView floatVideoView;
    /**
     * Size of the float-video minimise button, computed only in newInstance.
     */
    private int minButtonHeight;
    private int minButtonWidth;
    /**
     * Created on the main thread in the same post that adds the partial video holder's player, so
     * it is null until that post has run.
     */
    private ResizeAnimation floatViewMinimizeAnimation;
    private static final String STORETEXT = "storetext.txt";
    /**
     * Pixels added on every side of a word's rectangle, both for touch hit testing and for the
     * word marker views. With 5, a 40x20 word reacts anywhere inside a 50x30 box.
     */
    private int wordTouchZoneBorder = 5;
    /**
     * Selection state of the current word-touch gesture; it is reset when the finger lifts and
     * whenever a new view is created.
     */
    private SubText firstTouchedWord = null;
    private SubText lastTouchedWord = null;
    /**
     * Created with the looper of the thread that constructs the fragment. It runs the scheduled
     * event-trigger animations, and AutoPlayTurnedOff drops every pending one.
     */
    final Handler triggersHandler = new Handler();
    /**
     * Maps a book-owner field name to its text box, so resetInputField can clear the box that
     * shows that field.
     */
    Map<String, EditText> textboxMap = new HashMap<String, EditText>();
    TextTiming firstTextTiming = null;
    TextTiming lastTextTiming = null;
    /**
     * Static, so it is shared by all pages; each video zone built on any page replaces it, and a
     * PageChanged broadcast hides it.
     */
    public static MediaController media_Controller;
    /**
     * Set by onStop and onDestroy, and checked by the loading thread before each element; a
     * cancelled load leaves loaded false.
     */
    private boolean loadCancelled = false;
	private boolean loaded = false;
	/**
	 * While true, each onResume clears pageView and starts a fresh load; nothing in this class
	 * sets it to false.
	 */
	private boolean loadReserved = true;
    /**
     * Non-null while a loading thread is running; startLoadingIfRequired ignores new requests
     * until the thread sets it back to null.
     */
    private Thread loadingThread = null;
    /**
     * Creates the fragment for one page. The minimise button size is rounded from the element
     * constants times the page scale factor; for example, a width of 60 at scale 1.5 gives 90.
     */
    public static PageFragment newInstance(Page page, QbookMainActivity activity) {
        PageFragment pageFragment = new PageFragment();
        pageFragment.page = page;

        Bundle args = new Bundle();
        // Stored as an argument so that onCreate can recover the page when the system recreates
        // the fragment without newInstance.
        args.putSerializable("Page", page);
        pageFragment.setArguments(args);

        // These two fields are not in the arguments, so only this factory path sets them.
        pageFragment.minButtonWidth = (int) Math.round(Element.MINIMISE_BUTTON_WIDTH * page.getScaleFactor());
        pageFragment.minButtonHeight = (int) Math.round(Element.MINIMISE_BUTTON_HEIGHT * page.getScaleFactor());

        return pageFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("MAIN", "onCreate");

        // Replaces the page with the one held in the arguments, or with null if there are no
        // arguments. Later code dereferences page freely, so arguments are required.
        page = (Page) (getArguments() != null ? getArguments().getSerializable("Page") : null);

        // Created in onCreate, which runs on the main thread, so every runnable the loading thread
        // posts here touches the views on the UI thread.
        handler = new Handler();
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        this.isVisible = menuVisible;

        // page must already be set when this is called, because the log line dereferences it.
        Log.w(TAG, "Page: " + page.getPageNr() + " setMenuVisibility " + menuVisible);
        final boolean showAnim = menuVisible;

        if (loopSoundView != null) {
            if (showAnim) {
                loopSoundView.startAudioPlayback();
            } else {
                loopSoundView.stopAudioPlayback();
            }
        }

        if (animationViews != null) {
            for (AssetAnimationView animationView : animationViews) {
                if (showAnim) {
                    if (!animationView.isLooping() || !animationView.isAutoStart()) {
                        animationView.invalidate();
                        continue;
                    }
                    animationView.startAnimation();
                }
            }
        }
    }

    /**
     * On ACTION_UP, outside sign-language and comic books, asks the activity to start its video
     * page. It then fires onClick on each clickable view that contains the touch point and hides
     * the soft keyboard. Every action is also passed to the word-selection handling. Returning
     * true keeps pageView receiving the MOVE and UP events of the gesture.
     */
    public boolean onTouch(View v, MotionEvent event) {
        float xPos = event.getX();
        float yPos = event.getY();
        boolean clickIntercepted = false;
        if (event.getAction() == MotionEvent.ACTION_UP) {

            if (!QBookApplication.getConfigManager().isSignLanguageBook() && !QBookApplication.getConfigManager().isComic()) {
            	if (getActivity() instanceof QbookMainActivity) {
                    ((QbookMainActivity) getActivity()).startVideoPage();
                }
            }

            Log.i(TAG, "Touch coordinates : " + String.valueOf(event.getX()) + "x" + String.valueOf(event.getY())
                    + ", View: " + v.getClass().getName());
            // The event and view.getX/getY are both in pageView coordinates, since these views are
            // its children. Overlapping views can all fire for one tap; clickIntercepted only
            // records that at least one did.
            for (View.OnClickListener listener : clickableViews) {
                View view = (View) listener;
                // Edges are exclusive, so a touch exactly on a view's left or top border does not
                // count as a hit.
                if (xPos > view.getX() && xPos < (view.getWidth() + view.getX()) && (yPos > view.getY())
                        && yPos < (view.getHeight() + view.getY())) {
                    listener.onClick(view);
                    clickIntercepted = true;
                }
            }

            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);

            // hide the soft keyboard if a view has focus
            View mainView = getActivity().getCurrentFocus();
            if (mainView != null) {
                inputManager.hideSoftInputFromWindow(mainView.getWindowToken(), 0);
            }
        }
        // clickIntercepted is passed on as consumed, so a tap on a clickable view does not also
        // broadcast UserTappedOnScreen.
        handleTextTouch(v, event, clickIntercepted);

        return true;
    }

    /**
     * Word selection is ignored entirely during autoplay. Only DOWN, MOVE and UP are handled, so
     * other actions such as cancel leave the selection state unchanged. The activity must be a
     * QbookMainActivity.
     */
    private void handleTextTouch(View v, MotionEvent event, boolean consumed) {
        QbookMainActivity mainActivity = (QbookMainActivity) getActivity();
        if (mainActivity.getIsAutoPlay()) {
            return;
        }
        int x = (int) event.getX(), y = (int) event.getY();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            handleTextTouchedDown(x, y);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            handleTextTouchedMove(x, y);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            handleTextTouchedUp(x, y, consumed);
        }
    }

	/**
	 * Starts a new gesture. It clears highlights in paragraphs without field replacement, stops
	 * all text playback and broadcasts TextBlockFinishedPlaying for this page. It then looks for a
	 * word under the finger.
	 */
	private void handleTextTouchedDown(int x, int y) {
		for (AudioTextView audioTextView : audioTextViews) {
			if (!audioTextView.hasFieldReplacement()) {
				audioTextView.cleanHighlights();
			}
		}
		stopAudioTextViewsPlayback();
		Intent intent = new Intent("QBookNotification.action.TextBlockFinishedPlaying");
		intent.putExtra("QBookNotification.param.PageNumber", page.getPageNr());
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

		// Returns early if no word is hit, which leaves the pager and scroll view free so the drag
		// can still scroll the page.
		firstTouchedWord = getSubTextByXY(x, y);

		if (firstTouchedWord == null) {
			return;
		}

		lastTouchedWord = null;

		if (firstTouchedWord != null) {
			// May be null when no timing of the word's element has the same location and length.
			firstTextTiming = getTextTimingForSubText(firstTouchedWord);

			((QBookViewPager) ((QbookMainActivity) getActivity()).viewPager).setIsScrollEnabled(false);
			scrollView.setScrollingEnabled(false);
		}

		if (firstTouchedWord != null) {
			Log.i(TAG, "StartTouched word: " + firstTouchedWord.getName());
		} else {
			Log.i(TAG, "StartTouched word: null");
		}
	}

	private boolean isPageScrollEnable() {
		// Compares truncated page sizes with the reference size. In portrait at scale 1.0 the
		// reference is 768x1024, so a 768x2048 page scrolls and a 768x1024 page does not; a
		// different width alone also enables scrolling.
		return (int) page.getWidth() != mainWidth || (int) page.getHeight() != mainHeight;
	}

	/**
	 * Extends the selection to the timed word under the finger and highlights the range between
	 * the first and last words in every paragraph. Words without a timing are ignored.
	 */
	private void handleTextTouchedMove(int x, int y) {
		SubText movedSubText = getSubTextByXY(x, y);
		if (movedSubText == null) {
			return;
		}

		TextTiming movedTiming = getTextTimingForSubText(movedSubText);
		if (movedTiming == null) {
			return;
		}

		// Only extend the selection forwards
		if (lastTextTiming != null && movedTiming.getStart() < lastTextTiming.getStart()) {
			return;
		}

		// firstTouchedWord is null here only when the press began off any word; the first timed
		// word the finger crosses then starts the selection.
		if (firstTouchedWord == null) {
			firstTouchedWord = movedSubText;
			firstTextTiming = movedTiming;
		} else if (firstTouchedWord != movedSubText) {
			lastTouchedWord = movedSubText;
			lastTextTiming = movedTiming;
		}

		if (firstTouchedWord != null && lastTouchedWord != null && firstTouchedWord != lastTouchedWord) {
			for (AudioTextView audioTextView : audioTextViews) {
				audioTextView.highlightIfNeeded(firstTextTiming, lastTextTiming);
			}
		}
	}

	/**
	 * Ends the gesture. It unlocks the pager, restores page scrolling and, if nothing was hit,
	 * broadcasts a plain screen tap. It then either plays the selected range or treats the touch
	 * as a single word tap. All selection state is cleared at the end.
	 */
	private void handleTextTouchedUp(int x, int y, boolean consumed) {
		((QBookViewPager) ((QbookMainActivity) getActivity()).viewPager).setIsScrollEnabled(true);
		// Scrolling is re-enabled only for pages larger than the reference size, not
		// unconditionally.
		scrollView.setScrollingEnabled(isPageScrollEnable());

		if (firstTouchedWord == null && !consumed) {
			Intent intent = new Intent("QBookNotification.action.UserTappedOnScreen");
			LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
		}

		// The word under the release point becomes the last word only if it starts later than the
		// current last one, following the same forward-only rule as the move handler.
		SubText lastSubText = getSubTextByXY(x, y);
		TextTiming lastTiming = null;

		if (lastSubText != null) {
			lastTiming = getTextTimingForSubText(lastSubText);
		}

		if (lastTiming != null && lastSubText != null) {
			if (lastTextTiming == null || lastTiming.getStart() > lastTextTiming.getStart()) {
				lastTouchedWord = lastSubText;
				lastTextTiming = lastTiming;
			}
		}

		// Nothing is played when the press started off every word, even if the finger was lifted
		// on one.
		if (firstTouchedWord != null) {
			if (firstTouchedWord != lastTouchedWord && lastTouchedWord != null) {
				for (final AudioTextView audioTextView : audioTextViews) {
					List<TextTiming> textTimings = audioTextView.getTimings();
					// Each paragraph view receives the same first and last timings and plays its
					// own audio for that range.
					audioTextView.playAudioFrom(firstTextTiming, lastTextTiming);
					Spannable spannableText = audioTextView.getSpannableText();

					// Colours every timing whose start lies between the first and last starts,
					// inclusive. Each colour span is removed after its offset from the first start
					// plus its duration. For example, first start 1.2 and word start 2.0 with
					// duration 0.5 gives (0.8 + 0.5) × 1000 = 1300 ms.
					for (TextTiming ttiming : textTimings) {
						if (ttiming.getStart() >= firstTextTiming.getStart()
								&& ttiming.getStart() <= lastTextTiming.getStart()) {
							ForegroundColorSpan highlightText = new ForegroundColorSpan(Color.parseColor(audioTextView
									.getColorforTextTiming(ttiming, audioTextView.textAttributesSelected)));
							audioTextView.AddSpan(highlightText);
							spannableText.setSpan(highlightText, ttiming.getLocation(),
									ttiming.getLocation() + ttiming.getLength(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

							handler.postDelayed(audioTextView.removeTextTimingTask(highlightText),
									(int) Math.round(((ttiming.getStart() - firstTextTiming.getStart()) + ttiming
									.getDuration()) * 1000));
						}
					}
					audioTextView.startHighlights();
				}

				Log.d(TAG, "First word: " + firstTouchedWord.getName() + ", last: " + lastTouchedWord.getName());
			} else {
				Log.i(TAG, "Clicked: " + firstTouchedWord.getName());
				handleSingleWordTouch(firstTouchedWord);
			}
		}

		// Cleared so that the next DOWN starts from an empty selection.
		firstTextTiming = null;
		firstTouchedWord = null;
		lastTextTiming = null;
		lastTouchedWord = null;
	}

    /**
     * Fires every clickable span in any paragraph whose word id equals the tapped word's id, so a
     * word that appears in several spans triggers all of them.
     */
    private void handleSingleWordTouch(SubText subText) {
        for (AudioTextView audioTextView : audioTextViews) {
            for (ClickableWordsSpan clickableWordsSpan : audioTextView.listClickableWordsSpan) {
                if (clickableWordsSpan.subText != null
                        && clickableWordsSpan.subText.getId() == subText.getId()) {
                    clickableWordsSpan.onClick(audioTextView);
                }
            }
        }
    }

    /**
     * Returns the first timing of the word's element with the same character location and length,
     * or null if there is none. For example, a word at offset 12 with length 5 matches only a
     * timing at 12 with length 5.
     */
    private TextTiming getTextTimingForSubText(SubText subText) {
        for (TextTiming timing : subText.getElement().getTextTimings()) {
            if (timing.getLocation() == subText.getLocation() && timing.getLength() == subText.getLength()) {
                return timing;
            }
        }
        return null;
    }

    /**
     * Wraps stopAudioTextViewsPlayback so that other code can post or schedule it.
     */
    public Runnable stopAudioTextViewsPlaybackTask() {
        return new Runnable() {
            public void run() {
                stopAudioTextViewsPlayback();
            }
        };
    }

    private void stopAudioTextViewsPlayback() {
        Log.i(TAG, "stopAudioTextViewsPlayback()");
        for (AudioTextView audioTextView : audioTextViews) {
            audioTextView.stopTextAudioAnimation();
        }
    }

    /**
     * Searches the added paragraphs in order, skipping those with field replacement, and returns
     * the first word whose padded box contains the point. Left and top edges are exclusive; right
     * and bottom are inclusive. Word x=100, width 40 gives 95 < x ≤ 145, so x=95 misses and x=145
     * hits.
     */
    private SubText getSubTextByXY(int x, int y) {

        for (AudioTextView atextView : audioTextViews) {
            if (atextView.hasFieldReplacement()) {
                continue;
            }
            for (SubText subText : atextView.element.getSubTexts()) {
                int subTextLeft = (int) subText.getX() - wordTouchZoneBorder;
                int subTextTop = (int) subText.getY() - wordTouchZoneBorder;
                int subTextRight = subTextLeft + (int) (subText.getWidth() + (wordTouchZoneBorder * 2));
                int subTextBottom = subTextTop + (int) (subText.getHeight() + (wordTouchZoneBorder * 2));

                if ((x > subTextLeft) && (x <= subTextRight) && (y > subTextTop) && (y <= subTextBottom)) {
                    return subText;
                }
            }
        }
        return null;
    }

    /**
     * Builds the root frame, the centred lockable scroll view and the transparent page layer,
     * resets the selection state and registers the broadcast receiver. It also shows the
     * low-resolution placeholder if one was set. Element views are added later by
     * loadElementContents.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mainWidth = 0;
        mainHeight = 0;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait rounds while landscape truncates. At scale 0.75 both give exact values:
            // 576x768 in portrait and 768x576 in landscape.
            mainWidth = (int) Math.round(768 * page.getScaleFactor());
            mainHeight = (int) Math.round(1024 * page.getScaleFactor());
        } else {
            mainWidth = (int) ((1024 * page.getScaleFactor()));
            mainHeight = (int) ((768 * page.getScaleFactor()));
        }

        Log.i("KIWA_I_F", "onCreateView");

        View rootView = null;

        // Kept for the loading thread, the system-service lookups and the receiver unregistration
        // in onDestroy.
        context = container.getContext();

        // pageView takes the full page size, and the scroll view shows a window onto it.
        FrameLayout.LayoutParams svParams = new FrameLayout.LayoutParams((int) page.getWidth(), (int) page
                .getHeight());

        // The smallest page height in the book, truncated to int. The scroll view's height is the
        // smaller of that height and the screen height. For example, screen 1200 and smallest page
        // 1024 gives 1024, while screen 800 gives 800.
        int minPageHeight = 0;
        for (Page p : page.getBook().getPages()) {
            if (minPageHeight == 0 || p.getHeight() < minPageHeight) {
                minPageHeight = (int) p.getHeight();
            }
        }

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int scrollHeight = displaymetrics.heightPixels;

        if (minPageHeight <= scrollHeight)
            scrollHeight = minPageHeight;

        FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(mainWidth, scrollHeight);
        scrollParams.gravity = Gravity.CENTER;

        rootView = new FrameLayout(container.getContext());
        if (QBookApplication.getConfigManager().isComic()) {
            ((FrameLayout) rootView).setBackgroundColor(Color.BLACK);
        } else {
            ((FrameLayout) rootView).setBackgroundColor(Color.WHITE);
        }

        // A non-empty configured colour overrides the comic or plain background. Color.parseColor
        // throws for a string it cannot parse.
        String customBackgroundColor = QBookApplication.getConfigManager().backgroundColor();
        if (!customBackgroundColor.isEmpty()) {
        	((FrameLayout) rootView).setBackgroundColor(Color.parseColor(customBackgroundColor));
        }

        scrollView = new LockableScrollView(container.getContext());
        pageView = new FrameLayout(container.getContext());
        // Only this layer carries the touch listener, so onTouch coordinates are relative to the
        // page rather than the scrolled window.
        pageView.setOnTouchListener(this);
        pageView.setBackgroundColor(Color.TRANSPARENT);

        ((FrameLayout) rootView).addView(scrollView, scrollParams);
        scrollView.addView(pageView, svParams);

        if (!isPageScrollEnable()) {
            scrollView.setScrollingEnabled(false);
        }

        firstTextTiming = null;
        firstTouchedWord = null;
        lastTextTiming = null;
        lastTouchedWord = null;

        // PageChanged hides the shared media controller. AutoPlayTurnedOn scrolls to the top and
        // locks scrolling. AutoPlayTurnedOff clears the autoplay flag and drops pending triggers.
        // Every other action, including AutoPlayTurnedOn and PageChanged, also goes to the else
        // branch below.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.getAction().equals("QBookNotification.action.PageChanged") && media_Controller != null) {
                    media_Controller.hide();
                }

                if (intent.getAction().equals("QBookNotification.action.AutoPlayTurnedOn")) {
                    scrollView.scrollTo(0, 0);
                    scrollView.setScrollingEnabled(false);
                }

                if (intent.getAction().equals("QBookNotification.action.AutoPlayTurnedOff")) {
                    isAutoPlay = false;
                    triggersHandler.removeCallbacksAndMessages(null);
                    scrollView.setScrollingEnabled(true);
                } else {
                    // isAutoPlay is overwritten from the extras and defaults to false, so a
                    // broadcast without the flag turns autoplay off for this page.
                    int pageNumber = intent.getIntExtra("QBookNotification.param.PageNumber", 0);
                    isAutoPlay = intent.getBooleanExtra("QBookNotification.param.IsAutoPlayOn", false);

                    Log.i("PageFragment", "isAutoplay "+isAutoPlay);

                    // Only the page named in the broadcast resets its non-auto-start animations
                    // and schedules each page trigger at its start delay in milliseconds.
                    if (isAutoPlay && pageNumber == page.getPageNr()) {
                        resetAnimations();

                        if (page.getEventTriggers() != null) {
                            for (final EventTriggerOption eventTrigger : page.getEventTriggers()) {

                                Log.d("AnimDebug", "Animation scheduled: "+eventTrigger.getTargetIdentifier() + " at: "+eventTrigger.getStartDelay());

                                triggersHandler.postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        startAnimationView(eventTrigger.getTargetIdentifier());
                                    }
                                }, eventTrigger.getStartDelay());
                            }

                        }
                    }
                }
            }
        };

        // LocalBroadcastManager keeps one instance per process, so onDestroy can unregister
        // through the saved context.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(container.getContext());

        localBroadcastManager
                .registerReceiver(broadcastReceiver, new IntentFilter("QBookNotification.action.AutoPlayTurnedOn"));
        localBroadcastManager.registerReceiver(broadcastReceiver, new IntentFilter("QBookNotification.action.PageChanged"));
        localBroadcastManager
                .registerReceiver(broadcastReceiver, new IntentFilter("QBookNotification.action.AutoPlayTurnedOff"));
        
        
        // Shows the placeholder at once if setLowResImage was called before the view was created.
        setupLowResImageViewIfPossible();
        
        return rootView;
    }

    public ArrayList<EditText> getEditTexts() {
        return listEditText;
    }

    // Schedules the animations whose start delay lies between fromMillis and toMillis
    public void scheduleAnimationsFrom(final int fromMillis, final int toMillis) {
        // Both bounds are exclusive, and each delay is shifted back by fromMillis. For example,
        // from 2000 to 8000, a trigger at 5000 fires after 3000 ms, while triggers at exactly 2000
        // or 8000 are not scheduled.
        if (page.getEventTriggers() != null) {
            for (final EventTriggerOption eventTrigger : page.getEventTriggers()) {

                if ((eventTrigger.getStartDelay() > fromMillis) && (eventTrigger.getStartDelay() < toMillis)) {

                    triggersHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                             startAnimationView(eventTrigger.getTargetIdentifier());
                        }
                    }, eventTrigger.getStartDelay() - fromMillis);
                }
            }
        }
    }

	/**
	 * Replaces any earlier placeholder with one sized to the book's base size times its scale
	 * factor, pinned at the top left. It needs context and pageView from onCreateView, and it does
	 * nothing without a bitmap.
	 */
	protected void setupLowResImageViewIfPossible() {
		if (this.lowResImage != null) {
			
	        Book book = page.getBook();
	        int baseWidth = (int) Math.round(book.getBaseWidth() * book.getScaleFactor());
	        int baseHeight = (int) Math.round(book.getBaseHeight() * book.getScaleFactor());
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(baseWidth, baseHeight);
			lp.leftMargin = 0;
			lp.topMargin = 0;
			if (lowResImageView != null) {
				pageView.removeView(lowResImageView);
				lowResImageView = null;
			}
			lowResImageView = new ImageView(this.context);
			lowResImageView.setImageBitmap(this.lowResImage);
			pageView.addView(lowResImageView, lp);
		}
		
	}

	@Override
    public void onStart() {
        super.onStart();
        Log.i("KIWA_I_F", "onStart");
    }

    /**
     * While loadReserved is true, every resume clears pageView, shows the placeholder again,
     * resets both flags and asks for a fresh load. Otherwise only the looping sound is restarted.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isLoadReserved()) {
        	this.pageView.removeAllViews();
        	setupLowResImageViewIfPossible();
        	this.loaded = false;
        	this.loadCancelled = false;
        	// Returns early without loading if an earlier loading thread has not yet finished.
        	this.startLoadingIfRequired();
        	Log.i("KIWA_I_F", "onResume reload");
        } else {
	        if (loopSoundView != null) {
	            loopSoundView.startAudioPlayback();
	        }
        	Log.i("KIWA_I_F", "onResume no reload " + this.isLoaded() + ", " + this.isLoadCancelled());
        	
        }
    }

    /**
     * Stops the looping sound, every tappable sound view and all paragraph playback before the
     * fragment pauses; nothing here restarts them.
     */
    @Override
    public void onPause() {
        if (this.loopSoundView != null) {
            this.loopSoundView.stopAudioPlayback();
        }

        for (Iterator<View.OnClickListener> it = this.clickableViews.iterator(); it.hasNext();) {
            View.OnClickListener listener = it.next();
            Log.d("QBLP", "Class=" + listener.getClass());
            if (listener instanceof AudioView) {
            	AudioView audioView = (AudioView) listener;
            	audioView.stopAudioPlayback();
            }
        }
        for (AudioTextView audioTextView : audioTextViews) {
        	audioTextView.stopTextAudioAnimation();
        }


        Log.d("QBLP", "onPausePage...");
        super.onPause();
    }

    /**
     * Returns only paragraphs already added on the main thread.
     */
    public ArrayList<AudioTextView> getAudioViews() {
        return audioTextViews;
    }

    /**
     * Returns every paragraph created by the loading thread, including those still waiting for
     * their addView post.
     */
    public ArrayList<AudioTextView> getTotalAudioViews() {
        return totalAudioTextViews;
    }

	/**
	 * Synchronized because the loading thread and the main thread both read and write these two
	 * flags.
	 */
	public synchronized boolean isLoaded() {
		return loaded;
	}

	public synchronized void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	public synchronized boolean getLoaded() {
		return this.loaded;
	}

	public synchronized boolean isLoadCancelled() {
		return loadCancelled;
	}

	public synchronized void setLoadCancelled(boolean loadCancelled) {
		this.loadCancelled = loadCancelled;
	}

	/**
	 * Not synchronized; it is read only by onResume.
	 */
	public boolean isLoadReserved() {
		return loadReserved;
	}

	public void setLoadReserved(boolean loadReserved) {
		this.loadReserved = loadReserved;
	}

	public Element getFloatElement() {
		return floatElement;
	}

	public VideoView getFloatVideoView() {
		return floatVideoView;
	}

	public ResizeAnimation getFloatViewMinimizeAnimation() {
		return floatViewMinimizeAnimation;
	}

	protected void loadLastPageElementContents(){
		if(getPage().getId() == -1){
	        Book book = page.getBook();
	        int baseWidth = (int) Math.round(book.getBaseWidth() * book.getScaleFactor());
	        int baseHeight = (int) Math.round(book.getBaseHeight() * book.getScaleFactor());
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(baseWidth, baseHeight);
			lp.leftMargin = 0;
			lp.topMargin = 0;


		}


	}
	/**
	 * Stops the animations that do not auto-start, so that the autoplay triggers can start them
	 * from the beginning.
	 */
	private void resetAnimations() {
		for (AssetAnimationView assetAnimationView : animationViews) {
			if (!assetAnimationView.isAutoStart()) {
				assetAnimationView.stopAnimation();
			}
		}
	}

	/**
	 * Starts only the first animation with a matching identifier; an identifier that matches none
	 * does nothing.
	 */
	private void startAnimationView(String elementIdentifier) {
		for (AssetAnimationView assetAnimationView : animationViews) {
			if (assetAnimationView.getIdentifier().equals(elementIdentifier)) {
				Log.d("Anim", "Animation: "+elementIdentifier+"started");
				assetAnimationView.startAnimation();
				break;
			}
		}
	}
	/**
	 * Moves each direct child of the panel to its own offset plus the panel origin, shows or hides
	 * it and raises it above its siblings. For example, a child at (10,20) in a panel at (100,200)
	 * gets margins 110 and 220.
	 */
	private void togglePanelChild(Element panelele, boolean panelState) {
		for (Element childelement : page.getElements()) {
			Log.i("KIWA_I", childelement.getParentID() +"-"+ panelele.getId());
			if (childelement.getParentID() == panelele.getId()) {
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) childelement.getView()
						.getLayoutParams();
				lp.topMargin = (int) (childelement.getY() + panelele.getY());
				lp.leftMargin = (int) (childelement.getX() + panelele.getX());
				childelement.getView().setLayoutParams(lp);
				childelement.getView().setVisibility(panelState ? View.VISIBLE : View.INVISIBLE);
				childelement.getView().bringToFront();
			}
		}
	}
	/**
	 * Repositions and hides the panel children without bringing them to front. It also stops the
	 * last caption sound, marks the last caption button off and shows its normal image, so the
	 * next click on that button shows its panel again.
	 */
	private void HideAllPanels(Element panelele, boolean panelState)
	{
		// Only elements whose parent id equals the panel id are moved, so children of those
		// children keep their place.
		for (Element childelement : page.getElements()) {
			Log.i("KIWA_I", childelement.getParentID() +"-"+ panelele.getId());
			if (childelement.getParentID() == panelele.getId()) {
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) childelement.getView()
						.getLayoutParams();
				lp.topMargin = (int) (childelement.getY() + panelele.getY());
				lp.leftMargin = (int) (childelement.getX() + panelele.getX());
				childelement.getView().setLayoutParams(lp);

				childelement.getView().setVisibility(panelState ? View.VISIBLE : View.INVISIBLE);

			}
		}
		if (currentAudioView != null)
			currentAudioView.stopAudioPlayback();
		if (lastCaptionButtonView != null)
			lastCaptionButtonView.on = false;
		if (lastCaptionImageView != null)
			lastCaptionImageView.MakeAllImagesNormal();
	}


    /**
     * Linear search over the page's elements; returns the first id match, or null.
     */
    private Element getElementById(int idToFind) {
    	for (Element ele : page.getElements()) {
    		if (ele.getId() == idToFind) {
    			return ele;
    		}
    	}
    	return null;
    }
    /**
     * Stored under "Textbox-" plus the field key. commit writes synchronously before returning.
     */
    private void setFieldValue(String additionalInfo, String value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PageFragment.this.getContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("Textbox-" + additionalInfo, value);
		editor.commit();
    }

    /**
     * Removes only the stored value; any view that shows it is cleared by resetInputField.
     */
    private void deleteFieldValue(String additionalInfo) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PageFragment.this.getContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("Textbox-" + additionalInfo);
		editor.commit();
    }


    @SuppressWarnings("deprecation")
	private String getFieldValue(String additionalInfo) {
    	
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PageFragment.this.getContext());
    	return prefs.getString("Textbox-" + additionalInfo, "");
    }

	/**
	 * Runs on the loading thread. For each element it builds the view that matches its type and
	 * posts the addView to the main thread. It stops early if cancelled, then marks the page
	 * loaded, removes the placeholder and may start the main video.
	 */
	protected void loadElementContents() {

		// The autoplay duration entry for this page number. When it is null, no paragraph is
		// marked as the autoplay paragraph.
		AutoPlayPageDuration autoPlayPageDuration = page.getBook().getAutoPlayPageDurations().get(page.getPageNr());

		Log.d(TAG, "Loading elements for page: " + getPage().getPageNr());
		if (page.getElements().size() > 0) {
			// Show the display resolution on each page
			if (QBookApplication.getConfigManager().DrawDebugBorder())
			{
				final TextView resolutionTextView = new TextView(pageView.getContext());
				DisplayMetrics dm = new DisplayMetrics();
				WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				wm.getDefaultDisplay().getMetrics(dm);
				String dpifolder = "default";
				// Densities that match none of these cases, such as xxxhdpi, keep the label
				// "default".
				switch(dm.densityDpi) {
				case DisplayMetrics.DENSITY_XXHIGH:
				  dpifolder = "xxhdpi";
				  break;
				case DisplayMetrics.DENSITY_XHIGH:
					dpifolder = "xhdpi";
				  break;
				case DisplayMetrics.DENSITY_HIGH:
					dpifolder = "hdpi";
				  break;
				case DisplayMetrics.DENSITY_MEDIUM:
					dpifolder = "mdpi";
				  break;
				case DisplayMetrics.DENSITY_LOW:
					dpifolder = "ldpi";
				  break;
				}
				resolutionTextView.setText("Screen Resolution: " + dm.widthPixels + "x" + dm.heightPixels
										 + "\nDpi folder:" +  dpifolder );
				resolutionTextView.setGravity(Gravity.RIGHT);
				resolutionTextView.setTextColor(Color.BLACK);
				 final FrameLayout.LayoutParams rip = new FrameLayout.LayoutParams(dm.widthPixels, 150);
				 handler.post(new Runnable() {
						public void run() {
							pageView.addView(resolutionTextView,0,rip);
						}
					});
			}
			// Stays true unless cancellation stops the loop; it decides whether the page counts as
			// loaded.
			boolean canStop = true;
			// Set when a paragraph matches this page's autoplay duration; when it stays false, an
			// AutoPlaySupportView is added instead.
			boolean audioTextViewFound = false;
			for (Element element : page.getElements()) {
				// Each element has its own try, so one failing element is logged and the loop
				// moves on to the next.
				try {
					Log.i("KIWA_I", "Loading " + element.getIdentifier() + " ...");

					// Checked once per element, so a cancel takes effect only between elements,
					// never in the middle of one.
					if (isLoadCancelled()) {
						canStop = false;
						Log.i("KIWA_D", "Cancelled.");
						break;
					}

					// Shared by every view of this element. Changes made to it on this thread
					// before the post, as for panel children and paragraphs, are what the main
					// thread applies.
					final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
							(int) element.getWidth(), (int) element.getHeight());

					lp.leftMargin = (int) element.getX();
					lp.topMargin = (int) element.getY();
					// Set to the element's right edge: x=100 with width 200 gives 300.
					lp.rightMargin = (int) (element.getX() + lp.width);

					Log.i("PageFragment", "View " + element.getIdentifier() + " created: (" + lp.leftMargin + ", "
							+ lp.topMargin + ")");

					if (element.getType() == Element.TYPE_IMAGE_ZONE) {

						// An image zone uses only its first asset. A parallax element gets the
						// parallax view with the element's intensity.
						Asset asset = element.getAssets().get(0);

						ImageAssetView imageAssetView;

						if (element.getIsParallax()) {
							imageAssetView = new ParallaxImageAssetView(pageView.getContext(), asset);
							((ParallaxImageAssetView)imageAssetView).setParallaxIntensity(element.getParallaxIntensity());

						} else {
							imageAssetView = new ImageAssetView(pageView.getContext(), asset);
						}

						element.setView(imageAssetView);

						// A panel child starts at x = 1024 × its scale factor, which is 768 at
						// scale 0.75. togglePanelChild later places it relative to the panel.
						if (element.getParentID() > 0) {
							lp.leftMargin = (int) (1024 * element.getScaleFactor());
						}


						final ImageAssetView finalImageAssetView = imageAssetView;
						// Inserting at index 0 puts each new view beneath every view added so far,
						// so earlier elements draw on top of later ones.
						handler.post(new Runnable() {
							public void run() {
								pageView.addView(finalImageAssetView, 0, lp);
							}
						});

					}

					// Builds a caption panel. A transparent button toggles the panel's children,
					// an optional image switches between its "normal" and "selected" assets, and
					// the panel's sound plays while the panel is open.
					if (element.getType() == Element.TYPE_IMAGE_PANEL) {
						final CaptionButtonView captionButton;
						final AudioView avSound;
						boolean hasAudio = false;

						Boolean hasImage = false;
						ImageAssetView imageView = null;
						Asset normalAsset = null;
						Asset selectedAsset = null;
						for (Asset asset : element.getAssets()) {
							// Asset kinds are matched by substring in the type, so any type
							// containing "audio" or "image" counts.
							if (asset.getType().contains("audio")) {
								hasAudio = true;
							}
							if (asset.getType().contains("image")) {

								if (asset.getAdditionalInfo().equals("normal"))
									normalAsset = asset;
								if (asset.getAdditionalInfo().equals("selected"))
									selectedAsset = asset;

							}
						}
						// The two-state image is built only when both a "normal" and a "selected"
						// image asset exist.
						if (normalAsset != null && selectedAsset != null) {
							imageView = new ImageAssetView(pageView.getContext(), normalAsset, selectedAsset);
							hasImage = true;
						}

						avSound = new AudioView(pageView.getContext(), element);
						Log.d("Happy", "Element Type : " + element.getType() + "  " + element.getId());
						captionButton = new CaptionButtonView(pageView.getContext());
						captionButton.setBackgroundColor(Color.TRANSPARENT);

						final boolean finalHasImage = hasImage;
						final ImageAssetView finalImageView = imageView;
						final boolean hasAudio2 = hasAudio;
						final Element captionElement = element;

                        // Records itself as the last caption button and image so HideAllPanels can
                        // undo it. It flips its state and toggles the image, then either shows the
                        // children and plays the sound, or stops the sound and hides the panel.
                        captionButton.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Log.d("Happy", "********************** coming in click -captionButton.on: " + captionButton.on);
								lastCaptionButtonView = captionButton;
								lastCaptionImageView = finalImageView;
								captionButton.on = !captionButton.on;
								if (finalHasImage && finalImageView != null) {
									finalImageView.toggle();
								}
								if (captionButton.on) {
									togglePanelChild(captionElement, true);
									if (hasAudio2) {
										avSound.startAudioPlayback();
										currentAudioView = avSound;
									}

								} else {
									if (hasAudio2) {
										avSound.stopAudioPlayback();
									}
									Log.d("Happy", "********************** coming in click  for false...2nd time");
									HideAllPanels(captionElement, false);
									
								}
							}
						});
                        
						element.setView(captionButton);
						captionButton.setLayoutParams(lp);

						// The image is inserted first and the button after it, both at index 0, so
						// the button ends up just beneath its image.
						handler.post(new Runnable() {
							public void run() {
								if (finalHasImage) {
									pageView.addView(finalImageView, 0, lp);
								}
								pageView.addView(captionButton, 0, lp);

							}
						});
					}

					// Builds a VideoView for the first asset. The controller is padded to the
					// element's horizontal span: screen width 1280, x=100 and width 600 give left
					// padding 100 and right padding 1280 − 700 + 30 = 610.
					if (element.getType() == Element.TYPE_VIDEO_ZONE) {
						Button video_button;
						String root_sd;

						video_button = new Button(pageView.getContext());
						video_player_view = null;
						String path = Helpers.getSaveFilePath(getActivity());
						root_sd = path + "/";
						String videoFileName = "";
						try {
							// One loading thread builds every video of the page; its looper is prepared once.
							if (Looper.myLooper() == null)
								Looper.prepare();
							DisplayMetrics dm = new DisplayMetrics();
							video_player_view = new VideoView(pageView.getContext());
							dm = new DisplayMetrics();
							WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
							wm.getDefaultDisplay().getMetrics(dm);
							// Replaces the shared static controller, so the video zone built last
							// on any page owns it.
							media_Controller = new MediaController(getActivity());
							Asset video_asset = element.getAssets().get(0);
							videoFileName = video_asset.getFilename();
							String videoPath = root_sd + video_asset.getFilename();
							File myDir = new File(videoPath);
							if (!myDir.exists())
							{
								// Could not find the video at FilePath try the Hidden Data folder path
								File mSaveFilePath = context.getExternalFilesDir(null);
								root_sd = mSaveFilePath.getParent() + "/";
								videoPath = root_sd + video_asset.getFilename(); // merge path  root + video_file_name
								myDir = new File(videoPath);
							}

							media_Controller.setPadding((int) element.getX(), 0, (int) (dm.widthPixels - (element.getX() + element.getWidth()) + 30), 0);
							video_player_view.setMinimumWidth((int) element.getWidth());
							video_player_view.setMinimumHeight((int) element.getHeight());
							video_player_view.setMediaController(media_Controller);
							
							// Playback uses the content provider URI built from the asset's file
							// name.
							Uri myUri = ZipContentProvider.buildUri(video_asset.getFilename());
							video_player_view.setVideoURI(myUri);
							video_player_view.requestFocus();
							video_player_view.seekTo(100);
						} catch (Exception e) {
							Log.d("Here:", e.getMessage());
							e.printStackTrace();
						}
						final VideoView finalVideoPlayer = video_player_view;
						Log.d("Here:", root_sd + videoFileName);
						element.setView(finalVideoPlayer);
						handler.post(new Runnable() {
							public void run() {
								pageView.addView(finalVideoPlayer, 0, lp);
							}
						});
					}

					// A transparent button. Its first command that parses as an integer no greater
					// than the last language index switches to that language; with three
					// languages, "2" picks the third and "3" is skipped. If no command switches,
					// it plays the NZ video, or goes to sign language in a sign-language book.
					if (element.getType() == Element.TYPE_SIGN_VIDEO_BUTTON) {
						Log.i("KIWA_I", "Button " + (int) element.getWidth() + ", " + (int) element.getHeight());
						final Button bt = new Button(pageView.getContext());
						bt.setBackgroundColor(Color.TRANSPARENT);

						final Element customLangButtonEle = element;
						bt.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {

								boolean switchedLanguage = false;

								for (BasicInteraction basicInteraction : customLangButtonEle
										.getBasicInteractions()) {


									String command = basicInteraction.getCommand();
									ArrayList<Drawer.Language> languages = ((QbookMainActivity) getActivity()).getLanguages();

									boolean languageUsed = false;
									int languageIndex = -1;
									try {
										languageIndex = Integer.parseInt(command);
										languageUsed = true;
									} catch (NumberFormatException e) {
										// Not a language index
										languageUsed = false;
									}

									if (languageUsed && languageIndex <= languages.size() -1) {
										Drawer.Language language = languages.get(languageIndex);
										((QbookMainActivity) getActivity()).changeLanguage(language.getName());
										switchedLanguage = true;
										break;
									}
								}
								if (!switchedLanguage) {
									if (!QBookApplication.getConfigManager().isSignLanguageBook()) {
										((QbookMainActivity) getActivity()).playNZVideo();
									} else {
										((QbookMainActivity) getActivity()).goToSignLanguage();
									}
								}
							}

						});

						element.setView(bt);
						handler.post(new Runnable() {
							public void run() {
								pageView.addView(bt, 0, lp);
							}
						});

					}

            // The last type 33, 34 or 201 element on the page becomes floatElement and floatVideoView.
            if (element.getType() == 33 || element.getType() == 34 || element.getType() == Element.TYPE_PARTIAL_VIDEO_HOLDER) {

				Log.d("Here:", "Element Type *************************************:");
				// Places the minimise button in the corner named by additionalInfo, offset by
				// MINIMISE_MARGIN. Top-right uses x + width − button width − margin; for example,
				// x 100, width 400 and button 60 give 440 minus the margin. Any other value leaves
				// both margins at 0.
				int btn_width = this.minButtonWidth;
				int btn_height = this.minButtonHeight;
				final FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(btn_width, btn_height);

				if (element.getType() == Element.TYPE_PARTIAL_VIDEO_HOLDER) {
					if (element.getAdditionalInfo().equals(Element.MINIMISE_TOP_RIGHT)) {

						lp2.leftMargin = (int) element.getX() + lp.width - btn_width - Element.MINIMISE_MARGIN;
						lp2.topMargin = (int) element.getY() + Element.MINIMISE_MARGIN;
					}
					else if (element.getAdditionalInfo()
							.equals(Element.MINIMISE_TOP_LEFT)) {

						lp2.leftMargin = (int) element.getX() + Element.MINIMISE_MARGIN;
						lp2.topMargin = (int) element.getY() + Element.MINIMISE_MARGIN;
					}
					else if (element.getAdditionalInfo().equals(
							Element.MINIMISE_BOTTOM_LEFT)) {

						lp2.leftMargin = (int) element.getX() + Element.MINIMISE_MARGIN;
						lp2.topMargin = (int) element.getY() + lp.height - btn_height - Element.MINIMISE_MARGIN;
					}

					else if (element.getAdditionalInfo().equals(
							Element.MINIMISE_BOTTOM_RIGHT)) {

						lp2.leftMargin = (int) element.getX() + lp.width - btn_width - Element.MINIMISE_MARGIN;
						lp2.topMargin = (int) element.getY() + lp.height - btn_height - Element.MINIMISE_MARGIN;
					}

				}
				final VideoView videoPlayer = new VideoView(pageView.getContext());
				// In comic books the player gets its own anchored controller, which is also handed
				// to the activity.
				if (QBookApplication.getConfigManager().isComic())
				{
					MediaController mediaController = new MediaController(getActivity());
					mediaController.setAnchorView(videoPlayer);
					mediaController.requestFocus();
					videoPlayer.setMediaController(mediaController);

					((QbookMainActivity) getActivity()).mediaController = mediaController;
				}
                // Runs only if the video zone type equals one of the three types admitted above.
                // The button leads to the same video actions as the sign button, and completion of
                // the player is broadcast as VideoPlayerCompleted.
                if (element.getType() == Element.TYPE_VIDEO_ZONE) {

					final Button button_closeSoundIcon = new Button(pageView.getContext());
					Log.d("Here:", "Element Type *************************************:");
					button_closeSoundIcon.setText("RRRRRRRR");

					button_closeSoundIcon.setBackgroundColor(Color.TRANSPARENT);

					button_closeSoundIcon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!QBookApplication.getConfigManager().isSignLanguageBook()) {
								((QbookMainActivity) getActivity()).playNZVideo();
							} else {
								((QbookMainActivity) getActivity()).goToSignLanguage();
							}
						}
					});

					element.setView(button_closeSoundIcon);
					handler.post(new Runnable() {
						public void run() {
							pageView.addView(button_closeSoundIcon, 0, lp);
						}
					});
					videoPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							Intent intent = new Intent("QBookNotification.action.VideoPlayerCompleted");
							LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent);
						}
					});
				}
				// The player replaces any button view set on the element just above.
				element.setView(videoPlayer);
				floatElement = element;
				floatVideoView = videoPlayer;
				// Only the page on screen hands its float player to the activity right away. The
				// minimise animation is still null here because it is created in the post below;
				// it is handed over again at the end of the load.
				if (this.isVisible) {
					((QbookMainActivity) getActivity()).setFloatVideoView(floatVideoView);
					((QbookMainActivity) getActivity()).setFloatVideoElement(floatElement);
					((QbookMainActivity) getActivity()).setFloatViewMinimizeAnimation(floatViewMinimizeAnimation);
				}
				// Created for every float type, but styled and added only for the partial video
				// holder.
				final Button btn_closePartialPlayer = new Button(pageView.getContext());
				if (element.getType() == Element.TYPE_PARTIAL_VIDEO_HOLDER) {
					btn_closePartialPlayer.setBackgroundColor(Color.TRANSPARENT);
					btn_closePartialPlayer.setBackgroundResource(R.drawable.sign_language_minimise_button);
					btn_closePartialPlayer.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							((QbookMainActivity) getActivity()).minimizeMaximizeFloatView(btn_closePartialPlayer);
						}
					});
				}
				final Element element2 = element;
				handler.post(new Runnable() {
					public void run() {
						// Added without an index, so the player sits above every view added before
						// it.
						pageView.addView(videoPlayer, lp);

						if (element2.getType() == Element.TYPE_PARTIAL_VIDEO_HOLDER) {
							pageView.addView(btn_closePartialPlayer, lp2);
							// Reads the fields when the post runs, so it prepares whichever float
							// element was recorded last by then.
							floatViewMinimizeAnimation = new ResizeAnimation();
							floatViewMinimizeAnimation.prepare(floatVideoView, floatElement.getAdditionalInfo());
						}

					}
				});
			}

                // A looping or auto-start sound becomes loopSoundView and plays at once if the
                // page is visible when its post runs; any other sound becomes a tap target in
                // clickableViews.
                if(element.getType() == Element.TYPE_AUDIO_ZONE){
					AudioView audioView = new AudioView(pageView.getContext(), element);
					element.setView(audioView);

					if (QBookApplication.getConfigManager().DrawDebugBorder()) {
						// Detection rectangle around audio button
						GradientDrawable drawable = new GradientDrawable();
						drawable.setStroke(1, Color.BLACK);
						// setBackground exists only from Jelly Bean onwards, so older systems use
						// the deprecated setter.
						if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ) {
							audioView.setBackgroundDrawable(drawable);
						}
						else{
							audioView.setBackground(drawable);
						}
					}

					final AudioView finalAudioView = audioView;
					final Element finalElement1 = element;
					handler.post(new Runnable() {
						public void run() {
							pageView.addView(finalAudioView, 0, lp);

                            if (finalElement1.isAudioLoop() || finalElement1.isAutoStart()) {
                                loopSoundView = finalAudioView;
                                // When loading the page, start the sound if this page is visible
                                if (isVisible) {
                                    loopSoundView.startAudioPlayback();
                                }
                            } else {
                                clickableViews.add(finalAudioView);
                            }

						}
					});
				}
					
					
					if (element.getType() == Element.TYPE_ANIMATION_ZONE) {

						if ((element.getId() == 752) && (page.getId() == 744)) {
							Log.i("KIWA_I", "stop here");
						}

						final AssetAnimationView myAnimationView = new AssetAnimationView(pageView.getContext(), element,
								0.0);

						element.setView(myAnimationView);

						handler.post(new Runnable() {
							public void run() {
								pageView.addView(myAnimationView, 0, lp);

								// Non-looping animations can be started by a tap; looping ones are
								// only started through visibility or triggers.
								animationViews.add(myAnimationView);
								if (!myAnimationView.isLooping()) {
									clickableViews.add(myAnimationView);
								}
							}
						});
					}


					// Adds one marker view for each top-level word, padded by wordTouchZoneBorder
					// on every side; a word at x=100 gets leftMargin 95 and width plus 10. Hit
					// testing itself uses SubText coordinates in getSubTextByXY, not these views.
					if (element.getType() == Element.TYPE_TEXT_ZONE) {
						// SubTexts

						for (SubText subText : element.getSubTexts()) {
							// Words with a parent word are skipped, so only top-level words get
							// markers.
							if (subText.parent_sub_text_id != 0)
								continue;
							try {

								ImageView subtextView = new ImageView(pageView.getContext());

								ViewGroup.MarginLayoutParams marginLayoutParams = new ViewGroup.MarginLayoutParams(
										(int) (subText.getWidth() + (wordTouchZoneBorder * 2)), (int) (subText.getHeight() + (wordTouchZoneBorder * 2)));

								FrameLayout.LayoutParams alp = new FrameLayout.LayoutParams(marginLayoutParams);
								alp.leftMargin = (int) subText.getX() - wordTouchZoneBorder;
								alp.topMargin = (int) subText.getY() - wordTouchZoneBorder;

								if (QBookApplication.getConfigManager().DrawDebugBorder()) {
									// Detection rectangle around paragraph -- subtext
									GradientDrawable drawable = new GradientDrawable();
									drawable.setStroke(1, Color.BLACK);
									if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ) {
										subtextView.setBackgroundDrawable(drawable);
									}
									else{
										subtextView.setBackground(drawable);
									}
								}

								final ImageView addingSubViewAudioTextView = subtextView;
								final FrameLayout.LayoutParams finalAlp = alp;
								handler.post(new Runnable() {
									public void run() {
										pageView.addView(addingSubViewAudioTextView, 0, finalAlp);
									}
								});

							} catch (Exception e) {
								Log.d("PageFragment", "Error loading subtexts: " + e.getMessage());
							}
						}

						// The paragraph itself
						AudioTextView audioTextView;
						// The paragraph whose id matches this page's autoplay duration element is
						// created as the autoplay paragraph.
						if (autoPlayPageDuration != null && autoPlayPageDuration.getElementId() == element.getId()) {
							audioTextView = new AudioTextView(pageView.getContext(), element, true, isAutoPlay);
							audioTextViewFound = true;
						} else {
							audioTextView = new AudioTextView(pageView.getContext(), element, false, isAutoPlay);
						}
						totalAudioTextViews.add(audioTextView);
						element.setView(audioTextView);

						DisplayMetrics dm = new DisplayMetrics();
						WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
						ViewGroup.MarginLayoutParams paragraphMarginParams = new ViewGroup.MarginLayoutParams(
								(int) element.getWidth(), (int) element.getHeight());
						FrameLayout.LayoutParams paragraphLp = new FrameLayout.LayoutParams(paragraphMarginParams);
						paragraphLp.leftMargin = (int) element.getX();
						paragraphLp.topMargin = (int) element.getY();
						paragraphLp.rightMargin = (int) (element.getX() + paragraphLp.width);

						audioTextView.setPadding(0, 0, 0, 0);
						audioTextView.setIncludeFontPadding(false);

						// The paragraph uses lp scaled by the configured adjust factors; a width
						// of 400 with a factor of 1.05 becomes 420. The right margin uses the X
						// factor.
						lp.width = (int) (lp.width * QBookApplication.getConfigManager().GetParagraphAdjustFactorWidth());
						lp.height = (int) (lp.height * QBookApplication.getConfigManager().GetParagraphAdjustFactorHeight());
						lp.topMargin = (int) (lp.topMargin * QBookApplication.getConfigManager().GetParagraphAdjustFactorY());
						lp.leftMargin = (int) (lp.leftMargin * QBookApplication.getConfigManager().GetParagraphAdjustFactorX());
						lp.rightMargin = (int) (lp.rightMargin * QBookApplication.getConfigManager().GetParagraphAdjustFactorX());

						final AudioTextView addingAudioTextView = audioTextView;
						handler.post(new Runnable() {
							public void run() {
								pageView.addView(addingAudioTextView, 0, lp);
								// Added to the list only after the view is in pageView, so touches
								// never hit-test a paragraph that is not shown.
								audioTextViews.add(addingAudioTextView);
							}
						});
					}

					// Only the first trigger option decides. If it targets a viewport, the link
					// scrolls the page to that viewport's y; the link is added only if the
					// viewport exists.
					if (element.getType() == Element.TYPE_EVENT_TRIGGER) {

						String viewportIdentifier = "";
						boolean shouldTargetViewport = false;
						if (element.getEventTriggers() != null) {
							for (EventTriggerOption eventTriggerOption : element.getEventTriggers()) {
								shouldTargetViewport = eventTriggerOption.shouldTargetViewPort;
								viewportIdentifier = eventTriggerOption.getTargetIdentifier();
								break;
							}
						}

						if (shouldTargetViewport) {

							final ClickableLinkView myAssetView = new ClickableLinkView(pageView.getContext(), element);
							element.setView(myAssetView);

							boolean found = false;

							if (page.viewPorts != null) {
								for (Viewport viewPort : page.viewPorts) {
									if (viewPort.getIdentifier().equals(viewportIdentifier)) {

										final double yToGo = viewPort.getY();
										myAssetView.setOnClickListener(new View.OnClickListener() {

											@Override
											public void onClick(View arg0) {
												scrollView.scrollTo(0, (int) yToGo);
											}
										});
										found = true;
										break;
									}
								}
							}

							if (found) {
								final ClickableLinkView finalClickableLinkView = myAssetView;
								handler.post(new Runnable() {
									public void run() {
										if(finalClickableLinkView != null)
										pageView.addView(finalClickableLinkView, 0, lp);
									}
								});
							}

						} else {
							// continue skips the group-order and panel-child visibility steps for
							// this element.
							continue;
						}
					}


					// Built inside runOnUiThread. The multi-line box saves its text under
					// additionalInfo, and passing true keeps it editable after saving.
					if (element.getType() == Element.TYPE_CUSTOM_FIELD && element.getAdditionalInfo() != null
							&& element.getAdditionalInfo().startsWith("textview")) {

						final Element finalEle = element;
						getActivity().runOnUiThread(new Runnable() {
							@SuppressLint("NewApi")
							public void run() {
								EditText edittext = new EditText(getActivity());
								edittext.setLayoutParams(lp);
								edittext.setSingleLine(false);
								edittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
								edittext.setSingleLine(false);
								edittext.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
								edittext.setGravity(Gravity.TOP | Gravity.LEFT);

								setupEditTextViewEvents(edittext, finalEle.getAdditionalInfo(), true);
								pageView.addView(edittext, 0, lp);
							}
						});
					}

					if (element.getType() == Element.TYPE_CUSTOM_FIELD && element.getAdditionalInfo() != null
							&& element.getAdditionalInfo().startsWith("switch")) {

						SwitchButton switchView = new SwitchButton(getActivity());
						// The switch starts checked only if the stored value is exactly "checked";
						// each change stores "checked" or "notchecked".
						switchView.setChecked("checked".equals(getFieldValue(element.getAdditionalInfo())));

						final Element finalEle1 = element;
						switchView.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {


							@Override
							public void onCheckedChanged(SwitchButton view,
										boolean isChecked) {

									setFieldValue(finalEle1.getAdditionalInfo(), isChecked ? "checked" : "notchecked");

							}
						   });

						final SwitchButton finalSwitchView = switchView;
						handler.post(new Runnable() {
							public void run() {
								pageView.addView(finalSwitchView, 0, lp);
							}
						});
					}

					if (element.getType() == Element.TYPE_IMAGE_UPLOAD_DISPLAY_ZONE) {

						ImageView imageView;
						FragmentActivity activity = getActivity();
						imageView = new ImageView(activity);
						imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

						element.setView(imageView);
						Log.i("PageFragment", "Element Type: " + element.getType());

						QbookMainActivity mainActivity = (QbookMainActivity) getActivity();
						// The key joins the page id and additionalInfo; page 12 with "photo1"
						// gives "12=photo1". The activity keeps the view under this key and loads
						// any stored image into it.
						String identifier = page.getId() + "=" + element.getAdditionalInfo();
						mainActivity.setImageView(identifier, imageView);
						mainActivity.loadImageFromStorage(identifier);

						final ImageView imageView1 = imageView;
						handler.post(new Runnable() {
							public void run() {
								pageView.addView(imageView1, 0, lp);

							}
						});
					}

					if (element.getType() == Element.TYPE_LINK_ZONE && element.getAdditionalInfo() != null
							&& element.getAdditionalInfo().equals("access_photo")) {

						ClickableLinkView clickableLinkView;
						FragmentActivity activity = getActivity();

						clickableLinkView = new ClickableLinkView(activity, element);
						element.setView(clickableLinkView);
						Log.i("PageFragment", "Element Type: " + element.getType());

						final QbookMainActivity mainActivity = (QbookMainActivity) getActivity();
						// The element must have at least one interaction; its command forms the
						// upload identifier in the same page-id key format.
						final BasicInteraction basicInteraction = element.getBasicInteractions().get(0);

						final Element photoUploaderElement = element;
						clickableLinkView.setOnClickListener(new View.OnClickListener() {



							@Override
							public void onClick(View arg0) {

								// Stored in static fields on the activity class, so only the last
								// tapped upload zone is remembered.
								QbookMainActivity.currentUploadImageId = photoUploaderElement.getId();
								QbookMainActivity.currentUploadIdentifier = page.getId() + "=" + basicInteraction.getCommand();
								mainActivity.initiatePhotoSelection(photoUploaderElement.getId());
								mainActivity.startUploadRefresh();
							}
						});

						final ClickableLinkView finalClickableLinkView = clickableLinkView;
						handler.post(new Runnable() {
							public void run() {
								pageView.addView(finalClickableLinkView, 0, lp);
							}
						});
					}


					else if (element.getType() == Element.TYPE_LINK_ZONE) {

						if (element.getId() == 1715) {
							Log.d("Great:", "Element :  is " + element.getId() + " " + element.getIdentifier() + ": "
									+ element.getParentID());
						}

						ImageAssetView myAssetView = null;
						if ((element.getAssets() != null) && (element.getAssets().size() > 0)
								&& (element.getAdditionalInfo() != null && !element.getAdditionalInfo().equals("show_image"))) {
							for(int i=0 ;i<element.getAssets().size();i++){
								Log.d("Cheez:","At : "+i+"is "+element.getAssets().get(i).getId());
							}
							Asset myAsset = element.getAssets().get(0);
							myAssetView = new ImageAssetView(pageView.getContext(), myAsset);
							element.setView(myAssetView);
						}

						ClickableLinkView clickableLinkView;

						clickableLinkView = new ClickableLinkView(pageView.getContext(), element);
						if (myAssetView == null) {
							element.setView(clickableLinkView);
						}
						Log.i("PageFragment", "Element Type: " + element.getType());
						boolean shouldPlayVideo = false;
						boolean shouldLoadCommand = false;
						boolean shouldGotoPage = false;
						String url = "";
						int pageToGo = 0;
						boolean isHideSibling = false;
						String fileName = "";
						// A play command has the form play;<x>;<additional info of an asset of the float video element>,
						// the matching asset is played as a partial video.
						if (element.getAdditionalInfo() != null && element.getAdditionalInfo().equals("bookmark")) {
							// A bookmark link goes to page 1, unless one of its commands sets
							// another page number.
							shouldGotoPage = true;
							pageToGo = 1;
						}

						try {
							for (BasicInteraction bi : element.getBasicInteractions()) {
								String command = bi.getCommand();
								if (command != null && command.toLowerCase().startsWith("play")) {
									if (!command.equals("play"))// to check this is not old command
									{
										shouldPlayVideo = true;

										// "play;1;intro" splits into three parts. The third part
										// is matched against the additionalInfo of the activity's
										// float video assets, and the last match gives the file
										// name.
										String[] split = command.split(";");

										if (split.length > 2) {
											String pViewToGo = split[2];

											// If the activity has no float element, the exception
											// is caught below and the remaining interactions of
											// this element are not parsed.
											for (Asset a : ((QbookMainActivity) getActivity()).getFloatVideoElement().getAssets()) {
												Log.i("PageFragment", "AssetAddInfo: " + a.getAdditionalInfo() + " / " + pViewToGo);
												if (a.getAdditionalInfo().equals(pViewToGo)) {
													fileName = a.getFilename();
												}
											}

										}
									}
								}

								else if (command != null && command.toLowerCase().equals("hide sibling"))
								{
									isHideSibling = true;
								}
								else
								{
									// Each other command is tried as a page number and as a URL.
									// "12" goes to page 12, a full URL opens it, and a number
									// below 1 does neither.
									try {
										pageToGo = Integer.parseInt(command);

										if (pageToGo > 0) {
											shouldGotoPage = true;
										}
									} catch (NumberFormatException e) {
									}

									try {
										URL pUrl = new URL(command);
										shouldLoadCommand = true;
										url = command;
									} catch (Exception e) {
									}
								}
							}
						} catch (Exception e) {
							Log.i("KIWA_I", "load command failed: " + e.getMessage());
						}


						if (shouldLoadCommand && !shouldGotoPage) {

							final String finalUrl = url;
							clickableLinkView.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View arg0) {
									try {
										Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl));
										getActivity().startActivity(myIntent);
									} catch (Exception e) {
									}
								}
							});

						}

						if (shouldGotoPage) {
							final int finalPageToGo = pageToGo;
							clickableLinkView.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View arg0) {
									((QbookMainActivity) getActivity()).goToPage(finalPageToGo - 1);
								}
							});

						}



						if (isHideSibling) {
                            // Hides the panel that is this link's parent element; the listener is
                            // set only if the parent exists on the page.
                            final Element metaElement = getElementById(element.getParentID());
                            if (metaElement != null) {
                                final ClickableLinkView finalClickableLinkView1 = clickableLinkView;
                                finalClickableLinkView1.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View view) {
                                        HideAllPanels(metaElement, false);
                                    }
                                });
                            }
                        }

						if ((shouldPlayVideo) && (fileName.length() > 0)) {
							final String finalFileName = fileName;
							final ClickableLinkView finalClickableLinkView = clickableLinkView;
							finalClickableLinkView.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {

									((QbookMainActivity) getActivity()).playPartialVideo(finalFileName);
								}
							});
						}

						if (element.getAdditionalInfo() != null && element.getAdditionalInfo().equals("autoplay")) {
							final ClickableLinkView finalClickableLinkView = clickableLinkView;
							finalClickableLinkView.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									((QbookMainActivity) getActivity()).playButtonPressed();
								}
							});
						}

						if (element.getAdditionalInfo() != null && element.getAdditionalInfo().startsWith("switch_language:")) {
							final Element finalEle = element;
							final ClickableLinkView finalClickableLinkView = clickableLinkView;
							finalClickableLinkView.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// Every "switch_language:" prefix is removed, so
									// "switch_language:French" switches to "French".
									String languageName = finalEle.getAdditionalInfo().replace("switch_language:", "");
									((QbookMainActivity) getActivity()).changeLanguage(languageName);
								}
							});
						}

						if (element.getAdditionalInfo() != null && element.getAdditionalInfo().equals("reset_user_data")) {
							final Element finalResetFieldElement = element;
							final ClickableLinkView finalClickableLinkView = clickableLinkView;
							finalClickableLinkView.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									List<BasicInteraction> interactions = finalResetFieldElement.getBasicInteractions();
									if (interactions != null && interactions.size() > 0) {
										// The first interaction's command is the stored field name
										// that is cleared.
										resetInputField(interactions.get(0).getCommand());
									}
								}
							});
						}

						// Keeps the last image asset and the last audio asset of the element;
						// either may be null when none is present.
						if (element.getAdditionalInfo() != null && (element.getAdditionalInfo().equals("show_image")) && (element.getAssets() != null) && (element.getAssets().size() > 0)) {
							Iterator<Asset> iterator = element.getAssets().iterator();
							Asset imageAsset = null;
							Asset audioAsset = null;
							while (iterator.hasNext()) {
								Asset fullScreenAsset = iterator.next();
								if (fullScreenAsset.getType().toLowerCase().contains("audio")) {
									audioAsset = fullScreenAsset;
								}
								if (fullScreenAsset.getType().toLowerCase().contains("image")) {
									imageAsset = fullScreenAsset;
								}
							}
							final Asset finalImageAsset = imageAsset;
							final Asset finalAudioAsset = audioAsset;
							final ClickableLinkView finalClickableLinkView = clickableLinkView;
							finalClickableLinkView.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									((QbookMainActivity) getActivity()).showFullScreenImage(finalImageAsset, finalAudioAsset);
								}
							});
						}


						final ImageAssetView finalMyAssetView1 = myAssetView;
						final ClickableLinkView finalClickableLinkView1 = clickableLinkView;
						// The asset view is inserted first and the link after it at index 0, so
						// the link lies just beneath the image.
						handler.post(new Runnable() {
							public void run() {
								if (finalMyAssetView1 != null)
									pageView.addView(finalMyAssetView1, 0, lp);
								if (finalClickableLinkView1 != null)
									pageView.addView(finalClickableLinkView1, 0, lp);
							}
						});

					}

					else if (element.getType() == Element.TYPE_BOOK_OWNER) {
						Log.i("KIWA_I", "Debug" + (int) element.getWidth() + ", " + (int) element.getHeight());

						Looper mainLooper = Looper.getMainLooper();

							Handler myHandler = new Handler(mainLooper);
							final Element textboxElement = element;
							myHandler.post(new Runnable() {

								@Override
								public void run() {
									// Instantiate EditText widget.
									EditText et = new EditText(context);
									et.setInputType(InputType.TYPE_CLASS_TEXT);
									et.setGravity(Gravity.CENTER);
									et.setTypeface(null, Typeface.BOLD);
									et.setTextSize(12);
									et.setImeOptions(EditorInfo.IME_ACTION_DONE);
									et.setTextColor(Color.BLACK);
									et.setPadding(0,0,0,0);
									et.setIncludeFontPadding(false);

									listEditText.add(et);

									String fieldName = textboxElement.getBasicInteractions().size() > 0 ? textboxElement.getBasicInteractions().get(0).getCommand() : "";
									fieldName = fieldName.replace("input://textbox/", "");
									textboxMap.put(fieldName, et);


									// A stored value locks the box at once. An empty box stays
									// editable until text is saved, and then it locks, because
									// false is passed as the enable state.
									String fieldValue = setupEditTextViewEvents(et, fieldName, false);
									if (!fieldValue.equals("")) {
										et.setEnabled(false);
									} else {
										et.setEnabled(true);
									}

									// Add the EditText widget to the root view.
									pageView.addView(et, 0, lp);

									Log.d("Test", "");

								}
							});
						
					}

					else {
						// This else belongs to the link-zone and book-owner chain, so it runs for
						// every other type, including those already handled above.
						Log.w(TAG, "Unkown Element Type: " + element.getType());
					}

					// In comic books, elements with a group order of 0 or more start hidden.
					if (element.getGroupOrder() > -1) {

						View rv = element.getView();
						Boolean isComic = QBookApplication.getConfigManager().isComic();
						if (rv != null) {
							if (isComic){
							rv.setVisibility(View.INVISIBLE);
							}
						}
					}
				} catch (Exception e) {
					Log.i("KIWA_I", "Error load content loop. ElementID:  " + element.getId()+"-"+element.getIdentifier() + " ...");
				}

				// Runs even after an element failed. Panel children start hidden until
				// togglePanelChild shows them.
				if (element.getView() != null && element.getParentID() > 0) {

					element.getView().setVisibility(View.INVISIBLE);

				}
			}

			// Added without an index, so it lies on top of the page's other views.
			if (!audioTextViewFound) {
				AutoPlaySupportView autoPlaySupportView = new AutoPlaySupportView(context, page.getPageNr(), true);
				final AutoPlaySupportView finalView = autoPlaySupportView;
				handler.post(new Runnable() {
					public void run() {
						pageView.addView(finalView);
					}
				});
			}

			// loaded becomes true only when every element was processed without a cancel.
			setLoaded(canStop);
			
			// The placeholder is removed only after a complete load, in a post queued after all
			// the element posts.
			if (canStop && this.lowResImageView != null)
			{
				handler.post(new Runnable() {
					public void run() {
						pageView.removeView(PageFragment.this.lowResImageView);
						PageFragment.this.lowResImageView = null;
						PageFragment.this.lowResImage = null;
					}
				});
				
			}
			// The first page always starts the main video; any other page does so only when it is
			// the activity's current page.
			if (canStop) {
				((QbookMainActivity) getActivity()).setFloatViewMinimizeAnimation(floatViewMinimizeAnimation);
				if (getPage().getPageNr() == 1) {
				((QbookMainActivity) getActivity()).playMainVideo();
				} else if (getPage().getPageNr() == ((QbookMainActivity) getActivity()).getPageNumber()) {
					((QbookMainActivity) getActivity()).playMainVideo();
				}
				

			}

			// Cleared so that a later request can start a new load.
			loadingThread  = null;

		}
		else
		{

			if (getPage().getId() == -1) {

				loadLastPageElementContents();

				Log.d("Debug", "OMG OMG WE FOUND THE PLACE");
			}

			loadingThread = null;
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	private String setupEditTextViewEvents(EditText et, String additionalInfo, Boolean disableOnEnter) {
		final EditText fet = et;
		final String finalAdditionalInfo = additionalInfo;
		final Boolean finalDisableOnEnter = disableOnEnter;
		fet.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		    @Override
		    public void onFocusChange(View v, boolean hasFocus) {
		    	if (!hasFocus && !fet.getText().toString().equals("") && !finalAdditionalInfo.equals("")) {
					setFieldValue(finalAdditionalInfo, fet.getText().toString());
					fet.setEnabled(finalDisableOnEnter);
	    		}
		    }
		});

		fet.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE && !fet.getText().toString().equals("") && !finalAdditionalInfo.equals("")) {
					setFieldValue(finalAdditionalInfo, fet.getText().toString());
					fet.setEnabled(finalDisableOnEnter);
	    		}
			    // Returning false lets the default handling of the editor action run as well.
			    return false;
			}
		});
		
		// populate with previously stored info
		String fieldValue = getFieldValue(finalAdditionalInfo);
		fet.setText(fieldValue);
		return fieldValue;
	}

	/**
	 * Deletes the stored value and clears and re-enables the matching owner box. Fields without a
	 * box in textboxMap only lose their stored value.
	 */
	public void resetInputField(String fieldName) {
		deleteFieldValue(fieldName);
		EditText et = textboxMap.get(fieldName);
		if (et != null) {
			et.setText("");
			et.setEnabled(true);
		}
	}

	public Page getPage() {

		return page;
	}
	

	@Override
	public void onDestroy() {
		super.onDestroy();
		setLoadCancelled(true);
		LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver);
		broadcastReceiver = null;
		for (AssetAnimationView aav : animationViews) {
			aav.stopAnimation();
		}
		for (AudioTextView audioTextView : audioTextViews) {
			audioTextView.unregisterBroadcastReceivers();
		}
		pageView.removeAllViews();
	}
    
    @Override
    public void onStop() {
        super.onStop();
		// The loading thread sees the cancel before its next element and leaves the page unloaded,
		// so the next resume loads it again.
		setLoadCancelled(true);
    }

	/**
	 * Starts a background load unless one is already running. For a page that is already loaded,
	 * it tells the activity it can stop and returns. A page with a book-owner element is instead
	 * cleared and rebuilt, so its boxes reread the stored values.
	 */
	public void startLoadingIfRequired() {
		if (loadingThread != null) {
			Log.i("KIWA_I", "Still Loading...Ignore loading signal.");
			return;
		}
		
		if (this.isLoaded()) {
			Log.i("KIWA_I", "Set Can Stop True 1");
			((QbookMainActivity) this.getActivity()).setCanStop(true);
			Boolean reloadNeeded = false;
			Log.i("KIWA_I", "Already loaded...Ignore loading signal.");
			for (Element ele : this.page.getElements()) {
				if (ele.getType() == Element.TYPE_BOOK_OWNER) {
			    
					this.pageView.removeAllViews();
		        	setupLowResImageViewIfPossible();
		        	this.loaded = false;
		        	this.loadCancelled = false;
					reloadNeeded = true;
				}
			}
			if (!reloadNeeded) {
				return;
			}
		}

		// Every view is built anew, so the lists drop the views of an earlier load.
		audioTextViews.clear();
		totalAudioTextViews.clear();
		animationViews.clear();
		clickableViews.clear();
		listEditText.clear();
		
		Runnable loadingTask = 
        new Runnable() {

			@Override
			public void run() {
				// Read when the thread starts; the activity is needed for the preferences and the
				// page loaders.
				QbookMainActivity activity = (QbookMainActivity) getActivity();
				SQLiteDatabase db = null;
				try {
					// Elements are loaded for the language stored under "Main.CurrentLanguage", or
					// the configured default.
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
					String languageName = prefs.getString("Main.CurrentLanguage",
							QBookApplication.getConfigManager().defaultLanguageName());
					// Clears any cancel raised between the request and the start of this thread.
					PageFragment.this.setLoadCancelled(false);
					Log.i("KIWA_I", "openDatabase started: page number:"+page.getPageNr());
					// Opened read-only without localized collators, and closed on both the success
					// and the failure path.
					db = SQLiteDatabase.openDatabase(page.getBook().getBookPath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
					Log.i("KIWA_I", "openDatabase finished: page number:"+page.getPageNr());
					Log.i("KIWA_I", "loadElements started: page number:"+page.getPageNr());
					if (page.getPageNr()== 6){
						Log.i("KIWA_I", "here");
					}
					// Elements, event triggers and viewports are all loaded before
					// loadElementContents, which reads element triggers and page viewports while
					// it builds views.
					page.loadElements(db, languageName, activity);
					Log.i("KIWA_I", "loadElements finished: page number:"+page.getPageNr());
					Log.i("KIWA_I", "loadEventTriggers started: page number:"+page.getPageNr());
					page.loadEventTriggers(db, languageName,activity);
					Log.i("KIWA_I", "loadEventTriggers finished: page number:"+page.getPageNr());
					Log.i("KIWA_I", "loadViewPorts started: page number:"+page.getPageNr());
					page.loadViewPorts(db, languageName,activity);
					Log.i("KIWA_I", "loadViewPorts finished: page number:"+page.getPageNr());


				    // A failure while building views is only logged, so the database is still
				    // closed and the activity is still told it can stop.
				    try{
					    loadElementContents();
				    } catch (Exception ex) {
					    Log.i("KIWA_I", "loadElementContents failed: pageid:"+page.getId()+" - " + ex.getMessage());
				    }

					db.close();
					if (activity != null) {
						activity.setCanStop(true);
					}
				} catch (Exception e) {
					Log.i("KIWA_I", "Load crashed re-lloading app: pageid: "+page.getId()+" - " + e.getMessage());
					if (db != null)
						db.close();
					// The next loading signal tries again.
					loadingThread = null;
				}
				
			}

 
        };
        // Recorded before start, so a second request made while this load runs is ignored.
        loadingThread = new Thread(loadingTask);
        loadingThread.start();

	}

	public Bitmap getLowResImage() {
		return lowResImage;
	}

	/**
	 * Must be set before onCreateView or onResume to take effect; those two methods are where the
	 * placeholder is shown.
	 */
	public void setLowResImage(Bitmap lowResImage) {
		this.lowResImage = lowResImage;
	}

}
