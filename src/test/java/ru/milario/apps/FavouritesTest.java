/*
 * Tests the favourites screen: the grouped and flat lists, the sort dialog and the choice it
 * stores, search, deleting from either list, opening a song, clearing all, and the thread on which
 * artist photos are stored. Songs are saved straight through ActivitySong.setSongFavourite with
 * URLs built by url, so the same URL can later be checked in DBHelper. The helpers read what the
 * lists show: groups renders each artist group as text according to whether it is expanded, flat
 * returns the flat list's titles in order, and hint returns the hint text only while it is
 * visible.
 */
package ru.milario.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import ru.milario.apps.activity.ActivitySong;
import ru.milario.apps.activity.MainActivity;
import ru.milario.apps.adapters.FavouriteAdapter;
import ru.milario.apps.adapters.FavouriteAdapterGroups;
import ru.milario.apps.db.DBHelper;
import ru.milario.apps.entity.FavArtist;
import ru.milario.apps.entity.SongInfo;
import ru.milario.apps.fragments.FragmentFavourite;
import ru.milario.apps.fragments.FragmentSelectSong;
import ru.milario.apps.utils.Sets;
import stubs.Stubs;

/** Issue 8: the favourites screen, reached from the bottom navigation. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private MainActivity activity;

	@BeforeClass
	public static void servers() throws Exception {
		Stubs.start();
	}

	/**
	 * Lower-cases artist and title and turns spaces into underscores: artist "A B" and title "C"
	 * give HOST + "/songs/a_b/c.html". The isFavourite checks use the same builder, so they match
	 * what was saved.
	 */
	private static String url(String artist, String title) {
		return Const.HOST + "/songs/" + (artist + "/" + title).toLowerCase().replace(' ', '_') + ".html";
	}

	/** Saves the songs as the song screen does, in this order. */
	private void save(String... artistTitle) {
		for (String song : artistTitle) {
			// Each entry is "artist/title" split on the slash, so neither part may contain a
			// slash. Each save must return a positive value.
			String[] parts = song.split("/");
			assertTrue(ActivitySong.setSongFavourite(parts[0], parts[1], url(parts[0], parts[1]), true, app) > 0);
		}
	}

	private void open(int tab) {
		((BottomNavigationView) activity.findViewById(R.id.bottomNav)).setSelectedItemId(tab);
		Launch.idle();
	}

	private View view(int id) {
		return activity.findViewById(id);
	}

	private void menu(int id) {
		// Runs the options-menu item as if the user had chosen it.
		shadowOf(activity).clickMenuItem(id);
		Launch.idle();
	}

	private AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private void search(String text) {
		EditText field = activity.getSupportActionBar().getCustomView().findViewById(R.id.etSearchText);
		// The search field sits in the action bar's custom view and is shown by the search icon.
		// The icon is tapped only while the field is hidden, so later searches reuse the open
		// field.
		if (field.getVisibility() != View.VISIBLE)
			activity.getSupportActionBar().getCustomView().findViewById(R.id.ivSearchFav).performClick();
		field.setText(text);
		Launch.idle();
	}

	/** The groups shown, as "artist: expanded song, ..." or "artist (n)" when collapsed. */
	private List<String> groups() {
		ExpandableListView list = (ExpandableListView) view(R.id.lvFavouriteExpandable);
		List<String> out = new ArrayList<>();
		// An expanded group with songs X and Y reads "Artist: X, Y": the first song gets ": "
		// because the row has no colon yet, and later songs get ", ". A collapsed group reads
		// "Artist (n)".
		for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
			FavArtist artist = (FavArtist) list.getExpandableListAdapter().getGroup(g);
			StringBuilder row = new StringBuilder(artist.title);
			if (list.isGroupExpanded(g))
				for (SongInfo song : artist.favList)
					row.append(row.indexOf(":") < 0 ? ": " : ", ").append(song.title);
			else
				row.append(" (").append(artist.favList.size()).append(")");
			out.add(row.toString());
		}
		return out;
	}

	private List<String> flat() {
		ListView list = (ListView) view(R.id.lvFavourite);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++)
			out.add(((SongInfo) list.getItemAtPosition(i)).title);
		return out;
	}

	private String hint() {
		TextView hint = (TextView) view(R.id.tvFavouriteHint);
		return hint.getVisibility() == View.VISIBLE ? hint.getText().toString() : null;
	}

	@Test
	public void groupsByArtistThenEachSortListsInItsOrderAndIsKept() throws Exception {
		activity = (MainActivity) Launch.launcher().get();
		// The songs are saved interleaved, so each order below comes from sorting rather than from
		// the order of saving.
		save("Blue Meridian/Cold Harbor", "Velvet Compass/North", "Blue Meridian/Amber Sky", "Velvet Compass/East",
				"Nora Vale/Glass River", "Velvet Compass/South", "Velvet Compass/West");
		open(R.id.navigation_fav);
		assertEquals(View.VISIBLE, view(R.id.lvFavouriteExpandable).getVisibility());
		// By default the screen shows the grouped list: the four-song artist collapsed, and the
		// one-song and two-song artists expanded.
		assertEquals(Arrays.asList("Velvet Compass (4)", "Nora Vale: Glass River", "Blue Meridian: Amber Sky, Cold Harbor"), groups());
		assertNull(hint());

		List<List<String>> orders = Arrays.asList(
				Arrays.asList("West", "South", "Glass River", "East", "Amber Sky", "North", "Cold Harbor"),
				Arrays.asList("Amber Sky", "Cold Harbor", "Glass River", "East", "North", "South", "West"),
				Arrays.asList("Cold Harbor", "North", "Amber Sky", "East", "Glass River", "South", "West"),
				Arrays.asList("East", "North", "South", "West", "Glass River", "Amber Sky", "Cold Harbor"));
		// Sort rows 1 to 4 switch to the flat list. Row 1 puts the newest saved first, row 2
		// orders titles A to Z, row 3 puts the oldest saved first, and row 4 keeps each artist's
		// songs together with titles A to Z inside.
		for (int sort = 1; sort <= 4; sort++) {
			menu(R.id.action_sort);
			dialog().getListView().performItemClick(null, sort, sort);
			Launch.idle();
			assertEquals(View.VISIBLE, view(R.id.lvFavourite).getVisibility());
			assertEquals(View.INVISIBLE, view(R.id.lvFavouriteExpandable).getVisibility());
			assertEquals("sort " + sort, orders.get(sort - 1), flat());
		}

		// Leaving favourites and coming back rebuilds the screen, so the last sort (4) must be
		// read back from db_sort_type and applied again.
		open(R.id.navigation_songs);
		Launch.waitUntil("songs screen", () -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FragmentSelectSong);
		open(R.id.navigation_fav);
		assertEquals(4, Sets.getInteger("db_sort_type", 0, app));
		assertEquals(View.INVISIBLE, view(R.id.lvFavouriteExpandable).getVisibility());
		assertEquals(orders.get(3), flat());

		// the flat list's delete button strikes its row through and removes the song
		ListView list = (ListView) view(R.id.lvFavourite);
		// Row 0 under sort 4 is the first title of the four-song artist. Rebinding the same row
		// through getView shows that the adapter keeps the strike-through for a deleted song, not
		// only the click handler.
		View row = list.getAdapter().getView(0, null, list);
		row.findViewById(R.id.imageButton_DelFromFav).performClick();
		row = list.getAdapter().getView(0, row, list);
		assertTrue((((TextView) row.findViewById(R.id.tvSongTitle)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		assertFalse(DBHelper.getInstance().isFavourite(url("Velvet Compass", "East")));
	}

	@Test
	public void searchDeleteOpenClearAndTheEmptyHints() throws Exception {
		activity = (MainActivity) Launch.launcher().get();
		open(R.id.navigation_fav);
		// Nothing has been saved in this test yet, so the empty-favourites hint shows.
		assertEquals(app.getString(R.string.hint_bookmarks_empty), hint());
		open(R.id.navigation_songs);

		save("Blue Meridian/Cold Harbor", "Velvet Compass/North", "Velvet Compass/East", "Velvet Compass/South",
				"Velvet Compass/West", "Nora Vale/Glass River");
		open(R.id.navigation_fav);
		search("Glass");
		assertEquals(Arrays.asList("Nora Vale: Glass River"), groups());
		// The lower-case artist name still finds that artist's group, and only that group.
		search("velvet compass");
		assertEquals(Arrays.asList("Velvet Compass (4)"), groups());
		search("Nothing like it");
		// A search that matches nothing shows its own hint, not the empty-favourites one.
		assertEquals(app.getString(R.string.hint_bookmarks_search_empty), hint());
		search("");
		assertEquals(3, groups().size());
		assertNull(hint());

		// Blue Meridian, the last group, has its one song shown; delete strikes it, a tap opens it
		ExpandableListView list = (ExpandableListView) view(R.id.lvFavouriteExpandable);
		View row = list.getExpandableListAdapter().getChildView(2, 0, true, null, list);
		row.findViewById(R.id.imageButton_DelFromFav).performClick();
		row = list.getExpandableListAdapter().getChildView(2, 0, true, row, list);
		assertTrue((((TextView) row.findViewById(R.id.tvSongTitle)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		// The delete button goes invisible after it is used.
		assertEquals(View.INVISIBLE, row.findViewById(R.id.imageButton_DelFromFav).getVisibility());
		assertFalse(DBHelper.getInstance().isFavourite(url("Blue Meridian", "Cold Harbor")));
		assertTrue(DBHelper.getInstance().isFavourite(url("Nora Vale", "Glass River")));

		// Group 1 is the remaining one-song artist. Tapping its song row starts the song screen
		// for a result, with the song's URL and title as extras.
		row = list.getExpandableListAdapter().getChildView(1, 0, true, null, list);
		row.performClick();
		Intent song = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(ActivitySong.class.getName(), song.getComponent().getClassName());
		assertEquals(url("Nora Vale", "Glass River"), song.getStringExtra("url"));
		assertEquals("Glass River", song.getStringExtra("title"));

		menu(R.id.action_clear_fav);
		// Cancelling keeps all five favourites left (six saved, one deleted); confirming empties
		// them and brings back the empty hint.
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(5, DBHelper.getInstance().getFavouritesCount(""));
		menu(R.id.action_clear_fav);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Launch.idle();
		assertEquals(0, DBHelper.getInstance().getFavouritesCount(""));
		assertEquals(app.getString(R.string.hint_bookmarks_empty), hint());
	}

	@Test
	public void artistPhotosLoadedInTheBackgroundAreStoredOnTheUiThread() throws Exception {
		RuntimeEnvironment.getApplication().onCreate(); // a second run: photos show from then on (Flavor)
		activity = (MainActivity) Launch.launcher().get();
		ActivitySong.setSongFavourite("Marlow Finch", "Sunday Letters", Const.HOST + "/songs/m/marlow_finch/sunday_letters.html", true, app);
		open(R.id.navigation_fav);
		List<Boolean> onUiThread = Collections.synchronizedList(new ArrayList<>());
		ExpandableListView groups = (ExpandableListView) view(R.id.lvFavouriteExpandable);
		FavouriteAdapterGroups grouped = (FavouriteAdapterGroups) groups.getExpandableListAdapter();
		// The adapter's photo map and in-progress set are replaced with a recording map and a new
		// empty set before the group view is built.
		grouped.photosList = photos(onUiThread);
		grouped.photosListLoading = new HashSet<>();
		grouped.getGroupView(0, false, null, groups);
		// waitUntil keeps running the main looper, so a store that is posted back to it can happen
		// while the test waits.
		Launch.waitUntil("grouped photo", () -> !onUiThread.isEmpty());

		menu(R.id.action_sort);
		// Sort row 1 switches to the flat list, whose adapter gets the same replacement.
		dialog().getListView().performItemClick(null, 1, 1);
		Launch.idle();
		ListView list = (ListView) view(R.id.lvFavourite);
		FavouriteAdapter flat = (FavouriteAdapter) list.getAdapter();
		flat.photosList = photos(onUiThread);
		flat.photosListLoading = new HashSet<>();
		flat.getView(0, null, list);
		// a load the list's own layout started may put the photo too
		Launch.waitUntil("flat photo", () -> onUiThread.size() >= 2);
		// Every store, from both adapters, must have run on the main looper.
		assertFalse(onUiThread.contains(false));
	}

	/** A photo map that notes for each photo put whether it was put on the UI thread. */
	private static HashMap<String, Bitmap> photos(List<Boolean> onUiThread) {
		// Only put is overridden, so the adapters' stores are observed through it alone.
		return new HashMap<String, Bitmap>() {
			@Override
			public Bitmap put(String url, Bitmap photo) {
				onUiThread.add(Looper.myLooper() == Looper.getMainLooper());
				return super.put(url, photo);
			}
		};
	}
}
