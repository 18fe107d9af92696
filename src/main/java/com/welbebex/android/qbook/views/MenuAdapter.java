package com.welbebex.android.qbook.views;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Base of the drawer's menu adapters; each builds its own rows.
 */
public class MenuAdapter extends ArrayAdapter<String> {

    public MenuAdapter(Context context, int layoutResId) {
        super(context, layoutResId);
    }
}
