/*
 * Sends debug text to Android's log under the given tag.
 */
package com.zenlavik.util;

import android.util.Log;

public class Logger {

    public static void debug(String tag, String text) {
        Log.d(tag, text);
    }
}
