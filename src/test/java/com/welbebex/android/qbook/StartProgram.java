package com.welbebex.android.qbook;

import android.app.Activity;
import android.graphics.Bitmap;

import com.welbebex.android.qbook.BLD0001.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the program as a user would, under Robolectric (see README): the sample book, or the
 * expansion file given with -Dobb=FILE, goes where the app looks for it; the launcher activity
 * installs the book and hands over to the reader. Each screen reached is saved as a PNG under
 * target/screens and its path printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class StartProgram {

    @Test
    public void start() throws Exception {
        String given = System.getProperty("obb");
        if (given == null || given.isEmpty())
            AppHost.putSampleExpansionFile();
        else
            AppHost.putExpansionFile(new File(given));
        AppHost.grantStoragePermissions();
        AppHost.tellMediaPlayerLengths();

        ActivityController<SplashActivity> splash = AppHost.startSplash();
        save(splash.get(), "1-splash");
        Activity reader = AppHost.followToNextActivity(splash.get());
        if (reader != null)
            save(reader, "2-reader-page1");
        else
            System.out.println("The splash started no reader.");
    }

    public static void save(Activity activity, String name) throws Exception {
        Bitmap bitmap = Screen.picture(activity.getWindow().getDecorView());
        File file = new File("target/screens", name + ".png").getAbsoluteFile();
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ": " + file);
    }
}
