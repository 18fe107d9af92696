// Stand-in for the Fabric crash-reporting service (not served by any registry). It starts nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, Object... kits) {
    }
}
