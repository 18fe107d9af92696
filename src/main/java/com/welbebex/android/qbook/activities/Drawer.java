/*
 * Builds the side drawer over an activity's layout and routes its menu buttons. The constructor
 * wires the drawer layout, opens the book database read-only for the page thumbnails and the
 * language list, picks a menu adapter by orientation and registers a local receiver for
 * MENU_BUTTON_CLICKED. A broadcast is acted on only while this drawer is open and its activity is
 * resumed; menuButtonClicked then dispatches on the button NAME and STATUS. activeSubMenu records
 * the one open sub menu. closeSubMenu hides it and switches its button off, and it also runs
 * whenever the drawer closes.
 */
package com.welbebex.android.qbook.activities;

import android.arch.lifecycle.Lifecycle;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.kiwadigital.android.qbook.R;
import com.welbebex.android.qbook.CustomDrawerLayout;
import com.welbebex.android.qbook.QBookApplication;
import com.welbebex.android.qbook.QBookNotifications;
import com.welbebex.android.qbook.adapters.LanguageArrayAdapter;
import com.welbebex.android.qbook.interfaces.IMenuAdapter;
import com.welbebex.android.qbook.popovers.OptionsPopover;
import com.welbebex.android.qbook.popovers.PopoverView;
import com.welbebex.android.qbook.views.LandscapeMenuAdapter;
import com.welbebex.android.qbook.views.MenuAdapter;
import com.welbebex.android.qbook.views.PageThumbsAdapter;
import com.welbebex.android.qbook.views.PortraitMenuAdapter;

import java.util.ArrayList;

/**
 * The side drawer of the reader and of paint mode: the logo, the page list and the menu, whose
 * buttons broadcast MenuButtonClicked with their NAME and new STATUS.
 */
public class Drawer implements QBookNotifications {

    public static class Language {
        private final String name;
        private final String defaultDisplay;

        public Language(String name, String defaultDisplay) {
            this.name = name;
            this.defaultDisplay = defaultDisplay;
        }

        public String getName() {
            return name;
        }

        public String getDefaultDisplay() {
            return defaultDisplay;
        }
    }

    private final BaseActivity activity;
    private final CustomDrawerLayout drawerLayout;
    private final LinearLayout panel;
    private final ListView thumbNailListView;
    private final ListView subMenuListView;
    private final MenuAdapter menuAdapter;
    // Stays open while the page list's cursor is in use.
    private final SQLiteDatabase bookDatabase;
    /**
     * Name of the button whose sub menu is shown, or "" for none; closeSubMenu uses it to switch
     * that same button off.
     */
    private String activeSubMenu = "";

    /**
     * Must run after the activity's content view is set, since every view here is looked up by id;
     * if bookPath cannot be opened as an SQLite database, openDatabase throws.
     */
    public Drawer(BaseActivity activity, String bookPath) {
        this.activity = activity;
        drawerLayout = (CustomDrawerLayout) activity.findViewById(R.id.drawer_layout);
        panel = (LinearLayout) activity.findViewById(R.id.left_drawer);
        drawerLayout.setDrawer(this);
        // It slides beside the drawer (in the reader stopping short of the drawer's edge by the
        // hamburger's width plus 10 dp); touches right of its x close the open drawer.
        drawerLayout.setDrawerViewWithoutIntercepting(activity.findViewById(R.id.mainRoot));
        drawerLayout.setLogoImageView(activity.findViewById(R.id.drawer_logo));
        // On every close, a sub menu left open is closed first, then the activity is told with an
        // empty command.
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerClosed(View drawerView) {
                closeSubMenu();
                Drawer.this.activity.drawerDidClose("");
            }
        });
        activity.findViewById(R.id.Drawer_Hamburger).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHideMenu();
            }
        });

        // NO_LOCALIZED_COLLATORS skips setting up the locale collator; the handle is kept in a
        // field for the thumbnail cursor and for loadSupportedLanguages.
        bookDatabase = SQLiteDatabase.openDatabase(bookPath, null,
                SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
        thumbNailListView = (ListView) activity.findViewById(R.id.drawer_page_list);
        thumbNailListView.setAdapter(new PageThumbsAdapter(activity, activity.getThumbSQLCursor(bookDatabase), this));

        // Chosen once, from the orientation at construction time.
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            menuAdapter = new LandscapeMenuAdapter(activity);
        else
            menuAdapter = new PortraitMenuAdapter(activity);
        ((ListView) activity.findViewById(R.id.drawer_menu_list)).setAdapter(menuAdapter);
        subMenuListView = (ListView) activity.findViewById(R.id.drawer_sub_menu_list);

        final BroadcastReceiver menuButtonReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The drawers of the reader and of paint mode both hear each button; the open one
                // of the activity in front holds it.
                if (isDrawerOpen() && activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))
                    menuButtonClicked(intent.getStringExtra("NAME"), intent.getStringExtra("STATUS"));
            }
        };
        // Listens on the app-local bus only; the receiver is handed to the activity's
        // unregisterAtDestroy.
        LocalBroadcastManager.getInstance(activity).registerReceiver(menuButtonReceiver, new IntentFilter(MENU_BUTTON_CLICKED));
        activity.unregisterAtDestroy(menuButtonReceiver);
    }

    /**
     * PLAY and RECORDING cast the activity to QbookMainActivity and SHARE casts it to
     * PaintActivity, so each of these buttons must only reach the drawer of that activity; unknown
     * names do nothing.
     */
    private void menuButtonClicked(String name, String status) {
        if ("PLAY".equals(name)) {
            ((QbookMainActivity) activity).playButtonPressed();
        } else if ("BG".equals(name)) {
            // Any STATUS other than "ON", null included, counts as off; commit stores the
            // preference synchronously before the change is broadcast.
            boolean on = "ON".equals(status);
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
            editor.putBoolean("Sound.BackgroundMusic", on);
            editor.commit();
            Intent intent = new Intent(ALLOW_BACKGROUND_MUSIC_CHANGED);
            intent.putExtra(IS_ALLOW_BACKGROUND_ON, on);
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        } else if ("LANGUAGE".equals(name)) {
            if ("ON".equals(status)) {
                // Falls back to the configured default language name when none has been chosen
                // yet; the adapter gets it to mark the current row.
                String currentLanguage = PreferenceManager.getDefaultSharedPreferences(activity).getString(
                        "Main.CurrentLanguage", QBookApplication.getConfigManager().defaultLanguageName());
                subMenuListView.setAdapter(new LanguageArrayAdapter(activity, loadSupportedLanguages(), currentLanguage));
                subMenuListView.setVisibility(View.VISIBLE);
                activeSubMenu = "LANGUAGE";
                activity.moveViewOnSubMenuOpen();
            } else {
                closeSubMenu();
            }
        } else if ("RECORDING".equals(name)) {
            ((QbookMainActivity) activity).startRecording();
        } else if ("PAINT".equals(name)) {
            // closeDrawer also leads to onDrawerClosed, which sends drawerDidClose an empty
            // command, so the activity must act only on LAUNCH_PAINT_MODE.
            drawerLayout.closeDrawer(panel);
            activity.drawerDidClose("LAUNCH_PAINT_MODE");
        } else if ("INFO".equals(name)) {
            // INFO is a one-shot button: it is switched back off at once, then opens the options
            // popover over the activity's content view.
            setButtonOff("INFO");
            OptionsPopover popover = new OptionsPopover(activity, R.layout.popover_options);
            popover.init(activity.getVersion());
            if (activity instanceof PopoverView.PopoverViewDelegate)
                popover.setDelegate((PopoverView.PopoverViewDelegate) activity);
            popover.showPopover((ViewGroup) activity.findViewById(android.R.id.content));
        } else if ("SHARE".equals(name)) {
            ((PaintActivity) activity).share();
        }
    }

    /**
     * Does nothing when no sub menu is active, so it can run on every drawer close and on a
     * repeated off press.
     */
    private void closeSubMenu() {
        if (!activeSubMenu.equals("")) {
            setButtonOff(activeSubMenu);
            activeSubMenu = "";
            subMenuListView.setVisibility(View.GONE);
            activity.moveViewOnSubMenuClose();
        }
    }

    private void setButtonOff(String name) {
        // menuAdapter is typed as MenuAdapter, so the button table is reached through
        // IMenuAdapter; a name with no button is ignored.
        ImageView button = ((IMenuAdapter) menuAdapter).getButtons().get(name);
        if (button != null)
            ((IMenuAdapter) menuAdapter).toggleImageView(button, false);
    }

    /**
     * Runs QbookMainActivity.LANGUAGES_SQL on the book database, taking column 0 as the name and
     * column 1 as the display text; no rows give an empty list, and the cursor is closed before
     * returning.
     */
    public ArrayList<Language> loadSupportedLanguages() {
        ArrayList<Language> languages = new ArrayList<Language>();
        Cursor cursor = bookDatabase.rawQuery(QbookMainActivity.LANGUAGES_SQL, null);
        while (cursor.moveToNext()) {
            languages.add(new Language(cursor.getString(0), cursor.getString(1)));
        }
        cursor.close();
        return languages;
    }

    public void showHideMenu() {
        if (isDrawerOpen())
            drawerLayout.closeDrawer(panel);
        else
            drawerLayout.openDrawer(panel);
    }

    public boolean isDrawerOpen() {
        return drawerLayout.isDrawerOpen(panel);
    }

    /**
     * True also while the drawer is closed, as long as activeSubMenu is still set.
     */
    public boolean isMenuOrSubMenuOpen() {
        return isDrawerOpen() || !activeSubMenu.equals("");
    }

    public String getActiveSubMenu() {
        return activeSubMenu;
    }

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    public ListView getThumbNailListView() {
        return thumbNailListView;
    }

    /**
     * Opens a fixed web address with ACTION_VIEW, in whichever app handles it.
     */
    public void openKiwaWebsite() {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.kiwadigital.com")));
    }
}
