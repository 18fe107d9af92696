package com.welbebex.android.qbook.views;

import static org.junit.Assert.assertEquals;

import com.welbebex.android.qbook.AppHost;
import com.welbebex.android.qbook.BLD0001.MainActivity;
import com.welbebex.android.qbook.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;
import java.util.Objects;

/**
 * An animation element on page 1 whose frames are the three page pictures.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class AnimationTest {

    @Test
    public void anAnimationOpensWithAllItsFramesDecoded() throws Exception {
        // Background tasks run at once in the thread that starts them: the frame decoder reads
        // the frame count as it starts, before the view's constructor goes on.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity reader = AppHost.openReader(db -> {
            db.execSQL("INSERT INTO elements VALUES (?, 'anim1', 2, 1, 3, 400, 100, 128, 96, 0, 0, 1.0, 0, '', 0)", new Object[]{15});
            db.execSQL("INSERT INTO elements_filters VALUES (?, ?)", new Object[]{15, 1});
            db.execSQL("INSERT INTO elements_assets VALUES (?, ?, 0, ''), (?, ?, 1, ''), (?, ?, 2, '')", new Object[]{15, 11, 15, 21, 15, 31});
            db.execSQL("INSERT INTO animation_options VALUES (1, ?, 9, 1, 90, 0, 1)", new Object[]{15});
            db.execSQL("INSERT INTO basic_interactions VALUES (2, ?, 1, 0, 0, 0, '')", new Object[]{15});
        });
        AssetAnimationView animation = Screen.find(reader.getWindow().getDecorView(), AssetAnimationView.class).get(0);
        assertEquals(3, Arrays.stream(animation.bitmapsToLoad).filter(Objects::nonNull).count());
    }
}
