/*
 * Plain stand-in for the app's bridge to its analytics service. The service is not part of this
 * build: each event is only written to the log, and only while the Const.ANALYTICS_ENABLED setting
 * is on (default true; the settings screen turns it off).
 */
package ru.milario.apps.utils;

import android.content.Context;
import android.util.Log;

import ru.milario.apps.App;
import ru.milario.apps.Const;

public class Analytics {

    private static Context mContext;

    public static void init(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Without a context (before init) the default, on, is used.
     */
    static boolean isEnabled() {
        Context context = mContext != null ? mContext : App.getContext();
        if (context == null)
            return true;
        return Sets.getBoolean(Const.ANALYTICS_ENABLED, true, context);
    }

    public static void sendAction(String category, String action) {
        sendAction(category, action, "");
    }

    public static void sendAction(String category, String action, String label) {
        if (isEnabled())
            Log.d(Const.LOG_TAG, "analytics action: " + category + " / " + action + " / " + label);
    }

    public static void sendTrack(String category, String action, String label) {
        if (isEnabled())
            Log.d(Const.LOG_TAG, "analytics track: " + category + " / " + action + " / " + label);
    }

    public static void sendError(String name, Exception e) {
        if (isEnabled())
            Log.d(Const.LOG_TAG, "analytics error: " + name + " / " + e);
    }
}
