package com.welbebex.android.qbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.welbebex.android.qbook.BLD0001.MainActivity;
import com.welbebex.android.qbook.BLD0001.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void theLauncherReachesTheReaderOnPageOneOfTheSampleBook() throws Exception {
        AppHost.putSampleExpansionFile();
        AppHost.grantStoragePermissions();
        AppHost.tellMediaPlayerLengths();
        ActivityController<SplashActivity> splash = AppHost.startSplash();
        MainActivity reader = AppHost.followToNextActivity(splash.get());
        assertNotNull(reader);
        assertNotNull(((QBookApplication) reader.getApplication()).book);
        assertEquals(1, reader.getCurrentPageNumber());
    }
}
