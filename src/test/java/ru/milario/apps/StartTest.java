/*
 * Launches the app through its launcher intent and checks that the first screen is the songs
 * screen of MainActivity, with the drawer, the bottom navigation on its songs item and the
 * first-run mark stored.
 */
package ru.milario.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.milario.apps.activity.MainActivity;
import ru.milario.apps.fragments.FragmentSelectSong;
import ru.milario.apps.utils.Sets;
import stubs.Stubs;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@BeforeClass
	public static void servers() throws Exception {
		Stubs.start();
	}

	@Test
	public void launcherShowsSongsScreenWithDrawerAndBottomNavigation() throws Exception {
		Activity activity = Launch.launcher().get();
		assertTrue(activity instanceof MainActivity);
		// App.getContext must hand out the application object itself.
		assertTrue(App.getContext() instanceof App);

		// The songs fragment may reach the container only after queued work runs, so the test
		// polls for it.
		Launch.waitUntil("songs screen", () -> ((AppCompatActivity) activity).getSupportFragmentManager()
				.findFragmentById(R.id.container) instanceof FragmentSelectSong);
		assertNotNull(activity.findViewById(R.id.btSelectLetter));
		assertNotNull(activity.findViewById(R.id.btArtistSelect));
		assertNotNull(activity.findViewById(R.id.btSongSelect));
		assertNotNull(activity.findViewById(R.id.drawer_layout));
		assertNotNull(((AppCompatActivity) activity).getSupportFragmentManager().findFragmentById(R.id.navigation_drawer));
		assertEquals(R.id.navigation_songs,
				((com.google.android.material.bottomnavigation.BottomNavigationView) activity.findViewById(R.id.bottomNav)).getSelectedItemId());
		// The first start writes app_installed, the mark that a settings reset keeps.
		assertTrue(Sets.has("app_installed", activity));
	}
}
