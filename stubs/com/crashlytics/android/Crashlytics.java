// Stand-in for the Crashlytics crash-reporting kit (a remote service, not served by any registry).
// It does nothing: crashes are not reported anywhere.
package com.crashlytics.android;

public class Crashlytics {
}
