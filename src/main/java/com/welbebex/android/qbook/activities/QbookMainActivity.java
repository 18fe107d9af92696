/*
 * Shows a book's pages in a swiping pager, one PageFragment per page plus an optional closing
 * store page, and drives autoplay, arrow navigation, floating sign videos, user-uploaded images
 * and, for comics, tilt-driven parallax. Pages are built lazily by the inner
 * FragmentStatePagerAdapter, which caches them in pageFragmentsHt keyed by pager position; most
 * other methods look up the current page there. Local broadcasts tie the parts together: onCreate
 * registers a receiver for QBookNotification actions, and the class itself sends PageChanged,
 * AutoPlayTurnedOn/Off, ActivityWindowWillOpen and ParallaxMoving. pageNumber is 1-based while
 * pager positions are 0-based, so position == pageNumber - 1 is the recurring test for "the pager
 * rests on the current page". Autoplay schedules delayed page turns through the single
 * reservedPageTurningRun field, so turning autoplay off can cancel the pending turn.
 */
package com.welbebex.android.qbook.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.vending.expansion.downloader.Helpers;
import com.kiwadigital.android.qbook.R;
import com.kiwadigital.android.qbook.utils.imagepicker.ImagePicker;
import com.welbebex.android.qbook.Constants;
import com.welbebex.android.qbook.QBookApplication;
import com.welbebex.android.qbook.QBookNotifications;
import com.welbebex.android.qbook.content.Asset;
import com.welbebex.android.qbook.content.Book;
import com.welbebex.android.qbook.content.BookOptions;
import com.welbebex.android.qbook.content.Element;
import com.welbebex.android.qbook.content.FilterOptions;
import com.welbebex.android.qbook.content.Page;
import com.welbebex.android.qbook.content.TextTiming;
import com.welbebex.android.qbook.fragments.EndPageFragment;
import com.welbebex.android.qbook.popovers.PopoverView;
import com.welbebex.android.qbook.views.AudioPlayer;
import com.welbebex.android.qbook.views.AudioTextView;
import com.welbebex.android.qbook.views.HorizontalListView;
import com.welbebex.android.qbook.views.PageFragment;
import com.welbebex.android.qbook.views.PageThumbsAdapter;
import com.welbebex.android.qbook.views.QBookViewPager;
import com.welbebex.android.qbook.views.ResizeAnimation;
import com.welbebex.android.qbook.views.TextViewParameter;
import com.welbebex.android.qbook.views.TouchImageView;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements its own pager, thumbnail-click, popover, media-prepared, sensor and touch listeners,
 * so every callback works on this one instance's pageNumber and fragment cache. Subclasses supply
 * getTextGravity and getMarginIncreaseFactor.
 */
public abstract class QbookMainActivity extends BaseActivity implements Constants, ViewPager.OnPageChangeListener, AdapterView.OnItemClickListener, QBookNotifications, TextViewParameter, PopoverView.PopoverViewDelegate, MediaPlayer.OnPreparedListener, SensorEventListener, View.OnTouchListener
{
    /**
     * Static, so getLanguages reaches it through the class. Each onCreate replaces it with a
     * drawer built for the current book path.
     */
    public static Drawer drawer;

    protected Book toggleImageView;

    // Book related variables
    public static String currentLanguage = "";
    /**
     * Identifier of the image slot being replaced. onActivityResult saves the picked bitmap under
     * it, and its second '='-separated token becomes the file name.
     */
    public static String currentUploadIdentifier = "";
    /**
     * Set true by onActivityResult once the picked image is saved, false on any other result.
     * tryUploadRefresh polls it every 200 ms and loads the image when it turns true.
     */
    public static boolean shouldUploadRefresh = false;
    /**
     * startUploadRefresh begins polling only when this is above zero.
     */
    public static Integer currentUploadImageId = 0;

    /**
     * Taken from the application object in onCreate and loadPageWithNewLanguage. Indices into
     * book.getPages() are always pageNumber - 1.
     */
    public Book book;
    protected FilterOptions filterOptions;
    public BookOptions bookOptions;
    public ViewPager viewPager;

    private ImageButton leftArrow;
    private ImageButton rightArrow;

    /**
     * 1-based number of the shown page. onPageSelected keeps it at pager position + 1, and
     * navigateLeft/Right change it before moving the pager. With a store page it can reach
     * pages.size() + 1, where no Page exists.
     */
    protected int pageNumber = 1;

    private static final String TAG = "QbookMainActivity";

    private BroadcastReceiver broadcastReceiver;
    private BroadcastReceiver createdBroadcastReceiver;

    /**
     * Registered for the custom-event-name action. It only logs the message extra.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.d("receiver", "Got message: " + intent.getStringExtra("message"));
        }
    };

    /**
     * Start times of the sign video's segments, one per page, set by playNZVideo. The receivers
     * use them to map a reported video position back to a pager index.
     */
    private int[] currentStartTimes;

    private FragmentStatePagerAdapter fragmentAdapter;
    private HorizontalListView listView = null;
    private ViewGroup uiMenu = null;
    private int uiMenuVisibility = View.GONE;
    private ViewGroup pageThumbsMenu = null;
    private Button buttonPlay;
    private Button buttonLanguage;
    private Button buttonSignVideos;
    private Button buttonSettings;
    private FrameLayout frameLanguage;
    private Button stopButton;
    private int thumbMenuVisiblePos;
    private int thumbMenuGonePos;
    private int uiMenuVisiblePos;
    private int uiMenuGonePos;
    private boolean isAutoPlay = false;
    Animation fadeInAnimation;
    private int usableWidth;
    private int usableHeight;

    /**
     * Cache of live PageFragments keyed by 0-based pager position. getItem fills it and
     * destroyItem removes entries. The store page is never stored, so lookups for its position
     * return null.
     */
    protected Hashtable<Integer, PageFragment> pageFragmentsHt = new Hashtable<Integer, PageFragment>();

    // Used to stop video playback
    private VideoView floatVideoView;
    /**
     * The floating video element, its view and its collapse animation belong to the current page's
     * fragment. onPageScrolled and minimizeMaximizeFloatView reload them from that fragment
     * whenever the page changes.
     */
    private Element floatVideoElement;
    private Button minimizeButton;
    private ResizeAnimation floatViewMinimizeAnimation;
    /**
     * onRequestPermissionsResult reacts only to the start-recording code; the answer to the
     * startup request has no follow-up.
     */
    private final int REQUEST_RECORD_AUDIO_PERMISSION = 200;
    private final int REQUEST_RECORD_AUDIO_PERMISSION_START_RECORDING = 201;

    /**
     * Created during field initialisation on the main thread, so every runnable posted here (page
     * turns, upload polling, load retries, delayed canStop) runs on the UI thread.
     */
    private final Handler handler = new Handler();


    /**
     * A NavigationDrawer action bar toggle that handles the action bar when the drawer is opened or closed.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * At most one pending delayed page turn. Each runnable stored here clears the field when it
     * runs, and setAutoPlay(false) removes it from the handler before it can fire.
     */
    private Runnable reservedPageTurningRun;

    // some kind of a lock to prevent user from page scrolling and stopping audio
    private Boolean canStop = true;

    /**
     * Lists the names and descriptions of the language filters in their sort order.
     */
    static final String LANGUAGES_SQL = "SELECT  name, description " + " FROM filters where language_filter = 1 order by sort_order";
    /**
     * Finds language filters whose 'for_signlanguage' option is switched on; goToSignLanguage
     * takes the first name returned.
     */
    private static final String SIGNLANGUAGE_SQL = "select name from filters f, filter_options o where f.language_filter = 1 and " + "o.filter_id = f.id and o.key = 'for_signlanguage' and o.is_on = 1";
    final private static String STORETEXT = "storetext.txt";

    private double scaleFactorWidth = 0;
    private double scaleFactorHeight = 0;
    /**
     * Becomes true when a reading of one sensor arrives after the other sensor has stored a
     * nonzero value; onSensorChanged and doUpdate do nothing before that.
     */
    private boolean ready = false;

    /**
     * Page number and identifier of every page, with no language filter; getThumbSQLCursor runs
     * it.
     */
    private static final String PAGE_THUMBS_SQL = "SELECT  p.page_number, p.identifier" + " FROM pages p";


    /**
     * Thumbnail assets of all pages for the filter named by the single parameter, plus one extra
     * row with _id 500 and null content added by union all.
     */
    private static final String PAGE_THUMBS_SQL_ENDPAGE = "SELECT  p.page_number as _id, a.width, a.height, a.content" + " FROM pages p, page_thumbs pt, page_thumbs_filters ptf, filters f,assets a"
            + " WHERE f.name = ? " + " AND pt.id = ptf.page_thumb_id AND f.id=ptf.filter_id AND pt.asset_id = a.unique_id AND p.id = pt.page_id " + " union all" + " SELECT   500 as _id, 0 as width, 0 as height, null as content"
            + " order by p.page_number";


    /**
     * Content blob of the thumbnail asset for one page number. newFragmentForPageNumber decodes
     * the first row into a low-resolution bitmap.
     */
    private static final String PAGE_THUMB_IMAGE_SQL = "SELECT a.content " + " FROM page_thumbs pt, assets a, pages p" + " WHERE p.page_number = ? and pt.asset_id = a.unique_id and p.Id = pt.page_id";
    /**
     * Compass heading in degrees, kept in 0..360 by doUpdate.
     */
    private float mAzimuth;
    /**
     * Parsed in onCreate from the CustomSpacing string array. Each item reads 'key|value', so
     * '3|1.5' becomes 3 -> 1.5f.
     */
    private Map<Integer, Float> _customSpacingArray;

    public Book getBook()
    {
        return this.book;
    }

    public FilterOptions getFilterOptions()
    {
        return this.filterOptions;
    }

    public BookOptions getBookOptions()
    {
        return this.bookOptions;
    }

    protected QBookApplication mMyApp;

    /**
     * Applies the value at once; enabling through this overload is never delayed.
     */
    public void setCanStop(Boolean canStop)
    {
        this.setCanStop(canStop, false);
    }

    public int getPageNumber()
    {
        return this.pageNumber;
    }

    @Override
    public abstract int getTextGravity();

    @Override
    public abstract double getMarginIncreaseFactor();

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Clearing drops everything the superclass saved, including fragment state, so a recreated
        // activity builds its pager and fragments from scratch instead of restoring them.
        outState.clear();
    }

    public MediaController mediaController = null;

    /**
     * Called when the floating video view finishes preparing after playPartialVideo set its path.
     * Comics and sign-language books start playing at once; other books only seek to the start and
     * wait for startVideoPage or the expand button.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        floatVideoView.setVisibility(View.VISIBLE);
        mediaPlayer.setLooping(false);
        if (QBookApplication.getConfigManager().isComic() || QBookApplication.getConfigManager().isSignLanguageBook())
            mediaPlayer.start();
        else
            mediaPlayer.seekTo(0);

        // A collapsed floating view is expanded again, so a newly prepared video is never left
        // hidden, and the button shows the minimise image to match.
        if (floatViewMinimizeAnimation != null && floatViewMinimizeAnimation.getIsCollapsed())
        {
            floatViewMinimizeAnimation.expand();
            minimizeButton.setBackgroundResource(R.drawable.sign_language_minimise_button);

        }

    }

    /**
     * Disabling takes effect at once. Enabling with delayed true waits 500 ms on the handler, then
     * reapplies without delay. Example: setCanStop(true, true) after a scroll set it false keeps
     * stopping blocked for another 500 ms.
     */
    public void setCanStop(Boolean canStop, Boolean delayed)
    {
        if (canStop == false)
        {
            this.canStop = canStop;
        }
        else
        {
            if (delayed)
            {
                handler.postDelayed(new Runnable()
                {
                    public void run()
                    {
                        setCanStop(canStop, false);
                    }
                }, 500);
            }
            else
                this.canStop = canStop;
        }
    }

    public boolean getIsAutoPlay()
    {
        return this.isAutoPlay;
    }

    private boolean appIsInLandscapeMode()
    {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Builds the pager and drawer for the book the application holds, registers the broadcast
     * receivers and, for comics, the sensors. The order matters: book must be read before the
     * drawer, options and adapter, which all use its path.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Ask for the record audio permission at startup
        if (ContextCompat.checkSelfPermission(QbookMainActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(QbookMainActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO_PERMISSION);


        // Starts with an empty cache, so getItem builds every page fragment afresh.
        pageFragmentsHt = new Hashtable<Integer, PageFragment>();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Registers this as the application's current activity; onPause clears it and onResume
        // sets it again.
        QBookApplication.setCurrentActivity(this);
        // The saved language falls back to the config's default the first time the book opens.
        currentLanguage = prefs.getString("Main.CurrentLanguage", QBookApplication.getConfigManager().defaultLanguageName());
        Log.d("Gravity:", "Current Language is:" + currentLanguage);

        // requestWindowFeature has to run before setContentView, otherwise the platform throws
        // because content was already added.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_in);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Full display size in pixels; doUpdate also uses it to tell portrait (width <= height)
        // from landscape.
        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        usableWidth = displaymetrics.widthPixels;
        usableHeight = displaymetrics.heightPixels;

        // Landscape and portrait use separate layouts, and both must contain every id looked up
        // below.
        if (appIsInLandscapeMode())
        {
            this.scaleFactorWidth = usableWidth / 1024;
            this.scaleFactorHeight = usableHeight / 768;
            setContentView(R.layout.activity_main);
        }
        else
        {
            Log.d("Gravity:", "In Portrait mode");
            this.scaleFactorWidth = usableWidth / 768;
            this.scaleFactorHeight = usableHeight / 1024;
            setContentView(R.layout.activity_main_portrait);
        }

        this.viewPager = (ViewPager) findViewById(R.id.pager);

        this.leftArrow = (ImageButton) findViewById(R.id.arrowLeft);
        this.rightArrow = (ImageButton) findViewById(R.id.arrowRight);
        leftArrow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                navigateLeft();
            }
        });

        rightArrow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                navigateRight();
            }
        });

        QBookApplication app = (QBookApplication) getApplication();

        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(1000);

        Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setStartOffset(1000);
        fadeOut.setDuration(1000);

        AnimationSet animation = new AnimationSet(false);
        animation.addAnimation(fadeIn);
        animation.addAnimation(fadeOut);
        animation.setRepeatCount(Animation.INFINITE);

        // The arrows blink with this fade resource; hideNavigationArrows and showRightArrow start
        // it on whichever arrow is shown.
        fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade);

        book = app.book;

        // The drawer holds the page thumbnail list that onPageSelected keeps in step with the
        // pager.
        drawer = new Drawer(this, book.getBookPath());
        Log.d("Gravity:", "MainActivity oncreate()   Thumbnails count:**: " + drawer.getThumbNailListView().getCount());

        // Tapping a thumbnail calls onItemClick, which moves the pager to that index.
        drawer.getThumbNailListView().setOnItemClickListener(this);
        DrawerLayout mdrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mainRoot = findViewById(R.id.mainRoot);
        final LinearLayout leftDrawer = (LinearLayout) findViewById(R.id.left_drawer);

        final ImageView leftHamburger = (ImageView) findViewById(R.id.Drawer_Hamburger);
        // Drawer transition done with toggle
        mDrawerToggle = new ActionBarDrawerToggle(this, mdrawerLayout, R.drawable.hamburger, R.string.toggletest, R.string.toggletest) {

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset)
            {
                // Slides the main content right as the drawer opens, by the drawer width minus the
                // hamburger icon and a 10 dp gap, scaled by slideOffset. Example: a 300 px drawer,
                // a 40 px icon and 10 dp = 20 px at density 2 give 240 px fully open and 120 px
                // half open.
                float moveFactor = (leftDrawer.getWidth() - leftHamburger.getWidth() - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics())) * slideOffset;
                mainRoot.setTranslationX(moveFactor);
            }
        };

        drawer.getDrawerLayout().setDrawerListener(mDrawerToggle);

        showTutorial(); // if the tutorial is not yet shown

        // Filter options depend on the current language, so loadPageWithNewLanguage loads them
        // again after a change.
        filterOptions = FilterOptions.getFilterOptions(currentLanguage, book.getBookPath());
        bookOptions = BookOptions.getBookOptions(book.getBookPath());


        // A limit of one keeps only the neighbouring pages alive; pages further away go through
        // destroyItem, which unloads their elements.
        this.fragmentAdapter = new PageFragmentStatePagerAdapter(getSupportFragmentManager());
        this.viewPager.setAdapter(this.fragmentAdapter);
        this.viewPager.setOnPageChangeListener(this);
        this.viewPager.setOffscreenPageLimit(1);

        Boolean isComic = QBookApplication.getConfigManager().isComic();


        // Comics turn off the pager's scrolling; their pages change through the arrows and code.
        if (isComic)
            ((QBookViewPager) viewPager).setIsScrollEnabled(false);

        // A relaunch with IsRefresh true reopens the page given by RefreshPageNumber (1-based,
        // default 1), converted to the pager's 0-based index.
        Intent refreshIntent = this.getIntent();
        Boolean isRefresh = refreshIntent.getBooleanExtra("IsRefresh", false);

        // Determine currently viewed page
        int currentPageNumber = refreshIntent.getIntExtra("RefreshPageNumber", 1);

        if (isRefresh)
        {
            Log.d("ItemChange", "1");
            this.viewPager.setCurrentItem(currentPageNumber - 1);
        }
        hideNavigationArrows();

        // Register receiver
        broadcastReceiver = new BroadcastReceiver()
        {
            // Handles every QBookNotification action registered below. PageChanged only reloads
            // uploaded images; the video actions move the pager; the autoplay actions schedule the
            // next turn.
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                Log.d("Gravity:", "**** Book pages: " + book.getPages().size());

                // Each newly selected page may show image slots registered through setImageView,
                // so all of them are reloaded from storage.
                if (action == "QBookNotification.action.PageChanged")
                {
                    loadUploadedImages();
                }
                else
                {
                    // page stays null when pageNumber is past the last book page, as on the store
                    // page.
                    Page page = null;
                    if (pageNumber <= book.getPages().size())
                        page = QbookMainActivity.this.book.getPages().get(pageNumber - 1);

                    // Passes when autoplay is off, on the store page or a video page, or for the
                    // actions autoplay itself acts on; any other action is dropped while autoplay
                    // runs.
                    if (page == null || !isAutoPlay || "QBookNotification.action.TextBlockFinishedPlaying" == action || action == "QBookNotification.action.VideoPlayerCompleted" || page.isVideoPage() || action == "QBookNotification.action.AutoPlayTurnedOn")
                    {

                        if ("QBookNotification.action.VideoPlayerStopped" == action || "QBookNotification.action.VideoPlayerCompleted" == action)
                        {

                            // On a book page the video ends by moving to the next page: pager
                            // index pageNumber is the 0-based index of page pageNumber + 1.
                            if (page != null)
                            {
                                Log.d("ItemChange", "2");
                                viewPager.setCurrentItem(pageNumber);
                            }
                            else if (QbookMainActivity.this.currentStartTimes != null)
                            {

                                // Completion moves to the index of the last segment.
                                if ("QBookNotification.action.VideoPlayerCompleted" == action)
                                {
                                    Log.d("ItemChange", "3");
                                    viewPager.setCurrentItem(currentStartTimes.length - 1);
                                }
                                else
                                {
                                    // Picks the last segment whose start time is not above the
                                    // video position. Example: start times {0, 10, 20} and
                                    // position 15: at i = 2, 20 > 15, so the target is 1. Position
                                    // 25 passes every start and the last-index check gives 2.
                                    int targetPage = 1;
                                    // Get the position of PageViewer
                                    int currentPosition = intent.getIntExtra("VideoPlayer.Position", 0);

                                    for (int i = 0; i <= currentStartTimes.length - 1; i++)
                                    {
                                        int startTime = currentStartTimes[i];
                                        if (startTime > currentPosition)
                                        {
                                            targetPage = i - 1;
                                            break;
                                        }
                                        else if (i == currentStartTimes.length - 1 && currentPosition > startTime)
                                            targetPage = currentStartTimes.length - 1;
                                    }

                                    // Posted 100 ms later and kept in reservedPageTurningRun, so
                                    // setAutoPlay(false) can cancel it before it runs.
                                    final int finalPageToMove = targetPage;
                                    reservedPageTurningRun = new Runnable()
                                    {
                                        public void run()
                                        {
                                            Log.d("ItemChange", "4");
                                            viewPager.setCurrentItem(finalPageToMove);
                                            reservedPageTurningRun = null;
                                        }
                                    };
                                    handler.postDelayed(reservedPageTurningRun, 100);

                                    Log.d(TAG, "Move PageViewer to position: " + currentPosition);
                                }
                            }
                        }
                        else
                        {
                            PageFragment fragment = pageFragmentsHt.get(viewPager.getCurrentItem());
                            // With autoplay on, a finished text block, or autoplay starting on a
                            // page with no audio views, schedules a turn to the next page.
                            if (QbookMainActivity.this.isAutoPlay && ("QBookNotification.action.TextBlockFinishedPlaying" == action || (action == "QBookNotification.action.AutoPlayTurnedOn" && fragment.getAudioViews().size() == 0)))
                            {
                                // Only one turn may be pending, so an earlier one is cancelled
                                // before the new one is stored.
                                if (reservedPageTurningRun != null)
                                {
                                    handler.removeCallbacks(reservedPageTurningRun);
                                    reservedPageTurningRun = null;
                                }

                                // recordedAudioFinishedPlaying schedules the same kind of turn
                                // after 200 ms.
                                reservedPageTurningRun = getPageTurnRunnable();

                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(QbookMainActivity.this);
                                Boolean useMyNarration = prefs.getBoolean("Narration.UseMyNarration", false);

                                // Turn the page unless the user's own recording plays on this page
                                if (!useMyNarration || !getRecordedAudioFile().exists())
                                    handler.postDelayed(reservedPageTurningRun, 1000);
                            }
                            else if ("QBookNotification.action.MainActivityGoHome" == action)
                            {
                                goHome();
                            }
                            else if ("QBookNotification.action.ActivityWindowWillOpen" == action)
                            {

                            }
                            else if ("QBookNotification.action.UserTappedOnScreen" == action)
                            {

                                if (QbookMainActivity.this.isAutoPlay)
                                {
                                }
                            }
                        }

                    }
                }

            }

        };

        // Kept separately because loadPageWithNewLanguage replaces broadcastReceiver; onDestroy
        // unregisters both references.
        createdBroadcastReceiver = broadcastReceiver;
        // One filter per action. PageChanged and AutoPlayTurnedOn reach only this receiver, not
        // the one loadPageWithNewLanguage adds.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(QbookMainActivity.this);
        broadcastManager.registerReceiver(QbookMainActivity.this.broadcastReceiver, new IntentFilter("QBookNotification.action.AutoPlayTurnedOn"));
        broadcastManager.registerReceiver(QbookMainActivity.this.broadcastReceiver, new IntentFilter("QBookNotification.action.TextBlockFinishedPlaying"));
        broadcastManager.registerReceiver(QbookMainActivity.this.broadcastReceiver, new IntentFilter("QBookNotification.action.MainActivityGoHome"));
        broadcastManager.registerReceiver(QbookMainActivity.this.broadcastReceiver, new IntentFilter("QBookNotification.action.ActivityWindowWillOpen"));
        broadcastManager.registerReceiver(QbookMainActivity.this.broadcastReceiver, new IntentFilter("QBookNotification.action.UserTappedOnScreen"));
        broadcastManager.registerReceiver(QbookMainActivity.this.broadcastReceiver, new IntentFilter("QBookNotification.action.VideoPlayerStopped"));
        broadcastManager.registerReceiver(QbookMainActivity.this.broadcastReceiver, new IntentFilter("QBookNotification.action.PageChanged"));
        broadcastManager.registerReceiver(QbookMainActivity.this.broadcastReceiver, new IntentFilter("QBookNotification.action.VideoPlayerCompleted"));


        if (isComic)
        { // its a comic book
            // get sensor manager on starting
            senSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            // accelerometer sensor
            senAccelerometer = senSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            // Only the accelerometer is registered here; the compass and orientation sensors are
            // just looked up, and onResume registers all three at game rate.
            senSensorManager.registerListener(this, senAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            // compass flat sensor
            compass = senSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            orient = senSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        }


        // Same receiver as the field above; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("custom-event-name"));


        // Custom Spacing
        String[] customSpacing = this.getResources().getStringArray(R.array.CustomSpacing);

        _customSpacingArray = new HashMap<Integer, Float>();

        // The pipe is escaped because split takes a regular expression. A malformed entry ends
        // parsing there, keeping the entries read before it.
        try {
            for (String csa : customSpacing) {
                String[] blocks = csa.split("\\|");
                _customSpacingArray.put(Integer.parseInt(blocks[0]), Float.parseFloat(blocks[1]));
            }
        }
        catch (Exception ex) {

        }
    }

    //region Image picker



    public void initiatePhotoSelection(Integer unique_id) {
        // Callers must set currentUploadIdentifier first, because onActivityResult saves the
        // chosen image under that identifier.
        ImagePicker.pickImage(QbookMainActivity.this, "Select your image:", unique_id, false);
    }

    /**
     * Maps each image slot identifier to its view; loadUploadedImages refreshes every entry and
     * tryUploadRefresh the current one.
     */
    public Hashtable<String, ImageView> imageViews = new Hashtable<String, ImageView>();
    /**
     * Registering an identifier again replaces its earlier view.
     */
    public void setImageView(String identifier, ImageView imageView) {
        imageViews.remove(identifier);
        imageViews.put(identifier, imageView);
    }

    /**
     * Resets the flag so an earlier pick is not shown again, then polls only for a positive
     * currentUploadImageId.
     */
    public void startUploadRefresh() {
        shouldUploadRefresh = false;
        if ((currentUploadImageId) > 0)
            scheduleUploadRefresh();
    }

    public void scheduleUploadRefresh() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                QbookMainActivity.this.tryUploadRefresh();
            }
        }, 200);
    }

    /**
     * Loads the image for currentUploadIdentifier once onActivityResult has set the flag;
     * otherwise checks again 200 ms later.
     */
    public void tryUploadRefresh() {
        if (QbookMainActivity.shouldUploadRefresh)
            this.loadImageFromStorage(QbookMainActivity.currentUploadIdentifier);
        else
            scheduleUploadRefresh();
    }

    private void loadUploadedImages() {


        Set<String> keys = imageViews.keySet();
        for (String key : keys) {
            loadImageFromStorage(key);
        }
    }


    /**
     * Writes the bitmap to the app's private imageDir as '<second token>.jpg', the tokens coming
     * from splitting the identifier on '='. Example: 'slot=42' is stored as imageDir/42.jpg.
     * Returns the directory path, not the file path. An identifier without '=' throws before any
     * file is opened.
     */
    private String saveToInternalStorage(Bitmap bitmapImage, String identifier){
        ContextWrapper cw = new ContextWrapper(getApplicationContext());

        // path to /data/data/yourapp/app_data/imageDir
        String[] tokens = identifier.split("=");
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File mypath=new File(directory, tokens[1] + ".jpg");

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mypath);
            // Use the compress method on the BitMap object to write image to the OutputStream
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return directory.getAbsolutePath();
    }

    /**
     * Finds the file with the same name rule as saveToInternalStorage. Nothing happens if the file
     * is missing or no view is registered for the identifier.
     */
    public void loadImageFromStorage(String identifier)
    {
        String[] tokens = identifier.split("=");
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        try {

            final File imgFile = new File(directory, tokens[1] + ".jpg");
            final ImageView imageView = imageViews.get(identifier);

            if(!imgFile.exists()) return;

            // Posted to the handler so Picasso's into() is called on the main thread even when
            // this method is reached from another one.
            if (imageView != null)
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {

                        // Memory and network caching are skipped, so a replaced file with the same
                        // name is read from disk again.
                        Picasso.get().load(imgFile)
                                .memoryPolicy(MemoryPolicy.NO_CACHE )
                                .networkPolicy(NetworkPolicy.NO_CACHE)
                                .noFade().into(imageView);

                    }
                });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Any OK result is taken as an image pick: the bitmap is stored under currentUploadIdentifier
     * and the flag lets tryUploadRefresh show it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode == Activity.RESULT_OK) {
            Bitmap bitmap  = ImagePicker.getImageFromResult(this, requestCode, resultCode, data);
            saveToInternalStorage(bitmap, QbookMainActivity.currentUploadIdentifier);
            QbookMainActivity.shouldUploadRefresh = true;

        }else
        {
            QbookMainActivity.shouldUploadRefresh = false;
        }
    }

    //endregion

    public void loadPageWithNewLanguage(int currentPageNumber)
    {

        // Rebuilds the pager for the language now in currentLanguage: reloads book and filter
        // options, installs a new adapter and moves to currentPageNumber (1-based).
        QBookApplication app = (QBookApplication) this.getApplication();

        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(1000);

        Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setStartOffset(1000);
        fadeOut.setDuration(1000);

        AnimationSet animation = new AnimationSet(false);
        animation.addAnimation(fadeIn);
        animation.addAnimation(fadeOut);
        animation.setRepeatCount(Animation.INFINITE);

        fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade);

        this.book = app.book;

        this.filterOptions = FilterOptions.getFilterOptions(currentLanguage, book.getBookPath());
        this.bookOptions = BookOptions.getBookOptions(book.getBookPath());


        // A new adapter makes the pager ask getItem for its pages again.
        this.fragmentAdapter = new PageFragmentStatePagerAdapter(getSupportFragmentManager());
        this.viewPager.setAdapter(this.fragmentAdapter);
        // ViewPager raises a limit below 1 to 1, so this keeps the same window as onCreate.
        this.viewPager.setOffscreenPageLimit(0);
        this.viewPager.setOnPageChangeListener(this);





        Boolean isComic = QBookApplication.getConfigManager().isComic();


        if (isComic)
            ((QBookViewPager) viewPager).setIsScrollEnabled(false);

        Boolean isRefresh = true;

        if (isRefresh)
        {
            Log.d("ItemChange", "1");
            this.viewPager.setCurrentItem(currentPageNumber - 1);
        }
        hideNavigationArrows();

        // Register receiver. It replaces the one of an earlier language change; the one of
        // onCreate, which also handles the actions this one leaves out, stays until onDestroy.
        if (broadcastReceiver != createdBroadcastReceiver)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        broadcastReceiver = new BroadcastReceiver()
        {
            // Same handling as the onCreate receiver, with two differences: AutoPlayTurnedOn and
            // PageChanged never reach it, and a finished text block alone schedules a turn.
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                Page page = null;
                if (pageNumber <= book.getPages().size()) page = QbookMainActivity.this.book.getPages().get(pageNumber - 1);

                if (page == null || !isAutoPlay || "QBookNotification.action.TextBlockFinishedPlaying" == action || action == "QBookNotification.action.VideoPlayerCompleted" || page.isVideoPage())
                {

                    if ("QBookNotification.action.VideoPlayerStopped" == action || "QBookNotification.action.VideoPlayerCompleted" == action)
                    {

                        // Here only a video page advances on video stop or completion; other pages
                        // fall through to the start-time mapping.
                        if (page != null && page.isVideoPage())
                        {
                            Log.d("ItemChange", "2");
                            viewPager.setCurrentItem(pageNumber);
                        }
                        else if (QbookMainActivity.this.currentStartTimes != null)
                        {

                            if ("QBookNotification.action.VideoPlayerCompleted" == action)
                            {
                                Log.d("ItemChange", "3");
                                viewPager.setCurrentItem(currentStartTimes.length - 1);
                            }
                            else
                            {
                                int targetPage = 1;
                                // Get the position of PageViewer
                                int currentPosition = intent.getIntExtra("VideoPlayer.Position", 0);

                                // Same mapping as in onCreate's receiver: the last segment whose
                                // start time is not above the position.
                                for (int i = 0; i <= currentStartTimes.length - 1; i++)
                                {
                                    int startTime = currentStartTimes[i];
                                    if (startTime > currentPosition)
                                    {
                                        targetPage = i - 1;
                                        break;
                                    }
                                    else if (i == currentStartTimes.length - 1 && currentPosition > startTime)
                                        targetPage = currentStartTimes.length - 1;
                                }

                                final int finalPageToMove = targetPage;
                                reservedPageTurningRun = new Runnable()
                                {
                                    public void run()
                                    {
                                        Log.d("ItemChange", "4");
                                        viewPager.setCurrentItem(finalPageToMove);
                                        reservedPageTurningRun = null;
                                    }
                                };
                                handler.postDelayed(reservedPageTurningRun, 100);

                                Log.d(TAG, "Move PageViewer to position: " + currentPosition);
                            }
                        }
                    }
                    else
                    {
                        if (QbookMainActivity.this.isAutoPlay && "QBookNotification.action.TextBlockFinishedPlaying" == action)
                        {
                            if (reservedPageTurningRun != null)
                            {
                                handler.removeCallbacks(reservedPageTurningRun);
                                reservedPageTurningRun = null;
                            }

                            reservedPageTurningRun = getPageTurnRunnable();

                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(QbookMainActivity.this);
                            Boolean useMyNarration = prefs.getBoolean("Narration.UseMyNarration", false);

                            // Turn the page unless the user's own recording plays on this page
                            if (!useMyNarration || !getRecordedAudioFile().exists()) handler.postDelayed(reservedPageTurningRun, 1000);
                        }
                        else if ("QBookNotification.action.MainActivityGoHome" == action)
                        {
                            goHome();
                        }
                        else if ("QBookNotification.action.ActivityWindowWillOpen" == action)
                        {

                        }
                        else if ("QBookNotification.action.UserTappedOnScreen" == action)
                        {

                            if (QbookMainActivity.this.isAutoPlay)
                            {
                            }
                        }
                    }

                }
            }

        };

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(QbookMainActivity.this);
        broadcastManager.registerReceiver(QbookMainActivity.this.broadcastReceiver, new IntentFilter("QBookNotification.action.TextBlockFinishedPlaying"));
        broadcastManager.registerReceiver(QbookMainActivity.this.broadcastReceiver, new IntentFilter("QBookNotification.action.MainActivityGoHome"));
        broadcastManager.registerReceiver(QbookMainActivity.this.broadcastReceiver, new IntentFilter("QBookNotification.action.ActivityWindowWillOpen"));
        broadcastManager.registerReceiver(QbookMainActivity.this.broadcastReceiver, new IntentFilter("QBookNotification.action.UserTappedOnScreen"));
        broadcastManager.registerReceiver(QbookMainActivity.this.broadcastReceiver, new IntentFilter("QBookNotification.action.VideoPlayerStopped"));
        broadcastManager.registerReceiver(QbookMainActivity.this.broadcastReceiver, new IntentFilter("QBookNotification.action.VideoPlayerCompleted"));


        if (isComic)
        { // its a comic book
            // get sensor manager on starting
            senSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            // accelerometer sensor
            senAccelerometer = senSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            senSensorManager.registerListener(this, senAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            // compass flat sensor
            compass = senSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            orient = senSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        }


        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("custom-event-name"));
    }

    /**
     * Turns to the next page 200 ms after the user's own recording finishes.
     */
    public void recordedAudioFinishedPlaying()
    {
        this.reservedPageTurningRun = getPageTurnRunnable();
        handler.postDelayed(reservedPageTurningRun, 200);
    }

    /**
     * On the last book page it ends autoplay instead of turning; otherwise it moves the pager to
     * index pageNumber, the next page. Example: page 4 of 10 goes to index 4, page 5; page 10 of
     * 10 turns autoplay off.
     */
    private Runnable getPageTurnRunnable()
    {
        return new Runnable()
        {
            public void run()
            {
                if (pageNumber == book.getPages().size())
                {
                    setAutoPlay(false);
                }
                else
                {
                    Log.d("ItemChange", "5");
                    viewPager.setCurrentItem(pageNumber);
                }
                reservedPageTurningRun = null;
            }
        };
    }


    public Drawer getDrawer()
    {
        return drawer;
    }

    /**
     * Back finishes the activity only while drawer.isMenuOrSubMenuOpen() is false.
     */
    @Override
    public void onBackPressed()
    {
        if (!drawer.isMenuOrSubMenuOpen()) super.onBackPressed();
    }

    /**
     * Changes pageNumber first, then moves the pager to its 0-based index; page 1 is the lower
     * bound.
     */
    public void navigateLeft()
    {

        if (this.mediaController != null) mediaController.hide();


        if (this.pageNumber > 1)
        {
            Log.d("ItemChange", "6");
            this.pageNumber = this.pageNumber - 1;
            this.viewPager.setCurrentItem(this.pageNumber - 1);

            hideNavigationArrows();

        }
    }

    /**
     * The upper bound counts the store page when the config has one. Example: 12 pages with a
     * store page allow moving up to page 13.
     */
    public void navigateRight()
    {

        if (this.mediaController != null) mediaController.hide();

        int maxPageNumber = book.getPages().size();

        if (QBookApplication.getConfigManager().hasPlayStorePage()) maxPageNumber = maxPageNumber + 1;

        if (this.pageNumber < maxPageNumber)
        {
            Log.d("ItemChange", "7");
            this.pageNumber = this.pageNumber + 1;
            this.viewPager.setCurrentItem(this.pageNumber - 1);

            hideNavigationArrows();

        }
    }

    /**
     * Hide the right arrow and show the left one unless the current page is the first
     */
    public void hideNavigationArrows()
    {
        // Books other than comics never show either arrow.
        if (!QBookApplication.getConfigManager().isComic())
        {
            this.rightArrow.setVisibility(View.INVISIBLE);
            this.leftArrow.setVisibility(View.INVISIBLE);

            return;
        }

        rightArrow.clearAnimation();
        rightArrow.setVisibility(View.INVISIBLE);

        if (this.pageNumber > 1)
        {
            leftArrow.startAnimation(fadeInAnimation);
            leftArrow.setVisibility(View.VISIBLE);
        }
        else
        {
            leftArrow.clearAnimation();
            leftArrow.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows each arrow that has a page to go to: left past page 1, right below the last page,
     * counting the store page. Books other than comics hide both.
     */
    public void showRightArrow()
    {
        if (!QBookApplication.getConfigManager().isComic())
        {
            this.rightArrow.setVisibility(View.INVISIBLE);
            this.leftArrow.setVisibility(View.INVISIBLE);

            return;
        }

        if (this.pageNumber > 1)
        {
            leftArrow.startAnimation(fadeInAnimation);
            leftArrow.setVisibility(View.VISIBLE);
        }
        else
        {
            leftArrow.clearAnimation();
            leftArrow.setVisibility(View.INVISIBLE);
        }

        int maxPageNumber = book.getPages().size();

        if (QBookApplication.getConfigManager().hasPlayStorePage()) maxPageNumber = maxPageNumber + 1;

        if (this.pageNumber < maxPageNumber)
        {
            rightArrow.startAnimation(fadeInAnimation);
            rightArrow.setVisibility(View.VISIBLE);
        }
        else
        {
            rightArrow.clearAnimation();
            rightArrow.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * return maximum end timing of text in a page
     * 
     * @return duration of page (in milliseconds)
     */


    public int getCurrentPageDuration()
    {

        // Takes the end of the timing with the latest start across all elements, not the largest
        // end. Example: timings (start 1.0, duration 5.0) and (2.0, 0.5) give 2.5, returned as
        // 2500. Starts at or below 0 are never picked, so a page with only a timing at 0 returns
        // 0.
        Page page = QbookMainActivity.this.book.getPages().get(this.pageNumber - 1);
        double lastEnd = 0;

        if (page != null && page.getElements() == null)
        {
            return (int) lastEnd;
        }


        if (page != null)
        {
            double max = 0;
            double longestTimingEnd = 0;
            List<Element> elements = page.getElements();

            for (Element element : elements)
            {
                List<TextTiming> timings = element.getTextTimings();

                if (timings != null)
                {

                    for (TextTiming textTiming : timings)
                    {

                        if (textTiming.getStart() > max)
                        {
                            max = textTiming.getStart();
                            longestTimingEnd = textTiming.getStart() + textTiming.getDuration();

                        }

                    }
                }

            }

            lastEnd = longestTimingEnd;

        }


        // Rounded after multiplying by 1000.
        return (int) Math.round(lastEnd * 1000);
    }

    /**
     * Ignores null, so a page without a floating video keeps the previous view. The activity
     * becomes its prepared listener, which calls onPrepared.
     */
    public void setFloatVideoView(VideoView floatVideoView)
    {
        if (floatVideoView != null)
        {
            this.floatVideoView = floatVideoView;
            this.floatVideoView.setOnPreparedListener(this);
        }
    }

    public void setFloatVideoElement(Element element)
    {
        this.floatVideoElement = element;
    }

    public void setFloatViewMinimizeAnimation(ResizeAnimation viewMinimizeAnimation)
    {
        this.floatViewMinimizeAnimation = viewMinimizeAnimation;
    }

    /**
     * Refreshes the floating element, animation and view from the current page fragment, then
     * toggles: a collapsed view expands and plays, an expanded one collapses and pauses. The
     * button switches between the minimise and maximise images to show the next action.
     */
    public void minimizeMaximizeFloatView(Button minimizeButton)
    {
        PageFragment pageFragment = pageFragmentsHt.get(viewPager.getCurrentItem());

        if (pageFragment != null)
        {
            this.floatVideoElement = pageFragment.getFloatElement();
            this.floatViewMinimizeAnimation = pageFragment.getFloatViewMinimizeAnimation();
            this.floatVideoView = pageFragment.getFloatVideoView();
        }

        this.minimizeButton = minimizeButton;

        if (floatViewMinimizeAnimation.getIsCollapsed())
        { // show video or player

            floatViewMinimizeAnimation.expand();
            minimizeButton.setBackgroundResource(R.drawable.sign_language_minimise_button);

            if (this.floatVideoView != null) floatVideoView.start();

        }
        else
        { // hide video or player

            floatViewMinimizeAnimation.collapse();
            minimizeButton.setBackgroundResource(R.drawable.sign_language_maximise_button);

            if (this.floatVideoView != null) floatVideoView.pause();
        }
    }

    public Element getFloatVideoElement()
    {
        return floatVideoElement;
    }

    /**
     * Only the start-recording request is handled; a grant calls startRecording again, which now
     * passes its permission check.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RECORD_AUDIO_PERMISSION_START_RECORDING:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRecording();
                }
                 else {
                    Toast.makeText(this, "You need to give permission in order to record your own audio!", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Without the permission it only asks, and onRequestPermissionsResult opens recording once it
     * is granted. With it, all grouped items of the page are shown and RecordActivity gets the
     * 1-based page number.
     */
    public void startRecording()
    {
        if (ContextCompat.checkSelfPermission(QbookMainActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(QbookMainActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO_PERMISSION_START_RECORDING);
        else {
            this.showAllGroupItems();
            Intent mainIntent = new Intent(this, RecordActivity.class);
            mainIntent.putExtra("QBookNotification.param.PageNumber", pageNumber);
            this.startActivity(mainIntent);
        }
    }

    /**
     * Points the floating view at the named file in the folder the downloader library's Helpers
     * returns; onPrepared then decides whether playback starts.
     */
    public void playPartialVideo(String videoName)
    {
        String destPath = Helpers.getSaveFilePath(this) + "/" + videoName;

        if (this.floatVideoView != null) floatVideoView.setVideoPath(destPath);

    }

    public void playButtonPressed()
    {
        this.startStopAutoPlay();
    }

    /**
     * Ignored while canStop is false, as during a page scroll; otherwise stops the shared
     * foreground player and ends autoplay.
     */
    public void stopButtonPressed()
    {
        if (canStop)
        {
            AudioPlayer.getSharedForegroundPlayer().stop();
            this.setAutoPlay(false);

        }
    }

    /**
     * Clears the selected state of the menu buttons that may have opened the popover.
     */
    @Override
    public void popoverViewWillDismiss(PopoverView view)
    {
        if (buttonSettings != null) buttonSettings.setSelected(false);
        if (buttonSignVideos != null) buttonSignVideos.setSelected(false);

        if (buttonLanguage != null) buttonLanguage.setSelected(false);
    }

    /**
     * commit writes synchronously, so the value read back into currentLanguage is the one just
     * saved. Books using chapters instead of languages reload from pageNumber 0, which
     * loadPageWithNewLanguage turns into index -1; ViewPager clamps that to the first page.
     */
    public void changeLanguage(String language)
    {

        Log.d("Morgan", "New Lang:   " + language);
        SharedPreferences storage = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = storage.edit();
        editor.putString("Main.CurrentLanguage", language);
        editor.commit();
        String isLang = storage.getString("Main.CurrentLanguage", QBookApplication.getConfigManager().defaultLanguageName());
        Log.d("Morgan", "Language saved:   " + isLang);
        currentLanguage = isLang;

        Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        mStartActivity.putExtra("IsRefresh", true);

        if (QBookApplication.getConfigManager().useChapterInsteadOfLanguage()) this.pageNumber = 0;

        this.loadPageWithNewLanguage(pageNumber);
    }

    /**
     * In sign-language mode only an asset tagged 'main_video' qualifies; otherwise the first asset
     * is taken. The path is set on the UI thread because the video view may only be touched there.
     */
    public void playMainVideo()
    {
        if (this.floatVideoElement != null)
        {
            List<Asset> videoAssets = floatVideoElement.getAssets();
            for (Asset asset : videoAssets)
            {
                if ((asset.getAdditionalInfo() != null && asset.getAdditionalInfo().equals("main_video") && filterOptions.getIsSignLanguageMode() == true) || filterOptions.getIsSignLanguageMode() == false)
                {
                    final String videoName = asset.getFilename();

                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            playPartialVideo(videoName);
                        }
                    });
                    break;
                }
            }
        }
    }

    /**
     * Either asset may be null: no image leaves the view invisible, no sound plays nothing. The
     * sound is read through a content URI built from the package name, book path and asset id.
     */
    public void showFullScreenImage(Asset asset, Asset soundAsset)
    {
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fullscreen_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        TouchImageView imageView = (TouchImageView) dialog.findViewById(R.id.imgDisplay);
        imageView.setVisibility(View.INVISIBLE);

        ImageView closeButton = (ImageView) dialog.findViewById(R.id.btnClose);

        if (asset != null)
        {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageBitmap(asset.getBitmap());

        }

        final MediaPlayer player = AudioPlayer.getSharedForegroundPlayer();


        if (soundAsset != null)
        {
            Uri contentUri = Uri.parse("content://" + getPackageName() + book.getBookPath() + "?id=" + soundAsset.getId());
            if (player != null)
            {
                try
                {
                    // setDataSource works only on a player in the idle state: reset returns the
                    // shared player to it, whatever played on it before.
                    player.reset();
                    player.setDataSource(this, contentUri);
                    player.setLooping(false);
                    player.prepare();
                    player.setVolume(100f, 100f);
                    player.seekTo(0);
                    player.start();
                } catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }


        // Closing stops and resets the shared player so the next user of it finds it idle.
        if (closeButton != null) closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                if (player.isPlaying())
                {
                    player.stop();
                }
                player.reset();

                dialog.dismiss();
            }
        });

        dialog.show();
    }


    /**
     * The tutorial is shown until it is first dismissed; the flag is written in onDismiss, so
     * every way of closing the dialog counts.
     */
    private void showTutorial()
    {
        // load settings
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // show the tutorial only if it was not dismissed before
        if (settings.getBoolean("Welcome.ShowWelcomeScreen", true))
        {
            // declare and init prompt
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);// no header
            dialog.setContentView(R.layout.tutorial_new);    // xml layout
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            // declare button press
            ImageView close_button = (ImageView) dialog.findViewById(R.id.btnClose);
            close_button.setOnClickListener(new View.OnClickListener()    // click listener on button
            {
                @Override
                public void onClick(View v)
                {
                    dialog.dismiss();
                }
            });

            // listener for if prompt is dismissed
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface arg0)
                {
                    // init settings for editing
                    SharedPreferences.Editor editor = settings.edit();
                    // set do not ask again
                    editor.putBoolean("Welcome.ShowWelcomeScreen", false);

                    // confirm edit
                    editor.commit();
                }
            });

            // show prompt
            dialog.show();
        }
    }

    /**
     * Sketch size follows the current orientation: 1024 by 768 in landscape, 768 by 1024 in
     * portrait. Autoplay stops first, this activity is stored in the application under
     * 'QBookApplication', and ActivityWindowWillOpen goes out before PaintActivity starts.
     */
    public void openPaintMode()
    {

        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);

        Boolean isLandscape = (displayMetrics.widthPixels > displayMetrics.heightPixels) ? true : false;

        Intent intent = new Intent(getApplicationContext(), PaintActivity.class);

        this.setAutoPlay(false);

        intent.putExtra("bookPath", this.book.getBookPath());
        intent.putExtra("scaleFactor", this.book.getScaleFactor());
        intent.putExtra("loadFromAssets", false);

        if (isLandscape)
        {
            intent.putExtra("sketchWidth", 1024.0);
            intent.putExtra("sketchHeight", 768.0);
        }
        else
        {
            intent.putExtra("sketchWidth", 768.0);
            intent.putExtra("sketchHeight", 1024.0);
        }

        ((QBookApplication) getApplication()).addAttribute("QBookApplication", this);
        Intent localNotification = new Intent("QBookNotification.action.ActivityWindowWillOpen");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(localNotification);

        this.startActivity(intent);
    }

    /**
     * Swiping is locked while autoplay runs, except in comics, where it stays off. Turning off
     * cancels the pending page turn. The broadcast carries the page number and the new state.
     */
    private void setAutoPlay(boolean autoPlay)
    {
        this.isAutoPlay = autoPlay;


        if (!QBookApplication.getConfigManager().isComic()) ((QBookViewPager) viewPager).setIsScrollEnabled(!autoPlay);


        String command = this.isAutoPlay ? "QBookNotification.action.AutoPlayTurnedOn" : "QBookNotification.action.AutoPlayTurnedOff";

        if (!this.isAutoPlay)
        {
            if (reservedPageTurningRun != null)
            {
                handler.removeCallbacks(reservedPageTurningRun);
                reservedPageTurningRun = null;
            }
        }

        Intent localNotification = new Intent(command);
        localNotification.putExtra("QBookNotification.param.PageNumber", this.pageNumber);
        localNotification.putExtra("QBookNotification.param.IsAutoPlayOn", this.isAutoPlay);

        LocalBroadcastManager.getInstance(this).sendBroadcast(localNotification);

    }

    /**
     * Does nothing on the store page or before the current fragment has a page.
     */
    public void showAllGroupItems()
    {
        PageFragment pageFragment = pageFragmentsHt.get(viewPager.getCurrentItem());
        if (pageFragment != null) if (pageFragment.getPage() != null) pageFragment.getPage().showAllItems();
    }


    private void startStopAutoPlay()
    {

        if (this.isAutoPlay)
        {
            Log.i(TAG, "stop AutoPlay");
            this.setAutoPlay(false);
        }

        else
        {
            this.setAutoPlay(true);
        }


    }

    /**
     * Autoplay never outlives leaving the activity. Sensors are released only for comics, matching
     * where onResume registers them.
     */
    @Override
    protected void onPause()
    {
        Boolean isComic = QBookApplication.getConfigManager().isComic();

        QBookApplication.setCurrentActivity(null);

        if (isComic) senSensorManager.unregisterListener(this);

        if (this.isAutoPlay)
        {
            this.setAutoPlay(false);
        }

        super.onPause();
    }

    /**
     * position is the thumbnail's index, used directly as a pager index.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, final int position, long id)
    {
        Log.i(TAG, "Open page position " + position + "     id: " + id);
        this.goToPage(position);
    }

    public void goToPage(int position)
    {
        // Selecting the shown page does nothing.
        if (position == this.viewPager.getCurrentItem()) return;
            Log.d("ItemChange", "8");
            this.viewPager.setCurrentItem(position);

    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Low-profile mode dims the system bars. The current fragment is asked to load if it has not.
     * Any exception in this block relaunches the app's launch activity with CLEAR_TOP.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        QBookApplication.setCurrentActivity(QbookMainActivity.this);

        if (QBookApplication.getConfigManager().isComic())
        {
            senSensorManager.registerListener(this, senAccelerometer, SensorManager.SENSOR_DELAY_GAME);
            senSensorManager.registerListener(this, compass, SensorManager.SENSOR_DELAY_GAME);
            senSensorManager.registerListener(this, orient, SensorManager.SENSOR_DELAY_GAME);
        }

        try
        {

            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            if (pageFragmentsHt != null)
            {
                PageFragment fragment = pageFragmentsHt.get(viewPager.getCurrentItem());
                if (fragment != null) fragment.startLoadingIfRequired();
                else
                {
                    Log.i("KIWA_I", "onResume Null!!!??? " + pageFragmentsHt);
                }

            }
        }
        catch (Exception e)
        {
            Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());

            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(mStartActivity);
        }

    }

    /**
     * Returning to the activity asks the current fragment to load again if it needs to.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (pageFragmentsHt != null)
        {
            PageFragment fragment = pageFragmentsHt.get(this.viewPager.getCurrentItem());
            if (fragment != null) fragment.startLoadingIfRequired();
            else
            {
                Log.i("KIWA_I", "onRestart Null!!!??? " + pageFragmentsHt);
            }
        }
    }


    /**
     * Both receivers are unregistered, which covers a language change having replaced
     * broadcastReceiver; without one they are the same object. Cached fragments are destroyed by
     * hand, and a failure in one is logged while the loop goes on.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.unregisterReceiver(broadcastReceiver);
        broadcastManager.unregisterReceiver(createdBroadcastReceiver);
        broadcastManager.unregisterReceiver(mMessageReceiver);

        AudioPlayer.resetAll();
        QBookApplication.setCurrentActivity(null);

        for (Integer key : this.pageFragmentsHt.keySet())
        {
            PageFragment pageFragment = this.pageFragmentsHt.get(key);

            if (pageFragment != null)
            {
                try
                {
                    pageFragment.onDestroy();
                }
                catch (Exception e)
                {
                    Log.d(TAG, "Error destroying fragment: " + e.getMessage());
                }
            }

        }


    }

    /**
     * Consumes every touch on the views it is attached to, only logging the coordinates.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        Log.d("QbookMainActivity", "View touched: X-Y:" + event.getX() + "-" + event.getY());
        return true;
    }



    /**
     * Adapter behind the pager; reads the book and the config on each call, so counts follow the
     * current book.
     */
    class PageFragmentStatePagerAdapter extends FragmentStatePagerAdapter
    {

        public PageFragmentStatePagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        /**
         * Book pages plus one for the store page when the config has one; 0 before a book is set.
         */
        @Override
        public int getCount()
        {
            Boolean hasPrompt = QBookApplication.getConfigManager().hasPlayStorePage();

            int count = book == null ? 0 : book.getPages().size();

            return hasPrompt ? count + 1 : count;
        }

        /**
         * Returns a cached fragment if there is one. The last index with a store page gets a new
         * EndPageFragment that is never cached. Other indices build a fragment for page index + 1
         * and cache it.
         */
        @Override
        public Fragment getItem(int position)
        {

            Log.i("KIWA_I", "Get fragment at " + position);

            Fragment fragment = pageFragmentsHt.get(position);

            if (fragment != null)
            {
                return fragment;
            }


            Boolean hasPrompt = QBookApplication.getConfigManager().hasPlayStorePage();

            if (position == this.getCount() - 1 && hasPrompt)
            {
                return EndPageFragment.newInstance(book.getScaleFactor());
            }

            fragment = newFragmentForPageNumber(position + 1);

            pageFragmentsHt.put(position, (PageFragment) fragment);

            return fragment;

        }

        /**
         * Opens the book database read-only just long enough to decode this page's thumbnail,
         * which goes to the fragment through setLowResImage; a page without a thumbnail row passes
         * null.
         */
        public PageFragment newFragmentForPageNumber(int number)
        {

            int newPosition = number - 1;

            Log.d("Debug", "This is a new position " + newPosition);

            String bookPath = book.getBookPath();

            SQLiteDatabase bookDatabase = SQLiteDatabase.openDatabase(bookPath, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            Cursor cursor = bookDatabase
                    .rawQuery(PAGE_THUMB_IMAGE_SQL, new String[] {"" + number});
            Bitmap lowResPage = null;
            if (cursor.moveToNext())
            {
                byte[] content = cursor.getBlob(0);
                lowResPage = BitmapFactory.decodeByteArray(content, 0, content.length);
            }
            cursor.close();
            bookDatabase.close();

            PageFragment fragmentNew = PageFragment.newInstance(book.getPages().get(newPosition), QbookMainActivity.this);
            fragmentNew.setLowResImage(lowResPage);

            // Both branches call setLoadReserved(true), so the first fragment and later ones are
            // treated alike.
            if (pageFragmentsHt.isEmpty())
            {
                Log.i("KIWA_I", "No fragments in the hash map, so this one is the first one!");
                fragmentNew.setLoadReserved(true);
            }
            else
            {
                fragmentNew.setLoadReserved(true);
                Log.i("KIWA_I", "Already fragments exists " + pageFragmentsHt);
            }
            return fragmentNew;

        }

        /**
         * Pages leaving the offscreen window unload their elements and leave the cache, so getItem
         * builds them again on return.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            super.destroyItem(container, position, object);

            if (object instanceof PageFragment)
            {

                PageFragment fragment = ((PageFragment) object);
                fragment.getPage().unloadElements();
                pageFragmentsHt.remove(position);

                Log.i("KIWA_I", "Destroy fragment at " + position);
                Log.e("MAIN", "Destroy PageFragment at pos: " + position);
            }
        }

        @Override
        public int getItemPosition(Object object)
        {
            // Forcefully reset to reload the items
            return POSITION_NONE;
        }
    }

    /**
     * Runs once the autoplayed page has loaded. A page with audio views announces AutoPlayTurnedOn
     * for them; a page without them ends autoplay on the last page or, unless it is a video page,
     * turns after 2 s.
     */
    public void performAutoLoadPageScrolledTasks()
    {

        if (this.pageNumber == 23) Log.d("ItemChange", "9");


        PageFragment pageFragment = pageFragmentsHt.get(viewPager.getCurrentItem());

        if (pageFragment != null)
        {
            this.setFloatVideoElement(pageFragment.getFloatElement());
            this.setFloatVideoView(pageFragment.getFloatVideoView());
        }

        if (pageFragment.getPage() != null) pageFragment.getPage().showAllItems();

        ArrayList<AudioTextView> audioTextViews = pageFragment.getTotalAudioViews();

        if (audioTextViews != null && audioTextViews.size() > 0)
        {
            Intent localNotification = new Intent("QBookNotification.action.AutoPlayTurnedOn");
            localNotification.putExtra("QBookNotification.param.PageNumber", this.pageNumber);
            localNotification.putExtra("QBookNotification.param.IsAutoPlayOn", isAutoPlay);
            LocalBroadcastManager.getInstance(this).sendBroadcast(localNotification);
        }
        else
        {
            if (this.book.getPages().size() == this.pageNumber)
            {
                setAutoPlay(false);
            }
            else
            {
                Page page = this.book.getPages().get(this.pageNumber - 1);

                if (!page.isVideoPage())
                {

                    // Kept in reservedPageTurningRun so setAutoPlay(false) can cancel it.
                    reservedPageTurningRun = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Log.d("ItemChange", "9");
                            viewPager.setCurrentItem(pageNumber);
                            reservedPageTurningRun = null;
                        }
                    };
                    handler.postDelayed(reservedPageTurningRun, 2000);
                }
            }
        }

    }

    /**
     * Counts load checks for the current autoplay page; onPageScrolled resets it to 0 before
     * scheduling.
     */
    int totalAttemptsToLoadTasks = 0;

    /**
     * Checks every 500 ms whether the current fragment has loaded. Scheduling stops once the
     * counter passes 10, so starting from 0 the check runs at most 11 times, about 5.5 s, and then
     * gives up without a turn.
     */
    public void scheduleAutoLoadTasks()
    {
        if (totalAttemptsToLoadTasks <= 10)
        {
            handler.postDelayed(new Runnable()
            {

                @Override
                public void run()
                {
                    totalAttemptsToLoadTasks = totalAttemptsToLoadTasks + 1;

                    PageFragment pf = pageFragmentsHt.get(viewPager.getCurrentItem());

                    if (pf.getLoaded())
                    {
                        performAutoLoadPageScrolledTasks();
                    }
                    else
                    {
                        scheduleAutoLoadTasks();
                    }

                }
            }, 500);
        }
    }

    /**
     * Called many times while the pager moves. Every call hides media controllers, stops any
     * playing page video and the floating video, and blocks the stop button.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {

        if (mediaController != null) mediaController.hide();

        if (PageFragment.media_Controller != null) PageFragment.media_Controller.hide();

        for (Object key : Collections.list(this.pageFragmentsHt.keys()))
        {

            PageFragment fr = pageFragmentsHt.get(key);
            if (fr != null) if (fr.video_player_view != null) if (fr.video_player_view.isPlaying()) fr.video_player_view.stopPlayback();
        }

        this.setCanStop(false);

        Log.i(TAG, "on Page scrolled: " + position + ", " + positionOffset + ", " + positionOffsetPixels + " isAutoPlay:" + isAutoPlay + " pageNumber:" + pageNumber);

        if (this.floatVideoView != null) floatVideoView.stopPlayback();

        // Scrolling has settled on the current page: the position equals pageNumber - 1, and both
        // the offset and the pixel offset are 0. onPageSelected has already moved pageNumber to
        // the new page by then. The store page has no PageFragment.
        if (!this.isAutoPlay && position == this.pageNumber - 1 && positionOffset == 0 && positionOffsetPixels == 0 && pageFragmentsHt.get(viewPager.getCurrentItem()) != null)
        {

            PageFragment pageFragment = pageFragmentsHt.get(viewPager.getCurrentItem());
            ArrayList<AudioTextView> audioTextViews = pageFragment.getTotalAudioViews();

            // Any preference key containing 'Textbox-' counts as saved text; only when there is
            // none are the page's edit texts emptied and enabled.
            Map<String, ?> allPrefs = PreferenceManager.getDefaultSharedPreferences(this).getAll();

            boolean hasSelectors = false;

            for (Map.Entry<String, ?> pair : allPrefs.entrySet())
            {

                if (pair.getKey().contains("Textbox-"))
                {
                    hasSelectors = true;
                    break;
                }
            }

            if (!hasSelectors)
            {

                List<EditText> editTexts = pageFragment.getEditTexts();

                for (EditText editText : editTexts)
                {
                    editText.setText("");
                    editText.setEnabled(true);
                }
            }

            // Text views with field replacements have their spans, animations and text animation
            // cleared and are initialised again.
            for (AudioTextView audioTextView : audioTextViews)
            {

                if (audioTextView.hasFieldReplacement())
                {
                    audioTextView.clearSpans();
                    audioTextView.clearAnimation();
                    audioTextView.stopTextAnimation();
                    audioTextView.initView();
                }
            }

        }

        // In autoplay the page's tasks run at once if it has loaded; otherwise the retry loop
        // starts from 0.
        if (this.isAutoPlay && position == this.pageNumber - 1 && positionOffset == 0 && positionOffsetPixels == 0)
        {


            PageFragment pf = pageFragmentsHt.get(viewPager.getCurrentItem());

            if (pf.getLoaded())
            {
                performAutoLoadPageScrolledTasks();
            }
            else
            {
                totalAttemptsToLoadTasks = 0;
                this.scheduleAutoLoadTasks();
            }

        }

        // Each time the pager rests on the current page, the floating video is rewound and the
        // floating state is taken from the new page, whose main video path is then set.
        if (position == this.pageNumber - 1 && positionOffset == 0)
        {

            if (floatVideoView != null)
            {
                try
                {
                    floatVideoView.seekTo(0);
                }
                catch (Exception ex)
                {

                }
            }

            PageFragment pageFragment = pageFragmentsHt.get(viewPager.getCurrentItem());

            hideNavigationArrows();

            if (pageFragment != null)
            {
                this.setFloatVideoElement(pageFragment.getFloatElement());
                this.setFloatVideoView(pageFragment.getFloatVideoView());

                Page page = pageFragment.getPage();

                if (page != null && !this.isAutoPlay)
                {
                    // Outside autoplay, comics reset their view groups whenever their page is
                    // shown.
                    Boolean isComic = QBookApplication.getConfigManager().isComic();

                    if (isComic) page.resetViewGroups();
                }


                floatViewMinimizeAnimation = pageFragment.getFloatViewMinimizeAnimation();

                if (this.floatVideoElement != null && this.floatVideoView != null) this.playMainVideo();
            }
        }
    }


    /**
     * Before Honeycomb the keyboard is hidden with the given view's token; later with the focused
     * view's token and HIDE_NOT_ALWAYS, which leaves a keyboard opened explicitly by the user up.
     * Focus is cleared either way.
     */
    public void hideSoftKeyboard(View view)
    {
        if (view != null)
        {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
            {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                else
                {
                    if (this.getCurrentFocus() != null)
                    {
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    view.clearFocus();

                }
                view.clearFocus();
            }
        }
    }

    @Override
    public void onPageSelected(int position)
    {
        Log.i(TAG, "onPageSelected: " + position);

        // when changing to another page, hide keyboard to update the current edit text before the assets are unloaded from page
        hideSoftKeyboard(this.viewPager);


        int newPageNumber = position + 1;

        // Only a real change broadcasts PageChanged, updates pageNumber and moves the thumbnail
        // selection. LocalBroadcastManager delivers the broadcast later on the main thread, so
        // receivers already see the new pageNumber.
        if (newPageNumber != pageNumber)
        {

            Log.i(TAG, "Page Changed from " + pageNumber + " to " + newPageNumber);


            Intent localNotification = new Intent("QBookNotification.action.PageChanged");
            localNotification.putExtra("QBookNotification.param.PageNumber", newPageNumber);
            localNotification.putExtra("QBookNotification.param.IsAutoPlayOn", this.isAutoPlay);
            LocalBroadcastManager.getInstance(this).sendBroadcast(localNotification);

            this.pageNumber = newPageNumber;

            // Skipped when the list already selects the page; otherwise the list and its adapter's
            // highlight both move.
            if (drawer.getThumbNailListView().getSelectedItemPosition() != position)
            {
                drawer.getThumbNailListView().setSelection(position);
                ((PageThumbsAdapter) drawer.getThumbNailListView().getAdapter()).setSelectedItem(position);
                ((PageThumbsAdapter) drawer.getThumbNailListView().getAdapter()).notifyDataSetChanged();
            }

        }

    }

    /**
     * A drag blocks stopping, ends autoplay and sends TextBlockFinishedPlaying; since autoplay is
     * already off by then, the receivers schedule no turn from it.
     */
    @Override
    public void onPageScrollStateChanged(int state)
    {
        if (state == ViewPager.SCROLL_STATE_DRAGGING)
        {
            Log.i(TAG, "ScrollDragging: canStop");
            this.setCanStop(false); // user should not be able to stop the recording while scrolling

            Intent localNotification = new Intent("QBookNotification.action.TextBlockFinishedPlaying");

            if (this.isAutoPlay) startStopAutoPlay();

            LocalBroadcastManager.getInstance(this).sendBroadcast(localNotification);
        }
        else if (state == ViewPager.SCROLL_STATE_IDLE)
        {
            Log.i(TAG, "ScrollIdle: canStop");
        }
        else if (state == ViewPager.SCROLL_STATE_SETTLING)
        {
            // Settling starts loading the fragment at the pager's current index.
            PageFragment fragment = pageFragmentsHt.get(viewPager.getCurrentItem());
            if (fragment != null)
            {
                fragment.startLoadingIfRequired();
                Log.i("KIWA_I", "Loading new fragment");
            }
        }
    }

    public PageFragment getCurrentPageFragment()
    {

        return pageFragmentsHt.get(this.viewPager.getCurrentItem());
    }

    public Map<Integer, Float> getCustomSpacingArray()
    {

        return _customSpacingArray;
    }

    // Used to define the page number of next views
    public int getCurrentPageNumber()
    {
        // Taken from the pager's index, unlike pageNumber, which onPageSelected and the arrows
        // keep.
        return this.viewPager.getCurrentItem() + 1;
    }

    String getTargetDevice()
    {

        return getString(R.string.target_device);

    }

    /**
     * Parses each string as an int; an entry that is not a number throws NumberFormatException.
     */
    private int[] convert(String[] valArr)
    {
        int[] result = new int[valArr.length];
        for (int i = 0; i < valArr.length; i++)
            result[i] = Integer.parseInt(valArr[i]);
        return result;
    }

    public void goHome()
    {
        Log.d("ItemChange", "10");
        viewPager.setCurrentItem(0);
    }

    /**
     * Loads the segment start times from the config and opens the fixed sign video at page 1's
     * start time.
     */
    public void playNZVideo()
    {
        this.currentStartTimes = this.convert(QBookApplication.getConfigManager().NZSignVideoStartTimes());
        playVideo("MOE0001_sign.m4v", 1, this.currentStartTimes);
    }

    /**
     * Switches to the first sign-language filter the query finds; with none, the language stays as
     * it is.
     */
    public void goToSignLanguage()
    {
        SQLiteDatabase bookDatabase = SQLiteDatabase.openDatabase(book.getBookPath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        Cursor languageCursor = bookDatabase.rawQuery(SIGNLANGUAGE_SQL, null);
        String lang = "";

        try
        {
            while (languageCursor.moveToNext())
            {
                lang = languageCursor.getString(0);
                break;
            }
            if (!lang.equals("")) changeLanguage(lang);
        } finally
        {
            languageCursor.close();
        }
        bookDatabase.close();
    }

    /**
     * start is indexed by 1-based page; the chosen time is multiplied by 1000 and rounded.
     * Example: page 2 with start {0, 12} passes 12000.
     */
    public void playVideo(String videoId, int page, int[] start)
    {

        Intent videoIntent = new Intent(this, VideoPlayer.class);
        double startTime = start[page - 1];
        videoIntent.putExtra("fileName", videoId);

        videoIntent.putExtra("startTime", (int) Math.round(startTime * 1000));
        startActivity(videoIntent);
    }

    private SensorManager senSensorManager;
    private Sensor senAccelerometer, compass, orient;
    private double mInclination;

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }

    /**
     * Latest values of each sensor. getRotationMatrix needs both accelValues and compassValues.
     */
    private float[] accelValues = new float[3];
    private float[] compassValues = new float[3];
    private float[] inR = new float[9];
    private float[] inclineMatrix = new float[9];
    private float[] orientationValues = new float[3];
    private float[] orientationAngles = new float[3];
    /**
     * Angles at the first doUpdate, taken as the rest position; both 0 means it has not been taken
     * yet.
     */
    private float baseAngleX = 0;
    private float baseAngleY = 0;
    /**
     * Thins doUpdate calls to one in ten sensor readings.
     */
    private int counter;
    private double previousPitch = 0;
    private double previousRoll = 0;

    /**
     * Each reading updates the stored values and the rotation matrix; doUpdate runs on the first
     * reading after ready and then on every tenth. Example: counter 0 passes and is set to 1;
     * counters 1 to 9 are skipped; 10 passes and resets to 1.
     */
    @Override
    public void onSensorChanged(SensorEvent event)
    {
        switch (event.sensor.getType())
        {
            case Sensor.TYPE_ACCELEROMETER:

                for (int i = 0; i < 3; i++)
                {
                    accelValues[i] = event.values[i];
                }
                if (compassValues[0] != 0) ready = true;

                break;

            case Sensor.TYPE_MAGNETIC_FIELD:
                for (int i = 0; i < 3; i++)
                {
                    compassValues[i] = event.values[i];
                }
                if (accelValues[2] != 0) ready = true;

                break;

            case Sensor.TYPE_ORIENTATION:
                for (int i = 0; i < 3; i++)
                {
                    orientationValues[i] = event.values[i];
                }

                break;
            default:

        }

        if (!ready) return;

        // getRotationMatrix returns false when the readings give no usable matrix, as in free
        // fall, and nothing updates then.
        if (SensorManager.getRotationMatrix(inR, inclineMatrix, accelValues, compassValues))
        {


            SensorManager.getOrientation(inR, orientationAngles);
            mInclination = SensorManager.getInclination(inclineMatrix);

            // only update on every tenth reading
            if (counter++ % 10 == 0)
            {
                doUpdate(null);
                counter = 1;
            }
        }
    }

    /**
     * Turns orientation into tilt angles relative to the first reading and broadcasts
     * ParallaxMoving when either one moves more than 1 degree from the last value sent. Example in
     * landscape: base 10 and 5 degrees, current 13 and 5.5 give pitch -3 and roll 0.5; against a
     * last pitch of 0 the change is sent.
     */
    public void doUpdate(View view)
    {

        if (!ready) return; // do not update before ready
        mAzimuth = (float) Math.toDegrees(orientationAngles[0]);

        // getOrientation gives azimuth in -180..180, so negative headings are shifted into 0..360.
        if (mAzimuth < 0) mAzimuth += 360;

        float rotationPitch = 0.0f;
        float rotationRoll = 0.0f;

        int majorValue = 2;
        int minorValue = 1;

        // orientationAngles holds azimuth, pitch and roll at 0, 1 and 2. Landscape tilts on roll (2) with
        // pitch (1) as the minor axis; portrait swaps them.
        if (usableWidth <= usableHeight)
        {
            // orientationAngles holds azimuth, pitch and roll at indices 0, 1 and 2; in portrait
            // pitch becomes the major axis.
            majorValue = 1;
            minorValue = 2;
        }

        // The first update fixes the rest position; if both first angles are exactly 0, the next
        // update takes it again.
        if (baseAngleX == 0 && baseAngleY == 0)
        {
            baseAngleX = (float) Math.toDegrees(orientationAngles[majorValue]);
            baseAngleY = (float) Math.toDegrees(orientationAngles[minorValue]);
        }


        // The major-axis angle is negated so that the pitch sent grows the other way from the raw
        // angle.
        rotationPitch = (float) (Math.toDegrees(orientationAngles[majorValue]) - baseAngleX) * -1;


        // Angle (Phone up and down) between -90 and 90
        rotationRoll = (float) (Math.toDegrees(orientationAngles[minorValue]) - baseAngleY);

        // Changes of 1 degree or less are not sent, so small sensor noise raises no broadcast.
        if (rotationRoll > previousRoll + 1 || rotationPitch > previousPitch + 1 || rotationRoll < previousRoll - 1 || rotationPitch < previousPitch - 1)
        {

            Log.d("Parallax", "rotationPitch:" + rotationPitch + " - rotationRoll: " + rotationRoll);

            Intent localNotification = new Intent("QBookNotification.action.ParallaxMoving");
            localNotification.putExtra("rotationPitch", rotationPitch);
            localNotification.putExtra("rotationRoll", rotationRoll);

            previousPitch = rotationPitch;
            previousRoll = rotationRoll;

            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(localNotification);
        }
    }

    /**
     * Builds <external storage>/Android/data/<package>/recording_<language>_<page>.mp4 from the
     * saved language and pageNumber, e.g. recording_English_3.mp4 on page 3. The file may not
     * exist; callers check exists().
     */
    private File getRecordedAudioFile()
    {
        File privateRootDir = Environment.getExternalStorageDirectory();

        String packageName = QbookMainActivity.this.getPackageName();
        String packageRoot = privateRootDir.getAbsolutePath() + "/Android/data" + File.separatorChar + packageName;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String currentLanguage = prefs.getString("Main.CurrentLanguage", QBookApplication.getConfigManager().defaultLanguageName());

        File recordingDirectory = new File(packageRoot);

        String recordFileName;

        recordFileName = "recording_" + currentLanguage + "_" + pageNumber + ".mp4";
        Log.d("getRecordingAudioFile", "Audio-FileName-Playing: " + recordFileName);

        return new File(recordingDirectory, recordFileName);
    }

    /**
     * Reads the languages through the static drawer that onCreate built.
     */
    public ArrayList<Drawer.Language> getLanguages()
    {
        return QbookMainActivity.drawer.loadSupportedLanguages();
    }

    /**
     * Toggles play and pause on a video page that has a floating view; other pages are left alone.
     */
    public void startVideoPage()
    {
        Page page = this.book.getPages().get(this.pageNumber - 1);

        if (page.isVideoPage() && this.floatVideoView != null)
        {

            if (!this.floatVideoView.isPlaying())
            {
                this.floatVideoView.start();
            }
            else
            {
                this.floatVideoView.pause();
            }
        }
    }

    /**
     * Also refreshes currentLanguage from preferences; the query itself takes no parameters.
     */
    @Override
    public Cursor getThumbSQLCursor(SQLiteDatabase bookDatabase)
    {
        QbookMainActivity.currentLanguage = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Main.CurrentLanguage", QBookApplication.getConfigManager().defaultLanguageName());

        return bookDatabase.rawQuery(PAGE_THUMBS_SQL, new String[]{});

    }

    /**
     * Swiping is enabled again whenever the drawer closes, for every book type, and the
     * LAUNCH_PAINT_MODE command then opens paint mode.
     */
    @Override
    public void drawerDidClose(String command) {
        ((QBookViewPager) viewPager).setIsScrollEnabled(true);

        if (command == "LAUNCH_PAINT_MODE")
            openPaintMode();
    }
}
