/*
 * Holds the full name of this package's cloud-to-device message permission as a constant.
 */
package com.welbebex.android.qbook.BLD0001;

final public class Manifest {
    final public static class permission {
        final public static String C2D_MESSAGE = "com.welbebex.android.qbook.BLD0001.permission.C2D_MESSAGE";
    }
}
