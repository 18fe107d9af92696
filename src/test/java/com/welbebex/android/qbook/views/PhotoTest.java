package com.welbebex.android.qbook.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.welbebex.android.qbook.AppHost;
import com.welbebex.android.qbook.BLD0001.MainActivity;
import com.welbebex.android.qbook.Screen;

import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * A photo frame on page 1 and the link zone that asks for its photo.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class PhotoTest {

    private MainActivity reader;

    @Test
    public void eachPickedPhotoShowsInItsFrameAsSoonAsItIsPicked() throws Exception {
        // The host's part: the process starts Picasso's provider, which gives Picasso its context.
        Robolectric.setupContentProvider(PicassoProvider.class);
        reader = AppHost.openReader(db -> {
            db.execSQL("INSERT INTO elements VALUES (?, 'frame', 10, 1, 3, 700, 100, 200, 150, 0, 0, 1.0, 0, ?, 0), "
                    + "(?, 'pick', 500, 1, 3, 700, 300, 100, 50, 0, 0, 1.0, 0, ?, 0)", new Object[]{15, "me", 16, "access_photo"});
            db.execSQL("INSERT INTO elements_filters VALUES (?, 1), (?, 1)", new Object[]{15, 16});
            db.execSQL("INSERT INTO basic_interactions VALUES (2, ?, 1, 0, 0, 0, ?)", new Object[]{16, "me"});
        });
        assertEquals(Color.RED, pick(Color.RED));
        assertEquals(Color.BLUE, pick(Color.BLUE));
    }

    /** Taps the link, takes a second to choose, and returns the colour the frame then shows. */
    private int pick(int colour) throws Exception {
        Screen.tap(view(16));
        Intent chooser = shadowOf(reader).getNextStartedActivityForResult().intent;
        Screen.idle(reader, 1000);
        // The picker's part: a photo of one colour, handed back as a file.
        File photo = new File(reader.getCacheDir(), "photo.png");
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageView frame = (ImageView) view(15);
        Drawable before = frame.getDrawable();
        shadowOf(reader).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Picasso decodes on its own threads.
        for (int i = 0; i < 50 && (frame.getDrawable() == before || frame.getDrawable() == null); i++)
            Screen.idle(reader, 100);
        return ((BitmapDrawable) frame.getDrawable()).getBitmap().getPixel(0, 0);
    }

    private View view(int elementId) {
        return reader.getCurrentPageFragment().getPage().getElements().stream()
                .filter(e -> e.getId() == elementId).findFirst().get().getView();
    }
}
