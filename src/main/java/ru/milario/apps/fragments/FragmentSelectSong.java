/*
 * Lets the user pick a song in three steps (a first character, an artist under it, then one of
 * that artist's songs), then either opens it in ActivitySong on phones or renders its text in an
 * embedded WebView on tablets. Lists and song HTML are fetched off the main thread through
 * CacheHelper, and results come back through runOnUiThread, which drops them once the activity is
 * gone or finishing. The two nested dialogs report choices by calling this fragment's
 * onActivityResult directly, with 5001 for a letter and 5000 for a list position. The last letter,
 * artist and song are saved with Sets and replayed on start, and a now-playing receiver can jump
 * straight to the track being played.
 */
package ru.milario.apps.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

import nowplaying.FindSongUtils;
import nowplaying.TrackInfoReceiver;

import ru.milario.apps.Const;
import ru.milario.apps.R;
import ru.milario.apps.activity.ActivityPhotoFullSize;
import ru.milario.apps.activity.ActivitySong;
import ru.milario.apps.activity.MainActivity;
import ru.milario.apps.adapters.FilterAdapter;
import ru.milario.apps.db.DBHelper;
import ru.milario.apps.entity.Callback;
import ru.milario.apps.entity.SongData;
import ru.milario.apps.utils.AdHelper;
import ru.milario.apps.utils.Analytics;
import ru.milario.apps.utils.CacheHelper;
import ru.milario.apps.utils.CustomToast;
import ru.milario.apps.utils.Flavor;
import ru.milario.apps.utils.NetUtils;
import ru.milario.apps.utils.NightUtils;
import ru.milario.apps.utils.Parser;
import ru.milario.apps.utils.Sets;
import ru.milario.apps.utils.Utils;

@SuppressLint("DefaultLocale")
public class FragmentSelectSong  extends Fragment {
	private Button btOpenSong;
	private ProgressBar progressNowPlaying;
	private RelativeLayout layNowPlay;
	private TextView tvNowPlaying;
	ProgressBar progressLoadArtists;
	ProgressBar progressLoadSongs;
	Button btSelectArtist;
	Button btSelectSong;
	Button btSelectLetter;
	/**
	 * Letter whose artists are held in currentArtistsList; loadLastSelect sets it to "A" when
	 * nothing was saved, and onActivityResult and the now-playing lookup overwrite it.
	 */
	private String currentLetter;
	/**
	 * Replaced by assignment on every load rather than filled in place; the selection dialog holds
	 * whatever list object was current when it opened, and returned positions index into this
	 * field.
	 */
	ArrayList<SongData> currentArtistsList = new ArrayList<SongData>();
	/**
	 * Its title is the name shown and matched against the saved setting; its url is the key for
	 * the song list and the artist photo.
	 */
	SongData selectedArtist;
	private SongData selectedSong;
	ArrayList<SongData> currentSongsList = new ArrayList<SongData>();
	/**
	 * Built in onViewCreated with this fragment, which it updates through receiveNowPlaying.
	 */
	private TrackInfoReceiver nowPlayingReceiver;
	Context mContext;
	/**
	 * SongData reused as a pair: title holds the playing artist and url holds the playing track
	 * name, as built in receiveNowPlaying and read back in findNowPlayingSong.
	 */
	private SongData mNowPlaySong;
	/**
	 * Lets only one now-playing lookup thread run at a time; every exit path of that thread clears
	 * it, either directly or through nowPlayingNotFoundUI.
	 */
	private boolean now_playing_isBusy = false;
	/**
	 * Each value maps to one toast text in nowPlayingNotFoundUI.
	 */
	enum ScanTrackError
	{
		ERROR_ARTIST_404,
		ERROR_SONG_404,
		ERROR_LOADING
	}
	/**
	 * Decided once in onViewCreated; every tablet-only view and field below is left null on
	 * phones, so tablet paths must stay behind this flag.
	 */
	private boolean isTablet = false;
	// tablet
	private WebView webViewSongTablet;
	private ImageView ivArtistPhoto_Tablet;
	private LinearLayout mLayRibbonParent_Tablet;
	private LinearLayout mLayout_ribbon_Tablet;
	/**
	 * Highlighted entry of the tablet ribbon; null means the ribbon has to be rebuilt, which
	 * updateViews_Tablet does only in that case and clearRibbon_Tablet forces.
	 */
	private RelativeLayout selectedRibbonItem;
	/**
	 * While true, onPrepareOptionsMenu hides the share item so the widened search field has room.
	 */
	private boolean tablet_searchOpened = false;
	/**
	 * The artist photo opens the full-size screen only when this is true, so tapping the
	 * placeholder does nothing.
	 */
	private boolean photo_is_loaded_Tablet = false;
	private boolean  isInFavourite_Tablet = false;
	private ImageView imgFavourite_Tablet;
	/**
	 * Last song HTML loaded successfully; it is re-rendered when the view mode or font size
	 * changes and is the source for copy and paste.
	 */
	private String song_html_Tablet = "";
	/**
	 * Plain text from Parser.getSongPlainTranslateText, set after the song is rendered and used by
	 * share_Tablet.
	 */
	private String share_song_text="";
	private View viewActionBar_Tablet;
	/**
	 * Starts from the "ask_table_view" setting; once the table-view question has been shown it is
	 * set to true in memory, so it appears at most once per fragment instance.
	 */
	private boolean askTableView_Tablet;
	/**
	 * View mode handed to Parser.applyStyle, read from the "tableview" setting with a default of 2
	 * and changed through setSongViewMode_Tablet.
	 */
	public int tableView_Tablet;

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (isTrackReceiverRegistered && getActivity()!=null){
			isTrackReceiverRegistered = false;
			try {
				getActivity().unregisterReceiver(nowPlayingReceiver);
			} catch (Exception e){
				e.printStackTrace();
			}
		}
	}


	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View rootView = inflater.inflate(R.layout.fragment_song_select, container, false);
		mContext =  getActivity();
		setHasOptionsMenu(true);
		mInstance = this;
		return rootView;
	}

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		toast = new CustomToast(mContext);
		isTablet = MainActivity.isTablet(mContext);

		if (getResources().getBoolean(R.bool.style_night))
		{
			// With the night style resource set, the header block is hidden.
			view.findViewById(R.id.relativeLayout_HeadSong).setVisibility(View.GONE);
		}
		btSelectLetter = (Button) view.findViewById(R.id.btSelectLetter);
		btSelectArtist = (Button) view.findViewById(R.id.btArtistSelect);
		btSelectSong = (Button) view.findViewById(R.id.btSongSelect);
		btOpenSong = (Button) view.findViewById(R.id.btOpenSong);
		progressLoadArtists = (ProgressBar) view.findViewById(R.id.progressLoadArtists);
		progressLoadSongs = (ProgressBar) view.findViewById(R.id.progressLoadSongs);
		progressNowPlaying = (ProgressBar) view.findViewById(R.id.progressBarNowPlay);
		tvNowPlaying = (TextView) view.findViewById(R.id.textView_NowPlayingTitle);
		layNowPlay = (RelativeLayout) view.findViewById(R.id.Layout_nowPlaying);
		btSelectLetter.setOnClickListener(buttonClick);
		btSelectArtist.setOnClickListener(buttonClick);
		btSelectSong.setOnClickListener(buttonClick);
		btOpenSong.setOnClickListener(buttonClick);
		layNowPlay.setOnClickListener(buttonClick);
		// The now-playing bar stays hidden until receiveNowPlaying gets a non-empty artist or
		// track; the progress bars appear only while a load runs.
		layNowPlay.setVisibility(View.GONE);
		progressLoadArtists.setVisibility(View.INVISIBLE);
		progressLoadSongs.setVisibility(View.INVISIBLE);
		progressNowPlaying.setVisibility(View.INVISIBLE);
		NetUtils.updateNetworkType(mContext);
		nowPlayingReceiver = new TrackInfoReceiver(mContext, this);
		// The result is kept so onDestroy unregisters only a receiver that was actually
		// registered.
		isTrackReceiverRegistered = nowPlayingReceiver.registerMyReceiver();

		if (isTablet) {
			// tablet
			webViewSongTablet = (WebView) view.findViewById(R.id.webView_SongText);
			ivArtistPhoto_Tablet = (ImageView) view.findViewById(R.id.ivArtistPhoto);
			mLayRibbonParent_Tablet = (LinearLayout) view.findViewById(R.id.LayoutOtherSong);
			mLayout_ribbon_Tablet = (LinearLayout) view.findViewById(R.id.Layout_OtherSongsRibbon);
			ivArtistPhoto_Tablet.setOnClickListener(clickImageArtistPhoto);
			ivArtistPhoto_Tablet.setVisibility(View.INVISIBLE);
			mLayRibbonParent_Tablet.setVisibility(View.GONE);
			ActivitySong.setWebChromeClient(webViewSongTablet);
			askTableView_Tablet = Sets.getBoolean("ask_table_view", false, mContext);
			tableView_Tablet = Sets.getInteger(Const.TAG_VIEW_MODE, Const.TAG_VIEW_MODE_TABLE, mContext);

			// Links tapped inside the song text are handed to Utils.openUrl and the WebView keeps
			// showing the song.
			webViewSongTablet.setWebViewClient(new WebViewClient() {
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					Utils.openUrl(url, getActivity());
					return true;
				}
			});
			webViewSongTablet.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					ActivitySong.showCopyPaste(song_html_Tablet, webViewSongTablet, getActivity());
					return true;
				}
			});
			// In night mode the blank page gets the dark background so the empty view matches the
			// theme before any song is loaded.
			if (NightUtils.isNight(getContext())){
				webViewSongTablet.loadData("<style> body{background: #121212;}</style> <body></body>", "", "");
			}


			setCustomActionBarForTablet();
		} else {
			setCustomActionBar();
		}


		// Runs after the views and action bar exist because the restore chain writes button labels
		// and, on tablets, loads the photo and the song text.
		loadLastSelect();

		LinearLayout adLayout = (LinearLayout) view.findViewById(R.id.adLayout);
		// In tablet landscape the left column is widened to fit the longest button prompt:
		// measured text width plus the letter-button dimension (already in pixels) plus 32dp;
		// e.g. text 300px, letter size 120px and padding 64px give 484px.
		if (isTablet && isLandOrientation()){
			float f = getResources().getDimension(R.dimen.letter_btn_size);
			Rect bounds = new Rect();
			Paint textPaint = btSelectSong.getPaint();
			String text = "Нажмите чтобы выбрать песню";
			textPaint.getTextBounds(text, 0, text.length(), bounds);
			int width = bounds.width();
			float padding = Utils.convertDpToPixel(32, getContext());
			LinearLayout leftLay = (LinearLayout) view.findViewById(R.id.leftView_tablet);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) leftLay.getLayoutParams();
			int widthInPx = width + (int) (f + padding);

			params.width = widthInPx;

			// The tablet banner loads asynchronously and is shown only if the fragment is still
			// attached when the callback fires.
			AdHelper.loadBannerForTablet(getActivity(), new Callback() {
				@Override
				public void onResult(Object object) {
					if (getActivity()!= null){
						AdHelper.showBannerForTablet(adLayout);
					}
				}
			});
		}
		else {
			AdHelper.showBanner(adLayout);
		}


	}

	private boolean isLandOrientation() {
		int orientation = getResources().getConfiguration().orientation;
		return orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Only tablets get a menu; on phones these actions live in ActivitySong.
		if (isTablet) {
			inflater.inflate(R.menu.menu_songs_tablet, menu);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Share is hidden while the search field is open; invalidateOptionsMenu in the tablet
		// action bar triggers this again after each toggle.
		if (isTablet) {
			MenuItem shareItem = menu.findItem(R.id.action_share);
			shareItem.setVisible(!tablet_searchOpened);
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item acts on the song shown in the tablet WebView; the call still falls through to
		// super, whose value is returned.
		switch (item.getItemId()) {
			case R.id.action_share:
				share_Tablet();
				break;
			case R.id.action_openoriginal:
				openOriginal();
				break;
			case R.id.action_copypaste:
				ActivitySong.showCopyPaste(song_html_Tablet, webViewSongTablet, getActivity());
				break;
			case R.id.action_view_switch:
				viewSwitch_Tablet();
				break;
			case R.id.menu_item_set_font_size:
				ActivitySong.DialogFontSize dialogFontSize = new ActivitySong.DialogFontSize();
				dialogFontSize.show(getContext(), this);
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Restores the saved chain in order: letter, then loadArtistList with a callback, then
	 * onArtistsLoadedCallback, then loadSongList with a callback, then onSongsLoadedCallback. With
	 * no saved letter it only sets "A" and loads nothing, so the artist list stays empty and the
	 * artist button opens the letter dialog.
	 */
	private void loadLastSelect() {
		currentLetter = Sets.getString(Const.TAG_LAST_LETTER, "", mContext);
		if (currentLetter.length()==0){
			currentLetter = "A";
			return;
		}

		btSelectLetter.setText(currentLetter);
		loadArtistList(currentLetter, new Callback() {
			@Override
			public void onResult(Object result) {
				// loadArtistList passes true when the fetched list is non-empty; on failure the
				// chain stops here.
				boolean arrayNotEmpty = (boolean) result;
				if (arrayNotEmpty){
					onArtistsLoadedCallback();
				}
			}
		});
	}

	/**
	 * Finds the saved artist in the freshly loaded list; a negative position means it is gone, and
	 * the label falls back to the default prompt.
	 */
	private void onArtistsLoadedCallback(){
		String savedArtist = Sets.getString(Const.TAG_LAST_ARTIST, "", mContext);
		int positionArtist = FindSongUtils.getPosition(savedArtist, currentArtistsList);

		if (positionArtist>=0){
			selectedArtist = currentArtistsList.get(positionArtist);
			// The button shows the name through Parser.revertThePrefix while the saved setting
			// keeps the list form of the title.
			btSelectArtist.setText(Parser.revertThePrefix(savedArtist));
			if (isTablet) {
				loadSelectedArtistPhoto_Tablet();
			}
			loadSongList(new Callback() {
				@Override
				public void onResult(Object result) {
					onSongsLoadedCallback();
				}
			});
		} else{
			btSelectArtist.setText(R.string.btn_artist_select);
		}
	}

	/**
	 * Matches the saved song in the loaded list. On tablets a match also loads its text at once;
	 * on phones only the labels are restored and nothing opens until the user asks.
	 */
	private void onSongsLoadedCallback(){
		String savedSong = Sets.getString(Const.TAG_LAST_SONG, "", mContext);
		int position = FindSongUtils.getPosition(savedSong, currentSongsList);
		if (position>=0){
			selectedSong = currentSongsList.get(position);
			btSelectSong.setText(savedSong);

			if (isTablet) {
				LoadSong_Tablet loadSong = new LoadSong_Tablet();
				loadSong.execute();
			}
		} else {
			btSelectSong.setText(R.string.btn_song_select);
		}
	}

	/**
	 * Each button falls back to the previous step when its list is empty: the song button clicks
	 * the artist button, which opens the letter dialog.
	 */
	private OnClickListener buttonClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btSelectLetter:
					// tag_busy is set for one second by isButtonDoubleClicked, so a quick second
					// tap on the letter button is ignored.
					if (v.getTag(R.id.tag_busy)!= null){
						return;
					}
					showLettersDialog(FragmentSelectSong.this, v);
					break;
				case R.id.btArtistSelect:
					if (currentArtistsList.size()==0) {
						showLettersDialog(FragmentSelectSong.this, v);
					} else {
						showArtistsSelectDialog(LIST_TYPE.ARTISTS, v);
					}
					break;
				case R.id.btSongSelect:
					if (currentSongsList.size()==0) {
						btSelectArtist.performClick();
					} else {
						showArtistsSelectDialog(LIST_TYPE.SONGS,  v);
					}
					break;
				case R.id.btOpenSong:
					// Any running load disables btSelectLetter until it finishes, so an open
					// request during a load is ignored.
					if (!btSelectLetter.isEnabled()){
						return;
					}
					if (selectedSong==null) {
						btSelectSong.performClick();
						return;
					}
					if (isTablet) {
						LoadSong_Tablet loadSong = new LoadSong_Tablet();
						loadSong.execute();
					} else {
						openSongActivity(selectedArtist.title, selectedSong.title, selectedSong.url, mContext, 0);
					}
					break;
				case R.id.Layout_nowPlaying:
					findNowPlayingSong();
					break;
			}
		}
	};

	/**
	 * Resolves the player's artist and track to list entries on a worker thread, reusing the lists
	 * already in memory where it can, then selects and opens the song.
	 */
	private void findNowPlayingSong(){
		Analytics.sendTrack("Action", "NowPlaying", "clickToWidget");
		if (mNowPlaySong==null){
			return;
		}
		// Either part missing means nothing to search; this check also keeps the substring(0, 1)
		// below from running on an empty artist name.
		if (mNowPlaySong.title.length()==0 || mNowPlaySong.url.length()==0){
			toast.show("Не удалось считать информацию о песне", false);
			return;
		}
		if (now_playing_isBusy){
			return;
		}
		now_playing_isBusy = true;
		progressNowPlaying.setVisibility(View.VISIBLE);
		Runnable mRunnable = new Runnable() {
			@Override
			public void run() {
				String artistName = mNowPlaySong.title;
				String songName = mNowPlaySong.url;

				// After FindSongUtils.revertThePrefixRevers, the name's first character,
				// upper-cased, is the letter bucket; a name that starts with "m" is looked up
				// under "M".
				artistName = FindSongUtils.revertThePrefixRevers(artistName);
				String letter= artistName.substring(0, 1).toUpperCase();
				ArrayList<SongData> listArtist;
				// find Artist
				int positionArtist = -1;
				SongData mArtist;

				// When that bucket is the one already loaded, a copy of the current list is used
				// and nothing is fetched; an empty one (not loaded or failed) is fetched.
				boolean artistFoundOnDb = letter.equals(currentLetter) && !currentArtistsList.isEmpty();
				if (artistFoundOnDb){
					listArtist = new ArrayList<SongData>(currentArtistsList);
				}
				else {
					// The cache is keyed by the lower-case letter; an empty result counts as a
					// load failure, not as a missing artist.
					listArtist = CacheHelper.getArtists(letter.toLowerCase(), mContext);
					if (listArtist.isEmpty()){
						nowPlayingNotFoundUI(ScanTrackError.ERROR_LOADING);
						return;
					}
				}

				// Fast path: the playing artist is the one already selected, so no search is
				// needed.
				if (artistFoundOnDb&& selectedArtist!=null
						&& artistName.equals(selectedArtist.title)){
					mArtist = selectedArtist;
				}
				else {
					// FindSongUtils.findSong returns -1 when no entry matches.
					positionArtist = FindSongUtils.findSong(artistName, listArtist, false);
					Log.d(Const.LOG_TAG, "pos " + positionArtist + " ");
					if (positionArtist == -1){
						nowPlayingNotFoundUI(ScanTrackError.ERROR_ARTIST_404);
						return;
					}
					mArtist = listArtist.get(positionArtist);
					// another artist than the selected one, so the selected song can't be reused
					artistFoundOnDb = false;
				}

				// find song
				int positionSong = -1;
				boolean isSongFound;
				SongData mSong = null;

				// The selected song is reused only when the artist also came from the current
				// selection; a different artist clears artistFoundOnDb above.
				boolean songFoundOnDb = artistFoundOnDb && selectedSong!=null;
				if (songFoundOnDb&&songName.equals(selectedSong.title)){
					isSongFound = true;
					mSong = selectedSong;
				} else {
					// Song lists are keyed by the artist url in lower case, the same key
					// loadSongList uses.
					ArrayList<SongData> listSongs = CacheHelper.getSongList(mArtist.url.toLowerCase(), mContext);
					if (listSongs.isEmpty()) {
						nowPlayingNotFoundUI(ScanTrackError.ERROR_LOADING);
						return;
					}
					positionSong = FindSongUtils.findSong(songName, listSongs, false);
					Log.d(Const.LOG_TAG,"pos track "+positionSong+" ");
					isSongFound = positionSong >= 0;
					if (!isSongFound){
						nowPlayingNotFoundUI(ScanTrackError.ERROR_SONG_404);
						return;
					} else {
						mSong = listSongs.get(positionSong);
						currentSongsList = listSongs;
					}
				}

				// Every failure above has already returned, so this block always runs when control
				// gets here; it commits the found letter, lists, artist and song together.
				if (isSongFound) {
					currentLetter = letter;
					currentArtistsList = listArtist;
					selectedArtist = mArtist;
					selectedSong = mSong;
					nowPlayingUpdateUISearch();

					// Saving the three keys makes the next loadLastSelect restore this track.
					Sets.setSetting(Const.TAG_LAST_LETTER, currentLetter, mContext);
					Sets.setSetting(Const.TAG_LAST_ARTIST, selectedArtist.title, mContext);
					Sets.setSetting(Const.TAG_LAST_SONG, selectedSong.title, mContext);
				}
				now_playing_isBusy = false;
			}
		};
		// A plain thread not tied to the lifecycle; its UI work goes through runOnUiThread and is
		// dropped if the activity has finished.
		new Thread(mRunnable).start();

	}

	private void nowPlayingNotFoundUI(final ScanTrackError msgType){
		// The busy flag is cleared on the worker thread before posting, so a new lookup is
		// possible even when the UI update is dropped.
		now_playing_isBusy = false;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressNowPlaying.setVisibility(View.INVISIBLE);
				String msg = "";
				switch (msgType){
					case ERROR_ARTIST_404:
						msg = "Исполнитель не найден";
						break;
					case ERROR_SONG_404:
						msg = "Песня исполнителя не найдена";
						break;
					case ERROR_LOADING:
						msg = "Ошибка загрузки списка";
						break;
				}
				toast.show(msg, true);
			}
		});
	}

	private void nowPlayingUpdateUISearch(){
		// Shows the new selection on the buttons and opens the song screen; only called after a
		// successful lookup.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressNowPlaying.setVisibility(View.INVISIBLE);
				btSelectLetter.setText(currentLetter);
				btSelectArtist.setText(selectedArtist.title);
				btSelectSong.setText(selectedSong.title);
				openSongActivity(selectedArtist.title, selectedSong.title,selectedSong.url, mContext, 0);
			}
		});
	}

	/**
	 * Can be called from any thread; visibleProgressbar chooses between a direct call and posting.
	 */
	final void hideProgress(final ProgressBar prg){
		visibleProgressbar(prg, View.INVISIBLE);
	}

	private void visibleProgressbar(final ProgressBar prg, final int visible){
		// On the main looper the visibility changes at once; from a worker it is posted through
		// this fragment's runOnUiThread.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			prg.setVisibility(visible);
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					prg.setVisibility(visible);
				}
			});
		}
	}

	/**
	 * A non-null callback means a silent restore: no songs dialog opens and the callback gets true
	 * only when the list is non-empty. Null opens the songs dialog. On an empty result the
	 * callback is never called. All three selection buttons stay disabled until the result is
	 * handled.
	 */
	private void loadSongList(@Nullable final Callback callback) {
		final boolean skipDialog = (callback!=null);
		progressLoadSongs.setVisibility(View.VISIBLE);
		btSelectSong.setText(R.string.btn_loading_title);
		btSelectSong.setEnabled(false);
		btSelectLetter.setEnabled(false);
		btSelectArtist.setEnabled(false);

		new Thread() {
			public void run() {
				// Requires selectedArtist to be set; the list is assigned on the worker thread
				// before the UI runnable reads it.
				currentSongsList = CacheHelper.getSongList(
						selectedArtist.url.toLowerCase(), mContext);
					runOnUiThread(() -> {
						btSelectSong.setEnabled(true);
						btSelectLetter.setEnabled(true);
						btSelectArtist.setEnabled(true);
						if (!currentSongsList.isEmpty()) {
							if (!skipDialog) {
								showSongsUIAfterThread.run();
							} else {
								callback.onResult(true);
							}
						} else {
							showError.run();
							btSelectSong.setText("Ошибка при загрузке");
						}
						hideProgress(progressLoadSongs);
					});
				}
		}.start();
	}

	/**
	 * The letter parameter hides the field; callers set the field themselves. Unlike loadSongList,
	 * a given callback is called on success and on failure, with whether the list is non-empty.
	 */
	private void loadArtistList(final String currentLetter,@Nullable final Callback callback) {
		final boolean skipDialog = (callback!=null);
		progressLoadArtists.setVisibility(View.VISIBLE);
		btSelectArtist.setText(R.string.btn_loading_title);
		btSelectArtist.setEnabled(false);
		btSelectSong.setEnabled(false);
		btSelectLetter.setEnabled(false);

		new Thread() {
			public void run() {
				currentArtistsList = CacheHelper.getArtists(currentLetter, mContext);
					runOnUiThread(() -> {
						btSelectArtist.setEnabled(true);
						btSelectSong.setEnabled(true);
						btSelectLetter.setEnabled(true);
						if (!currentArtistsList.isEmpty()) {
							if (!skipDialog) {
								showArtistsUIAfterThread.run();
							}
						} else {
							showError.run();
							btSelectArtist.setText("Ошибка при загрузке");
						}
						hideProgress(progressLoadArtists);
						if (callback!= null) {
							callback.onResult(currentArtistsList.size() > 0);
						}
					});
			}
		}.start();
	}

	/**
	 * Picks the message by connectivity: no network gives msgNoConnection, otherwise msgLoadError.
	 * On tablets the same text also appears in red in the WebView, with the night colours when
	 * needed.
	 */
	final Runnable showError = new Runnable() {
		@Override
		public void run() {
			String errorMsg;
			if (!NetUtils.networkConnected(mContext)) {
				errorMsg = mContext.getString(R.string.msgNoConnection);
			} else {
				errorMsg = mContext.getString(R.string.msgLoadError);
			}
			toast.show(errorMsg, true);
			if (isTablet){
				String errorMsgHtml = "<font color=Red>"+errorMsg+"</font>";
				if (NightUtils.isNight(getContext())){
					errorMsgHtml+="<style> body{background: #121212; color: #9E9E9E;}</style>";
				}

				putTextToWbView_Tablet(errorMsgHtml);
			}
		}
	};

	/**
	 * Same as showError but for song text, with a help link added when the network is up; newlines
	 * become <br> so the message wraps in the WebView.
	 */
	private final Runnable showSongLoadError = new Runnable() {
		@Override
		public void run() {
			String errorMsg;
			if (!NetUtils.networkConnected(mContext)) {
				errorMsg = mContext.getString(R.string.msgNoConnection);
			} else {
				errorMsg = mContext.getString(R.string.msgLoadErrorSong)+" " +
						"<a href='https://app-support.example/songs'>app-support.example/songs</a>";
			}
			toast.show(errorMsg, true);
			if (isTablet) {
				String errorMsgHtml = "<font color=Red>" + errorMsg.replaceAll("\n", "<br>") + "</font>";
				if (NightUtils.isNight(getContext())){
					errorMsgHtml+="<style> body{background: #121212; color: #9E9E9E;}</style>";
				}
				putTextToWbView_Tablet(errorMsgHtml);
			}
		}
	};

	/**
	 * The button label is reset even when the activity is gone; the dialog opens only while the
	 * activity is attached and not finishing.
	 */
	Runnable showArtistsUIAfterThread = new Runnable() {
		@Override
		public void run() {
			btSelectArtist.setText(mContext.getResources().getString(R.string.btn_artist_select));
			if (getActivity()== null || getActivity().isFinishing()){
				return;
			}
			showArtistsSelectDialog(LIST_TYPE.ARTISTS, null);
		}
	};

	/**
	 * Songs counterpart of showArtistsUIAfterThread, run after loadSongList without a callback.
	 */
	Runnable showSongsUIAfterThread = new Runnable() {
		@Override
		public void run() {
			btSelectSong.setText(mContext.getResources().getString(R.string.btn_song_select));
			if (getActivity()== null || getActivity().isFinishing()){
				return;
			}
			showArtistsSelectDialog(LIST_TYPE.SONGS,  null);
		}
	};

	private boolean isTrackReceiverRegistered = false;

	public static void openSongActivity(String artist, String title, String url, Context context, int requestCode) {
		Intent intent = new Intent(context, ActivitySong.class);
		Bundle bundle = new Bundle();
		bundle.putString("url", url.toLowerCase().replace("http:", "https:"));
		bundle.putString("artist", artist);
		bundle.putString("title", title);
		intent.putExtras(bundle);
		if (requestCode == 0){
			context.startActivity(intent);
		}
		else {
			if (context instanceof FragmentActivity){
				((FragmentActivity)context).startActivityForResult(intent, requestCode);
			}
			else {
				((Activity)context).startActivityForResult(intent, requestCode);
			}
		}
	}

	/**
	 * Loads the selected song's HTML for the tablet WebView: onPreExecute shows a placeholder,
	 * doInBackground fetches it, and publishProgress hands over to the UI thread before the plain
	 * share text is extracted, so rendering does not wait for that parsing.
	 */
	class LoadSong_Tablet extends AsyncTask<Void, Void, Void> {
		boolean success_loaded = false;

		@Override
		protected void onPreExecute() {
			String tempText = "<body>Загрузка...Пожалуйста подождите</body>";
			if (NightUtils.isNight(getContext())){
				tempText+="<style> body{background: #121212; color: #9E9E9E;}</style>";
			}
			putTextToWbView_Tablet(tempText);
		}

		@Override
		protected Void doInBackground(Void... params) {
			String song_html = CacheHelper.getSong(selectedSong.url.toLowerCase(), mContext);
			// An empty string from CacheHelper.getSong is the only failure signal.
			success_loaded = !song_html.isEmpty();

			if (success_loaded) {
				song_html_Tablet = song_html;
				this.publishProgress();
				share_song_text = Parser.getSongPlainTranslateText(song_html);
			} else {
				this.publishProgress();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			if (success_loaded) {
				updateViews_Tablet.run();
			} else {
				showSongLoadError.run();
			}
		}
	}

	/**
	 * Renders the stored HTML, builds the ribbon only if none is highlighted, reads the favourite
	 * state from DBHelper for this url and updates the icon, and shows the table-view question the
	 * first time only.
	 */
	private Runnable updateViews_Tablet = new Runnable() {
		@Override
		public void run() {
			// Returns early when no song is selected, so a late progress update after the
			// selection was cleared changes nothing.
			if (selectedSong==null){
				return;
			}
			putTextToWbView_Tablet(song_html_Tablet);
			if (selectedRibbonItem==null){
				updateRibbon_Tablet();
			}
			isInFavourite_Tablet = DBHelper.getInstance().isFavourite(selectedSong.url);
			setFavIcon_Tablet();
			if (!askTableView_Tablet){
				askTableView_Tablet = true;
				ActivitySong.showAskTableViewDialog(tableView_Tablet, mContext, FragmentSelectSong.this);
			}
		}
	};

	/**
	 * Each ribbon item's tag holds its index in currentSongsList. Moves the highlight, stores a
	 * fresh SongData copy as the selection, updates the label and reloads the text, then lets
	 * AdHelper show an interstitial.
	 */
	private OnClickListener clickRibbonItem_Tablet = new OnClickListener() {				
		@Override
		public void onClick(View v) {
			int position = (int) v.getTag();
			SongData song = currentSongsList.get(position);
			String tempText = "Загрузка песни, подождите...";
			if (NightUtils.isNight(getContext())){
				tempText += "<style> body{background: #121212; color: #9E9E9E;}</style>";
			}
			putTextToWbView_Tablet(tempText);
			if (selectedRibbonItem!=null){
				selectedRibbonItem.setBackgroundResource(R.drawable.ribbon_list_item_notselect);
			}
			selectedRibbonItem = (RelativeLayout) v;
			selectedRibbonItem.setBackgroundResource(R.drawable.ribbon_list_item_selected);

			selectedSong = new SongData(song.title, song.url);
			btSelectSong.setText(song.title);
			new LoadSong_Tablet().execute();

			AdHelper.showInterstitialOnSongSwitch(getActivity());
		}
	};

	/**
	 * HTML longer than 100 characters is treated as song content and styled by Parser.applyStyle
	 * with the current view mode; shorter strings such as the placeholders load as they are. The
	 * fixed base URL lets relative links in song HTML resolve.
	 */
	private void putTextToWbView_Tablet(String html) {
		if (webViewSongTablet!=null) {
			String data = html;
			if (html.length()>100){
				data = Parser.applyStyle(html, tableView_Tablet, isTablet, mContext);
			}
			webViewSongTablet.loadDataWithBaseURL(Const.HOST, data, "text/html", "UTF-8", null);
		}
		else {
			toast.show("Error", false);
		}
	}

	/**
	 * Static so the artist dialog's letter button can reach it with its own target fragment;
	 * result code 5001 matches onActivityResult.
	 */
	private static void showLettersDialog(Fragment fragment, View v) {
		if (isButtonDoubleClicked(v)){
			return;
		}
		DialogFragment dialog = new DialogLetters();
		dialog.setTargetFragment(fragment, Const.ACTION_SHOW_LETTERS);
		dialog.show(fragment.getActivity().getSupportFragmentManager(), "letter");
	}

	/**
	 * Marks the view busy for 1000 ms and reports a second call in that window as a double click.
	 * A null view is never blocked, which is how dialogs opened after a background load get
	 * through.
	 */
	private static boolean isButtonDoubleClicked(@Nullable View v) {
		if (v == null){
			return false;
		}
		if (v.getTag(R.id.tag_busy)!= null){
			return true;
		}
		v.setTag(R.id.tag_busy, true);
		Runnable mRunnable=new Runnable(){
			@Override
			public void run() {
				v.setTag(R.id.tag_busy, null);
			}
		};
		v.postDelayed(mRunnable, 1000);
		return false;
	}

	/**
	 * Called by the framework and directly by both dialogs. Code 5001 carries a letter and reloads
	 * artists with the dialog; code 5000 carries a position into the current list and a LIST_TYPE
	 * name in "type".
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode){
			case Const.ACTION_SHOW_LETTERS:
				String result = data.getStringExtra("selected_letter");
				currentLetter = result;
				btSelectLetter.setText(result);
				loadArtistList(result , null);
				break;
			case Const.ACTION_SHOW_LIST_DIALOG:
				int position= data.getIntExtra("selected_position", 0);
				LIST_TYPE listType = LIST_TYPE.valueOf(data.getStringExtra("type"));
				if (listType==LIST_TYPE.ARTISTS) {
					selectedArtist = currentArtistsList.get(position);
					setArtist();
				} else {
					selectedSong = currentSongsList.get(position);
					setSong();
				}
				break;
		}
	}

	/**
	 * Hands the dialog the current list by reference plus the letter or artist title for its
	 * header; SONGS mode needs selectedArtist to be set. The dialog is retained across
	 * configuration changes and reports with code 5000.
	 */
	private void showArtistsSelectDialog(LIST_TYPE listType, @Nullable View v) {
		if (isButtonDoubleClicked(v)){
			return;
		}

		DialogSelectArtistsAndSongs dialog = new DialogSelectArtistsAndSongs();
		if (listType==LIST_TYPE.ARTISTS) {
			dialog.mList = currentArtistsList;
			dialog.mCurrentLetter = currentLetter;
		}
		else {
			dialog.mList = currentSongsList;
			dialog.mCurrentArtist = selectedArtist.title;
		}
		dialog.setRetainInstance(true);
		dialog.mListType = listType;
		dialog.setTargetFragment(this , Const.ACTION_SHOW_LIST_DIALOG);
		dialog.show(getActivity().getSupportFragmentManager(), "lists");
	}

	/**
	 * Refilters the adapter on every text change; the adapter's filter callback then updates the
	 * not-found message.
	 */
	private static void setEditTextChangeListener(EditText edtFilterText, final FilterAdapter adapter) {
		edtFilterText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				adapter.getFilter().filter(s);
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * Saves the artist, and on tablets refreshes the photo and clears the ribbon so it is rebuilt
	 * for the new songs, then loads the song list with the dialog.
	 */
	private void setArtist() {
		btSelectArtist.setText(Parser.revertThePrefix(selectedArtist.title));
		Sets.setSetting(Const.TAG_LAST_ARTIST, selectedArtist.title, mContext);

		if (isTablet) {
			loadSelectedArtistPhoto_Tablet();
			clearRibbon_Tablet();
		}

		loadSongList(null);
	}

	/**
	 * Tablets load the text in place; phones open ActivitySong. The song title itself is saved by
	 * the list dialog before this runs.
	 */
	private void setSong() {
		btSelectSong.setText(selectedSong.title);
		if (isTablet) {
			// tablet
			LoadSong_Tablet loadSong = new LoadSong_Tablet();
			loadSong.execute();
		} else {
			if (selectedSong==null){
				return;
			}
			openSongActivity(selectedArtist.title, selectedSong.title, selectedSong.url, mContext, 0);
		}
	}

	/**
	 * The constant names travel as the "type" extra and are read back with valueOf, so renaming
	 * one changes that string on both sides.
	 */
	enum LIST_TYPE{
		ARTISTS,
		SONGS,
	}

	/**
	 * Skipped when Flavor.canShowImage is false. Otherwise the placeholder shows and the flag
	 * resets at once, and the photo replaces it only if the background load returns a bitmap; on
	 * null the placeholder stays and the photo cannot be opened.
	 */
	private void loadSelectedArtistPhoto_Tablet() {
		if (!Flavor.canShowImage()){
			return;
		}
		Runnable loadArtistPhoto = new Runnable() {
			@Override
			public void run() {
				final Bitmap photo_final = Utils.loadArtistPhotoSmall(selectedArtist.url, mContext);
				if (photo_final!=null){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ivArtistPhoto_Tablet.setImageBitmap(photo_final);
							photo_is_loaded_Tablet = true;
							ivArtistPhoto_Tablet.setVisibility(View.VISIBLE);
						}
					});
				}
			}
		};
		photo_is_loaded_Tablet = false;
		ivArtistPhoto_Tablet.setImageResource(R.drawable.img_photo_none);
		ivArtistPhoto_Tablet.setVisibility(View.VISIBLE);
		new Thread(loadArtistPhoto).start();
	}

	/**
	 * Drops the runnable when the fragment is detached or the activity is finishing, so any state
	 * change that must happen regardless has to be made before calling this.
	 */
	final void runOnUiThread(Runnable runnable){
		if (getActivity()!= null && !getActivity().isFinishing()){
			getActivity().runOnUiThread(runnable);
		}
	}

	/**
	 * Opens the full-size photo for the selected artist, passing its url and title.
	 */
	private OnClickListener clickImageArtistPhoto= new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!photo_is_loaded_Tablet){
				return;
			}
			Intent intent = new Intent(mContext, ActivityPhotoFullSize.class);
			Bundle b = new Bundle();
			b.putString("url",  selectedArtist.url);
			b.putString("artist", selectedArtist.title);
			intent.putExtras(b);
			mContext.startActivity(intent);
		}
	};


	/**
	 * Requires selectedSong; the view returned by Utils.createRibbonOtherSongs becomes the
	 * highlighted item.
	 */
	private void updateRibbon_Tablet() {
		selectedRibbonItem= Utils.createRibbonOtherSongs(currentSongsList,  mLayout_ribbon_Tablet, mLayRibbonParent_Tablet,
				clickRibbonItem_Tablet, selectedSong.title, mContext, null);
	}

	/**
	 * Empties and hides the ribbon; the null highlight makes the next updateViews_Tablet rebuild
	 * it.
	 */
	private void clearRibbon_Tablet() {
		mLayRibbonParent_Tablet.setVisibility(View.GONE);
		mLayout_ribbon_Tablet.removeAllViews();
		selectedRibbonItem = null;
	}

	/**
	 * Set in onCreateView and never cleared in this class; both dialogs send results here before
	 * trying getTargetFragment.
	 */
	private static Fragment mInstance;
	private CustomToast toast;

	/**
	 * Reads the receiver's current artist and track into the bar and into mNowPlaySong. The
	 * "tag_show_nowplay" setting, on by default, turns this off. The bar hides only when both
	 * parts are empty; with one part missing it shows, and a tap then reports failure.
	 */
	public void receiveNowPlaying(){
		if (!Sets.getBoolean(Const.SET_SHOW_NOWPLAY, true, getContext())) {
			return;
		}

		String currentArtist = nowPlayingReceiver.getArtist();
		String currentTrack = nowPlayingReceiver.getTrack();
		tvNowPlaying.setText(mContext.getResources().getString(R.string.lblNowPlaying) + " " + currentArtist + " - " + currentTrack);
		mNowPlaySong = new SongData(currentArtist, currentTrack);

		if (currentArtist.length() == 0 && currentTrack.length() == 0) {
			layNowPlay.setVisibility(View.GONE);
		}
		else {
			layNowPlay.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Phone action bar with a collapsible search field. The icon cycles through three states:
	 * closed opens the field with the keyboard, open with text clears it, and open and empty
	 * closes it.
	 */
	private void setCustomActionBar() {
		ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		LayoutInflater mInflater = LayoutInflater.from(mContext);
		final View mCustomView = mInflater.inflate(R.layout.actionbar_favourite, null);

		ActionBar supportActionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
		supportActionBar.setCustomView(mCustomView, layoutParams);
		supportActionBar.setDisplayShowCustomEnabled(true);
		final EditText etSearchText = (EditText) mCustomView.findViewById(R.id.etSearchText);
		etSearchText.setVisibility(View.GONE);
		final ImageView imgSearch = (ImageView) mCustomView.findViewById(R.id.ivSearchFav);
		imgSearch.setOnClickListener((v) -> {
            if (etSearchText.getVisibility()==View.VISIBLE){
                if (etSearchText.getText().length()>0){
                    etSearchText.getText().clear();
                }
                else {
                    etSearchText.setVisibility(View.GONE);
                    imgSearch.setImageResource(R.drawable.ic_action_search);
                }
            }
            else {
                etSearchText.setVisibility(View.VISIBLE);
                imgSearch.setImageResource(R.drawable.ic_action_cancel);
                etSearchText.requestFocus();
                Utils.showSoftKeyboard(etSearchText);
            }
        });

		// The IME search action and a hardware Enter key-up both run the same trimmed search.
		etSearchText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					performSearch(etSearchText.getText().toString().trim());
					return true;
				}
				return false;
			}
		});
		etSearchText.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// If the event is a key-up event on the "enter" button
				if ((event.getAction() == KeyEvent.ACTION_UP) &&
						(keyCode == KeyEvent.KEYCODE_ENTER)) {
					//do  search	
					performSearch(etSearchText.getText().toString().trim());

					return true;
				}
				return false;
			}
		});
	}

	/**
	 * The activity is recreated so the new night mode takes effect.
	 */
	private void onNightModeChanged(CheckBox cbxNightMode, View view) {

		int mode = cbxNightMode.isChecked() ? AppCompatDelegate.MODE_NIGHT_YES:AppCompatDelegate.MODE_NIGHT_NO;
		NightUtils.setNightMode(mode);
		getActivity().recreate();
	}

	/**
	 * Tablet action bar with the search field and the favourite icon. Opening search stretches the
	 * custom view to full width, hides the favourite icon and, through tablet_searchOpened and
	 * invalidateOptionsMenu, the share item; closing restores both.
	 */
	private void setCustomActionBarForTablet() {
		ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		LayoutInflater mInflater = LayoutInflater.from(mContext);
		final View mCustomView = mInflater.inflate(R.layout.actionbar_selectsong_tablet, null);

		ActionBar supportActionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
		supportActionBar.setCustomView(mCustomView, layoutParams);
		supportActionBar.setDisplayShowCustomEnabled(true);
		viewActionBar_Tablet = mCustomView;

		if (mCustomView==null){
			return;
		}

		final EditText etSearchText = (EditText) mCustomView.findViewById(R.id.etSearchText);
		final ImageView ivFavouriteIcon = (ImageView) mCustomView.findViewById(R.id.ivFavouriteIcon);
		etSearchText.setVisibility(View.GONE);
		final ImageView imgSearch = (ImageView) mCustomView.findViewById(R.id.ivSearchFav);
		imgSearch.setOnClickListener(new OnClickListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				if (etSearchText.getVisibility()==View.VISIBLE){
					if (etSearchText.getText().length()>0){
						etSearchText.getText().clear();
					}
					else {
						etSearchText.setVisibility(View.GONE);
						imgSearch.setImageResource(R.drawable.ic_action_search);
						tablet_searchOpened = false;
						ActivityCompat.invalidateOptionsMenu( getActivity());
						ivFavouriteIcon.setVisibility(View.VISIBLE);
						Toolbar.LayoutParams params = new Toolbar.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT);
						mCustomView.setLayoutParams(params);
					}
				}
				else {
					Toolbar.LayoutParams params = new Toolbar.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					mCustomView.setLayoutParams(params);
					tablet_searchOpened = true;
					etSearchText.setVisibility(View.VISIBLE);
					imgSearch.setImageResource(R.drawable.ic_action_cancel);
					etSearchText.requestFocus();
					ActivityCompat.invalidateOptionsMenu( getActivity());
					ivFavouriteIcon.setVisibility(View.GONE);
					Utils.showSoftKeyboard(etSearchText);
				}
			}
		});

		etSearchText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					performSearch(etSearchText.getText().toString().trim());
					return true;
				}
				return false;
			}
		});
		etSearchText.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// If the event is a key-up event on the "enter" button
				if ((event.getAction() == KeyEvent.ACTION_UP) &&
						(keyCode == KeyEvent.KEYCODE_ENTER)) {
					//do  search	
					performSearch(etSearchText.getText().toString().trim());

					return true;
				}
				return false;
			}
		});

		ivFavouriteIcon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (selectedSong==null) {
					toast.show("Песня не загружена", false);
					return;
				}
				// setSongFavourite returns -1 on failure; the flag and icon change only on
				// success, so they keep matching the database.
				if (!isInFavourite_Tablet) {
					long newId = ActivitySong.setSongFavourite(selectedArtist.title,
							selectedSong.title,selectedSong.url, true, getContext());
					if (newId==-1){
						toast.show(R.string.msgFavouriteAddFail, false);
					}
					else {
						toast.show(R.string.msgFavouriteAdd, false);
						isInFavourite_Tablet = true;
						setFavIcon_Tablet();
						AdHelper.onAddFavourite(getActivity());
					}
				}
				else {
					// удаляем из избранных
					long id = ActivitySong.setSongFavourite(null, null,selectedSong.url,
							false,  getContext());
					if (id == -1){
						toast.show(R.string.msgFavouriteDelFail, false);
					}
					else {
						toast.show(R.string.msgFavouriteDel, false);
						isInFavourite_Tablet = false;
						setFavIcon_Tablet();
					}
				}	        			
			}
		});
		// The same view as ivFavouriteIcon, cached so setFavIcon_Tablet can update it from the
		// loader.
		imgFavourite_Tablet = (ImageView) viewActionBar_Tablet.findViewById(R.id.ivFavouriteIcon);
		setFavIcon_Tablet();
	}

	/**
	 * Does nothing on phones, where the field stays null.
	 */
	private void setFavIcon_Tablet() {
		if (imgFavourite_Tablet==null){
			return;
		}
		int icon = isInFavourite_Tablet ?  R.drawable.ic_action_important : R.drawable.ic_action_not_important;
		imgFavourite_Tablet.setImageResource(icon);
	}

	/**
	 * Needs a loaded song; share_song_text may still be empty if the plain text has not been
	 * extracted yet.
	 */
	private void share_Tablet() {
		if (this.selectedSong==null) {
			toast.show("Сначала выберите песню", false);
			return;
		}
		ActivitySong.shareSong(selectedArtist.title, selectedSong.title, selectedSong.url, share_song_text, mContext);
	}

	private void viewSwitch_Tablet() {	    	
		ActivitySong.showAskTableViewDialog(tableView_Tablet, mContext, this);
	}

	private void openOriginal() {
		if (selectedSong==null) {
			toast.show("Сначала выберите песню", false);
			return;
		}
		Utils.openUrl(selectedSong.url, getActivity());
	}


	/**
	 * Called by the view-mode dialog; re-renders the stored HTML with the new mode without
	 * fetching again.
	 */
	public void setSongViewMode_Tablet(int viewMode) {
		tableView_Tablet=viewMode;
		putTextToWbView_Tablet(song_html_Tablet);
	}

	/**
	 * Re-renders the stored HTML so the new font size applies.
	 */
	public void refreshOnFontSizeChanged() {
		putTextToWbView_Tablet(song_html_Tablet);
	}

	/**
	 * An empty query after trimming only shows a toast; otherwise the search dialog is opened
	 * through DialogFragmentSearch.getInstance.
	 */
	private void performSearch(String searchQuery) {
		if (searchQuery.isEmpty()){
			CustomToast toast = new CustomToast(getActivity());
			toast.show("Текст поиска пуст", false);
			return;
		}

		DialogFragmentSearch.getInstance(searchQuery, getActivity().getSupportFragmentManager());
	}

	/**
	 * Letter picker that builds its 36 buttons only after the first layout pass, because the row
	 * size depends on the measured width of layerMain.
	 */
	public static class DialogLetters extends DialogFragment {

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			View dialog = inflater.inflate(R.layout.dialog_select_letter, null );
			layerMain = (LinearLayout) dialog.findViewById(R.id.layerLetters);
			final ViewTreeObserver observer= layerMain.getViewTreeObserver();
			observer.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// The width is read once and the listener removed, so later layouts do not add
					// a second grid.
					mWidthPX = layerMain.getWidth();
					layerMain.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					generateLetters();
				}
			});
			return dialog;
		}

		LinearLayout layerMain;

		/**
		 * Saves the letter, sends it as a 5001 result straight to the fragment and closes the
		 * dialog.
		 */
		private View.OnClickListener letterClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Button btn = (Button) v;
				String letter = btn.getText().toString();
				btn.setTextColor(Color.BLACK);			
				Sets.setSetting(Const.TAG_LAST_LETTER, letter, v.getContext());
				Intent intent = new Intent();
				intent.putExtra("selected_letter", letter);
				
				Fragment main_fragment = FragmentSelectSong.mInstance!=null ? mInstance : getTargetFragment();
				main_fragment.onActivityResult(Const.ACTION_SHOW_LETTERS, Activity.RESULT_OK, intent);
				dismiss();	
			}
		};
		LinearLayout row;

		/**
		 * Fills "0" to "9" at indexes 0 to 9 and "A" to "Z" at 10 + letter - 'A', so "C" lands at
		 * 12. Row length is width / (size + 2); for a 600px width and 56px buttons that is 10,
		 * giving three full rows and one of 6. If the width is below one button the count is 0,
		 * the count never matches, and all buttons go in one trailing row.
		 */
		private void generateLetters() {
			String mlet[] = new String[10 + 26];
			for (int i = 0; i <= 9; i++) {
				mlet[i] = Integer.toString(i);
			}

			for (char letter = 'A'; letter <= 'Z'; letter++) {
				mlet[10 + letter - 'A'] = Character.toString(letter);
			}
			
			int letter_btn_size= getResources().getDimensionPixelSize(R.dimen.letter_btn_size);
			float letter_btn_textsize = getResources().getDimension(R.dimen.letter_btn_textsize_in_dialog);
			int padding = 2;
			int countInRow = mWidthPX / (letter_btn_size + padding);

			int iterationsOnRow = 0;
			row = new LinearLayout(getContext());
			for (int i = 0; i <= mlet.length-1; i++) {
				Button btn = new Button(getContext());
				btn.setOnClickListener(letterClick);
				btn.setText(mlet[i]);
				btn.setTextColor(getResources().getColor(R.color.color_text_select_song_btn));
				btn.setBackgroundResource(R.drawable.letters_selector);
				btn.setWidth(letter_btn_size);
				btn.setHeight(letter_btn_size);
				LinearLayout.LayoutParams params= new LinearLayout.LayoutParams(letter_btn_size, letter_btn_size);
				params.setMargins(1, 1, 1, 1);
				btn.setLayoutParams(params);

				row.addView(btn);
				btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, letter_btn_textsize);
				iterationsOnRow++;
				if (iterationsOnRow == countInRow) {
					layerMain.addView(row);
					// Row parameters are set after addView because the row only has layout params
					// once it is in layerMain.
					setRowParams();
					iterationsOnRow = 0;
					row = new LinearLayout(getContext());
				}
			}
			if (iterationsOnRow != 0) {
				layerMain.addView(row);
				setRowParams();
			}
		}

		private int mWidthPX;

		/**
		 * Rows are narrowed to their content, which relies on layerMain being a LinearLayout so
		 * the cast holds.
		 */
		private void setRowParams() {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) row.getLayoutParams();
			params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
			row.setLayoutParams(params);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			// The style must be set before super.onCreate for the dialog to use it.
			setStyle(STYLE_NO_FRAME,  android.R.style.Theme_Holo_Light_Dialog);
			super.onCreate(savedInstanceState);
		}

		@Override
		public void onDestroyView() {
			// For a retained dialog, clearing the dismiss message keeps the dialog from being
			// dismissed when its view is torn down on a configuration change.
			if (getDialog() != null && getRetainInstance()) {
				getDialog().setDismissMessage(null);
			}
			super.onDestroyView();
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			// drop the target fragment before the state is saved
			setTargetFragment(null, -1);
			// With the target gone, results can reach the fragment only through mInstance.
			super.onSaveInstanceState(outState);
		}
	}

	/**
	 * Filterable list of artists or songs. The caller fills mList, mListType and the header text
	 * before show. After process recreation mList is null, and the dialog flags itself and closes
	 * in onStart.
	 */
	public static class DialogSelectArtistsAndSongs extends DialogFragment {
		ArrayList<SongData> mList;
		LIST_TYPE mListType;
		String mCurrentLetter;
		String mCurrentArtist= null;
		private boolean forceDestroy = false;

		@Override	
		public void onCreate(Bundle savedInstanceState) {
			setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light_Dialog);
			super.onCreate(savedInstanceState);
		}

		/**
		 * Stretches the window to full screen, then closes at once if onViewCreated found no list.
		 */
		@Override
		public void onStart(){
			super.onStart();
			Dialog dialog = getDialog();
			if (dialog != null)
			{
				int width = ViewGroup.LayoutParams.MATCH_PARENT;
				int height = ViewGroup.LayoutParams.MATCH_PARENT;

				dialog.getWindow().setLayout(width, height);
			}
			if (forceDestroy ){
				dismiss();
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
			getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

			return inflater.inflate(R.layout.dialog_select_artist, null);
		  
		}
		/**
		 * Builds the header (a letter strip for artists, the artist name for songs) and the
		 * filtered list, and sends the tapped item's position in the full list back to the
		 * fragment.
		 */
		@Override
		public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
			AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
			Drawable drawable= getResources().getDrawable(R.drawable.back_arrow_material);
			drawable.setColorFilter(getResources().getColor(R.color.color_title_song_select_fragment), PorterDuff.Mode.SRC_ATOP);
			ImageButton btBack = (ImageButton)view.findViewById(R.id.imgBtnBack);
			btBack.setImageDrawable(drawable);
			btBack.setOnClickListener(v -> dismiss());
			ListView lvList = (ListView) view.findViewById(R.id.lvFilterableList);
			View header = getActivity().getLayoutInflater().inflate(
					R.layout.item_listartists_header, null);
			EditText edtFilterText = (EditText) view.findViewById(R.id.edtFilterText);
			TextView tvDialogTitle= (TextView) view.findViewById(R.id.tvDialogTitle);
			Button btSelectLetter = (Button) header.findViewById(R.id.btSelectLetter);
			TextView tvSearchNotFound = (TextView) view.findViewById(R.id.tvSearchNotFound);
			tvSearchNotFound.setVisibility(View.GONE);
			final LinearLayout layLetters = (LinearLayout) header.findViewById(R.id.layoutLettersHorizontal);
			if (mListType==LIST_TYPE.SONGS){
				layLetters.setVisibility(View.GONE);
			}
			else {
				
				btSelectLetter.setVisibility(View.GONE);
			
				// алфавит и цифры
				String mlet[] = new String[10 + 26];
				for (int i = 0; i <= 9; i++) {
					mlet[i] = Integer.toString(i);
				}
				for (char letter = 'A'; letter <= 'Z'; letter++) {
					mlet[10 + letter - 'A'] = Character.toString(letter);
				}

				int letter_btn_size= getResources().getDimensionPixelSize(R.dimen.letter_btn_size);
				float letter_btn_textsize = getResources().getDimension(R.dimen.letter_btn_textsize_in_dialog);

				final LinearLayout layNumeric = (LinearLayout) layLetters.findViewById(R.id.numericParent);
				final LinearLayout layLettersParent = (LinearLayout) layLetters.findViewById(R.id.lettersParent);
				OnClickListener letterClick = new OnClickListener() {
					@Override
					public void onClick(View v) {
						Button btn = (Button) v;
						String letter = btn.getText().toString();
						btn.setTextColor(Color.BLACK);			
						Sets.setSetting(Const.TAG_LAST_LETTER, letter, v.getContext());
						Intent intent = new Intent();
						intent.putExtra("selected_letter", letter);
						
						Fragment main_fragment = FragmentSelectSong.mInstance!=null ? mInstance : getTargetFragment();
						main_fragment.onActivityResult(Const.ACTION_SHOW_LETTERS, Activity.RESULT_OK, intent);
						dismiss();
					}
				};

				for (int i = 0; i <= mlet.length-1; i++) {
					Button btn = new Button(getContext());
					btn.setOnClickListener(letterClick);
					btn.setText(mlet[i]);
					btn.setTextColor(getResources().getColor(R.color.color_text_select_song_btn));
					btn.setBackgroundResource(R.drawable.letters_selector);
					btn.setWidth(letter_btn_size);
					btn.setHeight(letter_btn_size);
					LinearLayout.LayoutParams params= new LinearLayout.LayoutParams(letter_btn_size, letter_btn_size);
					params.setMargins(1, 1, 1, 1);
					btn.setLayoutParams(params);

					// Digits fill the numeric row and letters the letters row.
					if (i<=9) {
						layNumeric.addView(btn);
					}
					else {
						layLettersParent.addView(btn);
					}

					// mCurrentLetter is null after process recreation, and then no button matches.
					// The current letter is highlighted, then focused and disabled after a post so
					// this runs once the button is laid out.
					if (mlet[i].equalsIgnoreCase(mCurrentLetter)) {
						btn.setSelected(true);
						btn.setBackgroundColor(getResources().getColor(R.color.md_grey_300));
						btn.setFocusableInTouchMode(true);
						btn.post(new Runnable() {
							@Override
							public void run() {
								btn.requestFocus();
								btn.setEnabled(false);
								}
						});
					}
					btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, letter_btn_textsize);
				}		   
				
			}
	
			// заголовок
			if (mList==null){
				// Without a list nothing more is built; onStart dismisses the dialog.
				forceDestroy = true;
				return;
			}

			if (mListType==LIST_TYPE.ARTISTS){
				TextView tvDescription = (TextView) header.findViewById(R.id.tvDescription);
				tvDescription.setText(Html.fromHtml("Список исполнителей на букву <b>"+mCurrentLetter+"</b>"));
				tvDialogTitle.setText(R.string.dialog_select_artist );
				btSelectLetter.setText(mCurrentLetter);
				btSelectLetter.setOnClickListener((clicked) -> {
					FragmentSelectSong.showLettersDialog(getTargetFragment(), clicked);
					dismiss();
				});
			}
			else {			
				tvDialogTitle.setText(R.string.dialog_select_song);
				btSelectLetter.setVisibility(View.GONE);
				TextView tvDescription = (TextView) header.findViewById(R.id.tvDescription);
				tvDescription.setText("Исполнитель: "+mCurrentArtist);
			}
			
			// The header is added as non-selectable, so item positions are offset by the header
			// count.
			lvList.addHeaderView(header, null, false);
			final FilterAdapter adapter =new FilterAdapter(getContext(), mList);					
			lvList.setAdapter(adapter);
			
			// Runs after each filter pass: an empty result shows a not-found message for the list
			// type, and any match hides it again.
			adapter.mCallbackFilter = message -> {
					if (adapter.isEmpty()){
						String tempTxt;
						if (mListType==LIST_TYPE.ARTISTS){					
							tempTxt = "В списке исполнителей на букву '"+mCurrentLetter+"' ничего не найдено";
						}
						else {
							tempTxt = "Песни с таким названием не найдено у выбранного исполнителя";
						}
						tvSearchNotFound.setText(tempTxt);
						tvSearchNotFound.setVisibility(View.VISIBLE);
					}
					else {
						if (tvSearchNotFound.getVisibility()!=View.GONE) {
							tvSearchNotFound.setVisibility(View.GONE);
						}
					}
					return false;
			};

			setEditTextChangeListener(edtFilterText, adapter);

			// Returning false leaves normal touch handling to the EditText after the keyboard is
			// requested.
			edtFilterText.setOnTouchListener((v, event) -> {
		        if (event.getAction()==MotionEvent.ACTION_DOWN){
		        	Utils.showSoftKeyboard(edtFilterText);
		        }
				return false;
			});
		
			// The position minus the header count gives the index among filtered rows;
			// getRealPosition maps it to the index in the full mList, which is what
			// onActivityResult uses. With one header, a tap at position 3 is filtered row 2, which
			// may be index 17 in the full list. Song titles are saved for the next restore.
			lvList.setOnItemClickListener((parent, v, position, id) -> {
			    Intent intent = new Intent();        
			    int realPos = position - lvList.getHeaderViewsCount();
			    intent.putExtra("selected_position", adapter.getRealPosition(realPos));
			    intent.putExtra("type", mListType.name());
			    if (mListType==LIST_TYPE.SONGS){
			    	Sets.setSetting(Const.TAG_LAST_SONG, adapter.getItem(realPos).title , getContext());
			    }	       
			    Fragment main_fragment = FragmentSelectSong.mInstance!=null ? mInstance : getTargetFragment();
			    // Sends the result with code 5000, the one showArtistsSelectDialog gives the target; the
			    // target's own code is dropped with it in onSaveInstanceState.
			    main_fragment.onActivityResult(Const.ACTION_SHOW_LIST_DIALOG, Activity.RESULT_OK, intent);
			    dismiss();
			});
		}

		@Override
		public void onDestroyView() {
			if (getDialog() != null && getRetainInstance()) {
				getDialog().setDismissMessage(null);
			}
			super.onDestroyView();
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			// drop the target fragment before the state is saved
			setTargetFragment(null, -1);
			super.onSaveInstanceState(outState);
		}
	}
}
