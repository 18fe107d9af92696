/*
 * Splash screen for this build. It names MainActivity as the screen that follows and, after the
 * shared splash setup, starts Crashlytics crash reporting through Fabric.
 */
package com.welbebex.android.qbook.BLD0001;

import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.welbebex.android.qbook.activities.QBookSplashActivity;

import io.fabric.sdk.android.Fabric;

public class SplashActivity extends QBookSplashActivity {

    @Override
    protected Class<?> getMainActivityClass() {
        return MainActivity.class;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
    }
}
