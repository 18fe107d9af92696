// Stand-in for the store's expansion-file downloader library (not served by any registry):
// the connection to the download service. The stand-in service runs in process, so there is
// nothing to connect or disconnect.
package com.google.android.vending.expansion.downloader.impl;

import android.content.Context;

public class DownloaderProxy {
    public DownloaderProxy(Context context) {
    }

    public void disconnect() {
    }
}
