// Stand-in for the store's expansion-file downloader library (not served by any registry):
// a client that receives the download's state and progress messages while it is registered.
package com.google.android.vending.expansion.downloader.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;

/**
 * Listens, between register and unregister, for local broadcasts with the downloader's state
 * action. An intent that carries a progress extra goes to onDownloadProgress, and any other goes
 * to onDownloadStateChanged, with 0 if it has no state.
 */
public abstract class BroadcastDownloaderClient {
    static final String ACTION = "com.google.android.vending.expansion.downloader.STATE";
    static final String EXTRA_STATE = "state";
    static final String EXTRA_PROGRESS = "progress";

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra(EXTRA_PROGRESS)) {
                onDownloadProgress((DownloadProgressInfo) intent.getSerializableExtra(EXTRA_PROGRESS));
            } else {
                onDownloadStateChanged(intent.getIntExtra(EXTRA_STATE, 0));
            }
        }
    };

    public void register(Context context) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(ACTION));
    }

    public void unregister(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    public abstract void onDownloadStateChanged(int newState);

    public abstract void onDownloadProgress(DownloadProgressInfo progress);
}
