/*
 * Serves files from the APK expansion zip under the "<package>.zipprovider" authority; buildUri
 * makes matching content URIs.
 */
package com.welbebex.android.qbook;

import android.net.Uri;

import com.google.android.vending.expansion.zipfile.APEZProvider;

import java.io.File;

public class ZipContentProvider extends APEZProvider {
    public static Uri buildUri(String path) {
        String auth = QBookApplication.context.getPackageName() + ".zipprovider";
        // Requires QBookApplication.context, which is set only once QBookApplication.onCreate has
        // run.
        return Uri.parse("content://" + auth + File.separator + path);
    }

    @Override
    public String getAuthority() {
        return getContext().getPackageName() + ".zipprovider";
    }

}
