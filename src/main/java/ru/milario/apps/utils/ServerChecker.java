/*
 * Checks a remote JSON status at most once per 24 hours and, when that status reports the server
 * as disabled, shows a non-cancelable alert with an optional link button. check waits 3.5 s on a
 * new thread and then runs checkServerTrigger on that same thread. The fetch and the settings work
 * stay off the UI thread; only the dialog is posted to the activity's UI thread. Stored settings
 * limit how many times each alert version is shown.
 */
package ru.milario.apps.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.milario.apps.BuildConfig;
import ru.milario.apps.Const;

public class ServerChecker {
    Activity activity;
    public ServerChecker(Activity activity) {
        this.activity = activity;
    }

    public void check() {
        new Thread() {
            @Override
            public void run() {
                try {
                    sleep(3500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                checkServerTrigger.run();
            }
        }.start();
    }

    final Runnable checkServerTrigger = new Runnable() {
        @Override
        public void run() {
            long lastChecked = Sets.getLong("server_trig", 0, activity);
            // Whole hours since the last check; a first run reads 0 and always passes. The time is
            // stored before fetching, so a failed fetch also waits a full day.
            int diff = (int) (((System.currentTimeMillis() - lastChecked) / 1000) / 60 / 60);
            if (diff < 24) {
                return;
            }
            Sets.setSetting("server_trig", System.currentTimeMillis(), activity);

            JSONObject o;
            try {
                String link = "https://config-store.example/amalgama/server_state.json";
                String json = NetUtils.getURL(link);
                o = new JSONObject(json);
            } catch (Exception e) {
                return;
            }
            try {
                boolean server_state = o.getBoolean("server_enabled");
                if (server_state) {
                    Log.d(Const.LOG_TAG, "Server status: Server is ok");
                } else {
                    Log.d(Const.LOG_TAG, "Server status: Server is bad. Alert user...");
                    final String title = o.getString("title");
                    final String msg = o.getString("msg");
                    final String action_title = o.getString("action_title");
                    final String action_action = o.optString("action_action");

                    // versions for which the alert is not shown
                    JSONArray skip_for = o.optJSONArray("skip_for");
                    if (skip_for != null) {
                        for (int x = 0; x < skip_for.length(); x++) {
                            if (BuildConfig.VERSION_CODE == skip_for.getInt(x)) {
                                return;
                            }
                        }
                    }
                    // Trace: a new version resets the count to 0 and shows the alert. The next two
                    // daily checks raise the count to 1 and 2 and show it again. The third finds 3
                    // and stops, so each version appears at most three times. A missing version
                    // field throws and is only logged.
                    final int version = o.getInt("version");
                    if (Sets.getInteger("trigger_version", 0, activity) == version) {
                        int show_count = Sets.getInteger("trigger_show_count", 0, activity);
                        show_count++;
                        if (show_count > 2) {
                            return;
                        }
                        Sets.setSetting("trigger_show_count", show_count, activity);
                    } else {
                        Sets.setSetting("trigger_show_count", 0, activity);
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The activity may have closed during the wait and the fetch. The
                            // version is stored only on this path, after the dialog has been
                            // requested.
                            if (activity.isFinishing() || activity.isDestroyed()) return;
                            showDialog(title, msg, action_title, action_action);
                            Sets.setSetting("trigger_version", version, activity);
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * optString returns an empty string for a missing key, so alerts without action_action get
     * only the close button.
     */
    public void showDialog(String title, String msg, String action_title, final String action_action) {
        AlertDialog d = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .setNegativeButton("Закрыть", null)
                .create();
        if(!action_action.isEmpty()) {
            d.setButton(AlertDialog.BUTTON_POSITIVE, action_title, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openUrl(action_action, activity);
                }
            });
        }
        d.show();
    }

    /**
     * Delegates to Utils.openUrl with the same URL and context.
     */
    public static void openUrl(String url, Context activity) {
        Utils.openUrl(url, activity);
    }
}
