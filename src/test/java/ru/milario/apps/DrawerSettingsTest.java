/*
 * Tests the main activity's navigation drawer, settings screen, night-mode dialog and now-playing
 * bar, each from a fresh launch through Launch. The helpers act as a user would: pick taps a
 * drawer row and choose taps a row of the latest dialog. Both shown and dialog run the main looper
 * first, so fragment transactions and dialogs have settled before they are read. Settings go
 * through Sets on the Robolectric application context. A value set before launch is therefore what
 * the screen shows, and a value the screen writes can be read straight back.
 */
package ru.milario.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.milario.apps.activity.MainActivity;
import ru.milario.apps.fragments.FragmentAbout;
import ru.milario.apps.fragments.FragmentAppMenu;
import ru.milario.apps.fragments.FragmentFavourite;
import ru.milario.apps.fragments.FragmentSelectSong;
import ru.milario.apps.fragments.FragmentSettings;
import ru.milario.apps.utils.FileUtils;
import ru.milario.apps.utils.Sets;
import stubs.Stubs;

/** Issue 3: the drawer, the settings screen, night mode and now playing, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class DrawerSettingsTest {
	/**
	 * The drawer titles in row order. pick turns a title into a row index through this list, so
	 * the list must follow the adapter's order, which the first test asserts.
	 */
	private static final List<String> ENTRIES = Arrays.asList("Песни", "Избранное", "Новые переводы",
			"ТОП 10 и голосование", "Настройки", "О приложении", "Выход");
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Set by launch; every helper that reads views needs launch to have run first.
	 */
	private MainActivity activity;

	@BeforeClass
	public static void servers() throws Exception {
		Stubs.start();
	}

	private void launch() throws Exception {
		activity = (MainActivity) Launch.launcher().get();
		// The launcher returns once the looper is idle, but the songs fragment may arrive later,
		// so the test polls for it.
		Launch.waitUntil("songs screen", () -> shown() instanceof FragmentSelectSong);
	}

	private Fragment shown() {
		Launch.idle();
		return activity.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/** Taps the drawer entry with this title, as a person would with the drawer open. */
	private Fragment pick(String title) {
		// The drawer fragment's root view is the ListView. performItemClick with a freshly built
		// row goes through the list's item click listener, which is the path a touch takes.
		ListView list = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
		int position = ENTRIES.indexOf(title);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		return shown();
	}

	/**
	 * Returns the id of the checked bottom-navigation item, or 0 when none is checked, as after
	 * settings is opened from the drawer.
	 */
	private int selectedTab() {
		BottomNavigationView nav = activity.findViewById(R.id.bottomNav);
		for (int i = 0; i < nav.getMenu().size(); i++)
			if (nav.getMenu().getItem(i).isChecked())
				return nav.getMenu().getItem(i).getItemId();
		return 0;
	}

	private AlertDialog dialog() {
		Launch.idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private void choose(int item) {
		// Passes the position as both position and id, with no row view. The idle afterwards lets
		// the choice reach the preferences and labels before they are checked.
		dialog().getListView().performItemClick(null, item, item);
		Launch.idle();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void drawerListsEntriesOpensScreensAndBackGoesThroughAppMenu() throws Exception {
		launch();
		ListView list = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++)
			titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.drawer_itemName)).getText().toString());
		assertEquals(ENTRIES, titles);

		// Favourites also checks its bottom tab, while opening settings leaves no tab checked.
		assertTrue(pick("Избранное") instanceof FragmentFavourite);
		assertEquals(R.id.navigation_fav, selectedTab());
		assertTrue(pick("О приложении") instanceof FragmentAbout);
		assertTrue(pick("Настройки") instanceof FragmentSettings);
		assertEquals(0, selectedTab());

		// Back follows a fixed chain: from settings to the app menu, with its tab checked, then to
		// the songs screen.
		activity.onBackPressed();
		assertTrue(shown() instanceof FragmentAppMenu);
		assertEquals(R.id.navigation_settingsmenu, selectedTab());
		activity.onBackPressed();
		assertTrue(shown() instanceof FragmentSelectSong);
		assertEquals(R.id.navigation_songs, selectedTab());

		// isFinishing is checked first, so the finish is known to come from picking the last
		// entry.
		assertFalse(activity.isFinishing());
		pick("Выход");
		assertTrue(activity.isFinishing());
	}

	@Test
	public void settingsShowAndWriteEachSettingClearCacheAndReset() throws Exception {
		// Both values are written before launch, so the screen must read them when it is created;
		// 45 then shows as "45 сек." and single mode as "Один столбец".
		Sets.setSetting(Const.SET_TIMEOUT, 45, app);
		Sets.setSetting(Const.TAG_VIEW_MODE, Const.TAG_VIEW_MODE_SINGLE, app);
		launch();
		pick("Настройки");
		assertEquals("Один столбец", text(R.id.tvViewModeValue));
		assertEquals("100%", text(R.id.tvFontSizeValue));
		assertEquals("45 сек.", text(R.id.tvTimeoutValue));

		// Parallel arrays: box i writes key i and starts at default i. Each click must flip the
		// stored value to the opposite of its default.
		int[] boxes = {R.id.cbShowNowPlaying, R.id.cbDownloadByMobile, R.id.cbKeepSongCache, R.id.cbAnalytics};
		String[] keys = {Const.SET_SHOW_NOWPLAY, Const.SET_DOWNLOAD_BY_MOBILECONNECTION,
				Const.TAG_KEEP_SONG_CACHE_FOREVER, Const.ANALYTICS_ENABLED};
		boolean[] defaults = {true, Const.DEFAULT_CAN_DOWNLOAD_IMAGES_ON_MOBILE, false, true};
		for (int i = 0; i < boxes.length; i++) {
			CheckBox box = activity.findViewById(boxes[i]);
			assertEquals(keys[i], defaults[i], box.isChecked());
			box.performClick();
			assertEquals(keys[i], !defaults[i], Sets.getBoolean(keys[i], defaults[i], app));
		}
		// The keep-cache box was off by default and is now on; with it on, the song cache folder
		// is the static files folder.
		assertEquals(FileUtils.getStaticFilesDir(app), FileUtils.getSongCacheDir(app));

		activity.findViewById(R.id.itemTimeout).performClick();
		// Row 0 of the timeout dialog is 10 seconds, and it is both stored and shown at once.
		choose(0);
		assertEquals(10, Sets.getInteger(Const.SET_TIMEOUT, 30, app));
		assertEquals("10 сек.", text(R.id.tvTimeoutValue));

		activity.findViewById(R.id.itemViewMode).performClick();
		// Row 0 of the view-mode dialog is line mode, stored as TAG_VIEW_MODE_LINE.
		choose(0);
		assertEquals(Const.TAG_VIEW_MODE_LINE, Sets.getInteger(Const.TAG_VIEW_MODE, 0, app));
		assertEquals("Построчно", text(R.id.tvViewModeValue));

		activity.findViewById(R.id.itemFontSize).performClick();
		((EditText) dialog().findViewById(R.id.editInputValue)).setText("120");
		// The font size comes from a text field rather than a list; the positive button stores 120
		// and the label becomes "120%".
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Launch.idle();
		assertEquals(120, Sets.getInteger(Const.TAG_FONT_SIZE_PERCENT, 100, app));
		assertEquals("120%", text(R.id.tvFontSizeValue));

		File cache = new File(FileUtils.getCachePath(app));
		// Two 600-byte files in two subfolders make 1200 bytes in all, which the toast reports as
		// 1 Kb. After clearing, the cache folder has no entries at all, subfolders included.
		for (String name : new String[]{"Song/a_b_c.html", "icon_cache_small/x.jpg"}) {
			File file = new File(cache, name);
			file.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(file)) {
				out.write(new byte[600]);
			}
		}
		activity.findViewById(R.id.itemClearCache).performClick();
		Launch.idle();
		assertEquals(0, cache.listFiles().length);
		assertEquals("Кэш очищен, освобождено: 1 Kb", ShadowToast.getTextOfLatestToast());

		activity.findViewById(R.id.itemResetSettings).performClick();
		// Confirming the reset returns the labels to their defaults and removes the timeout key
		// rather than rewriting it.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Launch.idle();
		assertEquals("Два столбца", text(R.id.tvViewModeValue));
		assertEquals("100%", text(R.id.tvFontSizeValue));
		assertEquals("30 сек.", text(R.id.tvTimeoutValue));
		assertTrue(((CheckBox) activity.findViewById(R.id.cbShowNowPlaying)).isChecked());
		assertFalse(Sets.has(Const.SET_TIMEOUT, app));
		// the install and version marks stay, so the next start is no first run
		assertTrue(Sets.has("app_installed", app));
		assertEquals(2141, Sets.getInteger("app_version", 0, app));
	}

	@Test
	public void clearFolderDeletesItsFilesAndKeepsItsFolders() throws Exception {
		File dir = new File(FileUtils.getCachePath(app), "clear_me");
		// One empty subfolder and one file: after clearFolder only the subfolder remains.
		assertTrue(new File(dir, "sub").mkdirs());
		assertTrue(new File(dir, "a.html").createNewFile());
		FileUtils.clearFolder(dir.getPath());
		assertEquals(Arrays.asList("sub"), Arrays.asList(dir.list()));
	}

	@Test
	public void nightModeDialogStoresAndAppliesTheModeAndTheLabelFollows() throws Exception {
		launch();
		pick("Настройки");
		TextView label = activity.findViewById(R.id.tvNightModeValue);
		// On a fresh run the label starts at off.
		assertEquals("Выключен", label.getText().toString());
		activity.findViewById(R.id.itemNightMode).performClick();
		// Row 1 must do three things: store MODE_NIGHT_YES, set AppCompatDelegate's default mode
		// and update the label, without the screen being reopened.
		choose(1);
		// The default -5 differs from MODE_NIGHT_YES, so only a stored value passes.
		assertEquals(AppCompatDelegate.MODE_NIGHT_YES, Sets.getInteger(Const.PARAM_NIGHT_MODE_STATE, -5, app));
		assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
		assertEquals("Включён", label.getText().toString());
	}

	@Test
	public void playerMetadataShowsAndHidesTheNowPlayingBarUnlessTurnedOff() throws Exception {
		launch();
		View bar = activity.findViewById(R.id.Layout_nowPlaying);
		// The bar stays hidden until player metadata arrives.
		assertEquals(View.GONE, bar.getVisibility());

		// The activity reacts to this music-player broadcast. With both artist and track it shows
		// "artist - track" after its prefix.
		app.sendBroadcast(new Intent("com.android.music.metachanged").putExtra("artist", "Nora Vale").putExtra("track", "Glass River"));
		Launch.idle();
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals("Сейчас играет: Nora Vale - Glass River", text(R.id.textView_NowPlayingTitle));

		// A broadcast with neither artist nor track hides the bar again.
		app.sendBroadcast(new Intent("com.android.music.metachanged"));
		Launch.idle();
		assertEquals(View.GONE, bar.getVisibility());

		// With the setting off, the same full broadcast leaves the bar hidden. The setting is read
		// when the broadcast arrives, with no relaunch.
		Sets.setSetting(Const.SET_SHOW_NOWPLAY, false, app);
		app.sendBroadcast(new Intent("com.android.music.metachanged").putExtra("artist", "Nora Vale").putExtra("track", "Glass River"));
		Launch.idle();
		assertEquals(View.GONE, bar.getVisibility());
	}
}
