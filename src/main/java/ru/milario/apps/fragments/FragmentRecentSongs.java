/*
 * Loads the list of recently added songs from a web page in a background AsyncTask and shows them
 * in a RecyclerView, with a progress bar and status text while waiting. The downloaded page is
 * cached in static fields shared by every instance. Reopening the screen within the cache window
 * therefore parses the stored page instead of fetching it again. Parsed songs are appended to the
 * adapter's list on the main thread in onPostExecute.
 */
package ru.milario.apps.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ru.milario.apps.Const;
import ru.milario.apps.R;
import ru.milario.apps.adapters.AdapterRecentSongs;
import ru.milario.apps.entity.SongInfo;
import ru.milario.apps.utils.AdHelper;
import ru.milario.apps.utils.NetUtils;
import ru.milario.apps.utils.Parser;

public class FragmentRecentSongs extends Fragment {

    RecyclerView listRecents;
    ProgressBar prgLoadingRecent;
    TextView tvStatus;

    AdapterRecentSongs adapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recent_songs, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        listRecents = view.findViewById(R.id.listRecents);
        prgLoadingRecent = view.findViewById(R.id.prgLoadingRecent);
        tvStatus = view.findViewById(R.id.tvStatus);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());

        listRecents.setLayoutManager(layoutManager);

        adapter = new AdapterRecentSongs();
        listRecents.setAdapter(adapter);

        tvStatus.setText(R.string.msgLoadingData);
        new LoadRecent().execute();

        // Выводим баннер
        AdHelper.showBanner(view.findViewById(R.id.adLayout));
    }

    /**
     * Static, so the cache survives the fragment being recreated; loadData writes it only after a
     * successful parse.
     */
    private static long cachePageTimestamp;
    private static String mCachedPage;

    // Загрузчик последних песен
    private class LoadRecent extends AsyncTask<Void, Void, Void> {
        ArrayList<SongInfo> list = null;
        private boolean isError = false;

        @Override
        protected Void doInBackground(Void... voided) {
            loadData();
            return null;
        }

        void loadData() {
            String page;
            // 900000 ms is 15 minutes: a page cached 10 minutes ago is reused, while one cached 16
            // minutes ago is downloaded again.
            if (mCachedPage != null && System.currentTimeMillis() - cachePageTimestamp < 900000) {
                page = mCachedPage;
            } else {
                page = NetUtils.getURL("https://www.songs-portal.example", Const.CHARSET_ENCODING_1251);
            }

            // Ошибка сети
            if (page.isEmpty()) {
                isError = true;
                return;
            }

            list = Parser.parseRecentSongs(page);
            // Only pages that parse to at least one song are cached, so a failed or unparsable
            // page is fetched again next time.
            if (list == null || list.isEmpty()) return; // Сохраняем в кэш
            mCachedPage = page;
            cachePageTimestamp = System.currentTimeMillis();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Убираем ожидание
            prgLoadingRecent.setVisibility(View.GONE);
            // A non-null list, even an empty one, counts as success and just hides the status. The
            // list stays null after a network error or a null parse result; the status text then
            // reappears and says either load error or no connection, depending on whether any
            // network is connected.
            tvStatus.setVisibility(View.GONE);
            // Получили песни
            if(list != null ) {
                adapter.list.addAll(list);
                adapter.notifyDataSetChanged();
            }else{
                // Ошибка загрузки
                if(NetUtils.networkConnected(tvStatus.getContext()))
                    tvStatus.setText(R.string.msgLoadError);
                else
                    tvStatus.setText(R.string.msgNoConnection);

                tvStatus.setVisibility(View.VISIBLE);
                // Runs after the task ends, maybe when the fragment is no longer attached, so the
                // view's own context is used.
                tvStatus.setTextColor(tvStatus.getContext().getResources().getColor(R.color.md_red_400));
            }
        }
    }
}
