package com.welbebex.android.qbook.activities;

import com.welbebex.android.qbook.BLD0001.MainActivity;

/**
 * Download screen for the expansion file: the splash's steps (download with progress, then
 * extracting the book and opening the reader), as a concrete activity.
 */
public class QBookDownloadActivity extends QBookSplashActivity {

    @Override
    protected Class<?> getMainActivityClass() {
        // The same reader the splash opens (BLD0001.SplashActivity).
        return MainActivity.class;
    }
}
