// Stand-in for the store's expansion-file downloader library (not served by any registry):
// where the expansion files of this app are kept and what they are called.
package com.google.android.vending.expansion.downloader;

import android.content.Context;

public class Helpers {
    public static String getSaveFilePath(Context c) {
        return c.getObbDir().getPath();
    }

    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }
}
