/*
 * Plain stand-in for the app's bridge to its ad network. The ad service is not part of this build,
 * so this class shows no ads: the hooks do nothing, the banner places stay empty, the checks answer
 * false, and only onAppExit does real work (it closes the activity).
 */
package ru.milario.apps.utils;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import ru.milario.apps.entity.Callback;

public class AdHelper {

    public static void setup(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onCloseActivity(Activity activity) {
    }

    /**
     * The app's exit (drawer Exit, Back on the first screen): closes the activity.
     */
    public static void onAppExit(Activity activity) {
        activity.finish();
    }

    public static void onAddFavourite(Activity activity) {
    }

    /**
     * No banner: the place is left empty.
     */
    public static void showBanner(View adLayout) {
    }

    /**
     * No banner is ever loaded, so the callback is never called.
     */
    public static void loadBannerForTablet(Activity activity, Callback callback) {
    }

    public static void showBannerForTablet(LinearLayout adLayout) {
    }

    public static void showInterstitial(Activity activity) {
    }

    public static void showInterstitialOnSongSwitch(Activity activity) {
    }

    public static void showInterstitialForce(Activity activity) {
    }

    public static void showNonSkippable(Activity activity) {
    }

    public static boolean isCanShowNonSkippable(Activity activity) {
        return false;
    }

    public static boolean isInterstitialLoaded() {
        return false;
    }
}
