/*
 * Shows one translated song in a WebView and lets the user switch songs, mark favourites, share,
 * copy and change how the text is laid out. The song URL, title and artist come from saved state
 * or launch extras. LoadSong fetches the HTML from the cache or the network and stores it raw in
 * song_html, and setTextToWebView styles it at render time. Background threads load the artist
 * list, the "other songs" ribbon and the artist photo, then hand their results back through
 * runOnUiThread. Several static helpers and DialogFontSize are shared with FragmentSelectSong and
 * FragmentSettings, which are told apart with instanceof.
 */
package ru.milario.apps.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import java.lang.reflect.Field;
import java.util.ArrayList;

import ru.milario.apps.Const;
import ru.milario.apps.R;
import ru.milario.apps.db.DBHelper;
import ru.milario.apps.entity.CacheData;
import ru.milario.apps.entity.Callback;
import ru.milario.apps.entity.SongData;
import ru.milario.apps.fragments.FragmentSelectSong;
import ru.milario.apps.fragments.FragmentSettings;
import ru.milario.apps.utils.AdHelper;
import ru.milario.apps.utils.Analytics;
import ru.milario.apps.utils.CacheHelper;
import ru.milario.apps.utils.CustomToast;
import ru.milario.apps.utils.FileUtils;
import ru.milario.apps.utils.Flavor;
import ru.milario.apps.utils.NetUtils;
import ru.milario.apps.utils.NightUtils;
import ru.milario.apps.utils.Parser;
import ru.milario.apps.utils.Sets;
import ru.milario.apps.utils.Utils;

/**
 * JavaScript is switched on in setWebChromeClient so that the page's alert() footnotes reach
 * onJsAlert.
 */
@SuppressLint("SetJavaScriptEnabled")
public class ActivitySong extends AppCompatActivity {

    Button btScrollUp;

    /**
     * song_html always holds the unstyled song HTML, so a style or font change can re-render it.
     * share_text is its plain-text form, used only by shareSong.
     */
    String song_html = "", share_text = "";
    String song_url = "", song_artist = "", song_title = "";

    /**
     * in_favourite mirrors the database state for song_url and drives the menu icon.
     * isFavouriteLocked blocks the favourite action while getArtistTitle is still resolving the
     * artist name after a search launch.
     */
    boolean in_favourite;
    boolean isTablet;
    boolean isFromSearch = false;
    boolean isFavouriteLocked = false;

    Context mContext;

    CustomToast toast;

    LinearLayout mLayout_ribbon;
    LinearLayout mLayRibbonParent;

    WebView wbView;
    ProgressBar prgLoading;

    /**
     * songViewStyle is 1, 2 or 3 (line by line, two columns, one column) and defaults to 2. The
     * same numbering is used by showAskTableViewDialog.
     */
    int songViewStyle;

    TextView tvArtist;
    TextView tvTitle;
    ImageView ivArtistPhoto;

    Menu menu;

    ScrollView scrollView;

    /**
     * The ribbon list is replaced from a background thread in loadRibbonSongs. Ribbon item tags
     * and the long-press dialog positions are indices into this list.
     */
    ArrayList<SongData> mRibbonSongsList = new ArrayList<>();
    RelativeLayout selectedRibbonItem;

    /**
     * photo_is_loaded is set only after the small photo bitmap has been shown, and it gates
     * opening the full-size photo.
     */
    boolean photo_is_loaded = false;

    /**
     * These keys are the same ones onCreate reads, so after recreation the same song is reopened.
     * Without this, the launch extras would be used again.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("url", song_url);
        outState.putString("title", song_title);
        outState.putString("artist", song_artist);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The night mode is applied before setContentView, so the inflated layout and the
        // style_night resource match the user's setting.
        AppCompatDelegate.setDefaultNightMode(NightUtils.getCurrentNightMode());
        mContext = this;

        turnOnThreeDotMenuHack(this);

        setContentView(R.layout.activity_song);

        // The tablet flag decides whether the to-top link is stripped, whether zoom controls are
        // enabled and how the ad banner is loaded.
        isTablet = MainActivity.isTablet(mContext);

        if (getResources().getBoolean(R.bool.style_night))
            findViewById(R.id.relativeLayout_HeadSong).setVisibility(View.GONE);

        songViewStyle = Sets.getInteger(Const.TAG_VIEW_MODE, Const.TAG_VIEW_MODE_TABLE, mContext);

        toast = new CustomToast(mContext);
        NetUtils.updateNetworkType(mContext);

        wbView = findViewById(R.id.webView_SongText);
        prgLoading = findViewById(R.id.progressBarSongLoading);
        tvArtist = findViewById(R.id.tvSongArtist);
        tvTitle = findViewById(R.id.tvSongTitle);
        ivArtistPhoto = findViewById(R.id.ivArtistPhoto);
        btScrollUp = findViewById(R.id.btScrollUp);
        scrollView = findViewById(R.id.scrollView1);

        mLayout_ribbon = findViewById(R.id.Layout_OtherSongsRibbon);
        mLayRibbonParent = findViewById(R.id.LayoutOtherSong);

        // A fresh launch has no saved state, so the intent extras are read through the same keys
        // instead.
        if (savedInstanceState == null)
            savedInstanceState = getIntent().getExtras();
        if (savedInstanceState != null) {

            song_url = savedInstanceState.getString("url");
            song_title = savedInstanceState.getString("title");
            song_artist = Parser.revertThePrefix(savedInstanceState.getString("artist"));

            // The isSearch flag is optional and counts as false when absent. A search launch may
            // lack the artist name, so the favourite action is locked until getArtistTitle
            // finishes.
            isFromSearch = savedInstanceState.containsKey("isSearch") && savedInstanceState.getBoolean("isSearch");

            if (isFromSearch) {
                isFavouriteLocked = true;
                getArtistTitle();
            }
        }

        // The ribbon stays hidden until Utils.createRibbonOtherSongs fills it.
        mLayRibbonParent.setVisibility(View.GONE);

        if (btScrollUp != null) {
            btScrollUp.setVisibility(View.INVISIBLE);
            btScrollUp.setOnClickListener(scrollUpClick);
        }

        ivArtistPhoto.setOnClickListener(photoClickListener);

        wbView.setHapticFeedbackEnabled(true);

        setWebChromeClient(wbView);

        // Links inside the song open externally, and returning true keeps the WebView on the song
        // page. After a page loads, the scroll-up button appears only if real song HTML (over 100
        // chars) is present, not a short status message.
        wbView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Utils.openUrl(url, ActivitySong.this);
                Analytics.sendTrack("Action", "OpenUrlInSong", "");
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (song_html.length() > 100 && btScrollUp != null)
                    showButtonScrollTop();
            }
        });

        // A long press opens the selectable-text screen with the current raw HTML.
        wbView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showCopyPaste(song_html, wbView, ActivitySong.this);
                return true;
            }
        });

        // Without a title, the first song of the artist's list is loaded instead. Otherwise the
        // given URL is loaded directly.
        if (song_title.isEmpty())
            loadSongsFirst(); // если нет заголовка, то загружаем список и получаем
        else new LoadSong(song_url).execute();

        tvArtist.setText(Parser.revertThePrefix(song_artist));

        // This runs before the options menu exists, so the favourite icon is set again in
        // onCreateOptionsMenu.
        updateSongViews();
        updateUI();
        setArtistPhoto(song_url);

        restoreActionBar();

        // On a landscape tablet the banner is shown only after its load callback fires, and
        // skipped if the activity is already finishing. Every other case shows the regular banner
        // right away.
        if (isTablet && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            LinearLayout adLayout = findViewById(R.id.adLayout);
            AdHelper.loadBannerForTablet(this, new Callback() {
                @Override
                public void onResult(Object o) {
                    if (!isFinishing())
                        AdHelper.showBannerForTablet(adLayout);
                }
            });
        }else AdHelper.showBanner(findViewById(R.id.adLayout));

        // The dialog is offered only on first run; showAskTableViewDialog itself stores
        // ask_table_view as true.
        if (!Sets.getBoolean("ask_table_view", false, this))
            showAskTableViewDialog(songViewStyle, mContext, this);
    }

    /**
     * Fetches the artist's cached song list off the UI thread, keyed by the short link derived
     * from song_url. The first entry becomes the current song and LoadSong is started on the UI
     * thread. With a null or empty list nothing further happens.
     */
    private void loadSongsFirst() {
        showProgress();
        new Thread() {
            @Override
            public void run() {

                final String prefix = Parser.getArtistShortLink(song_url);
                ArrayList<SongData> list = CacheHelper.getSongList(prefix, mContext);

                if (list != null && !list.isEmpty()) {
                    song_url = list.get(0).url;
                    song_title = list.get(0).title;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgress();
                            updateSongViews();
                            new LoadSong(song_url).execute();
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * This is static so song views elsewhere can reuse it. JavaScript alerts are shown as a native
     * dialog whose positive button copies the message to the clipboard. result.confirm() is called
     * at once, so the page script is not kept waiting while the dialog is open.
     */
    public static void setWebChromeClient(WebView wbView) {

        WebSettings webSettings = wbView.getSettings();
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setJavaScriptEnabled(true);

        wbView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, final String message, JsResult result)
            {
                AlertDialog alertDialog = new AlertDialog.Builder(wbView.getContext())
                        .setTitle("Сноска")
                        .setMessage(message)
                        .setNegativeButton(android.R.string.ok, null)
                        .setPositiveButton("Скопировать", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Utils.copyToClipboard(message, wbView.getContext());
                                new CustomToast(wbView.getContext()).show("Текст скопирован в буфер обмена", false);
                            }
                        }).create();

                alertDialog.show();
                result.confirm();
                return true;
            }
        });
    }

    /**
     * Opens ActivitySelectSongText and passes the HTML under the "html" extra.
     */
    public static void showCopyPaste(final String html, final WebView wbView, final Context mContext){
        mContext.startActivity(new Intent(mContext, ActivitySelectSongText.class).putExtra("html",html));
    }

    /**
     * Waits 100 ms on a worker thread, then calls loadRibbonSongs on the UI thread, which starts
     * its own loading thread.
     */
    void updateUI(){

        Runnable updateRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100);
                } catch (Exception ignored) {
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadRibbonSongs();
                    }
                });
            }
        };

        Thread myThread = new Thread(updateRunnable);
        myThread.start();
    }

    /**
     * Only real song HTML (over 100 chars) is styled by Parser.applyStyle with the current view
     * style. Short loading messages are loaded as they are. The fixed base URL lets relative links
     * and resources in the song HTML resolve against the site.
     */
    void setTextToWebView(String html) {

        if (html.length() > 100) {
            html = Parser.applyStyle(html, songViewStyle, isTablet, this);
            if (!isTablet) wbView.getSettings().setBuiltInZoomControls(true);
        }
        wbView.loadDataWithBaseURL(Const.HOST, html, "text/html", "UTF-8", null);
    }

    /**
     * Posts the showButtonScrollTop runnable with a one-second delay.
     */
    private void showButtonScrollTop() {
        new Handler().postDelayed(showButtonScrollTop, 1000);
    }

    void hideProgress() {
        prgLoading.setVisibility(View.INVISIBLE);
    }

    void showProgress() {
        prgLoading.setVisibility(View.VISIBLE);
    }

    /**
     * Loads one song in the background and renders it on completion. The constructor also sets
     * song_url right away, so the rest of the activity sees the new URL before loading starts.
     * success and fail are written in doInBackground and read in onPostExecute to pick what to
     * render.
     */
    class LoadSong extends AsyncTask<Void, Void, Void> {

        private String errorText = "";
        private boolean success = false;
        private boolean fail = false;

        final String url;

        public LoadSong(String url) {
            this.url = url;
            song_url = url;
        }

        @Override
        protected void onPreExecute() {
            if (btScrollUp != null)
                btScrollUp.setVisibility(View.INVISIBLE);

            showProgress();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // загрузка из кеша; если данные доступны и не требуют обновления, то используются они
            CacheData cache = FileUtils.loadFromCache(url, Const.DIR_CACHE_SINGLE_SONG, mContext);

            // A non-empty cache entry that is not marked for update is used as is and no network
            // request is made. Otherwise publishProgress shows the loading message while
            // CacheHelper.getSong runs.
            if(!cache.isEmpty() && !cache.isRequareUpdate){
                setSongText(cache.data);
                return null;
            }else publishProgress();

            String data = CacheHelper.getSong(url, mContext);

            // An empty result counts as a load failure. For a song already in favourites, the
            // fresh text is also copied to permanent storage so the saved copy stays current.
            if (data.isEmpty()) {
                setError(); // ошибка загрузки
            } else {
                setSongText(data);

                DBHelper db = DBHelper.getInstance();
                if (db.isFavourite(url)){
                    // если в закладках, то сохраняем постоянно текущий текст
                    FileUtils.copyCachedSongToStatic(url, mContext);
                }
            }
            return null;
        }

        /**
         * On phones the to-top link is removed from the HTML before it is stored.
         */
        private void setSongText(String data){

            if (!isTablet)
                data = Parser.trim_totop_Tag(data); // удаляет ссылку наверх

            song_html = data;
            success = true;
            // нужен для функции "поделиться"
            share_text = Parser.getSongPlainTranslateText(song_html);
        }

        /**
         * Builds an HTML error message in errorText. The text depends on whether there is any
         * network connection. Newlines become <br> because the text is shown as HTML. In night
         * style a dark body style is prepended and a lighter red is used so the text stays
         * readable.
         */
        private void setError(){
            final String header_red = "<font color=Red>";
            final String header_light_red = "<font color=#e78787>";
            final String header_end = "</font>";

            String message;

            if (!NetUtils.networkConnected(mContext)) {
                // если нет интернета - ставим сообщение о плохом соединении
                message = getString(R.string.msgNoConnection);
            } else {
                // если интернет есть, то ставим сообщение, что данные не загружены
                message = getString(R.string.msgLoadErrorSong) +
                        " <a href='http://support.example/app'>support.example/app</a>";
            }

            message = message.replaceAll("\n","<br>");

            if (getResources().getBoolean(R.bool.style_night)) {

                errorText = "<style> body{background:black; color: #BDBDBD;} </style>";
                errorText += header_light_red + message + header_end;
            }else {
                errorText = header_red + message + header_end;
            }

            fail = true;
        }

        @Override
        protected void onProgressUpdate(Void... values) {

            // This loading message is under 100 chars, so setTextToWebView shows it unstyled. The
            // night variant adds only the dark body style.
            String message = getResources().getBoolean(R.bool.style_night) ?
                "Подождите, идёт загрузка песни..." + "\n\n<style> body{background:black; color: #BDBDBD;} </style>"
                    : "Подождите, идёт загрузка песни...";

            // показываем сообщение о загрузке
            setTextToWebView(message);

        }

        @Override
        protected void onPostExecute(Void result) {

            // If neither flag is set, the view keeps whatever it showed before. The progress bar
            // is hidden in every case.
            if(success)setTextToWebView(song_html);
            else if(fail)setTextToWebView(errorText);

            hideProgress();
        }
    }

    /**
     * The ad hook runs before the activity finishes.
     */
    public void onBackPressed() {
        AdHelper.onCloseActivity(this);
        super.onBackPressed();
    }

    final Runnable showButtonScrollTop = new Runnable() {

        @Override
        public void run() {
            if (btScrollUp != null)
                btScrollUp.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Posted after a search launch once the ribbon has matched song_url to a title.
     */
    private Runnable onSongTitleUpdateAfterSearch = new Runnable() {
        @Override
        public void run() {
            tvTitle.setText(song_title);
        }
    };

    /**
     * Skips building the ribbon if the activity is finishing by the time the background load
     * completes.
     */
    Runnable updateRibbon = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing())
                updateRibbon();
        }
    };

    /**
     * Loads the ribbon songs for song_url on a new thread. For a search launch the title is taken
     * from the ribbon entry whose URL matches, because the launch extras may not contain one. The
     * ribbon is then built on the UI thread.
     */
    private void loadRibbonSongs() {

        Runnable task = new Runnable() {
            @Override
            public void run() {

                mRibbonSongsList = Utils.loadOtherSongRibbon(song_url, mContext);

                if (isFromSearch) {
                    for (SongData sd : mRibbonSongsList) {
                        if (sd.url.equals(song_url)) {
                            song_title = sd.title;
                            if (!isFinishing())
                                runOnUiThread(onSongTitleUpdateAfterSearch);
                            break;
                        }
                    }
                }

                runOnUiThread(updateRibbon);
            }
        };

        Thread thread = new Thread(task);
        thread.start();
    }

    /**
     * Refreshes the title and reads the favourite flag from the database for the current song_url.
     * This must run after song_url changes so the menu icon matches the song shown.
     */
    private void updateSongViews() {

        tvTitle.setText(song_title);

        DBHelper db = DBHelper.getInstance();
        in_favourite = db.isFavourite(song_url);

        updateInFavouriteMenuItem();

    }

    /**
     * Utils.createRibbonOtherSongs returns the item matching song_title, which becomes the
     * highlighted selection.
     */
    private void updateRibbon() {

        // создаем визуальную ленту и обновляем ПЕРЕМЕННУЮ SELECTEDRIBBONITEM с самого начала
        selectedRibbonItem = Utils.createRibbonOtherSongs(
                mRibbonSongsList
                , mLayout_ribbon
                , mLayRibbonParent
                , clickRibbonItem
                , song_title
                , mContext
                , mLongClickRibbon);
    }

    /**
     * A long press on the ribbon lists every ribbon title in a dialog. The chosen position equals
     * the index in mRibbonSongsList, so it can go straight to selectOtherSong.
     */
    private final View.OnLongClickListener mLongClickRibbon = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle("Выберите песню");

            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(mContext, android.R.layout.select_dialog_singlechoice);

            for (SongData data : mRibbonSongsList)
                arrayAdapter.add(data.title);

            builder.setNegativeButton("Закрыть", null);

            builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    selectOtherSong(which);
                }
            });
            builder.show();

            return true;
        }
    };

    /**
     * Each ribbon item's tag holds its Integer index in mRibbonSongsList. selectOtherSong runs
     * first so it clears the old selection's background. Only then is the clicked view stored and
     * highlighted, and reversing the order would un-highlight the new item.
     */
    private final View.OnClickListener clickRibbonItem = new View.OnClickListener() {

        public void onClick(View v) {

            int pos = (Integer) v.getTag();
            selectOtherSong(pos);

            // меняем цвет в ленте, ставим текущий на фон
            selectedRibbonItem = (RelativeLayout) v;
            v.setBackgroundResource(R.drawable.ribbon_list_item_selected);

            AdHelper.showInterstitialOnSongSwitch(ActivitySong.this);
        }
    };

    /**
     * Shows a loading message at once, switches title and URL to the chosen entry, starts LoadSong
     * and refreshes the title and favourite icon. For example, index 2 loads
     * mRibbonSongsList.get(2). The index must be within the current list.
     */
    void selectOtherSong(int pos) {

        SongData other_song = mRibbonSongsList.get(pos);

        String loading = "Загрузка песни, подождите...";
        if (getResources().getBoolean(R.bool.style_night))
            loading += "\n\n<style> body{background:black; color: #BDBDBD;} </style>";

        setTextToWebView(loading);

        song_title = other_song.title;
        song_url = other_song.url;

        new LoadSong(other_song.url).execute();

        updateSongViews();

        // Убираем фон с предыдущего выбранного элемента ленты
        if(selectedRibbonItem != null)
            selectedRibbonItem.setBackgroundResource(R.drawable.ribbon_list_item_notselect);
    }

    View.OnClickListener scrollUpClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            scrollView.fullScroll(View.FOCUS_UP);
        }
    };

    /**
     * Does nothing until setArtistPhoto has shown a bitmap. After that it opens the full-size
     * photo for the current URL and artist.
     */
    View.OnClickListener photoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (photo_is_loaded) {
                Intent intent = new Intent(mContext, ActivityPhotoFullSize.class);
                Bundle bundle = new Bundle();
                bundle.putString("url", song_url);
                bundle.putString("artist", song_artist);
                intent.putExtras(bundle);
                mContext.startActivity(intent);
            }
        }
    };

    /**
     * Adds or removes a favourite and also copies or removes the permanent text copy. It returns
     * the database result of addFavourite or deleteFavourite, and callers treat -1 as failure.
     */
    public static long setSongFavourite(String artis, String title, String url, boolean add, Context mContext){
        if(add){
            long addInDb = DBHelper.getInstance().addFavourite(artis, title, url);
            FileUtils.copyCachedSongToStatic(url, mContext);
            return addInDb;
        }else{
            int delFromDb = DBHelper.getInstance().deleteFavourite(url);
            FileUtils.removeFavSongFromCache(url, mContext);
            return delFromDb;
        }
    }

    /**
     * Toggles the favourite state. in_favourite and the icon change only when the result is not
     * -1, so a failed write leaves the UI unchanged. Removal needs only the URL, so artist and
     * title are passed as null.
     */
    void changeInFavourite() {

        long result;

        if (!in_favourite) {
            // Переводим в избранное!
            result = setSongFavourite(song_artist, song_title, song_url, true, mContext);

            if(result == -1){
                toast.show(R.string.msgFavouriteAddFail, false);
            }else {
                toast.show(R.string.msgFavouriteAdd, false);
                in_favourite = true;
                updateInFavouriteMenuItem();

                AdHelper.onAddFavourite(this);
            }

        } else {

            result = setSongFavourite(null, null, song_url, false, mContext);

            if(result == -1){
                toast.show(R.string.msgFavouriteDelFail, false);
            }else {
                toast.show(R.string.msgFavouriteDel, false);
                in_favourite = false;
                updateInFavouriteMenuItem();
            }
        }

        Analytics.sendTrack("Action", "ChangeFav", in_favourite + "");
    }

    /**
     * menu is null until onCreateOptionsMenu runs. Item 0 of song_menu is the favourite action
     * whose icon shows the state.
     */
    void updateInFavouriteMenuItem(){
        if(menu != null)
            menu.getItem(0).setIcon(in_favourite ? R.drawable.ic_action_important : R.drawable.ic_action_not_important);
    }

    /**
     * The action bar shows the artist as its title, with an up arrow handled in
     * onOptionsItemSelected.
     */
    public void restoreActionBar() {

        ActionBar supportActionBar = getSupportActionBar();

        supportActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        supportActionBar.setDisplayShowTitleEnabled(true);
        supportActionBar.setTitle(song_artist);
        supportActionBar.setHomeButtonEnabled(true);
        supportActionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Skips loading when the build flavor does not allow images. The bitmap loads on a worker
     * thread and is applied on the UI thread only when it is not null.
     */
    private void setArtistPhoto(final String url) {

        if(!Flavor.canShowImage())
            return;

        Runnable get_photo = new Runnable() {

            public void run() {

                final Bitmap photo_final = Utils.loadArtistPhotoSmall(url, mContext);

                if (photo_final != null) {
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ivArtistPhoto.setImageBitmap(photo_final);
                            photo_is_loaded = true;
                        }
                    });
                }
            }
        };

        Thread myThread = new Thread(get_photo);
        myThread.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.song_menu, menu);
        this.menu = menu;

        // in_favourite may have been set before the menu existed, so the icon is applied here as
        // well.
        menu.getItem(0).setIcon(in_favourite ? R.drawable.ic_action_important : R.drawable.ic_action_not_important);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem i) {

        switch (i.getItemId()) {

            case android.R.id.home:
                AdHelper.showInterstitial(this);
                this.finish();
                break;
            // While the artist name is still being resolved after a search, a wait message is
            // shown instead of toggling.
            case R.id.action_favour:
                if (isFavouriteLocked)
                    toast.show("Подождите, данные ещё загружаются...", false);
                else changeInFavourite();
                break;
            case R.id.action_openoriginal:
                Utils.openUrl(song_url, this);
                break;
            case R.id.action_share:
                shareSong(song_artist, song_title, song_url, share_text, mContext);
                break;
            case R.id.action_view_switch:
                showAskTableViewDialog(songViewStyle, mContext, this);
                break;
            case R.id.menu_item_set_font_size:
                new DialogFontSize().show(this, this);
                break;
            case R.id.action_copypaste:
                showCopyPaste(song_html, wbView, this);
                break;
        }

        return super.onOptionsItemSelected(i);
    }

    /**
     * Static so FragmentSettings and FragmentSelectSong can show the same chooser. Styles are
     * 1-based and list positions 0-based: style 2 checks position 1, and tapping position 0
     * applies style 1. The choice is sent to whichever parent type was passed, and any other
     * parent is cast to FragmentSelectSong. The new style is then saved under "tableview".
     */
    public static void showAskTableViewDialog(int songViewStyle, final Context mContext, final Object parent){

        Sets.setSetting("ask_table_view", true, mContext);

        CharSequence[] items = new CharSequence[]{
                    "Построчно (Перевод каждой строки)",
                    "Два столбца (Оригинал и перевод одновременно)",
                    "Один столбец (Смена языка кликом по тексту)"
            };

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
            alertDialog.setTitle("Метод отображения перевода");
            alertDialog.setSingleChoiceItems(items, songViewStyle - 1, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int position) {
                    int type = position + 1;

                    if (parent instanceof ActivitySong)
                        ((ActivitySong) parent).changeViewStyle(type);
                    else if (parent instanceof FragmentSettings)
                        ((FragmentSettings) parent).changeView(type);
                    else {
                        FragmentSelectSong f = (FragmentSelectSong) parent;
                        if (f.tableView_Tablet != type)
                            f.setSongViewMode_Tablet(type);
                    }

                    Sets.setSetting(Const.TAG_VIEW_MODE, type, mContext);
                }
            }).setNegativeButton("Закрыть", null);

            AlertDialog dialog = alertDialog.create();

            // Reports the saved style when the dialog closes, using 0 if none was saved.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    Analytics.sendTrack("Action", "ViewMode", "Value=" + Sets.getInteger(Const.TAG_VIEW_MODE, 0, mContext));
                }
            });

            dialog.show();
    }

    /**
     * Re-renders only when the style actually changes, using the raw song_html so the new style is
     * applied from scratch.
     */
    private void changeViewStyle(int newStyle) {

        if (songViewStyle != newStyle) {

            songViewStyle = newStyle;

            setTextToWebView(song_html);
        }
    }

    /**
     * Re-renders the current song so the new font scale takes effect.
     */
    private void refreshOnFontSizeChanged() {
        setTextToWebView(song_html);
    }

    /**
     * The format string from resources plus a fixed suffix gets four arguments in order: artist,
     * title, full site URL and plain translated text.
     */
    public static void shareSong(String artist, String title, String url, String share_text, Context mContext) {

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);

        String subject = "Перевод песни";
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

        String text_send = String.format(mContext.getString(R.string.shareTextFormat) +
                "community.example/app-page",
                artist, title, Parser.convertUrlToFullSiteUrl(url), share_text);

        sendIntent.putExtra(Intent.EXTRA_TEXT, text_send);
        sendIntent.setType("text/plain");

        mContext.startActivity(Intent.createChooser(sendIntent, "Рассказать друзьям о переводе песни"));

        Analytics.sendTrack("Action", "ShareSong", "True");
    }

    // Хак для включения отображения 3х точек справа в Actionbar
    public static void turnOnThreeDotMenuHack(Activity mActivity) {
        // Uses reflection to set sHasPermanentMenuKey to false on the ViewConfiguration, so the
        // overflow menu shows in the action bar even on devices with a menu key. Any failure is
        // ignored and the default behaviour stays.
        try {
            ViewConfiguration config = ViewConfiguration.get(mActivity);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdHelper.onResume(this);
    }

    /**
     * Resolves the artist name after a search launch. It takes the letter and short link from
     * song_url and looks for the matching entry in the cached artist list for that letter. Artist
     * list URLs end with "/", so the prefix is extended before comparing. On a match the letter
     * and artist are saved as the last selection. The favourite lock is released whether or not a
     * match was found.
     */
    private void getArtistTitle() {

        new Thread() {

            @Override
            public void run() {

                String letter = Parser.extractLetter(song_url);
                String prefix = Parser.getArtistShortLink(song_url);

                ArrayList<SongData> list = CacheHelper.getArtists(letter, mContext);

                prefix += "/";

                for (SongData sd : list) {
                    if (sd.url.equals(prefix)) {
                        Log.d(Const.LOG_TAG, sd.url + " matched");

                        song_artist = Parser.revertThePrefix(sd.title);
                        Sets.setSetting(Const.TAG_LAST_LETTER, letter, mContext);
                        Sets.setSetting(Const.TAG_LAST_ARTIST, song_artist, mContext);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isFinishing())
                                    tvArtist.setText(song_artist);
                            }
                        });
                        break;
                    }
                }

                isFavouriteLocked = false;
            }
        }.start();
    }

    /**
     * Font-scale dialog shared by this activity and the song and settings fragments. The value is
     * a percentage, defaults to 100 and must be between 25 and 500. For example, "120" saves 120
     * and refreshes the parent, while "600" or "abc" only show an error toast. Re-entering the
     * current value changes nothing. The reset button removes the setting and applies 100.
     */
    public static class DialogFontSize{

        public void show(Context mContext, Object parent){

            final LayoutInflater factory = LayoutInflater.from(mContext);
            final View dialog_layout = factory.inflate(R.layout.dialog_input_value, null);

            final EditText text = dialog_layout.findViewById(R.id.editInputValue);

            final int defValueSetting = Sets.getInteger(Const.TAG_FONT_SIZE_PERCENT, 100, mContext);
            text.setText("" + defValueSetting);

            text.setSelection(text.getText().length());

            new AlertDialog.Builder(mContext)
                    .setView(dialog_layout)
                    .setTitle("Размер шрифта")
                    .setCancelable(false)
                    .setNeutralButton("Сбросить", (dialog, which) -> {
                        Sets.removeSetting(Const.TAG_FONT_SIZE_PERCENT, mContext);
                        applyFontSize(100, mContext, parent);
                    })
                    .setPositiveButton("Применить", (dialog, whichButton) -> {

                        String value = text.getText().toString().trim();
                        int newValueSetting;

                        try {
                            newValueSetting = Integer.parseInt(value);
                            if (newValueSetting < 25 || newValueSetting > 500)
                                new CustomToast(mContext).show("Ошибка, значение должно быть в пределах от 25 до 500", true);
                            else {
                                if (defValueSetting != newValueSetting) {
                                    Sets.setSetting(Const.TAG_FONT_SIZE_PERCENT, newValueSetting, mContext);
                                    applyFontSize(newValueSetting, mContext, parent);
                                }
                            }
                        } catch (Exception e) {
                            new CustomToast(mContext).show("Ошибка, неверный числовой формат", true);
                        }
                    })
                    .setNegativeButton("Отмена", null)
                    .show();
        }

        /**
         * Dispatches to the matching parent type. Only FragmentSettings receives the value itself;
         * the others re-read it when they re-render.
         */
        private void applyFontSize(int setValue, Context mContext, Object parent){

            if(parent instanceof ActivitySong)
                ((ActivitySong) parent).refreshOnFontSizeChanged();
            else if(parent instanceof FragmentSelectSong)
                ((FragmentSelectSong) parent).refreshOnFontSizeChanged();

            else if(parent instanceof FragmentSettings)
                ((FragmentSettings) parent).updateOnFontSizeChanged(setValue);
        }
    }
}
