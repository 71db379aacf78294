/*
 * Tests the songs screen's action-bar search and its now-playing bar, both starting from
 * songsScreen. search types a query, sends the search action and returns the root of the added
 * DialogFragmentSearch once its progress bar is gone, or null when no dialog opens. Search rows
 * are SongData whose title is either an artist or "artist - song"; picking one records an
 * ActivitySong intent, which nextStarted polls for. play sends a music metachanged broadcast, and
 * assertBarOpens taps the bar, checks the intent, then waits on the fragment's private busy flag,
 * read by reflection, so the next broadcast starts after the lookup ends.
 */
package ru.milario.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import ru.milario.apps.activity.ActivitySong;
import ru.milario.apps.db.DBHelper;
import ru.milario.apps.entity.SongData;
import ru.milario.apps.entity.SongInfo;
import ru.milario.apps.fragments.DialogFragmentSearch;
import ru.milario.apps.fragments.FragmentSelectSong;
import ru.milario.apps.utils.Parser;
import ru.milario.apps.utils.Sets;
import stubs.Stubs;

/** The songs screen's action-bar search and its now-playing bar. */
@RunWith(RobolectricTestRunner.class)
public class SearchAndNowPlayingTest {
	/**
	 * The Robolectric application, used for settings, broadcasts and the queue of started
	 * activities.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void servers() throws Exception {
		Stubs.start();
	}

	private static AppCompatActivity songsScreen() throws Exception {
		AppCompatActivity activity = (AppCompatActivity) Launch.launcher().get();
		// Launching alone is not enough; the checks need FragmentSelectSong placed in the
		// container.
		Launch.waitUntil("songs screen", () -> activity.getSupportFragmentManager()
				.findFragmentById(R.id.container) instanceof FragmentSelectSong);
		return activity;
	}

	/** Types the query in the action bar's search field and sends the keyboard's search action. */
	private static View search(AppCompatActivity activity, String query) {
		View bar = activity.getSupportActionBar().getCustomView();
		EditText field = bar.findViewById(R.id.etSearchText);
		// The field is hidden until the search icon is tapped, so a second search in the same bar
		// skips that tap.
		if (field.getVisibility() != View.VISIBLE)
			bar.findViewById(R.id.ivSearchFav).performClick();
		field.setText(query);
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Launch.idle();
		// Only an added DialogFragmentSearch counts; an empty query opens none, and null is
		// returned.
		for (Fragment f : activity.getSupportFragmentManager().getFragments())
			if (f instanceof DialogFragmentSearch && f.isAdded()) {
				View view = f.getView();
				Launch.waitUntil("search results", () -> view.findViewById(R.id.progressBar).getVisibility() == View.GONE);
				return view;
			}
		return null;
	}

	private Intent nextStarted() {
		// A one-element array carries the intent out of the lambda, which may only use effectively
		// final locals.
		Intent[] got = new Intent[1];
		Launch.waitUntil("a started activity", () -> (got[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(ActivitySong.class.getName(), got[0].getComponent().getClassName());
		return got[0];
	}

	private static int find(ListAdapter adapter, String title) {
		for (int i = 0; i < adapter.getCount(); i++)
			if (((SongData) adapter.getItem(i)).title.equals(title))
				return i;
		// A missing row fails the test and names that row.
		throw new AssertionError("no row " + title);
	}

	@Test
	public void actionBarSearchOpensSongsAndArtistsAndReportsEmptyQueriesAndNoMatches() throws Exception {
		AppCompatActivity activity = songsScreen();
		// Removed so the later wait can tell that the song screen stored the artist itself.
		Sets.removeSetting("tag_last_artist", app);

		View dialog = search(activity, "night");
		ListView list = dialog.findViewById(R.id.lvFilterableList);
		ListAdapter results = list.getAdapter();
		assertEquals(22, results.getCount());
		int artist = find(results, "Midnight Kites");
		find(results, "Velvet Compass - Goodnight Train");
		// Song rows read "artist - song", while an artist row is the name alone.
		int song = find(results, "The Hollow Lanterns - Night Swimmers");
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.edtFilterText).getVisibility());

		list.performItemClick(null, song, song);
		Intent intent = nextStarted();
		assertTrue(intent.getBooleanExtra("isSearch", false));
		assertEquals(Const.HOST + "/songs/h/hollow_lanterns/night_swimmers.html", intent.getStringExtra("url"));
		assertEquals("Night Swimmers", intent.getStringExtra("title"));
		ActivitySong page = Robolectric.buildActivity(ActivitySong.class, intent).setup().get();
		// The song screen must look the artist up and store the letter "h" and the artist name in
		// settings.
		Launch.waitUntil("artist from the artist list", () -> "h".equals(Sets.getString("tag_last_letter", "", app))
				&& "The Hollow Lanterns".equals(Sets.getString("tag_last_artist", "", app)));
		assertEquals("The Hollow Lanterns", ((TextView) page.findViewById(R.id.tvSongArtist)).getText().toString());

		list.performItemClick(null, artist, artist);
		intent = nextStarted();
		assertTrue(intent.getBooleanExtra("isSearch", false));
		assertEquals("Midnight Kites", intent.getStringExtra("artist"));
		// An artist row sends an empty title; the screen then shows that artist's first song.
		assertEquals("", intent.getStringExtra("title"));
		String first = Const.HOST + "/songs/m/midnight_kites/kite_string.html";
		// Marking the first song as favourite beforehand lets the star below be checked taking it
		// out.
		ActivitySong.setSongFavourite("Midnight Kites", "Kite String", first, true, app);
		ActivitySong artistPage = Robolectric.buildActivity(ActivitySong.class, intent).setup().get();
		TextView title = artistPage.findViewById(R.id.tvSongTitle);
		Launch.waitUntil("the artist's first song", () -> "Kite String".equals(title.getText().toString()));
		// the star follows the first song, already a favourite, and takes it out
		Launch.waitUntil("the star", () -> {
			shadowOf(artistPage).clickMenuItem(R.id.action_favour);
			return !ShadowToast.getTextOfLatestToast().startsWith("Подождите");
		});
		assertFalse(DBHelper.getInstance().isFavourite(first));

		// a search from the dialog's input that finds nothing leaves the input for the next one,
		// and the first query's results are still there
		EditText input = dialog.findViewById(R.id.edtFilterText);
		input.setText("ничего нет");
		// The Enter key on the dialog's own input runs a new search inside the same dialog.
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		View shown = dialog;
		Launch.waitUntil("no match", () -> shown.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.tvSearchNotFound).getVisibility());
		assertEquals(View.VISIBLE, input.getVisibility());
		input.setText("night");
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// Read right after Enter, without a wait, so the first query's 22 rows are expected to be
		// there at once.
		assertEquals(22, list.getAdapter().getCount());
		dialog.findViewById(R.id.imgBtnBack).performClick();

		// A query of only spaces opens no dialog and shows the empty-search toast instead.
		assertEquals(null, search(activity, "   "));
		assertEquals("Текст поиска пуст", ShadowToast.getTextOfLatestToast());

		dialog = search(activity, "ничего нет");
		TextView notFound = dialog.findViewById(R.id.tvSearchNotFound);
		assertEquals(View.VISIBLE, notFound.getVisibility());
		assertEquals("Ничего не найдено", notFound.getText().toString());
		// With nothing found the list has no adapter at all.
		assertEquals(null, ((ListView) dialog.findViewById(R.id.lvFilterableList)).getAdapter());
	}

	@Test
	public void searchTitleWithTheSongMarkerButNoArtistListPrefixKeepsTheSong() throws Exception {
		// The private static parser is reached by reflection and invoked with a null receiver.
		Method parse = Parser.class.getDeclaredMethod("parseGoogleSearchTitle", String.class);
		parse.setAccessible(true);
		SongInfo info = (SongInfo) parse.invoke(null, "The Hollow Lanterns - перевод песни Night Swimmers, текст песни");
		assertEquals("", info.artist);
		assertEquals("Night Swimmers", info.title);
	}

	private void play(String artist, String track) {
		// The track and artist travel as extras of a music metachanged broadcast; idle lets the
		// receiver run.
		app.sendBroadcast(new Intent("com.android.music.metachanged").putExtra("artist", artist).putExtra("track", track));
		Launch.idle();
	}

	private static boolean busy(Fragment songs) {
		try {
			// Reflection failures become an AssertionError, so callers, lambdas included, need no
			// checked exception.
			Field f = FragmentSelectSong.class.getDeclaredField("now_playing_isBusy");
			f.setAccessible(true);
			return f.getBoolean(songs);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private void assertBarOpens(AppCompatActivity activity, String url, String title) {
		Fragment songs = activity.getSupportFragmentManager().findFragmentById(R.id.container);
		View bar = activity.findViewById(R.id.Layout_nowPlaying);
		assertEquals(View.VISIBLE, bar.getVisibility());
		bar.performClick();
		Intent intent = nextStarted();
		assertEquals(Const.HOST + url, intent.getStringExtra("url"));
		assertEquals(title, intent.getStringExtra("title"));
		// Waiting for the lookup to end keeps it from overlapping the next play.
		Launch.waitUntil("lookup done", () -> !busy(songs));
	}

	@Test
	public void nowPlayingBarOpensThePlayedSongOrSaysTheArtistIsUnknown() throws Exception {
		AppCompatActivity activity = songsScreen();
		assertEquals(View.GONE, activity.findViewById(R.id.Layout_nowPlaying).getVisibility());
		// the letter's artists failed to load: the bar fetches them
		Stubs.stop();
		try {
			ReadSongsTest.pickLetter(activity, "M");
			TextView artistButton = activity.findViewById(R.id.btArtistSelect);
			Launch.waitUntil("load error", () -> artistButton.getText().toString().equals("Ошибка при загрузке"));
		} finally {
			Stubs.start();
		}

		play("Marlow Finch", "Sunday Letters");
		assertTrue(((TextView) activity.findViewById(R.id.textView_NowPlayingTitle)).getText().toString()
				.endsWith("Marlow Finch - Sunday Letters"));
		assertBarOpens(activity, "/songs/m/marlow_finch/sunday_letters.html", "Sunday Letters");
		assertEquals("Marlow Finch", ((TextView) activity.findViewById(R.id.btArtistSelect)).getText().toString());

		// The track "Paper Boats (live)" must open "Paper Boats", with the bracketed part dropped.
		play("The Hollow Lanterns", "Paper Boats (live)");
		assertBarOpens(activity, "/songs/h/hollow_lanterns/paper_boats.html", "Paper Boats");
		// without the bracket cut the first word "night" would pick "Nightingale Lane", listed before it
		play("Brass Orchard", "Night Garden (live)");
		assertBarOpens(activity, "/songs/b/brass_orchard/night_garden.html", "Night Garden");

		// An artist that cannot be found gives a toast, clears the busy flag and records no
		// intent.
		play("Hazel Drums", "Paper Boats");
		activity.findViewById(R.id.Layout_nowPlaying).performClick();
		Launch.waitUntil("not found", () -> "Исполнитель не найден".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(busy(activity.getSupportFragmentManager().findFragmentById(R.id.container)));
		assertEquals(null, shadowOf(app).getNextStartedActivity());
	}
}
