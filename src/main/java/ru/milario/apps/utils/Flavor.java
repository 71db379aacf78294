/*
 * Holds behaviour that differs between app variants: a server check when an activity starts, an
 * extra menu item and image display allowed only after the first run, a rate-the-app dialog, and
 * ads switched on. Each method is static and stateless apart from reading App.isFirstRun.
 */
package ru.milario.apps.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;

import ru.milario.apps.App;
import ru.milario.apps.R;
import ru.milario.apps.fragments.FragmentAbout;

/**
 * Функции, отличающиеся между вариантами приложения, вынесены отдельно
 */
public class Flavor {
    /**
     * Each call builds a new ServerChecker and starts its check.
     */
    public static void onStart(Activity ctx) {
        ServerChecker checker = new ServerChecker(ctx);
        checker.check();
    }
    public static void modifyMenu(Menu menu){
        // Adds the item with id 5002 and order 102 only when this is not the first run.
        if(!App.isFirstRun)
            menu.add(Menu.NONE, 5002, 102, "Другие приложения");
    }

    public static void checkMenuAction(int itemId, Activity ctx){
        // Only R.id.action_apps is handled; any other id is ignored.
        if(itemId == R.id.action_apps)
            FragmentAbout.rateApp(ctx);
    }

    /**
     * The positive button and a tap on the image both open the rating flow and send a "rateApp"
     * event, with label "" or "imageClick"; the negative button only closes.
     */
    public static void showRateAppDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Оцените приложение");
        View view = activity.getLayoutInflater().inflate(R.layout.rate_dialog, null);
        builder.setPositiveButton("Оценить", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FragmentAbout.rateApp(activity);
                Analytics.sendTrack("Action", "rateApp", "");
            }
        });
        // Not cancelable, so Back does not cancel by itself; the key listener dismisses on the
        // Back key-down and returns false.
        builder.setCancelable(false);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_BACK) & (event.getAction() == KeyEvent.ACTION_DOWN)) {
                    dialog.dismiss();
                }
                return false;
            }
        });
        ImageView img = (ImageView)view.findViewById(R.id.imageView);
        builder.setNegativeButton("Закрыть", null);

        builder.setView(view);
        // show() comes before the image listener is set because that listener needs the returned
        // dialog to dismiss it.
        final AlertDialog dialog = builder.show();
        img.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                FragmentAbout.rateApp(activity);
                Analytics.sendTrack("Action", "rateApp", "imageClick");
                dialog.dismiss();
            }
        });
    }
    public static boolean canShowImage() {
        return !App.isFirstRun;
    }

    public static boolean isAds(){
        return true;
    }

    /**
     * Intentionally empty; no permission result is handled here.
     */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, String permissions[], int[] grantResults) {
    }
}
