/*
 * Shows a dialog that runs a search for a query, lists the results, and lets the user filter them
 * or open one in ActivitySong. Each search runs on a background thread that fetches up to four
 * pages through Parser.searchByYandex. The thread caches non-empty results in a static map keyed
 * by the query, then posts onSearchComplete to the UI thread unless the dialog was dismissed.
 * onSearchComplete builds a fresh FilterAdapter, which the text input filters as the user types;
 * pressing Enter starts a new search. The instance is retained across configuration changes.
 */
package ru.milario.apps.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import ru.milario.apps.Const;
import ru.milario.apps.R;
import ru.milario.apps.activity.ActivitySong;
import ru.milario.apps.adapters.FilterAdapter;
import ru.milario.apps.entity.SearchResult;
import ru.milario.apps.entity.SongData;
import ru.milario.apps.entity.SongInfo;
import ru.milario.apps.utils.CustomToast;
import ru.milario.apps.utils.Parser;
import ru.milario.apps.utils.Sets;

public class DialogFragmentSearch extends DialogFragment {
    ListView mListView;
    TextView tvSearchNotFound;
    EditText editInput;
    /**
     * Static and synchronized because it outlives each dialog and is written by search threads
     * while the UI thread reads it.
     */
    private static Map<String, SearchResult> searchHistory = Collections.synchronizedMap(new HashMap<String, SearchResult>());

    /**
     * Set on dismiss, so a search that is still running does not post results to a dialog that is
     * gone.
     */
    boolean isCancel = false;

    /**
     * Set by getInstance, replaced by the trimmed input on Enter, and used as the cache key.
     */
    String query;
    FilterAdapter mAdapter;
    SearchResult mSearchResult;

    ProgressBar prg;

    /**
     * query must be set before onCreateView runs, because that view setup starts the search for
     * it.
     */
    public static DialogFragmentSearch getInstance(String text, FragmentManager fragmentManager) {
        DialogFragmentSearch self = new DialogFragmentSearch();
        self.query = text;
        self.show(fragmentManager, "");
        self.setRetainInstance(true);
        return self;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        View view = inflater.inflate(R.layout.dialog_select_artist, null);
        mListView = view.findViewById(R.id.lvFilterableList);
        TextView tvDialogTitle = (TextView) view.findViewById(R.id.tvDialogTitle);
        tvSearchNotFound = (TextView) view.findViewById(R.id.tvSearchNotFound);

        editInput = (EditText) view.findViewById(R.id.edtFilterText);

        view.findViewById(R.id.imgBtnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        editInput.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Narrows the current results as the user types; before the first adapter exists there
            // is nothing to filter.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mAdapter != null)
                    mAdapter.getFilter().filter(s);
            }
        });
        editInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // The input becomes visible only after an adapter exists, which is what lets
                // mAdapter.clear() run here. Returning true consumes the key so the EditText does
                // not handle it too.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    tvSearchNotFound.setVisibility(View.GONE);
                    prg.setVisibility(View.VISIBLE);
                    mAdapter.clear();
                    query = editInput.getText().toString().trim();
                    if (query.isEmpty()) {
                        prg.setVisibility(View.GONE);
                        Toast.makeText(getContext(), "Введите текст поиска", Toast.LENGTH_SHORT).show();
                    } else {
                        if (searchHistory.containsKey(query)) {
                            onSearchComplete(searchHistory.get(query));
                        } else {
                            // The input is hidden while the thread runs; onSearchComplete shows it
                            // again once there is an adapter to filter.
                            editInput.setVisibility(View.GONE);
                            Thread searchThread = new Thread() {
                                @Override
                                public void run() {
                                    search();
                                }
                            };
                            searchThread.start();
                        }
                    }
                    return true;
                }
                return false;
            }
        });
        tvDialogTitle.setText("Поиск");
        tvSearchNotFound.setVisibility(View.GONE);
        mListView.setOnItemClickListener(onItemClickListener);


        editInput.setVisibility(View.GONE);
        editInput.setHint("Поиск...");
        prg = (ProgressBar) view.findViewById(R.id.progressBar);
        prg.setVisibility(View.VISIBLE);

        // A query searched earlier in this process is served from the cache; otherwise search()
        // runs on a new thread and reports back through runOnUiThread.
        if (searchHistory.containsKey(query)) {
            onSearchComplete(searchHistory.get(query));
        } else {
            Thread t = new Thread() {
                public void run() {
                    search();
                }
            };

            t.start();
        }
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        isCancel = true;
        super.onDismiss(dialog);
    }

    /**
     * Fetches page "0", then the further page numbers that result lists at indices 1 to 3,
     * appending their results and song maps; a page that returns null is skipped. With 6 page
     * numbers, lastPageNumber is min(4, 6) = 4, so indices 1, 2 and 3 are fetched; with 2, only
     * index 1.
     */
    private void search() {
        SearchResult searchResult = Parser.searchByYandex(query, "0");

        if (searchResult != null && searchResult.pages.size() > 1) {
            int lastPageNumber = Math.min(4,
                    searchResult.pages.size());
            for (int i = 1; i < lastPageNumber; i++) {
                String nextPage = "" + searchResult.pages.get(i);
                SearchResult sr2 = Parser.searchByYandex(query, nextPage);
                if (sr2 != null && sr2.results != null) {
                    searchResult.results.addAll(sr2.results);
                    searchResult.songInfoMap.putAll(sr2.songInfoMap);
                }
            }
        }
        // A null or empty outcome is not cached, so the same query is tried again next time.
        if (searchResult != null && !searchResult.results.isEmpty()) searchHistory.put(query, searchResult);
        // onSearchComplete touches this dialog's views, so results are dropped once the dialog is
        // dismissed or its activity is gone or finishing.
        if (!isCancel && getActivity() != null && !getActivity().isFinishing()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onSearchComplete(searchResult);
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        // With a retained instance, clearing the dismiss message keeps the dialog from being
        // dismissed when its view is torn down on a configuration change.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    /**
     * A null result means the search failed and gets an error text plus a toast, while an empty
     * one gets the not-found text; both leave mAdapter as it is. A non-empty result replaces the
     * adapter.
     */
    private void onSearchComplete(SearchResult searchResult) {
        prg.setVisibility(View.GONE);
        mSearchResult = searchResult;

        if (mSearchResult == null || mSearchResult.results.isEmpty()) {
            if(mSearchResult == null){
                tvSearchNotFound.setText("При поиске произошла ошибка");
                new CustomToast(getActivity()).show("Search error", false);
            } else {
                tvSearchNotFound.setText("Ничего не найдено");
            }
            tvSearchNotFound.setVisibility(View.VISIBLE);
            if (mAdapter != null)
                editInput.setVisibility(View.VISIBLE);
        } else {
            // A copy, since clearing the adapter for the next search would empty the cached result.
            mAdapter = new FilterAdapter(getContext(), new ArrayList<>(searchResult.results));
            mListView.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
            // Whenever FilterAdapter invokes this callback, the list is redrawn with the filtered
            // data.
            mAdapter.mCallbackFilter = new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    mAdapter.notifyDataSetChanged();
                    return false;
                }
            };

            editInput.setVisibility(View.VISIBLE);
        }
    }

    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Position indexes the adapter's current, possibly filtered, list, so the item is read
            // from mAdapter and not from mSearchResult.results.
            SongData songData = mAdapter.getItem(position);
                // URLs ending in .html are song pages. Their artist and title come from
                // songInfoMap, looked up with the URL exactly as the search returned it, before it
                // is lowercased for ActivitySong.
                if (songData.url.endsWith(".html")) {
                    SongInfo songInfo = mSearchResult.songInfoMap.get(songData.url);
                    Bundle data = new Bundle();
                    data.putString("url", songData.url.toLowerCase());
                    data.putString("artist", songInfo.artist);
                    data.putString("title", songInfo.title);
                    data.putBoolean("isSearch", true);
                    Intent intent = new Intent(getContext(), ActivitySong.class);
                    intent.putExtras(data);
                    startActivity(intent);
                } else {
                    // Any other URL is an artist page: the first character of its short link and
                    // the artist title are saved as the last letter and last artist, and
                    // ActivitySong opens with an empty title.
                    String artistShortLink = Parser.getArtistShortLink(songData.url);
                    Sets.setSetting(Const.TAG_LAST_LETTER, artistShortLink.substring(0, 1), getContext());
                    Sets.setSetting(Const.TAG_LAST_ARTIST, songData.title, getContext());

                    Intent intent = new Intent(getContext(), ActivitySong.class);
                    Bundle data = new Bundle();
                    data.putString("url", songData.url.toLowerCase());
                    data.putString("artist", songData.title);
                    data.putString("title", "");
                    data.putBoolean("isSearch", true);
                    intent.putExtras(data);
                    startActivity(intent);
                }
        }
    };
}
