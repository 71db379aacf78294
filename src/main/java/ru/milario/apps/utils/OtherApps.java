/*
 * Fetches a remote JSON list of recommended apps on a background thread and, when any entry
 * qualifies, shows the entries in a dialog list with lazily loaded icons. load decides whether to
 * fetch at all: unless forced, the first two calls only count, and later calls fetch at most once
 * per 120 hours. Parsed entries go into the shared apps list, which the adapter and the click
 * handler both read by position. Extra ad entries are appended just before the dialog opens. The
 * Handler created in the constructor carries work from the worker threads back to the thread that
 * built this object.
 */
package ru.milario.apps.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.milario.apps.BuildConfig;
import ru.milario.apps.R;

public class OtherApps {
    private Activity mActivity;
    Handler handler;
    ArrayList<AdApp> apps = new ArrayList<>();
    /**
     * Set only by showForce and never cleared. Once it is set, this instance skips the call
     * counter, the time gate and the delays, and also lists apps that are already installed.
     */
    private boolean isForce = false;
    private int callCount = 0;

    public OtherApps(Activity activity) {
        mActivity = activity;
        handler = new Handler();
    }

    public void showForce() {
        isForce = true;
        Analytics.sendAction("OtherApps", "Force", "");
        new CustomToast(mActivity).show("Загрузка списка... Пожалуйста, подождите", false);
        load();
    }

    /**
     * Counter trace: stored values 0 and 1 become 1 and 2, both under 3, so they are saved and
     * nothing loads. At the third call the count reaches 3 and is not saved, so every later call
     * also reaches 3 and goes on to the time check.
     */
    public void load() {
        if (!isForce) {
            callCount = Sets.getInteger("otherapps.callcount", 0, mActivity);
            callCount++;
            if (callCount < 3) {
                Sets.setSetting("otherapps.callcount", callCount, mActivity);
                return;
            }

            long lastChecked = Sets.getLong("other.apps", 0, mActivity);
            // Whole hours since the stored timestamp; 120 hours is five days. A missing timestamp
            // reads as 0 and gives a huge value that passes.
            int diff = (int) (((System.currentTimeMillis() - lastChecked) / 1000) / 60 / 60);
            if (diff < 120) {
                return;
            }
        }

        // The timestamp is saved before fetching, so a failed download also waits out the full
        // interval.
        Sets.setSetting("other.apps", System.currentTimeMillis(), mActivity);
        apps.clear();
        new Thread(load).start();
    }

    private Runnable load = () -> loadOtherApps();

    private void loadOtherApps() {
        // Unforced loads wait 4.5 s before touching the network.
        if (!isForce) Utils.sleep(4500);
        AdHelper.isCanShowNonSkippable(mActivity);
        String url = "https://config-store.example/apps.json";
        String json = getUrl(url);
        // Stops if the activity began finishing during the wait or the fetch.
        if (mActivity.isFinishing()) return;
        try {
            // A failed fetch yields an empty string, which JSONObject rejects; the JSONException
            // catch then ends the load with nothing shown.
            JSONObject o = new JSONObject(json);
            String d_title = o.getString("dialog_title");
            String d_text = o.getString("dialog_text");
            int version = o.getInt("version");
            // A list version equal to the stored apps.version stops everything, even a forced
            // load; this class reads that key but never writes it.
            if (Sets.getInteger("apps.version", 0, mActivity) == version) {
                return;
            }
            JSONArray jArray = o.optJSONArray("items");
            if (jArray == null) return;
            for (int i = 0; i < jArray.length(); i++) {
                AdApp app = new AdApp();
                JSONObject dataObj = jArray.getJSONObject(i);
                // An entry is kept only if visible is true or its visible_for array contains the
                // tag checked below; a missing visible counts as false.
                boolean isVisible = dataObj.optBoolean("visible", false);
                if (!isVisible) {
                    boolean isForAmalgama = false;
                    if (dataObj.has("visible_for")) {
                        JSONArray visibleForArr = dataObj.getJSONArray("visible_for");
                        for (int ix = 0; ix < visibleForArr.length(); ix++) {
                            if (visibleForArr.getString(ix).equals("amalgama2")) {
                                isForAmalgama = true;
                                break;
                            }
                        }
                    }
                    if (!isForAmalgama) continue;
                }

                // getString throws on a missing field. That aborts the whole parse, not just this
                // entry, and leaves apps partly filled with no dialog.
                app.title = dataObj.getString("title");
                app.text = dataObj.getString("text");
                app.image = dataObj.getString("image");
                app.url = dataObj.getString("url");
                app.bundle = dataObj.getString("bundle");
                // The entry whose bundle matches this app's own package is never listed.
                if (!app.bundle.equals(BuildConfig.APPLICATION_ID)) {
                    if (dataObj.has("requared")) {
                        // shown only if at least one of the listed apps is installed
                        JSONArray reqArr = dataObj.getJSONArray("requared");
                        boolean hasRequired = false;
                        for (int x = 0; x < reqArr.length(); x++) {
                            if (isAppInstalled(mActivity, reqArr.getString(x))) {
                                hasRequired = true;
                                break;
                            }
                        }
                        if (!hasRequired) continue;
                    }
                    boolean installed = isAppInstalled(mActivity, app.bundle);
                    if (!installed || isForce) {
                        apps.add(app);
                    }
                }
            }

            // Delayed 3.5 s unless forced. The runnable runs on the handler's thread, where the ad
            // entries are appended after the remote ones before the dialog is built.
            if (apps.size() > 0) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        addAdItems();
                        showApps(d_title, d_text);
                    }
                }, isForce ? 0 : 3500);
            } else if (isForce) {
                new CustomToast(mActivity).showOnUiThread("Список пуст");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends up to two pseudo-entries whose url is a keyword instead of a link; the click handler
     * in showApps branches on those keywords.
     */
    private void addAdItems() {
        if (AdHelper.isCanShowNonSkippable(mActivity)) {
            AdApp app = new AdApp();
            app.title = "Посмотреть видео";
            app.text = "Рекомендуем приложение!";
            app.image = "https://i6.imageban.ru/out/2017/03/25/7924808a92e21d59dd78238866d726da.png";
            app.url = "video";
            app.bundle = app.url;
            apps.add(app);
        }
        if (AdHelper.isInterstitialLoaded()) {
            AdApp app = new AdApp();
            app.title = "Посмотреть ещё";
            app.text = "Посмотреть рекомендуемые приложения";
            app.image = "https://i3.imageban.ru/out/2017/03/24/5d567f591043c9d7dbe128d0af023f04.png";
            app.url = "interstitial";
            app.bundle = app.url;
            apps.add(app);
        }
    }


    private void showApps(String title, String text) {
        // Gives up if the activity found for this context is finishing, since a dialog cannot be
        // shown on it.
        if (Utils.scanForActivity(mActivity).isFinishing()) return;

        final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(title);
        builder.setMessage(text);

        LinearLayout linearLayout = new LinearLayout(mActivity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        final ListView list = new ListView(mActivity);
        final ListCustomAdapter mAdapter = new ListCustomAdapter(mActivity);
        list.setAdapter(mAdapter);

        linearLayout.addView(list);

        // Positions map directly to apps because the adapter's getCount and getView read the same
        // list in the same order.
        list.setOnItemClickListener((parent, view, position, id) -> {
            String url = apps.get(position).url;
            if (url.equals("video")) {
                AdHelper.showNonSkippable(mActivity);
                Analytics.sendAction("OtherApps", "AdClick", "nonskippable");
            } else if (url.equals("interstitial")) {
                AdHelper.showInterstitialForce(mActivity);
                Analytics.sendAction("OtherApps", "AdClick", "interstitial");
            } else {
                Utils.openUrl(url, mActivity);
            }
        });

        builder.setView(linearLayout);
        builder.show();
    }

    /**
     * Holds one JSON item's fields; bundle is the package name checked for installation, and for
     * ad entries it repeats the url keyword.
     */
    static class AdApp {
        String title;
        String text;
        String image;
        String url;
        String bundle;
    }

    /**
     * Stores no rows of its own: the count and row data come from the outer apps list, so
     * notifyDataSetChanged is what makes loaded icons appear.
     */
    class ListCustomAdapter extends ArrayAdapter<OtherApps.AdApp> {
        public ListCustomAdapter(Context context) {
            super(mActivity, R.layout.item_apps_list);
        }

        @Override
        public int getCount() {
            return apps.size();
        }

        // image url -> Bitmap once loaded, or true while loading
        ConcurrentHashMap<String, Object> icons = new ConcurrentHashMap<>();

        /**
         * Rows start with no image. The first request for an image URL stores the marker true and
         * starts one loader thread, so repeated getView calls for that URL start no further loads.
         * A failed load leaves the marker in place, so that icon is not retried while this adapter
         * exists.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.item_apps_list, parent, false);
            }
            TextView title = (TextView) view.findViewById(R.id.title);
            TextView text = (TextView) view.findViewById(R.id.text);
            ImageView image = (ImageView) view.findViewById(R.id.image);

            AdApp app = apps.get(position);
            title.setText(app.title);
            text.setText(app.text);
            Object v = icons.get(app.image);
            if (icons.containsKey(app.image) && v instanceof Bitmap) {
                image.setImageBitmap((Bitmap) icons.get(app.image));
            } else {
                image.setImageBitmap(null);
                if (!icons.containsKey(app.image)) {
                    icons.put(app.image, true);
                    new Thread(new GetImage(app.image)).start();
                }
            }
            return view;
        }

        /**
         * Tries the cache first and downloads only on a miss, keyed by the last path segment of
         * the URL; for example, a URL ending in /a/b.png is cached as b.png. A refresh is posted
         * even when no icon was obtained.
         */
        class GetImage implements Runnable {
            final String url;

            GetImage(String url) {
                this.url = url;
            }

            @Override
            public void run() {
                String fileName = new File(url).getName();
                Bitmap imageFromCache = FileUtils.LoadImageFromCache(fileName, "/", mActivity);
                Bitmap icon = imageFromCache != null ? imageFromCache : NetUtils.getImage(url, fileName, "/", mActivity);
                if (icon != null) {
                    icons.put(url, icon);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }
                });
            }
        }

        /**
         * Initialized along with the other fields during construction, so it is ready before
         * getView can run even though it is declared last.
         */
        final LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private static String getUrl(String url) {
        return NetUtils.getURL(url);
    }

    /**
     * Looks up the package by name; any exception, including not-found, counts as not installed.
     */
    private static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
