/*
 * Shows two tabs: a list of the top ten translations and a voting page rendered in a WebView, both
 * parsed from one songs page that is cached on disk or fetched again. loadData runs on a worker
 * thread, parses the HTML into the song list and the vote markup, and then posts both to the UI
 * thread through updateTop10List and updateVotes. Tapping a song opens it, or, if its path is
 * under /collections/, loads that collection's song list into a dialog. Collection lists are kept
 * in a static map shared by every instance of the fragment, so each one is downloaded only once
 * per process.
 */
package ru.milario.apps.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import ru.milario.apps.Const;
import ru.milario.apps.JavaScriptInterfaceForVotes;
import ru.milario.apps.R;
import ru.milario.apps.entity.CacheData;
import ru.milario.apps.entity.Callback;
import ru.milario.apps.entity.SongInfo;
import ru.milario.apps.utils.AdHelper;
import ru.milario.apps.utils.CustomToast;
import ru.milario.apps.utils.FileUtils;
import ru.milario.apps.utils.NetUtils;
import ru.milario.apps.utils.Parser;
import ru.milario.apps.utils.Utils;

public class FragmentTopVotes extends Fragment {
	
	/**
	 * Views are looked up in onViewCreated, so they are null until that runs, and loadData must
	 * not be called before it.
	 */
	ListView lvTop10;
	WebView webVote;
	private TabHost tabHost;
	/**
	 * Vote markup shown in webVote; it is written by the loading worker and by the onWebpageLoaded
	 * callback, and it is read again by softRefresh and link handling.
	 */
	String vote_page_html;
	
	/**
	 * True while the loading worker runs.
	 */
	boolean dataisLoading;
	Context mContext;
	ProgressBar prgVotes, prgTop10;
	ArrayList<SongInfo> top10List = new ArrayList<SongInfo>();
	// The list whose rows the adapter shows; item clicks read this one.
	ArrayList<SongInfo> top10ListShown = new ArrayList<SongInfo>();
	
	//Collection list
	private static Map<String, ArrayList> mCollectionList = Collections.synchronizedMap(new HashMap<String, ArrayList>(1)); 
	/**
	 * Set by the progress dialog's cancel paths and checked by the collection worker; one flag
	 * covers whichever collection load is current.
	 */
	private boolean getCollectionCanceled = false;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_top_and_votes, container, false);
		// The host activity serves as the context; later code casts it to Activity to post work to
		// the UI thread.
		mContext = getActivity();
		
		// Without this the fragment's onCreateOptionsMenu is never called.
		setHasOptionsMenu(true);
		return view;
	}
	
	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		
		tabHost = view.findViewById(android.R.id.tabhost);
		// setup() must run before any tab is added when the TabHost is not hosted by a
		// TabActivity.
		tabHost.setup();
		tabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);

		setupTab(tabHost, "ТОП 10 ПЕРЕВОДОВ", R.id.tab1, new TextView(mContext), "top10");
		setupTab(tabHost, "ГОЛОСОВАНИЕ", R.id.tab2, new TextView(mContext), "votes");
		tabHost.setOnTabChangedListener(tabChange);
		tabHost.setCurrentTab(0);
		
		lvTop10	= view.findViewById(R.id.listViewTop10Songs);
		webVote = view.findViewById(R.id.webView_Votes);
		prgTop10= view.findViewById(R.id.progressBar_Top10Loading);
		prgVotes= view.findViewById(R.id.progressBar_VoteLoading);
		
		lvTop10.setOnItemClickListener(itemClickListener);
		
		// The WebView is configured before loading starts, so its JavaScript interface and clients
		// are in place when updateVotes loads the markup.
		prepareWebView();
		loadData(false);
		AdHelper.showBanner(view.findViewById(R.id.adLayoutTop10));
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.top_and_votes, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// The item with id 5456 opens the fixed collection path /collections/ads.html.
		if (itemId == 5456) {
			showCollectionList("/collections/ads.html");
		} else if (itemId == R.id.action_open_url) {
			Utils.openUrl("https://www.amalgama-lab.com/songs/#poll", getActivity());
		} else if (itemId == R.id.action_refresh) {
			refresh();
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id){
			SongInfo info = top10ListShown.get(position);
			showSong(info);
		}
	};
	
	private void refresh(){
		loadData(true);
	}
	
	private void showSong(SongInfo info){
		// The host is stripped so the path prefix can be tested; a collection path opens a nested
		// list, and any other URL opens the song screen with request code 0, which
		// onActivityResult ignores.
		String trimmedUrl = Parser.trimHost(info.url);
		if (trimmedUrl.startsWith("/collections/")){
			showCollectionList(trimmedUrl);
		}else{ 
			FragmentSelectSong.openSongActivity(info.artist, info.title, info.url, mContext, 0);
		}
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 799 is the request code used for songs opened from the voting page; on return the stored
		// vote markup is reloaded.
		if (requestCode == 799) softRefresh();
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	TabHost.OnTabChangeListener tabChange = new TabHost.OnTabChangeListener() {
		@Override
		public void onTabChanged(String tabId) {
			boolean votes = tabId.equals("votes");
		}
	};
	
	private void setupTab(TabHost host, String tabName, int viewId, View view, String tag) {
		View tabview = createTabView(host.getContext(), tabName);
		TabHost.TabSpec spec = host.newTabSpec(tag).setIndicator(tabview).setContent(viewId);
		host.addTab(spec);
	}
	
	private View createTabView(final Context context, final String text) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View tabView = inflater.inflate(R.layout.tabs_bg, null);
		TextView tv = (TextView) tabView.findViewById(R.id.tabsText);
		tv.setText(text);
		return tabView;
	}
	
	private void loadData(final boolean refresh){
		Runnable task = ()->{
			// The cache is skipped on refresh; otherwise it is used unless it is missing, empty or
			// its age is over 6, for example age 3 reuses the file and age 7 downloads again.
			dataisLoading = true;
			boolean updatenow, save = false;
			CacheData listdata = null;
			if (!refresh) listdata = FileUtils.loadFromCache("vote_top10.html", "/", mContext, false);
			updatenow = listdata == null || listdata.isEmpty() || listdata.age > 6;
			
			if (updatenow) {
				String url = "https://www.amalgama-lab.com/songs/";
				String html = NetUtils.getURL(url, Const.CHARSET_ENCODING_1251);
				if (listdata == null) listdata = new CacheData();
				// An empty download is not saved, and parsing then proceeds with whatever data
				// listdata already holds.
				if (!html.isEmpty()) {
					save = true;
					listdata.data = html;
				} else {
					save = false;
				}
			}
			
			String data = listdata.data;
			top10List = Parser.parseTop10(data);
			vote_page_html = Parser.parseVotepage(data, mContext);
			
			// The page is written back to the cache only when it was freshly downloaded, produced
			// at least one top-ten song, and its vote markup contains no submit input.
			boolean succes = top10List.size() > 0 && !vote_page_html.contains("type=\"submit\"");
			
			if (save && succes) {
				FileUtils.saveToCache(data, "vote_top10.html", "", mContext);
			}
			
			updateTop10List();
			updateVotes();
			dataisLoading = false;
		};
		
		prgTop10.setVisibility(View.VISIBLE);
		prgVotes.setVisibility(View.VISIBLE);
		// A new list is started on the UI thread before the worker fills it; the rows shown keep
		// their own list until the new one is shown.
		top10List = new ArrayList<SongInfo>();
		new Thread(task).start();
	}
	
	private void updateTop10List(){
		final ArrayList<SongInfo> list = top10List;
		final String[] ss = new String[list.size()];
		// Each row reads "artist - title"; with ten songs ss gets ten entries in list order.
		for(int i = 0; i <= list.size()- 1; ++i){
			ss[i] = list.get(i).artist + " - " + list.get(i).title;
		}
		
		final ArrayAdapter top10ListAdap = new ArrayAdapter<String>(mContext, R.layout.spinner_row, ss);
		((Activity)mContext).runOnUiThread(new Runnable() {
			public void run() {
				// On an empty result the old rows and top10ListShown stay as they were; the toast
				// text depends on whether a network connection exists.
				if (list.size() == 0) {
					if (NetUtils.networkConnected(mContext)) {
						new CustomToast(mContext).show("Ошибка получения данных!", true);
					}else{
						new CustomToast(mContext).show("Ошибка!\nНе отсутствует интернет-соединение!\nПодключите интернет и повторите", true);
					}
				}else {
					// The shown list and the adapter are replaced together, so click positions
					// always index the rows on screen.
					top10ListShown = list;
					lvTop10.setAdapter(top10ListAdap);
				}
				prgTop10.setVisibility(View.INVISIBLE);
			}
		});
	}
	
	@SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
	void prepareWebView() {
		WebSettings vote_webview_settings = webVote.getSettings();
		vote_webview_settings.setJavaScriptEnabled(true);
		vote_webview_settings.setDefaultTextEncodingName("utf-8");
		// Page JavaScript can reach this object as window.HTMLOUT; the callback handed to it
		// stores the value it receives as the new vote markup.
		webVote.addJavascriptInterface(new JavaScriptInterfaceForVotes(webVote, mContext, prgVotes, onWebpageLoaded), "HTMLOUT");

		webVote.setWebChromeClient(new WebChromeClient() {
		});
		
		webVote.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String href) {
				// Links whose text from "/songs" onward is longer than ten characters, such as
				// "/songs/a/abc/x.html", are treated as song pages and opened in the app; shorter
				// ones load in the WebView.
				if (href.contains("/songs") && href.substring(href.indexOf("/songs")).length()>10) {
					String id = "/songs/" + Parser.trimHost(href);
					SongInfo song = Parser.findSongInfoInText(vote_page_html, id);
					// Request code 799 ties this launch to the softRefresh in onActivityResult.
					FragmentSelectSong.openSongActivity(song.artist, song.title, href, mContext, 799);
					return true;
				}else return false;
				
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.d(Const.LOG_TAG, url);
				prgVotes.setVisibility(View.VISIBLE);
				view.setVisibility(View.INVISIBLE);
			}
	
			@Override
			public void onPageFinished(WebView view, String url) {
				// Only pages whose URL contains the site's host are passed back; the script sends
				// the whole html element's markup to HTMLOUT.processHTML.
				if (!url.contains("amalgama-lab")) return;
				String script = "javascript:window.HTMLOUT.processHTML(document.getElementsByTagName('html')[0].innerHTML);";
				view.loadUrl(script);
			}
		});
	}
	
	private void updateVotes() {
		((Activity)mContext).runOnUiThread(new Runnable() {
			public void run() {
				// WebView calls must run on the UI thread; the base URL lets relative links and
				// resources in the markup resolve against the songs page.
				webVote.loadDataWithBaseURL("https://www.amalgama-lab.com/songs/", vote_page_html, "text/html", "UTF-8", null);
			}
		});
	}
	
	private Callback onWebpageLoaded = new Callback() {
		@Override
		public void onResult(Object val) {
			vote_page_html = val.toString();
		}
	};
	
	private void softRefresh(){
		webVote.loadDataWithBaseURL("https://www.amalgama-lab.com/songs/", vote_page_html, "text/html", "UTF-8", null);
	}
	
	private void showCollectionList(final String url){
		//Try get from local storage
		if (mCollectionList.containsKey(url)){
			ArrayList<SongInfo> list = mCollectionList.get(url);
			dialogSelectFromCollectionSong(list);
			return;
		}
		
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				getCollectionCanceled = true;
			}
		};
		
		final ProgressDialog progressDialog = new ProgressDialog(mContext);
		progressDialog.setTitle("Загрузка списка");
		progressDialog.setMessage("Пожалуйста подождите...");
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(cancelListener);
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Отмена", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				getCollectionCanceled = true;
			}
		});
		// Reset before the dialog shows, so a cancel tapped at once is kept.
		getCollectionCanceled = false;
		progressDialog.show();
		
		//Get Collection List
		new Thread(new Runnable() {
			@Override
			public void run() {
				loadCollectionList(url, progressDialog);
			}
		}).start();
	}
	
	private void loadCollectionList(final String path, final ProgressDialog dialog){
		String base = Const.HOST + path;
		String html = NetUtils.getURL(base, Const.CHARSET_ENCODING_1251);
		// The flag is checked after the download and again after parsing, so a cancel during
		// either step stops the list from being shown.
		if (getCollectionCanceled) return;
		ArrayList<SongInfo> list = Parser.parseCollectionList(html);
		// Only non-empty lists are stored, so a failed parse is retried on the next request
		// instead of being cached.
		if (!list.isEmpty()){
			//Save to local storage
			mCollectionList.put(path, list);
		}
		
		if (getCollectionCanceled) return;
		dialog.dismiss();
		((Activity)mContext).runOnUiThread(new Runnable() {
			public void run() {
				dialogSelectFromCollectionSong(list);
			}
		});
	}
	
	private void dialogSelectFromCollectionSong(final ArrayList<SongInfo> mList){
		
		// An empty list means the page gave no songs; an error toast is shown instead of an empty
		// dialog.
		if (mList.isEmpty()){
			//Parsing gone wrong
			new CustomToast(mContext).show("Ошибка!", true);
			return;
		}
		
		AlertDialog dialog = new AlertDialog.Builder(mContext).create();
		View content = LayoutInflater.from(mContext).inflate(R.layout.dialog_collection_songs, null);
		dialog.setTitle("Коллекция песен");
		dialog.setView(content);
		ListView songList = content.findViewById(R.id.listViewCollectionSongs);

		ArrayList<String> items = new ArrayList<>(mList.size());
		for(SongInfo info: mList){
			items.add(info.artist + " " + info.title);
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<>(
				mContext, R.layout.list_item_filter, R.id.list_view, items);
		songList.setAdapter(adapter);
		
		songList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){
				// Positions map straight onto mList because items was built from it in the same
				// order; showSong may open another collection dialog or the song screen.
				SongInfo song = mList.get(position);
				showSong(song);
			}
		});
		
		dialog.show();
	}
}
