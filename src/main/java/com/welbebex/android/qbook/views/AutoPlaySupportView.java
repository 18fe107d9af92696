package com.welbebex.android.qbook.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;

import com.welbebex.android.qbook.QBookNotifications;

/**
 * Stands in for the autoplay paragraph on a page that has none. It draws nothing and takes no
 * touches. When autoplay is turned on for its page it waits a second, as a paragraph does before
 * it starts, and then reports the page's text as finished, so the reader turns the page. Pages
 * reached by a page change get AutoPlayTurnedOn from the reader when they have paragraphs; pages
 * without any are turned by the reader itself, so PageChanged is not acted on here.
 */
public class AutoPlaySupportView extends View {
    private static final String TAG = "AutoPlaySupportView";

    private final int pageNumber;
    private final boolean canAutoPlay;
    // Built on the page's loading thread, so the handler is bound to the main looper explicitly.
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable finishTask = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "Page " + pageNumber + " finished");
            Intent intent = new Intent(QBookNotifications.TEXT_BLOCK_FINISHED_PLAYING);
            intent.putExtra(QBookNotifications.PAGE_NUMBER, pageNumber);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }
    };

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handler.removeCallbacks(finishTask);
            if (canAutoPlay && QBookNotifications.AUTO_PLAY_TURNED_ON.equals(intent.getAction())
                    && intent.getBooleanExtra(QBookNotifications.IS_AUTO_PLAY_ON, false)
                    && intent.getIntExtra(QBookNotifications.PAGE_NUMBER, 0) == pageNumber) {
                handler.postDelayed(finishTask, 1000);
            }
        }
    };

    public AutoPlaySupportView(Context context, int pageNumber, boolean canAutoPlay) {
        super(context);
        this.pageNumber = pageNumber;
        this.canAutoPlay = canAutoPlay;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        LocalBroadcastManager lm = LocalBroadcastManager.getInstance(getContext());
        lm.registerReceiver(broadcastReceiver, new IntentFilter(QBookNotifications.AUTO_PLAY_TURNED_ON));
        lm.registerReceiver(broadcastReceiver, new IntentFilter(QBookNotifications.AUTO_PLAY_TURNED_OFF));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeCallbacks(finishTask);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);
    }
}
