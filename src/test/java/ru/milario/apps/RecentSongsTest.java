/*
 * Tests the recent translations screen reached through the bottom navigation. One test checks the
 * day headers and the "artist - title" rows, then taps a row and checks the ActivitySong intent it
 * records. The other clears the fragment's static page cache by reflection and stops the Stubs
 * servers, so the load fails after the activity is destroyed.
 */
package ru.milario.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.milario.apps.activity.ActivitySong;
import ru.milario.apps.fragments.FragmentRecentSongs;
import stubs.Stubs;

/** The recent translations screen, reached through the bottom navigation. */
@RunWith(RobolectricTestRunner.class)
public class RecentSongsTest {
	/**
	 * Runs once before every test in the class; the failing-load test restarts the servers in a
	 * finally block.
	 */
	@BeforeClass
	public static void servers() throws Exception {
		Stubs.start();
	}

	@Test
	public void recentsListDaysAndArtistTitleRowsThatOpenTheirSong() throws Exception {
		Activity activity = Launch.launcher().get();
		((BottomNavigationView) activity.findViewById(R.id.bottomNav)).setSelectedItemId(R.id.navigation_recent_songs);
		Launch.waitUntil("recent rows", () -> {
			RecyclerView list = activity.findViewById(R.id.listRecents);
			return list != null && list.getChildCount() > 0;
		});
		RecyclerView list = activity.findViewById(R.id.listRecents);
		// Twelve items are in the adapter, but only the first seven laid-out texts are compared.
		assertEquals(12, list.getAdapter().getItemCount());
		List<String> texts = new ArrayList<>();
		Launch.collectTexts(list, texts);
		assertEquals(Arrays.asList("14 декабря 2024", "The Hollow Lanterns - Winter Harbor",
				"Marlow Finch - Nightfall Letters", "Velvet Compass - Compass Rose", "Kilo-Echo - Radio Call",
				"13 декабря 2024", "Nora Vale - Night Ferry"), texts.subList(0, 7));
		assertEquals(View.GONE, activity.findViewById(R.id.tvStatus).getVisibility());

		// a hyphen in the artist's name stays; only the separator goes
		list.getChildAt(4).performClick();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ActivitySong.class.getName(), intent.getComponent().getClassName());
		assertEquals(Const.HOST + "/songs/k/kilo_echo/radio_call.html", intent.getStringExtra("url"));
		ActivitySong song = Robolectric.buildActivity(ActivitySong.class, intent).setup().get();
		assertEquals("Kilo-Echo", ((TextView) song.findViewById(R.id.tvSongArtist)).getText().toString());
		assertEquals("Radio Call", ((TextView) song.findViewById(R.id.tvSongTitle)).getText().toString());
		assertTrue(song.getSupportActionBar().getTitle().toString().contains("Kilo-Echo"));
	}

	@Test
	public void aLoadThatFailsAfterTheScreenIsLeftEndsWithoutACrash() throws Exception {
		// Setting the static field to null drops any page cached by an earlier test, so the screen
		// has to request the page.
		Field cached = FragmentRecentSongs.class.getDeclaredField("mCachedPage");
		cached.setAccessible(true);
		cached.set(null, null);
		Stubs.stop();
		try {
			ActivityController<Activity> controller = Launch.launcher();
			AppCompatActivity activity = (AppCompatActivity) controller.get();
			((BottomNavigationView) activity.findViewById(R.id.bottomNav)).setSelectedItemId(R.id.navigation_recent_songs);
			activity.getSupportFragmentManager().executePendingTransactions();
			TextView status = activity.findViewById(R.id.tvStatus);
			// The activity is destroyed before the failing load ends; the wait only passes if the
			// error text still reaches the status view without a crash.
			controller.pause().stop().destroy();
			Launch.waitUntil("load error", () -> status.getText().toString().equals(activity.getString(R.string.msgLoadError)));
		} finally {
			Stubs.start();
		}
	}
}
