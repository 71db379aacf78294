/*
 * Chooses, stores and applies the app's day/night mode, and reports whether night resources are
 * active. A stored mode always wins. With none stored, a first run gets day mode and later runs
 * get a platform-dependent default.
 */
package ru.milario.apps.utils;

import android.content.Context;
import android.os.Build;

import androidx.appcompat.app.AppCompatDelegate;

import ru.milario.apps.App;
import ru.milario.apps.Const;
import ru.milario.apps.R;

public class NightUtils {

    public static int getCurrentNightMode() {
        // Follows the system from API 29, uses the battery-saver-based mode from API 21 to 28, and
        // uses plain day mode below that.
        int defaultNightMode =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
          ? AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
          : Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
          ? AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY
          : AppCompatDelegate.MODE_NIGHT_NO;

        if (!Sets.has(Const.PARAM_NIGHT_MODE_STATE, App.getContext())) {
            if(App.isFirstRun) {
                return AppCompatDelegate.MODE_NIGHT_NO;
            }
            return defaultNightMode;
        }

        return Sets.getInteger(Const.PARAM_NIGHT_MODE_STATE, defaultNightMode, App.getContext());
    }

    /**
     * Saves before applying, so getCurrentNightMode returns the same mode on the next launch.
     */
    public static void setNightMode(int mode) {
        Sets.setSetting(Const.PARAM_NIGHT_MODE_STATE, mode, App.getContext());
        AppCompatDelegate.setDefaultNightMode(mode);
    }

    /**
     * Reads a resource flag, so the answer follows the configuration of the given context; a null
     * context falls back to the application context.
     */
    public static boolean isNight(Context context) {
        if (context == null) {
            context = App.getContext();
        }
        return context.getResources().getBoolean(R.bool.style_night);
    }
}
