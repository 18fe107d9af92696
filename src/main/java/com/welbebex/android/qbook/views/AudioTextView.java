/*
 * A TextView that shows one text element of a book page, with a span per timed word, and plays the
 * element's narration while colouring words in step with it. The constructor picks the text and
 * audio assets, initView builds the spans, fonts and layout, and a local broadcast receiver reacts
 * to page changes, auto-play switches and taps by stopping or scheduling playback and
 * highlighting. Playback goes through the player from AudioPlayer.getSharedForegroundPlayer:
 * startTextAudioAnimation prepares a source and onPrepared plays the whole page, a range chosen by
 * playAudioFrom, or from the first timing. Highlights are runnables posted on handlers that add
 * ForegroundColorSpans and later remove them, and the tasks, handlerHolders and spans lists let
 * the stop methods cancel callbacks and strip spans.
 */
package com.welbebex.android.qbook.views;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.Helpers;
import com.welbebex.android.qbook.Constants;
import com.welbebex.android.qbook.QBookApplication;
import com.welbebex.android.qbook.QBookNotifications;
import com.welbebex.android.qbook.activities.QbookMainActivity;
import com.welbebex.android.qbook.content.Asset;
import com.welbebex.android.qbook.content.Element;
import com.welbebex.android.qbook.content.Font;
import com.welbebex.android.qbook.content.SubText;
import com.welbebex.android.qbook.content.TextAttribute;
import com.welbebex.android.qbook.content.TextTiming;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The view is its own OnPreparedListener, so getDelayedStartTask can hand this instance to
 * startTextAudioAnimation and playback continues in onPrepared.
 */
@SuppressLint("AppCompatCustomView")
public class AudioTextView extends TextView implements Constants,
    OnCompletionListener,
    OnPreparedListener,
    QBookNotifications {

	private static final String  TAG = "AudioTextView";
	/**
	 * Package name, used as the content URI authority when the original narration is played in
	 * startTextAudioAnimation.
	 */
	private final String authority;

	private static final byte[] code = {92, 110};
	private static final String codeStr = new String(code);
	
	/**
	 * Static cache keyed by font name and shared by every instance. Only typefaces loaded from the
	 * font's own file path are stored; the fallback typefaces are rebuilt each time.
	 */
	private final static Hashtable<String, Typeface> typefaces = new Hashtable<String, Typeface>();
	/**
	 * Of these hints only POSITION_HINT_END changes what getTextTimingTask does; any other value
	 * takes the word-colouring path.
	 */
	public static int  POSITION_HINT_START = 1;
	public static int  POSITION_HINT_MIDDLE = 2;
	public static int  POSITION_HINT_END = 3;

	/**
	 * Posted on guiThreadHandler by onPrepared and kept here so the next onPrepared can cancel
	 * them before it schedules new ones.
	 */
	private Runnable currentCutAudioRunnable = null;
	private Runnable currentHitEndRunnable = null;

	/**
	 * Every highlight span registered through AddSpan, so clearSpans can detach them all from
	 * spannableText in one pass.
	 */
	private final List<CharacterStyle> spans = new ArrayList<CharacterStyle>();
	private Handler guiThreadHandler = null;
	private Asset textAsset = null;
	private Asset audioAsset = null;
	private String bookPath = null;
	/**
	 * Times are in seconds and are multiplied by 1000 wherever they are posted as delays. initView
	 * overwrites each timing's location and length with those of its matching SubText.
	 */
	private List<TextTiming> textTimings = null;
	/**
	 * Attribute set 1 gives the colour of words that are queued or selected, and set 2 gives the
	 * colour of the word being spoken.
	 */
	public List<TextAttribute> textAttributesSelected = null;
	public List<TextAttribute> textAttributesPlaying = null;
	private List<SubText> subTexts = null;
	private List<SubText> subTextsClickedWord = null;
	private int numTimings = 0;
	private Context currentContext = null;
	/**
	 * Start of the first timing in seconds; onPrepared seeks the original audio to this point.
	 */
	private double startTiming = 0;
	/**
	 * Runnables built by getTextTimingTask, removeTextTimingTask and addPlayingHighlight.
	 * stopTextAnimationTasks cancels them on guiThreadHandler and sets the list to null, and each
	 * builder recreates it when it is needed again.
	 */
	private ArrayList<Runnable> tasks = null;
	/**
	 * True when the bundled narration is played, false when the user's own recording is used;
	 * refreshed from checkPlayOriginalAudio before each start.
	 */
	private boolean playOriginalAudio = true;
	private Spannable spannableText = null;
	/**
	 * Set by playAudioFrom and consumed once by onPrepared, which then plays only the range
	 * partialStartWord to partialEndWord.
	 */
	private boolean isPlayingPartial = false;
	private TextTiming partialStartWord = null;
	private TextTiming partialEndWord = null;
	/**
	 * End timing passed to playAudioFrom; onPrepared uses its end to time the call that stops the
	 * page's audio text views.
	 */
	private TextTiming globalEndTiming;
	/**
	 * Delayed start posted by playAudioFrom, cancelled in stopTextAudioAnimation.
	 */
	public Runnable partialRunnable;

	private ForegroundColorSpan foregroundColorSpanPartial = null;

	/**
	 * Sum of every timing's duration in seconds; highlightAndFadeText divides it by the word
	 * count.
	 */
	private double totalDuration = 0;
	public Element element;
	
	
	/**
	 * True when the raw text holds "#{" placeholders. Such text gets no clickable word spans and
	 * the view is not focusable.
	 */
	private boolean hasFieldReplacement = false;
	/**
	 * Offset added to a child subtext's location when a word is spelled letter by letter in
	 * getTextTimingTask.
	 */
	private int parentWordStartLocation = 0;


	/**
	 * One span per timing, in timing order, filled only when there is no field replacement.
	 */
	public List<ClickableWordsSpan> listClickableWordsSpan;
	private QLinkMovementMethod qLinkMovementMethod;
	/**
	 * Handler and runnable pairs for playing highlights, so removeHighlightAnimations can cancel
	 * each runnable on the handler that posted it.
	 */
	private List<HandlerHolder> handlerHolders = new ArrayList<>();
	private final BroadcastReceiver broadcastReceiver;
	private Runnable autoPlayRunnable;
	/**
	 * Set to true by the constructor, so the auto-play checks depend only on the activity's
	 * auto-play flag and the page number.
	 */
	private final boolean canAutoPlay;
	private Runnable autoPlayRunnableHighlightStart;
	private Runnable autoPlayRunnableStart;
	private Runnable autoPlayRunnableHighlight;
	/**
	 * Filled by highlightIfNeeded, replayed by startHighlights and replaced with empty lists by
	 * cleanHighlights.
	 */
	private List<HighlightStore> highlightStores = new ArrayList<>();
	private List<PlayingHighlightStore> playingHighlightStores = new ArrayList<>();

	/**
	 * The receiver ignores a broadcast unless this number equals the activity's current page.
	 */
	private final int pageNumber;




	/**
	 * The context must be a QbookMainActivity, because it is cast to one in the receiver and in
	 * the UI-thread block. The element must carry an asset whose type starts with "text", since
	 * textAsset is read without a null check.
	 */
	public AudioTextView(final Context context, Element element, boolean withClickableWords, boolean allowAutoPlay) {
		super(context);
		currentContext = context;
		this.canAutoPlay = true;
		listClickableWordsSpan = new ArrayList<>();
		authority = context.getPackageName();
		bookPath = element.getPage().getBook().getBookPath();
		pageNumber = element.getPage().getPageNr();

		this.element = element;
		setFocusable(true);
		setFocusableInTouchMode(true);
		
		setBackgroundColor(Color.TRANSPARENT);
		setTextColor(Color.BLACK);
		setHighlightColor(Color.TRANSPARENT);
		
		playOriginalAudio = checkPlayOriginalAudio();
		
		// Get text asset & audio asset
		List<Asset> assets = element.getAssets();
		// Types are matched by prefix; if several assets share a kind, the last one wins.
		// audioAsset may stay null, and the start methods check for that.
		for (Asset asset : assets) {
			if(asset.getType() != null && asset.getType().startsWith("text")) {
				textAsset = asset;
			} else if(asset.getType() != null && asset.getType().startsWith("audio")) {
				audioAsset = asset;
			}
		}

		if(textAsset.getId() == 114) {
			Log.i(TAG, "HERE");
		}

		// Set 0 holds the base formatting runs and is read in initView; sets 1 and 2 are the
		// highlight colours.
		textAttributesSelected = textAsset.getTextAttributes(1);
		textAttributesPlaying = textAsset.getTextAttributes(2);

		// initView needs element and textAsset, so it has to run after the two are set.
		initView();

		// Captured so that the receiver and the UI-thread block compare this view's page with the
		// activity's current page.
		final int myPageNumber = getPageNumber();
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int currentPageNumber = ((QbookMainActivity)currentContext).getCurrentPageNumber();

				// Views on other pages ignore the broadcast entirely, including the auto-play
				// switches.
				if(myPageNumber != currentPageNumber) return;

				boolean isAutoPlay = ((QbookMainActivity)currentContext).getIsAutoPlay();

				// In auto-play, any letter-by-letter spelling still running on this view's words
				// is stopped before the action is handled.
				if(isAutoPlay && listClickableWordsSpan != null) {
					for(ClickableWordsSpan clickableWordsSpan : listClickableWordsSpan) {
						clickableWordsSpan.stopSpelling();
					}
				}

				String action = intent.getAction();
				// Sent by startTextAudioAnimation. Each view on the current page drops its queued
				// highlight tasks; the player itself is left alone here.
				if(action == "QBookNotification.action.AudioViewWillStartPlayinf") {
					Log.i(TAG, "AUDIO_VIEW_WILL_START_PLAYING");
					stopTextAnimation();
					return;
				}
				else if(action == "QBookNotification.action.PageChanged" || action == "QBookNotification.action.AutoPlayTurnedOn"){
					stopTextAnimation();
					stopTextAnimationTasks();
					stopTextAudioAnimation();
					if (autoPlayRunnable != null) {
						guiThreadHandler.removeCallbacks(autoPlayRunnable);
					}

					// A missing extra yields 0, which matches no page here, so no audio start is
					// scheduled.
					int pageNumber = intent.getIntExtra("QBookNotification.param.PageNumber", 0);

					if(canAutoPlay && isAutoPlay && getPageNumber() == pageNumber) {
						Log.i(TAG, action + ": will be handled on page " + getPageNumber());
						autoPlayRunnable = getDelayedStartTask();
						guiThreadHandler.postDelayed(autoPlayRunnable, 1000);
					}
					if (isAutoPlay) {
						Log.d(TAG, "Setting delayedHighlight: " + action);
						if (autoPlayRunnableHighlight != null) {
							guiThreadHandler.removeCallbacks(autoPlayRunnableHighlight);
						}
						autoPlayRunnableHighlight = getDelayedHighlightText();
						guiThreadHandler.postDelayed(autoPlayRunnableHighlight, 1000);
					}
					return;
				}
				else if(action == "QBookNotification.action.AutoPlayTurnedOff"){
					if(guiThreadHandler != null && autoPlayRunnable != null) {
						guiThreadHandler.removeCallbacks(autoPlayRunnable);
					}
					if (guiThreadHandler != null && autoPlayRunnableHighlight != null) {
						guiThreadHandler.removeCallbacks(autoPlayRunnableHighlight);
					}
					guiThreadHandler.removeCallbacks(autoPlayRunnableHighlightStart);
					guiThreadHandler.removeCallbacks(autoPlayRunnableStart);
					Log.d(TAG, "AUTO_PLAY_TURNED_OFF");
					clearSpans();
					stopTextAudioAnimation();
					stopTextAnimationTasks();
					removeHighlightAnimations();
					return;
				}

				// For the remaining actions (a text block finished, or a tap), highlights and
				// playback are stopped only when auto-play is off.
				if(!isAutoPlay) {
					clearSpans();
					stopTextAudioAnimation();
				}

				// A tap also cancels the playing-highlight runnables, whether or not auto-play is
				// on.
				if(action == "QBookNotification.action.UserTappedOnScreen") {
					removeHighlightAnimations();
				}
			}
		};


		// One receiver is registered once per action; LocalBroadcastManager.unregisterReceiver
		// removes all of its filters at once.
		LocalBroadcastManager lm = LocalBroadcastManager.getInstance(context);
		lm.registerReceiver(broadcastReceiver, new IntentFilter("QBookNotification.action.TextBlockFinishedPlaying"));
		lm.registerReceiver(broadcastReceiver, new IntentFilter("QBookNotification.action.AudioViewWillStartPlayinf"));
		lm.registerReceiver(broadcastReceiver, new IntentFilter("QBookNotification.action.UserTappedOnScreen"));
		lm.registerReceiver(broadcastReceiver, new IntentFilter("QBookNotification.action.AutoPlayTurnedOff"));
		lm.registerReceiver(broadcastReceiver, new IntentFilter("QBookNotification.action.AutoPlayTurnedOn"));
		lm.registerReceiver(broadcastReceiver, new IntentFilter("QBookNotification.action.PageChanged"));

		// guiThreadHandler is created inside this block, so it stays null until the block runs.
		// runOnUiThread runs it at once when the constructor is already on the UI thread.
		final Activity activity = (Activity) context;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Boolean autoPlay = ((QbookMainActivity) activity).getIsAutoPlay();
				guiThreadHandler = new Handler();

				// When auto-play is on at creation, only the view on the current page schedules
				// both the audio start and the highlighting, each after 1000 ms.
				if(canAutoPlay && autoPlay) {
					int currentPageNumber = ((QbookMainActivity)currentContext).getCurrentPageNumber();
					if(myPageNumber != currentPageNumber) return;
					autoPlayRunnableHighlightStart = getDelayedHighlightText();
					autoPlayRunnableStart = getDelayedStartTask();
					guiThreadHandler.postDelayed(autoPlayRunnableStart, 1000);
					guiThreadHandler.postDelayed(autoPlayRunnableHighlightStart, 1000);
					return;
				}
			}
		});

	}

	public Asset getTextAsset()
    {
        return textAsset;
    }

    public void setTextAsset(Asset textAsset)
    {
        this.textAsset = textAsset;
    }

    public boolean hasFieldReplacement() {
		if(hasFieldReplacement) {
			return true;
		}
		return false;
	}

	/**
	 * onDetachedFromWindow also unregisters, so calling this first is harmless.
	 */
	public void unregisterBroadcastReceivers() {
		LocalBroadcastManager lm = LocalBroadcastManager.getInstance(currentContext);

		if(lm != null && broadcastReceiver != null) {
			lm.unregisterReceiver(broadcastReceiver);
		}
	}

	public QbookMainActivity getActivity() {
		return (QbookMainActivity) getContext();
	}
	
	/**
	 * Takes the first placeholder in the line, strips "#{" and "}", and returns the part after the
	 * first colon. For example, "#{name:grp}" becomes "name:grp" and returns "grp", while
	 * "#{name}" returns "".
	 */
	private String findFieldGroupName(String lines)
	{
		String[] fields = findFields(lines);
		if(fields.length > 0)
		{
			String groupName = fields[0].replace("#{", "").replace("}", "");
			String data[] = groupName.split(":");
			if(data.length > 1)
				return data[1];
		}
		return "";
	}
	
	/**
	 * Matches "#{" followed by letters, digits, colons or hyphens and then "}", and returns the
	 * matches in the order they appear.
	 */
	private String[] findFields(String lines)
	{
		List<String> allMatches = new ArrayList<String>();
		Matcher m = Pattern.compile("[#][{][:a-zA-Z0-9-]*[}]").matcher(lines);
		while(m.find())
			allMatches.add(m.group(0));
		return allMatches.toArray(new String[allMatches.size()]);
	}
	
	/**
	 * For each default preference whose key contains "Textbox-", the prefix is removed to get the
	 * field key, and "#{key}" is replaced by the value's toString. For example, a preference
	 * "Textbox-name" holding "Anna" turns "Hi #{name}" into "Hi Anna". A grouped placeholder such
	 * as "#{name:grp}" is replaced only if a key "name:grp" exists.
	 */
	private String applyFieldReplacement(String lines)
	{
		Context c = this.currentContext;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		Map<String, ?> keys = prefs.getAll();

		for(Map.Entry<String, ?> entry : keys.entrySet()) {
			if(entry.getKey().contains("Textbox-"))
			{
				String key = entry.getKey().replace("Textbox-", "");
				String value = entry.getValue().toString();
				lines = lines.replace("#{" + key + "}", value);
			}
		}
		return lines;
	}

	public void initView()
	{
		// Timings and subtexts come from the element, while the text and its attributes come from
		// textAsset.
		textTimings = element.getTextTimings();
		subTexts = element.getSubTexts();
		numTimings = textTimings.size();

		if(numTimings > 0) {
			startTiming = textTimings.get(0).getStart();
		}

		totalDuration = 0;
		for(TextTiming timing : textTimings)
			totalDuration += timing.getDuration();

		/*get text*/
		String text = textAsset.getText();
		// Field text is not focusable, so the view does not take focus in touch mode.
		hasFieldReplacement = text.contains("#{");
		if(hasFieldReplacement())
		{
			setFocusable(false);
			setFocusableInTouchMode(false);			
		}

		/*check if the text needs field replacement*/
		if(hasFieldReplacement)
		{
			// Lines are split on LF or CRLF. A line without a group is kept only if no placeholder
			// is left after replacement. A grouped line is kept only if replacement removed its
			// group placeholder, and only the first such line of each group. For example, if group
			// "g" has an unreplaced line followed by a replaced one, only the second is kept.
			String[] lines = text.split("\\r?\\n");
			Set<String> set = new HashSet<String>();
			
			StringBuilder sb = new StringBuilder();

			for(String s : lines)
			{
				String group = findFieldGroupName(s);
				String newLine = applyFieldReplacement(s);

				//if group name is empty, then we need to append this to the new line
				if(group == "")
				{
					if(newLine.contains("#{") == false)
					{
						sb.append(newLine);
						sb.append(System.getProperty("line.separator"));
					}
				}
				else
				{
					if(findFieldGroupName(newLine) == "")
					{
						if(!set.contains(group))
						{
							sb.append(newLine);
							sb.append(System.getProperty("line.separator"));
							set.add(group);
						}
					}
				}
			}
			text = sb.toString();
		}


		// Strips any placeholder left after replacement, then turns remaining carriage returns
		// into newlines.
		String tmpText = text.replaceAll("[#][{][:a-zA-Z0-9-]*[}]", "");

		text = tmpText.replaceAll("\r", "\n");


		this.setSingleLine(false);
		// BufferType.SPANNABLE makes getText return a Spannable, which the cast below and every
		// highlight method depend on.
		setText(text, TextView.BufferType.SPANNABLE);
		this.requestLayout();

		spannableText = (Spannable)this.getText();


		// Each timing needs a SubText with the same name and location. The timing takes that
		// subtext's length, and a ClickableWordsSpan covers [location, location + length).
		if(!hasFieldReplacement) {
			for(TextTiming timing : textTimings) {

				SubText thisSubText = null;

				for (SubText subText : subTexts) {
					if (subText.getName().equals(timing.getName()) && subText.getLocation() == timing.getLocation()) {
						thisSubText = subText;
						break;
					}
				}

				int location = thisSubText.getLocation();
				int length = thisSubText.getLength();
				timing.setLocation(location);
				timing.setLength(length);

				location = timing.getLocation();

				int end = location + timing.getLength();

				ClickableWordsSpan clickableWordsSpan = new ClickableWordsSpan(timing, thisSubText);

				spannableText.setSpan(clickableWordsSpan, location, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				listClickableWordsSpan.add(clickableWordsSpan);
			}
		}

		// get font(s) from text attributes.
		List<TextAttribute> textAttributes = textAsset.getTextAttributes(0);
		for(TextAttribute attribute : textAttributes)
		{
			Typeface typeface = null;

			Font font = attribute.getFont();
			String fontName = font.getFontname();
			String fontFile = font.getFilename();

			// Typefaces are tried in this order: the cache by font name; the font's file path as
			// given, cached on success; the file under Helpers.getSaveFilePath, not cached; the
			// bundled times.ttf or timesbd.ttf, picked by a "Bold" suffix; then the system default
			// or default bold.
			typeface = typefaces.get(fontName);
			if (typeface == null) {
				try {
					typeface = Typeface.createFromFile(fontFile);
				} catch (Exception e) {
					Log.e(TAG, "Typeface.createFromFile " + fontName + " error: " + e.getMessage());
				}
				if(typeface != null) {
					typefaces.put(fontName, typeface);
				}
			}
			if (typeface == null) {
				String path = Helpers.getSaveFilePath(this.currentContext) + "/" + fontFile;
				try {
					typeface = Typeface.createFromFile(path);
				} catch (Exception e) {
					Log.e(TAG, "Typeface.createFromFile " + fontName + " error: " + e.getMessage());
				}
			}
			if(typeface == null) {
				try {
					Log.w(TAG,"Typeface " + font.getFontname() + " was not found in DB.");
					String typeFileName = fontName.endsWith("Bold") ?  "timesbd.ttf" : "times.ttf";
					typeface = Typeface.createFromAsset(currentContext.getAssets(), typeFileName);
					if(typeface != null) {
						Log.w(TAG,"Typeface " + fontName + " created from System");
					}
				} catch (Exception e2) {
					Log.w(TAG,"Typeface times could not be created. Please include times.ttf and timesbd.ttf in your assets folder");
				}
			}
			if(typeface == null) {
				Log.w(TAG,"Typeface " + fontName + " could not created from system.");
				typeface = fontName.endsWith("Bold") ?  Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
				Log.w(TAG,"Default Type face is used");
			}


			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager w =   (WindowManager)this.currentContext.getSystemService(Context.WINDOW_SERVICE);
			w.getDefaultDisplay().getMetrics(metrics);

			Boolean isLandscape = metrics.widthPixels > metrics.heightPixels ? true : false;

			// The attribute size is truncated, scaled by the book factor and truncated again, and
			// then a pixel adjustment scaled to the screen height is added. For example, size 24.7
			// with factor 1.5 gives 36. An adjustment of 4 on a 1600 px screen with a base of 800
			// adds 4*1600/800 = 8, so the size is 44.
			double fontScaleFactor = ((QbookMainActivity)currentContext).book.getScaleFactor();

			int fontSize = (int)((int)attribute.getFontSize() * fontScaleFactor);

			int screenHeight = QBookApplication.getConfigManager().getFontBaseScreenHeight();

			int fontSizePxTotal = QBookApplication.getConfigManager().getFontPixelAdjustment() * metrics.heightPixels / screenHeight;

			fontSize += fontSizePxTotal;

			FontSpan fontSpan = new FontSpan(fontName, typeface, fontSize);
			int color = attribute.getTextColor();

			Log.d("AudioTextView", "Screen Height : " + metrics.heightPixels);
			Log.d("AudioTextView", "LineSpacingExtra : " + this.getLineSpacingExtra());
			// The configured spacing is applied first, then replaced by the activity's custom
			// spacing for this element's id when one is set. The same value is set again for every
			// attribute.
			float extraSpacingF = QBookApplication.getConfigManager().textSpacing();
			this.setLineSpacing(extraSpacingF, 1f);


			Map<Integer, Float> customSpaces = ((QbookMainActivity)currentContext).getCustomSpacingArray();

			if(customSpaces.containsKey(element.getId())) {
				extraSpacingF = customSpaces.get(element.getId());
				this.setLineSpacing(extraSpacingF, 1f);
			}

			// The first paragraph attribute decides gravity: 0 left, 1 center, 2 right, 4 none.
			// Any other code leaves the gravity unchanged.
			if(textAsset.getParagraphAttributes().get(0).getAlignment() == 2)
			{
				this.setGravity(Gravity.RIGHT);
			}
			if(textAsset.getParagraphAttributes().get(0).getAlignment() == 0)
			{
				this.setGravity(Gravity.LEFT);
			}
			if(textAsset.getParagraphAttributes().get(0).getAlignment() == 1)
			{
				this.setGravity(Gravity.CENTER);
			}
			if(textAsset.getParagraphAttributes().get(0).getAlignment() == 4)
			{
				this.setGravity(Gravity.NO_GRAVITY);
			}

            // With field replacement, the first attribute with status 0 styles [0, length - 1) of
            // the text with its font and colour, and the loop then stops.
            if(hasFieldReplacement && attribute.getStatus() == 0 && text.length() > 0) {
				spannableText.setSpan(fontSpan, 0, text.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				spannableText.setSpan(new ForegroundColorSpan(color), 0, text.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            }
            // Without field replacement, each attribute styles its own range. Then every timing
            // whose command starts with "play", ignoring case, is recoloured with the base colour
            // that getColorforTextTiming finds for it. This runs again for every attribute.
            if(!hasFieldReplacement) {
				ForegroundColorSpan fc = new ForegroundColorSpan(color);

				this.requestLayout();

				int location = attribute.getLocation();
				int end = location + attribute.getLength();
				if (hasFieldReplacement) {
					end = location + text.length();
				}

				spannableText.setSpan(fontSpan, location, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				spannableText.setSpan(fc, location, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				for(ClickableWordsSpan clickableWordsSpan : listClickableWordsSpan) {

					TextTiming timing = clickableWordsSpan.getTextTiming();

					if(!timing.getCommand().toLowerCase().startsWith("play")) {
						continue;
					}

					ForegroundColorSpan fc2 = new ForegroundColorSpan(Color.parseColor(getColorforTextTiming(timing, textAttributes)));
					spannableText.setSpan(fc2, timing.getLocation(), timing.getLocation() + timing.getLength(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
        }
	}



	/** Sets subtexts of the word being pressed by the user. */
	public void setSubTextsClickedWord(List<SubText> subTextsClickedWord) {
		this.subTextsClickedWord = subTextsClickedWord;
	}

	/**
	 * Shorthand for a task that is not spelling, with child index 0.
	 */
	public Runnable getTextTimingTask(final TextTiming textTiming, final int positionHint)
	{
		return (getTextTimingTask(textTiming, positionHint, false, 0));
	}

	/**
	 * The runnable is recorded in tasks so stopTextAnimationTasks can cancel it, but the caller
	 * posts it. When it runs it lets the activity stop again and detaches the span.
	 */
	public Runnable removeTextTimingTask(final ForegroundColorSpan foregroundColorSpan)
	{
		if(tasks == null)
			tasks = new ArrayList<Runnable>();

		Runnable r = new Runnable() {
			@Override
			public void run() {
				((QbookMainActivity) getContext()).setCanStop(true);

				Spannable s = (Spannable) getText();
				s.removeSpan(foregroundColorSpan);
			}
		};
		tasks.add(r);

		return r;
	}
	/*
	 * Finds the subtext matching the given text timing by name and location.
	 * The subtext contains x,y which is used for scrolling to the word.
	 * */
	public SubText getSubtextForTextTiming(TextTiming textTiming) {
		for(SubText subText : subTexts) {
			if(subText.getName().equals(textTiming.getName()) && subText.getLocation() == textTiming.getLocation()) {
				return subText;
			}
		}
		return null;
	}

	public void setParentWordStartLocation(int parentWordStartLocation) {
		this.parentWordStartLocation = parentWordStartLocation;
	}

	/**
	 * With POSITION_HINT_END, textTiming is not read (onPrepared passes null). At the end of the
	 * original narration in auto-play it stops playback and broadcasts TextBlockFinishedPlaying
	 * with the page number. Otherwise it colours a range in the selected colour. When spelling
	 * with an index above 0, the range is that child subtext shifted by parentWordStartLocation.
	 * For example, parent 10 and child location 3 with length 2 give [13, 15).
	 */
	public Runnable getTextTimingTask(final TextTiming textTiming, final int positionHint, final boolean isSpelling, final int currentIndex)
	{
		if (tasks == null)
			tasks = new ArrayList<Runnable>();

		// The list is captured when the task is built, so a later change to the field does not
		// affect a task already posted.
		final List<TextAttribute> finalTextAttributesSelected = this.textAttributesSelected;
		Runnable r = new Runnable() {
			@Override
			public void run() {
				int start = 0;
				int end = 0;


				Spannable s = (Spannable) getText();
				if(positionHint == POSITION_HINT_END)
				{
					// Re-checked when the task runs. When the user's recording is playing,
					// reaching the end does nothing.
					boolean playsOriginalAudio = checkPlayOriginalAudio();
					if (!playsOriginalAudio) {
						return;
					}
					if(((QbookMainActivity) currentContext).getIsAutoPlay()) {
						stopTextAudioAnimation();
						Intent intent = new Intent("QBookNotification.action.TextBlockFinishedPlaying");
						intent.putExtra("QBookNotification.param.PageNumber", getPageNumber());
						LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
					}

					return;
				}
				start = textTiming.getLocation();
				end = start + textTiming.getLength();

				if(isSpelling && currentIndex > 0) {
					SubText subText = subTextsClickedWord.get(currentIndex);
					start = parentWordStartLocation + subText.getLocation();
					end = start + subText.getLength();

					Log.d(TAG, "Highlight children: Location: " + start + " end: " + end);
				}

				ForegroundColorSpan fc = new ForegroundColorSpan(Color.parseColor(getColorforTextTiming(textTiming, finalTextAttributesSelected)));
				AddSpan(fc);
				s.setSpan(fc, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		};

		tasks.add(r);

		return r;
	}

	/**
	 * The view itself becomes the player's OnPreparedListener, so its onPrepared decides where
	 * playback starts.
	 */
	public Runnable getDelayedStartTask() {

		final AudioTextView audioTextViewInstance = this;


		return new Runnable() {
			@Override
			public void run() {
				Log.i(TAG, "Animation will start on page " + getPageNumber());
				startTextAudioAnimation(audioTextViewInstance);
			}
		};
	}

	/*
		When there is field replacement the replaced words have no timings of their own,
		so every space separated word is highlighted and its highlight removed after
		an average word duration, counted from the start of the first timing.
	 */
	public void highlightAndFadeText(){

		// This handler belongs to the calling thread's looper, not to guiThreadHandler. The
		// removal runnables are still recorded in tasks.
		Handler handler = new Handler();

		if(hasFieldReplacement)
		{
			double start_timing = 0;
			int endIndex = 0;
			int startIndex = 0;
			boolean isLastWord = false;
			boolean display_end = false;
			int count = 0;

			if(textTimings.size() > 0) {
				start_timing = textTimings.get(0).getStart();
			}

			String text = getText().toString();
			// The limit -1 keeps trailing empty pieces in the word count. For example, a total of
			// 6 s over "a b c" gives 2 s per word, and word k's span is removed at (k*2 +
			// start_timing)*1000 ms.
			String result[] = text.split(" ", -1);//result contains array of words

			double avgDuration = totalDuration/result.length;

			// Spans run from one space to the next, so every span after the first includes its
			// leading space. For example, "ab cd ef" gives [0,2), [2,5) and then [5,7), because
			// after the last space the end becomes length - 1. Text with no space gets no
			// highlight.
			endIndex = text.indexOf( " ", startIndex);

			while((endIndex != -1) && !display_end)
			{
				// the word after the last space is the final one to highlight
				if(isLastWord) {
					display_end = true;
				}

				TextTiming currentTextTiming;

				count = count + 1;

				// Every word takes the colour of the first timing, so at least one timing must
				// exist.
				currentTextTiming = textTimings.get(0);

				ForegroundColorSpan fc = new ForegroundColorSpan(Color.parseColor(getColorforTextTiming(currentTextTiming, textAttributesSelected)));
				AddSpan(fc);
				spannableText.setSpan(fc, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				handler.postDelayed(removeTextTimingTask(fc), (int)Math.round(((count * avgDuration) + start_timing) * 1000) );
				startIndex = endIndex;
				endIndex = text.indexOf(" ", startIndex + 1 );
				if(endIndex == -1 && (startIndex + 1) < text.length())
				{
					endIndex = text.length() - 1;
					isLastWord = true;
				}
			}
		}
		else {

			Log.d(TAG, "Setting up highlight tasks for text: " + this.getText());

			Spannable s = (Spannable) getText();

			// Each word is coloured in the selected colour at once. The playing highlight is
			// posted for the word's start, and the selected span is removed at start plus
			// duration. For example, start 1.2 s and duration 0.5 s give the playing colour at
			// 1200 ms and removal at 1700 ms.
			for (int i = 0; i < numTimings; i++) {

				TextTiming textTiming = textTimings.get(i);

				ForegroundColorSpan fc = new ForegroundColorSpan(Color.parseColor(getColorforTextTiming(textTiming, textAttributesSelected)));
				AddSpan(fc);

				s.setSpan(fc, textTiming.getLocation(), textTiming.getLocation() + textTiming.getLength(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				Runnable highlighterFadeRunnable = addPlayingHighlight(textTiming, handler);
				// The handler is kept with the runnable, so removeHighlightAnimations can cancel it
				// on the handler that posted it.
				handlerHolders.add(new HandlerHolder(handler, highlighterFadeRunnable));
				handler.postDelayed(removeTextTimingTask(fc), (int)Math.round((textTiming.getStart() + textTiming.getDuration()) * 1000) );
				handler.postDelayed(highlighterFadeRunnable, (int)Math.round((textTiming.getStart()) * 1000) );
			}
		}


	}



	/**
	 * Pairs a runnable with the handler it was posted on, since removeCallbacks only reaches
	 * callbacks posted on that same handler.
	 */
	public class HandlerHolder {
		public Handler handler = null;
		public Runnable runnable;

		public HandlerHolder(Handler handler, Runnable runnable) {
			this.handler = handler;
			this.runnable = runnable;
		}
	}

	/**
	 * Returns the colour of the first attribute whose range fully contains the timing. Otherwise
	 * it returns the first attribute's colour, or "#000000" when the list is empty. For example,
	 * an attribute at 0 with length 10 contains a timing at 4 with length 3, because 7 <= 10. The
	 * result goes to Color.parseColor, so attribute colours must be strings it accepts.
	 */
	public String getColorforTextTiming(TextTiming textTiming, List<TextAttribute> textAttributes) {
		String textColor = null;

		for (TextAttribute attribute : textAttributes) {
			if(textTiming.getLocation() >= attribute.getLocation() && (textTiming.getLocation() + textTiming.getLength()) <= (attribute.getLocation() + attribute.getLength())) {
				textColor = attribute.getColorForeground();
				return textColor;
			}
		}

		if(textAttributes.size() > 0) {
			textColor =  textAttributes.get(0).getColorForeground();
		} else {
			textColor = "#000000";
		}

		return textColor;
	}


	/**
	 * When the runnable runs, it scrolls the page if the word sits low, colours the word in the
	 * playing colour and posts the span's removal after the word's duration on the given handler.
	 * For example, with y 900, height 40, a scroll view 800 high and scrollY 0, 990 > 800, so it
	 * animates scrollY to 900 + 200 - 800 = 300 over 500 ms.
	 */
	public Runnable addPlayingHighlight(final TextTiming textTiming, final Handler handler) {


		if (tasks == null)
			tasks = new ArrayList<>();

		final List<TextAttribute> finalTextAttributesSelected = this.textAttributesPlaying;
		Runnable r = new Runnable() {
			@Override
			public void run() {

				PageFragment fragment = ((QbookMainActivity)AudioTextView.this.getContext()).getCurrentPageFragment();
				final SubText subText = AudioTextView.this.getSubtextForTextTiming(textTiming);


				if(subText != null) {
					// scroll down when the word is below the visible part of the scroll view
					if (subText.getY() + 50 + subText.getHeight() > fragment.scrollView.getHeight() + fragment.scrollView.getScrollY()) {

						double localOffset = subText.getY() +200;
						double globalOffset = localOffset - fragment.scrollView.getHeight();

						ObjectAnimator scrollAnimator = ObjectAnimator.ofInt(fragment.scrollView, "scrollY",  (int)globalOffset).setDuration(500);
						scrollAnimator.start();



					}

					Log.d("AudioTextView", "ScrollCompare: ScrollHeight: "+ fragment.scrollView.getHeight() +"-" + subText.getName() +", ScrollY:" + fragment.scrollView.getScrollY() + "textTimingY: " + subText.getY());

				}

				ForegroundColorSpan fc = new ForegroundColorSpan(Color.parseColor(getColorforTextTiming(textTiming, finalTextAttributesSelected)));
				AddSpan(fc);
				spannableText.setSpan(fc, textTiming.getLocation(), textTiming.getLocation() + textTiming.getLength(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				handler.postDelayed(removeTextTimingTask(fc), (int)Math.round(textTiming.getDuration() * 1000));
			}

		};


		tasks.add(r);

		return r;

	}


	// will delay the auto play animation(highlighting the text).
	public Runnable getDelayedHighlightText() {
		final AudioTextView instance = this;
		return new Runnable() {
			@Override
			public void run() {
				Log.i(TAG, "Animation will start on page " + getPageNumber());
				instance.highlightAndFadeText();
			}
		};
	}

	/**
	 * Pending end and cut runnables from an earlier playback are cancelled first so they cannot
	 * stop the new one. Auto-play then plays the whole page and ends after the activity's page
	 * duration in milliseconds. A partial range seeks first and starts once the seek completes.
	 * Otherwise playback starts at once.
	 */
	@Override
	public void onPrepared(MediaPlayer mediaPlayer) 
	{
		if(this.currentHitEndRunnable != null) {
			guiThreadHandler.removeCallbacks(currentHitEndRunnable);
			currentHitEndRunnable = null;
		}

		if(this.currentCutAudioRunnable != null) {
			guiThreadHandler.removeCallbacks(currentCutAudioRunnable);
			currentCutAudioRunnable = null;
		}

		if(((QbookMainActivity)currentContext).getIsAutoPlay()) {
			int duration = ((QbookMainActivity)currentContext).getCurrentPageDuration();
			currentHitEndRunnable = getTextTimingTask(null, POSITION_HINT_END);
			guiThreadHandler.postDelayed(currentHitEndRunnable, duration);
			((QbookMainActivity)currentContext).showAllGroupItems();
			mediaPlayer.start();
			Log.i(TAG, "Play Audio: mediaPlayer");
			return;
		}


		if(isPlayingPartial)
		{
			// The flag is reset here so the next prepare takes the normal path.
			isPlayingPartial = false;
			// Length of the range in seconds. For example, a first word at 2.0 s and a last word
			// at 5.0 s lasting 0.8 s give 3.8 s, so the end task fires after 3800 ms.
			final double diff = (partialEndWord.getStart() + partialEndWord.getDuration()) - partialStartWord.getStart();

			mediaPlayer.seekTo((int) Math.round(partialStartWord.getStart() * 1000));


			PageFragment pf = ((QbookMainActivity) this.getContext()).getCurrentPageFragment();
			if (pf != null) {
				pf.scheduleAnimationsFrom((int) (partialStartWord.getStart() * 1000), (int) ((partialEndWord.getStart() + partialEndWord.getDuration()) * 1000));
			}

			mediaPlayer.setOnSeekCompleteListener(new OnSeekCompleteListener() {
				@Override
				public void onSeekComplete(MediaPlayer mp) {
					// The listener is cleared so later seeks on the player do not start it again.
					mediaPlayer.setOnSeekCompleteListener(null);
					mediaPlayer.start();

					((QbookMainActivity) getContext()).setCanStop(true);

					Log.i(TAG, "Play Audio: will stop in: " + diff + " seconds");

					currentHitEndRunnable = getTextTimingTask(null, POSITION_HINT_END);
					guiThreadHandler.postDelayed(currentHitEndRunnable, Math.round(diff * 1000));

					PageFragment pf = ((QbookMainActivity) AudioTextView.this.getContext()).getCurrentPageFragment();
					currentCutAudioRunnable = pf.stopAudioTextViewsPlaybackTask();
					// The cut is measured from the first word to the end of the requested end
					// timing, which may differ from the last matched word.
					long delay = Math.round((globalEndTiming.getStart() + globalEndTiming.getDuration() - partialStartWord.getStart()) * 1000);
					guiThreadHandler.postDelayed(currentCutAudioRunnable, delay);
				}
			});

			return;
		}
		
		// The original narration seeks to the first timing, while the user's recording plays from
		// its own beginning.
		if(playOriginalAudio)
		{
			
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.seekTo((int)Math.round(startTiming * 1000));
			
		}
		else
		{
			mediaPlayer.setOnCompletionListener(this);
			Spannable s = (Spannable)getText();
		}
		
		
		// The player is prepared already; it plays from here.
		try {
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.start();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) 
	{
		mp.setOnInfoListener(null);
		Spannable s = (Spannable)getText();
	}

	/**
	 * Cancels the queued highlight tasks; spans already attached stay until clearSpans or their
	 * removal runnables run.
	 */
	public void stopTextAnimation()
	{
		stopTextAnimationTasks();
		removeForegroundColorSpan();
	}

	private void stopTextAnimationTasks() {
		if(tasks != null)
		{
			for(Runnable r : tasks)
				guiThreadHandler.removeCallbacks(r);
			tasks = null;
		}
	}

	private void removeHighlightAnimations() {
		if(handlerHolders != null) {
			for(HandlerHolder hh : handlerHolders) {
				hh.handler.removeCallbacks(hh.runnable);
			}
		}
	}

	private void removeForegroundColorSpan() {
		Spannable s = (Spannable) getText();
	}
	
	/**
	 * reset returns the player to idle, so every later start must set a data source again, which
	 * startTextAudioAnimation does.
	 */
	private void stopTextAudioAnimation(boolean shouldRemoveTextAnimation) {
		Log.i(TAG, "stopTextAudioAnimation: shouldRemoveTextAnimation: " + shouldRemoveTextAnimation);
		if(shouldRemoveTextAnimation) {
			stopTextAnimation();
		}
		MediaPlayer mp = AudioPlayer.getSharedForegroundPlayer();
		if(mp != null) {
			if(mp.isPlaying()) {
				mp.stop();
			}
			mp.reset();
			mp.setOnPreparedListener(null);
		}




		if(partialRunnable != null) {
			try
			{
				guiThreadHandler.removeCallbacks(partialRunnable);
			}
			catch(Exception e) {}
		}
	}

	/**
	 * Finds the timings whose start lies in [startTiming.start, endTiming.start] and keeps the
	 * earliest and latest as the range. With no match it returns and leaves the state unchanged,
	 * and a single match becomes both ends. The start is then posted after the first match's start
	 * minus the requested start. For example, a requested 1.0 s with a first match at 1.5 s gives
	 * 500 ms.
	 */
	public void playAudioFrom(TextTiming startTiming, TextTiming endTiming)
	{
		if(this.audioAsset == null) return;

		TextTiming firstMatch = null;
		TextTiming lastMatch = null;

		globalEndTiming = endTiming;

		for (TextTiming timing : this.textTimings)
		{
			if (timing.getStart() < startTiming.getStart())
			{
				continue;
			}
			if (timing.getStart() > endTiming.getStart())
			{
				continue;
			}
			
			if(firstMatch == null)
			{
				firstMatch = timing;
				continue;
			}
			else if(timing.getStart() > firstMatch.getStart())
			{
				lastMatch = timing;
				continue;
			}
			// A timing that starts no later than the current first becomes the first. If no last
			// exists yet, the old first becomes the last, so starts 3 then 1 give first 1 and last
			// 3.
			if(lastMatch != null)
				firstMatch = lastMatch;
			lastMatch = firstMatch;
			firstMatch = timing;
		}

		if(firstMatch != null && lastMatch == null)
			lastMatch = firstMatch;

		if(firstMatch == null && lastMatch == null)
		{
			return;
		}

		this.partialStartWord = firstMatch;
		this.partialEndWord = lastMatch;
		this.isPlayingPartial = true;

		partialRunnable = getDelayedStartTask();
		double diff = this.partialStartWord.getStart() - startTiming.getStart();
		guiThreadHandler.postDelayed(partialRunnable, Math.round(diff * 1000));
	}


	/**
	 * Detaches every span registered through AddSpan and empties the record.
	 */
	public void clearSpans() {
		for(CharacterStyle span : spans) {
			spannableText.removeSpan(span);
		}

		spans.clear();
	}
	
	public void stopTextAudioAnimation()
	{
		stopTextAudioAnimation(true);
	}
	
	/**
	 * Does nothing when the element has no audio asset.
	 */
	public void startTextAudioAnimation(final MediaPlayer.OnPreparedListener onPreparedListener)
	{

		if(audioAsset != null)
		{
            startTextAudioAnimation(onPreparedListener, audioAsset.getId(), false);
		}
	}
	
	public void startTextAudioAnimation(final MediaPlayer.OnPreparedListener onPreparedListener, int audioId, boolean forceOriginalAudio)
	{
		// A partial start keeps the spans and playback state that highlightIfNeeded and
		// playAudioFrom set up; any other start clears spans and stops the player first.
		if(!isPlayingPartial) {
			clearSpans();
		}

		if(!isPlayingPartial)
		stopTextAudioAnimation();
			
		playOriginalAudio = checkPlayOriginalAudio();

		Uri myUri;

        // The user's recording is used when it is selected and exists, unless the caller forces
        // the original. The original is read through a content URI built from the package name,
        // the book path and the audio id.
        if(playOriginalAudio == false && !forceOriginalAudio) {
            myUri = Uri.fromFile(getRecordedAudioFile());
        }
        else {
            myUri = Uri.parse("content://" + authority + bookPath + "?id=" + audioId);
        }

		MediaPlayer mp = AudioPlayer.getSharedForegroundPlayer();

		if(mp != null)
		{
			try {

				// Tells the views on the current page to drop their queued highlights before this
				// one starts.
				Intent intent = new Intent("QBookNotification.action.AudioViewWillStartPlayinf");
				intent.putExtra("message", "This is my message!");
				LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

				// prepare runs synchronously with the listener already set. The completion
				// listener reports the end of the user's recording to the activity.
				// setCanStop(false) holds until a removal task or the partial seek sets it back.
				mp.reset();
				mp.setDataSource(getContext(), myUri);
				mp.setOnPreparedListener(onPreparedListener);
				mp.setLooping(false);
				mp.prepare();
				mp.setOnCompletionListener(new OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						if(!playOriginalAudio && currentContext != null && (currentContext instanceof QbookMainActivity))
							((QbookMainActivity) currentContext).recordedAudioFinishedPlaying();
					}
				});
				((QbookMainActivity) getContext()).setCanStop(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * True unless the preference "Narration.UseMyNarration" is true and the recording file exists.
	 */
	private boolean checkPlayOriginalAudio() {
		boolean usePreRecordOriginalAudio = !PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("Narration.UseMyNarration", false);

		if(usePreRecordOriginalAudio == false) {
			usePreRecordOriginalAudio = !getRecordedAudioFile().exists();
		}

		return usePreRecordOriginalAudio;
	}

	/**
	 * Builds <external storage>/Android/data/<package>/recording_<language>_<page>.mp4, where the
	 * language comes from the "Main.CurrentLanguage" preference and falls back to the configured
	 * default. For example, "en" on page 5 gives recording_en_5.mp4.
	 */
	private File getRecordedAudioFile() {
		File rootPath = Environment.getExternalStorageDirectory();
		String packageName = getContext().getPackageName();
		String path = rootPath.getAbsolutePath() + "/Android/data" + File.separatorChar + packageName;

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
		String language = prefs.getString("Main.CurrentLanguage", QBookApplication.getConfigManager().defaultLanguageName());

		File dir = new File(path);
		File file = new File(dir, "recording_" + language + "_" + getPageNumber() + ".mp4");

		String fileName =  "recording_" + language + "_" + getPageNumber() + ".mp4";
		Log.d("getRecordingAudioFile", "Audio-FileName-Playing: " + fileName);

		return file;
	}

	/**
	 * The player is read without a null check here, unlike in stopTextAudioAnimation.
	 */
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);

		MediaPlayer mp = AudioPlayer.getSharedForegroundPlayer();
		if(mp.isPlaying()) {
			mp.stop();
		}
	}

	public Spannable getSpannableText() {
		return spannableText;
	}

	public List<TextTiming> getTimings() {
		return this.textTimings;
	}

	/**
	 * Adds the delay before the playing colour appears and the timing that gives the span's range.
	 */
	private class PlayingHighlightStore extends HighlightStore {

		public int startDelay;
		public TextTiming textTiming;

		public PlayingHighlightStore(ForegroundColorSpan foregroundColorSpan, int duration, int startDelay, TextTiming textTiming) {
			super(foregroundColorSpan, duration);
			this.startDelay = startDelay;
			this.duration = duration;
			this.textTiming = textTiming;

		}

	}

	// class to store the foreground color span and durations.
	private class HighlightStore {

		/**
		 * Durations and delays are in milliseconds.
		 */
		public HighlightStore(ForegroundColorSpan foregroundColorSpan, int duration) {
			this.foregroundColorSpan = foregroundColorSpan;
			this.duration = duration;
		}

		public ForegroundColorSpan foregroundColorSpan;
		public int duration;
	}

	/**
	 * Only records the span for clearSpans; the caller attaches it to the text.
	 */
	public void AddSpan(CharacterStyle span)
	{
		this.spans.add(span);
	}

	public int getPageNumber() {
		return pageNumber;
	}

	/**
	 * Replaces both lists; runnables that startHighlights has already posted are not affected.
	 */
	public void cleanHighlights() {
		 highlightStores = new ArrayList<>();
		 playingHighlightStores = new ArrayList<>();
	}

	/**
	 * The stores are not cleared here, so calling this again reschedules the same spans until
	 * cleanHighlights runs.
	 */
	public void startHighlights() {

		// The handler uses the calling thread's looper, so this must be called on a thread that
		// has one.
		Handler handler = new Handler();

		for(HighlightStore highlightStore : highlightStores) {

			handler.postDelayed(removeTextTimingTask(highlightStore.foregroundColorSpan), highlightStore.duration);
		}

		for(final PlayingHighlightStore highlightStore : playingHighlightStores) {


			Runnable f = new Runnable() {
				@Override
				public void run() {
					AddSpan(highlightStore.foregroundColorSpan);
					spannableText.setSpan(highlightStore.foregroundColorSpan, highlightStore.textTiming.getLocation(), highlightStore.textTiming.getLocation() + highlightStore.textTiming.getLength(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					handler.postDelayed(removeTextTimingTask(highlightStore.foregroundColorSpan), highlightStore.duration);
				}
			};
			handlerHolders.add(new HandlerHolder(handler,f));
			handler.postDelayed(f, highlightStore.startDelay);
		}


	}

	/**
	 * Colours every timing that starts within [textTiming.start, endTiming.start] in the selected
	 * colour now, and stores delays relative to textTiming's start for startHighlights to replay.
	 */
	public void highlightIfNeeded(TextTiming textTiming, TextTiming endTiming) {

		List<TextTiming> textTimings = this.textTimings;
		Spannable spannable = getSpannableText();

		for(TextTiming timing : textTimings) {
			if(timing.getStart() >= textTiming.getStart() && timing.getStart() <= endTiming.getStart()) {

				ForegroundColorSpan fc = new ForegroundColorSpan(Color.parseColor(getColorforTextTiming(timing, textAttributesSelected)));
				ForegroundColorSpan fc2 = new ForegroundColorSpan(Color.parseColor(getColorforTextTiming(timing, textAttributesPlaying)));
				AddSpan(fc);

				spannable.setSpan(fc, timing.getLocation(), timing.getLocation() + timing.getLength(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				// The selected colour lasts until the word ends. For example, a range starting at
				// 1.0 s and a word at 2.4 s lasting 0.6 s give (2.4 - 1.0 + 0.6)*1000 = 2000 ms.
				highlightStores.add(new HighlightStore(fc, (int)Math.round((timing.getStart() - textTiming.getStart()  + timing.getDuration()) * 1000 )));
				// The playing colour starts at the word's own start. In the same example it starts
				// after 1400 ms and lasts 600 ms.
				playingHighlightStores.add(new PlayingHighlightStore(fc2, (int)Math.round(timing.getDuration() * 1000), (int)Math.round((timing.getStart() - textTiming.getStart()) * 1000), timing));
			}
		}

	}
	
	
}
