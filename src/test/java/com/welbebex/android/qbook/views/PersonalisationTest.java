/*
 * Robolectric tests of what the user puts into the book: text answers, notes, on-off switches,
 * reset links and picked photos. Values are stored in the default shared preferences under
 * "Textbox-" followed by the field's name, or as files in the app's imageDir. Each test adds its
 * elements by SQL when it opens the reader, acts on the views, then checks both the stored value
 * and what the page shows. The test that sets a preference before opening the reader shows the
 * reader loading stored values when it builds the page.
 */
package com.welbebex.android.qbook.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.kiwadigital.android.qbook.R;
import com.suke.widget.SwitchButton;
import com.welbebex.android.qbook.AppHost;
import com.welbebex.android.qbook.BLD0001.MainActivity;
import com.welbebex.android.qbook.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * What the user puts into the book: answers, notes, switches and a photo.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PersonalisationTest {

    /**
     * Set by each test when it opens the reader.
     */
    private MainActivity reader;

    @Test
    public void anAnswerIsStoredLocksItsBoxAndShowsInTheStory() throws Exception {
        // a text box "name" on page 1; page 3's text names the reader
        reader = AppHost.openReader(db -> {
            db.execSQL("INSERT INTO elements VALUES (15, 'name', 600, 1, 2, 600, 40, 200, 60, 0, 0, 1.0, 0, '', 0)");
            db.execSQL("INSERT INTO elements_filters VALUES (15, 1)");
            // The command names the field "name", so its answer is stored under "Textbox-name".
            db.execSQL("INSERT INTO basic_interactions VALUES (2, 15, 1, 0, 0, 0, 'input://textbox/name')");
            // Page 3's text gets a #{name} placeholder, which should read "The end, Ana." once
            // "Ana" is stored.
            db.execSQL("UPDATE assets SET content = CAST('The end, #{name}.' AS BLOB) WHERE id = 32");
        });
        EditText box = Screen.find(reader.findViewById(R.id.pager), EditText.class).get(0);
        box.setText("Ana");
        // The Done action stores the answer and locks the box.
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Ana", prefs().getString("Textbox-name", ""));
        assertFalse(box.isEnabled());

        // the link zone to page 3
        Screen.tap(Screen.element(reader, 14));
        // Idling lets the page turn and page 3 build with the stored answer put into its text.
        Screen.idle(reader, 1000);
        assertEquals(1, Screen.find(reader.findViewById(R.id.pager), TextView.class, "The end, Ana.").size());
    }

    @Test
    public void aNoteAndAnOnOffFieldStoreTheirValues() throws Exception {
        reader = AppHost.openReader(db -> {
            // The last values, 'textview_note' and 'switch_pet', become the keys
            // "Textbox-textview_note" and "Textbox-switch_pet".
            db.execSQL("INSERT INTO elements VALUES (15, 'note', 50001, 1, 2, 600, 40, 300, 120, 0, 0, 1.0, 0, 'textview_note', 0),"
                    + " (16, 'pet', 50001, 1, 2, 600, 200, 100, 60, 0, 0, 1.0, 0, 'switch_pet', 0)");
            db.execSQL("INSERT INTO elements_filters VALUES (15, 1), (16, 1)");
        });
        EditText note = Screen.find(reader.findViewById(R.id.pager), EditText.class).get(0);
        note.requestFocus();
        note.setText("A cat and a dog");
        // The note's value is stored once focus leaves the field.
        note.clearFocus();
        assertEquals("A cat and a dog", prefs().getString("Textbox-textview_note", ""));
        // Unlike an answer box, a note stays editable after it is stored.
        assertTrue(note.isEnabled());

        Screen.tap(Screen.find(reader.findViewById(R.id.pager), SwitchButton.class).get(0));
        Screen.idle(reader, 500);
        // An on switch is stored as the string "checked".
        assertEquals("checked", prefs().getString("Textbox-switch_pet", ""));
    }

    @Test
    public void aResetLinkClearsItsField() throws Exception {
        // commit() writes at once, so the reader sees "Ana" when it builds the page and starts the
        // box locked.
        prefs().edit().putString("Textbox-name", "Ana").commit();
        reader = AppHost.openReader(db -> {
            db.execSQL("INSERT INTO elements VALUES (15, 'name', 600, 1, 2, 600, 40, 200, 60, 0, 0, 1.0, 0, '', 0),"
                    + " (16, 'reset', 500, 1, 2, 600, 200, 100, 60, 0, 0, 1.0, 0, 'reset_user_data', 0)");
            db.execSQL("INSERT INTO elements_filters VALUES (15, 1), (16, 1)");
            // The reset link's command 'name' names the field it clears.
            db.execSQL("INSERT INTO basic_interactions VALUES (2, 15, 1, 0, 0, 0, 'input://textbox/name'), (3, 16, 1, 0, 0, 0, 'name')");
        });
        EditText box = Screen.find(reader.findViewById(R.id.pager), EditText.class).get(0);
        assertEquals("Ana", box.getText().toString());
        assertFalse(box.isEnabled());

        Screen.tap(Screen.element(reader, 16));
        // The key is removed, not set to an empty string.
        assertFalse(prefs().contains("Textbox-name"));
        assertEquals("", box.getText().toString());
        assertTrue(box.isEnabled());
    }

    @Test
    public void eachPickedPhotoIsSavedAndShownInItsFrameAsSoonAsItIsPicked() throws Exception {
        // a photo link "photo1" and its frame on page 1
        reader = AppHost.openReader(db -> {
            db.execSQL("INSERT INTO elements VALUES (15, 'pick', 500, 1, 2, 600, 40, 100, 60, 0, 0, 1.0, 0, 'access_photo', 0),"
                    + " (16, 'frame', 10, 1, 2, 600, 200, 320, 240, 0, 0, 1.0, 0, 'photo1', 0)");
            db.execSQL("INSERT INTO elements_filters VALUES (15, 1), (16, 1)");
            db.execSQL("INSERT INTO basic_interactions VALUES (2, 15, 1, 0, 0, 0, 'photo1')");
        });
        // Picasso is set up before the frame loads the picked photo.
        AppHost.createPicassoProvider();
        ImageView frame = (ImageView) Screen.element(reader, 16);
        // A second pick must replace the first in the saved file and in the frame.
        for (String picture : new String[]{"page2.png", "page3.png"}) {
            Screen.tap(Screen.element(reader, 15));
            // receiveResult routes the answer by this same intent, so it is kept.
            Intent asked = shadowOf(reader).getNextStartedActivityForResult().intent;
            Screen.idle(reader, 1000);   // the user takes a second to choose
            // the picker answers with the picture the user chose
            File photo = new File("book/media/" + picture).getAbsoluteFile();
            // The frame's drawable before the answer; the loop below waits until it changes, for
            // up to 50 × 100 ms = 5 s.
            Drawable before = frame.getDrawable();
            shadowOf(reader).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
            // Picasso decodes on its own threads.
            for (int i = 0; i < 50 && (frame.getDrawable() == before || frame.getDrawable() == null); i++)
                Screen.idle(reader, 100);

            // Both picks go to the one file photo1.jpg, so the second overwrites the first.
            File saved = new File(reader.getDir("imageDir", Context.MODE_PRIVATE), "photo1.jpg");
            int colour = BitmapFactory.decodeFile(photo.getPath()).getPixel(32, 24);
            assertEquals(colour, BitmapFactory.decodeFile(saved.getPath()).getPixel(32, 24));
            assertEquals(colour, ((BitmapDrawable) frame.getDrawable()).getBitmap().getPixel(32, 24));
        }
    }

    private SharedPreferences prefs() {
        // The application context's default preferences, where the reader's stored fields are read
        // back.
        return PreferenceManager.getDefaultSharedPreferences(AppHost.app());
    }
}
