/*
 * Exercises the reader's side drawer on a sample book extended with a second language filter. It
 * covers the page list, the PLAY, BG, LANGUAGE and INFO menu buttons, closing by a tap beside the
 * drawer, which menu slots show, and Back while a sub menu is open. Every test starts from
 * openReader, which leaves the reader with its drawer fully open, and taps menu buttons through
 * tapMenu.
 */
package com.welbebex.android.qbook.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.welbebex.android.qbook.Screen.find;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.kiwadigital.android.qbook.R;
import com.welbebex.android.qbook.AppHost;
import com.welbebex.android.qbook.BLD0001.MainActivity;
import com.welbebex.android.qbook.Screen;
import com.welbebex.android.qbook.popovers.OptionsPopover;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class DrawerTest {

    private MainActivity reader;

    @Before
    public void openReader() throws Exception {
        reader = AppHost.openReader(db -> {
            // Filter 2, Maori, gets every page and every element of type 1, giving the LANGUAGE
            // sub menu a second entry to pick.
            db.execSQL("INSERT INTO filters VALUES (?, ?, ?, ?, ?)", new Object[]{2, "Maori", "Te Reo Maori", 1, 2});
            db.execSQL("INSERT INTO pages_filters SELECT id, ? FROM pages", new Object[]{2});
            db.execSQL("INSERT INTO elements_filters SELECT id, ? FROM elements WHERE type = ?", new Object[]{2, 1});
            // No recording: the landscape menu's last row has one button, PAINT.
            db.execSQL("UPDATE book_options SET is_on = ? WHERE key = ?", new Object[]{0, "recording"});
        });
        reader.findViewById(R.id.Drawer_Hamburger).performClick();
        // A second of frames lets the drawer's opening finish before the assertion.
        Screen.idle(reader, 1000);
        assertTrue(reader.getDrawer().isDrawerOpen());
    }

    private void tapMenu(String name) throws Exception {
        // Screen.find compares by prefix of tag or text, so the colon after the name keeps a
        // button whose name only begins with it from matching.
        Screen.tap(find(reader.findViewById(R.id.drawer_menu_list), View.class, name + ":").get(0));
    }

    @Test
    public void listsTheBooksPagesAndATapShowsThatPage() throws Exception {
        ListView pages = reader.getDrawer().getThumbNailListView();
        // There are three rows for the sample book's pages; Page 3's button is clicked directly,
        // and after the page turn the drawer must be closed.
        assertEquals(3, pages.getAdapter().getCount());
        find(pages, Button.class, "Page 3").get(0).performClick();
        Screen.idle(reader, 1000);
        assertEquals(3, reader.getCurrentPageNumber());
        assertFalse(reader.getDrawer().isDrawerOpen());
    }

    @Test
    public void playTurnsReadToMeOnAndOff() throws Exception {
        tapMenu("PLAY");
        assertTrue(reader.getIsAutoPlay());
        tapMenu("PLAY");
        assertFalse(reader.getIsAutoPlay());
    }

    @Test
    public void backgroundMusicOffIsStoredAndToldToTheReader() throws Exception {
        final List<Boolean> told = new ArrayList<>();
        LocalBroadcastManager.getInstance(reader).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The extra defaults to true, so only a broadcast carrying false passes the check
                // below.
                told.add(intent.getBooleanExtra("QBookNotification.param.IsAllowBackgroundMusicOn", true));
            }
        }, new IntentFilter("QBookNotification.action.AllowBackgroundMusicChanged"));
        tapMenu("BG");
        assertFalse(PreferenceManager.getDefaultSharedPreferences(reader).getBoolean("Sound.BackgroundMusic", true));
        // Exactly one broadcast must arrive, with music off, and the stored preference must agree.
        assertEquals(List.of(false), told);
    }

    @Test
    public void aPickedLanguageReloadsTheReaderInThatLanguage() throws Exception {
        assertEquals(1, find(reader.findViewById(R.id.pager), TextView.class, "Page one").size());
        tapMenu("LANGUAGE");
        Screen.tap(find(reader.findViewById(R.id.drawer_sub_menu_list), Button.class, "Maori").get(0));
        assertEquals("Maori", PreferenceManager.getDefaultSharedPreferences(reader).getString("Main.CurrentLanguage", ""));
        // No text starting with "Page one" may be left in the pager once Maori is picked.
        assertEquals(0, find(reader.findViewById(R.id.pager), TextView.class, "Page one").size());
    }

    @Test
    public void aReaderLeftAfterALanguageChangeHandlesNoMorePageActions() throws Exception {
        tapMenu("LANGUAGE");
        Screen.tap(find(reader.findViewById(R.id.drawer_sub_menu_list), Button.class, "Maori").get(0));

        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        // The old reader is taken through pause, stop and destroy as the host would once it is
        // left; the video-stopped broadcast then must not move its pager off the first item.
        host.callActivityOnPause(reader);
        host.callActivityOnStop(reader);
        host.callActivityOnDestroy(reader);
        // what the video player tells when the user leaves a video
        LocalBroadcastManager.getInstance(reader).sendBroadcast(new Intent("QBookNotification.action.VideoPlayerStopped"));
        Screen.idle(reader, 1000);
        assertEquals(0, ((ViewPager) reader.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void infoOpensTheOptionsPopoverShowingTheVersion() throws Exception {
        tapMenu("INFO");
        List<OptionsPopover> popovers = find(reader.getWindow().getDecorView(), OptionsPopover.class, "");
        assertEquals(1, popovers.size());
        assertEquals("Version: 1.0", ((TextView) popovers.get(0).findViewById(R.id.version)).getText().toString());
    }

    @Test
    public void aTapRightOfTheDrawerClosesIt() throws Exception {
        // Down and up at the same point, 900 by 400, right of the open drawer.
        Screen.stroke(reader.getWindow().getDecorView(), 900, 400, 900, 400);
        Screen.idle(reader, 1000);
        assertFalse(reader.getDrawer().isDrawerOpen());
    }

    @Test
    public void theLandscapeMenuShowsNoSlotWithoutAButton() {
        assertEquals(0, emptySlotsShown());
        // The lone PAINT button of the last row still shows.
        assertTrue(find(reader.findViewById(R.id.drawer_menu_list), ImageView.class, "PAINT").get(0).isShown());
    }

    @Test
    @Config(qualifiers = "w768dp-h1024dp-port-mdpi")
    public void thePortraitMenuShowsNoRowWithoutAButton() {
        assertEquals(0, emptySlotsShown());
    }

    private long emptySlotsShown() {
        // A slot is an ImageView in the menu list; one that is shown with no tag holds no button.
        return find(reader.findViewById(R.id.drawer_menu_list), ImageView.class).stream()
                .filter(slot -> slot.isShown() && slot.getTag() == null).count();
    }

    @Test
    public void backDoesNothingWhileASubMenuIsOpen() throws Exception {
        tapMenu("LANGUAGE");
        assertEquals("LANGUAGE", reader.getDrawer().getActiveSubMenu());
        // With LANGUAGE open, Back must leave the reader running.
        reader.onBackPressed();
        assertFalse(reader.isFinishing());
    }
}
