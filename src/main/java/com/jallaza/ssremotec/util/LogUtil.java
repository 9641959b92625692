package com.jallaza.ssremotec.util;

import android.util.Log;

public class LogUtil {
    public static final boolean DEBUG = false;

    public static void debug(String tag, String msg) {
        if (DEBUG) Log.d(tag, msg);
    }

    public static void log(String tag, String msg) {
        if (DEBUG) Log.i(tag, msg);
    }
}
