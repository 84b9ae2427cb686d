// Stand-in for the ad network SDK's logger: formats MessageFormat patterns to android.util.Log.
package com.cybeto.sdk.common.util;

import android.util.Log;

import java.text.MessageFormat;

public class Logger {
    public static void debug(String tag, String pattern, Object... args) {
        Log.d(tag, MessageFormat.format(pattern, args));
    }

    public static void error(String tag, String pattern, Object... args) {
        Log.e(tag, MessageFormat.format(pattern, args));
    }

    public static void error(String tag, Throwable e, String pattern, Object... args) {
        Log.e(tag, MessageFormat.format(pattern, args), e);
    }
}
