// Stand-in for the store's expansion-file downloader library (not served by any registry):
// the progress of a download, in bytes.
package com.google.android.vending.expansion.downloader;

import java.io.Serializable;

public class DownloadProgressInfo implements Serializable {
    public long mOverallTotal;
    public long mOverallProgress;
}
