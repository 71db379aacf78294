/*
 * Drives MainActivity under Robolectric to check the app menu and About screen with its rate,
 * share and Back actions, the rate prompt on a start after the first run, and the one-time copy of
 * favourites from an old backup database into the current one. Each test opens the launcher
 * activity through Launch, and idles it before reading the shown fragment or the next started
 * intent. The servers are started once for the whole class. Launches within one test build on each
 * other, since a later launch reads settings such as "app_installed" that an earlier one stored.
 */
package ru.milario.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import ru.milario.apps.activity.ActivitySong;
import ru.milario.apps.activity.MainActivity;
import ru.milario.apps.db.DBHelper;
import ru.milario.apps.fragments.FragmentAbout;
import ru.milario.apps.fragments.FragmentAppMenu;
import ru.milario.apps.utils.MigrateUtils;
import ru.milario.apps.utils.Sets;
import stubs.Stubs;

/** Issue 8: the app menu and About, the rate prompt and the favourites migration. */
@RunWith(RobolectricTestRunner.class)
public class AppMenuTest {
	/**
	 * Application context, used for the package name, the Sets reads and the database calls.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Assigned only in the first test; shown() and tapForIntent read it, so they can be used only
	 * after it is set.
	 */
	private MainActivity activity;

	/**
	 * Runs once before any test in the class, so every launch finds the servers already up.
	 */
	@BeforeClass
	public static void servers() throws Exception {
		Stubs.start();
	}

	/**
	 * Idles first so that pending fragment transactions are committed; without that the container
	 * could still hold the previous screen.
	 */
	private Fragment shown() {
		Launch.idle();
		return activity.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/**
	 * Returns the next intent the shadow application recorded as started, or null when the click
	 * started nothing.
	 */
	private Intent tapForIntent(int id) {
		activity.findViewById(id).performClick();
		Launch.idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void menuRatesAboutShowsVersionPolicyAndSharesAndBackReturnsToMenu() throws Exception {
		activity = (MainActivity) Launch.launcher().get();
		BottomNavigationView nav = activity.findViewById(R.id.bottomNav);
		nav.setSelectedItemId(R.id.navigation_settingsmenu);
		assertTrue(shown() instanceof FragmentAppMenu);

		// Rate Us first tries the store app with a market link that carries this package's id.
		Intent rate = tapForIntent(R.id.itemSectionRateUs);
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=" + app.getPackageName(), rate.getDataString());

		activity.findViewById(R.id.itemSectionAbout).performClick();
		assertTrue(shown() instanceof FragmentAbout);
		assertEquals("2.7 (build 2141)", ((TextView) activity.findViewById(R.id.textViewVersion)).getText().toString());
		TextView policy = activity.findViewById(R.id.textViewTextOfPrivacyPolicy);
		assertEquals("Privacy Policy", policy.getText().toString());
		URLSpan[] links = ((Spanned) policy.getText()).getSpans(0, policy.length(), URLSpan.class);
		assertEquals("https://policy.example/privacy", links[0].getURL());

		// Share is wrapped in a chooser whose inner intent is a plain-text ACTION_SEND carrying
		// the app description.
		Intent chooser = tapForIntent(R.id.btShare);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Приложение для просмотра переводов песен"));

		// Back from About returns to the menu, and the bottom navigation keeps the menu item
		// checked.
		activity.onBackPressed();
		assertTrue(shown() instanceof FragmentAppMenu);
		assertTrue(nav.getMenu().findItem(R.id.navigation_settingsmenu).isChecked());

		// without a store app the store's web page opens; with no browser either, a toast tells so
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertNull(tapForIntent(R.id.itemSectionRateUs));
		assertEquals("Ошибка при открытии ссылки", ShadowToast.getTextOfLatestToast());
		// Registering a browser for http and https VIEW intents lets the web fallback resolve, so
		// a start is now recorded; its id query parameter is the package name.
		ShadowPackageManager packages = shadowOf(app.getPackageManager());
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
		packages.addActivityIfNotPresent(browser);
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("http");
		web.addDataScheme("https");
		packages.addIntentFilterForActivity(browser, web);
		Uri page = tapForIntent(R.id.itemSectionRateUs).getData();
		assertTrue(page.getScheme().startsWith("http"));
		assertEquals(app.getPackageName(), page.getQueryParameter("id"));
	}

	@Test
	public void ratePromptOnTheFirstLaterStartAndNotAgainTheSameDay() throws Exception {
		// The first launch counts as the first run, so no prompt is shown and the check time is
		// never written.
		Launch.launcher();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(Sets.has("last_vote_check", app));

		// a later start: App.onCreate of a new process finds "app_installed" that the first run stored
		assertTrue(Sets.has("app_installed", app));
		// Setting the static flag by hand stands for a new process, because App.onCreate is not
		// run again here.
		App.isFirstRun = false;
		long before = System.currentTimeMillis();
		Launch.launcher();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		assertEquals("Оцените приложение", shadowOf(prompt).getTitle().toString());
		// The prompt stores the time of the check, which is no earlier than the moment taken just
		// before this launch.
		assertTrue(Sets.getLong("last_vote_check", 0L, app) >= before);

		// A third launch on the same day shows no new dialog, so the latest dialog is still the
		// same object.
		Launch.launcher();
		assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void migrationCopiesTheOldBackupIntoFavouritesAndDeletesIt() throws Exception {
		// This song is already a favourite before the migration and is also in the backup; the
		// other song is only in the backup.
		String kept = Const.HOST + "/songs/n/nora_vale/glass_river.html";
		String added = Const.HOST + "/songs/b/blue_meridian/cold_harbor.html";
		ActivitySong.setSongFavourite("Nora Vale", "Glass River", kept, true, app);
		File backup = new File(new File(Environment.getExternalStorageDirectory(), "data"), MigrateUtils.BACKUP_NAME);
		backup.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(backup, null);
		old.execSQL("CREATE TABLE songs_favourite (_id INTEGER PRIMARY KEY AUTOINCREMENT, singer TEXT, song_name TEXT, song_page TEXT unique)");
		old.execSQL("INSERT INTO songs_favourite (singer, song_name, song_page) VALUES ('Nora Vale', 'Glass River', '" + kept + "'), ('Blue Meridian', 'Cold Harbor', '" + added + "')");
		old.close();

		Launch.launcher();
		assertTrue(DBHelper.getInstance().isFavourite(added));
		// Two favourites and not three: the song present in both places is not added a second
		// time.
		assertEquals(2, DBHelper.getInstance().getFavouritesCount(""));
		assertEquals("Cold Harbor", DBHelper.getInstance().getFavourites("", 2).get(0).title);
		// After copying, the backup file is deleted and the "migrated" flag is stored.
		assertFalse(backup.exists());
		assertTrue(Sets.getBoolean("migrated", false, app));
	}

	@Test
	public void migrationIsMarkedDoneAlsoWithoutABackup() throws Exception {
		// With no backup file the flag is still set, and the favourites stay empty.
		Launch.launcher();
		assertTrue(Sets.getBoolean("migrated", false, app));
		assertEquals(0, DBHelper.getInstance().getFavouritesCount(""));
	}
}
