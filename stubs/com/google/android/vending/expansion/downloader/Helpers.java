// Stand-in for the store's expansion-file downloader library (not served by any registry):
// where the expansion files of this app are kept and what they are called.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

public class Helpers {
    public static String getSaveFilePath(Context c) {
        // The platform's folder for the app's expansion files, as Context.getObbDir() gives it.
        return Environment.getExternalStorageDirectory() + "/Android/obb/" + c.getPackageName();
    }

    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }
}
