/*
 * Extends PopoverView with two helpers for its subclasses: reading the narration-protection
 * setting from the given preferences, and showing a one-button alert. The six constructors only
 * forward to PopoverView's matching ones.
 */
package com.welbebex.android.qbook.popovers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;

/**
 * A popover that may delete the user's recordings, unless "protect my narration" is on.
 */
public class RecordingCheckerPopover extends PopoverView {

    public RecordingCheckerPopover(Context context, int contentLayoutId) {
        super(context, contentLayoutId);
    }

    public RecordingCheckerPopover(Context context, View anchorView) {
        super(context, anchorView);
    }

    public RecordingCheckerPopover(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public RecordingCheckerPopover(Context context, AttributeSet attrs, View anchorView) {
        super(context, attrs, anchorView);
    }

    public RecordingCheckerPopover(Context context, AttributeSet attrs, int defStyle, int contentLayoutId) {
        super(context, attrs, defStyle, contentLayoutId);
    }

    public RecordingCheckerPopover(Context context, AttributeSet attrs, int defStyle, View anchorView) {
        super(context, attrs, defStyle, anchorView);
    }

    /**
     * Reads the boolean key "Narration.ProtectMyNarration"; when the key is absent the result is
     * false, so recordings count as unprotected until the setting is stored.
     */
    protected boolean checkIsProtected(SharedPreferences settings) {
        return settings.getBoolean("Narration.ProtectMyNarration", false);
    }

    /**
     * The OK button has no listener, so tapping it only dismisses the alert.
     */
    protected void showProtectedAlert(int titleResId) {
        new AlertDialog.Builder(getContext())
                .setTitle(titleResId)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
