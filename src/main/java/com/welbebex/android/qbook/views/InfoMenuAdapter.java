/*
 * A MenuAdapter built on drawer_info_layout that reports six items. getView returns convertView
 * unchanged, so it creates no views of its own. onClick is empty, and sendBroadcastMessage sends
 * intents through LocalBroadcastManager for the stored context.
 */
package com.welbebex.android.qbook.views;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;

import com.kiwadigital.android.qbook.R;

public class InfoMenuAdapter extends MenuAdapter implements View.OnClickListener {
    Context context;

    public InfoMenuAdapter(Context context) {
        super(context, R.layout.drawer_info_layout);
        this.context = context;
    }

    private void sendBroadcastMessage(Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public int getCount() {
        return 6;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      return convertView;
    }

    @Override
    public void onClick(View view) {

    }


}
