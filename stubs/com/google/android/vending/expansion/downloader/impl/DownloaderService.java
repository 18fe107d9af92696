// Stand-in for the store's expansion-file downloader library (not served by any registry).
// A download needs the store's licence server, which is not available: its stand-in here always
// refuses, so every download fails as unlicensed. Only an expansion file already in place is used.
package com.google.android.vending.expansion.downloader.impl;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;

public class DownloaderService {
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int LVL_CHECK_REQUIRED = 1;
    public static final int STATE_FAILED_UNLICENSED = 15;

    public static int startDownloadServiceIfRequired(Context context, String channelId,
            PendingIntent notificationClient, byte[] salt, String publicKey)
            throws PackageManager.NameNotFoundException {
        int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        File file = new File(Helpers.getSaveFilePath(context),
                Helpers.getExpansionAPKFileName(context, true, versionCode));
        if (file.exists()) {
            return NO_DOWNLOAD_REQUIRED;
        }
        if (!isLicensed(publicKey)) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(
                    new Intent(BroadcastDownloaderClient.ACTION)
                            .putExtra(BroadcastDownloaderClient.EXTRA_STATE, STATE_FAILED_UNLICENSED));
        }
        return LVL_CHECK_REQUIRED;
    }

    /** The licence server's stand-in: it always refuses. */
    private static boolean isLicensed(String publicKey) {
        return false;
    }
}
