/*
 * Application startup that runs the shared setup and may then start OneSignal push, showing
 * notifications while the app is in focus and unsubscribing when notifications are disabled.
 */
package com.welbebex.android.qbook.BLD0001;

import com.welbebex.android.qbook.QBookApplication;
import com.onesignal.OneSignal;

public class QBookAppApplication extends QBookApplication {
    @Override
    public void onCreate() {
        super.onCreate();

        // Initialization runs only when neither configured value still begins with its prefix.
        if ("OneSignalAppIdReplace".startsWith("OneSignalAppId") != true &&
                "OneSignalGoogleProjectNumberReplace".startsWith("OneSignalGoogleProjectNumber") != true) {
            // OneSignal Initialization
            OneSignal.startInit(this)
                    .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                    .unsubscribeWhenNotificationsAreDisabled(true).init();
        }
    }
}
