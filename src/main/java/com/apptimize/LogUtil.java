/*
 * Thin static wrappers over android.util.Log, one per level, each passing tag and message straight
 * through; severe goes to Log.wtf, and error and severe also pass the throwable.
 */
package com.apptimize;

import android.util.Log;

final class LogUtil
{
    public static boolean toggled;

    static void verbose(String tag, String message)
    {
        Log.v(tag, message);
    }

    static void info(String tag, String message)
    {
        Log.i(tag, message);
    }

    static void warn(String tag, String message)
    {
        Log.w(tag, message);
    }

    static void error(String tag, String message, Throwable thrown)
    {
        Log.e(tag, message, thrown);
    }

    static void severe(String tag, String message, Throwable thrown)
    {
        Log.wtf(tag, message, thrown);
    }
}
