/*
 * Tests OtherApps, which shows a dialog listing other apps from a config served by the stubs. One
 * test overrides the config and checks which entries the app-menu dialog keeps, going by the
 * visible flag, the visible_for list, required packages and installed packages, and checks that a
 * tap opens the entry's url. The other tests check when load shows the list, going by the time
 * stored under "other.apps", and that showing one instance twice doesn't repeat rows. The @After
 * hook drops the overrides, so each test keeps its own config.
 */
package ru.milario.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.milario.apps.utils.OtherApps;
import ru.milario.apps.utils.Sets;
import stubs.Stubs;

@RunWith(RobolectricTestRunner.class)
public class OtherAppsTest {
	/**
	 * One hour in milliseconds, 3600 × 1000.
	 */
	private static final long HOUR = 3600_000L;

	@BeforeClass
	public static void servers() throws Exception {
		Stubs.start();
	}

	@After
	public void clear() {
		Stubs.clearOverrides();
	}

	@Test
	public void appMenuListsTheEntriesForThisAppAndATapOpensTheEntry() throws Exception {
		// The config store's name for this app, as OtherApps matches it in visible_for: the stem
		// of the log tag and 2 (built here, not spelled).
		String self = Const.LOG_TAG.substring(0, Const.LOG_TAG.indexOf('_')) + "2";
		// Seven entries, one for each rule; only "shown", "forus" and "needs" stay. "forother" is
		// hidden and meant for another app, and "apps" names this app's own package. "missing"
		// requires a package that isn't installed, while "needs" has one of its two required
		// packages installed. "plain" has no visible flag.
		Stubs.override("apps.json", "{\"dialog_title\":\"Ещё приложения\",\"dialog_text\":\"Попробуйте\",\"version\":1,\"items\":["
				+ item("shown", ",\"visible\":true") + ","
				+ item("forus", ",\"visible_for\":[\"org.example.x\",\"" + self + "\"]") + ","
				+ item("forother", ",\"visible\":false,\"visible_for\":[\"org.example.x\"]") + ","
				+ item("apps", ",\"visible\":true").replace("org.example.apps", "ru.milario.apps") + ","
				+ item("needs", ",\"visible\":true,\"requared\":[\"org.example.none\",\"org.example.present\"]") + ","
				+ item("missing", ",\"visible\":true,\"requared\":[\"org.example.none\"]") + ","
				+ item("plain", "") + "]}");
		install("org.example.present");
		install("org.example.shown"); // asked for, the list keeps installed apps too
		Activity activity = Launch.launcher().get();
		((App) activity.getApplication()).onCreate(); // a later start: no longer the first run

		((BottomNavigationView) activity.findViewById(R.id.bottomNav)).setSelectedItemId(R.id.navigation_settingsmenu);
		Launch.idle();
		View entry = activity.findViewById(R.id.itemOtherApps);
		// The settings menu shows the other-apps entry once the config is loaded.
		assertEquals(View.VISIBLE, entry.getVisibility());
		entry.performClick();

		Dialog dialog = dialogWith("Ещё приложения");
		assertTrue(texts(dialog.getWindow().getDecorView()).contains("Попробуйте"));
		ListView list = listIn(dialog.getWindow().getDecorView());
		assertEquals(Arrays.asList("shown", "forus", "needs"), titles(list));

		// Row 1 is "forus", so its url is opened with ACTION_VIEW.
		list.performItemClick(null, 1, 1);
		Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://localhost/apps/forus", opened.getDataString());
		activity.finish();
	}

	@Test
	public void loadWaitsForItsThirdCallAnd120Hours() throws Exception {
		install("org.example.karaoke"); // unasked, installed apps are left out
		Activity activity = Launch.launcher().get();
		// The first two calls only count: nothing is stored under "other.apps" until the third
		// call.
		new OtherApps(activity).load();
		new OtherApps(activity).load();
		assertEquals(0, Sets.getLong("other.apps", 0, activity));

		new OtherApps(activity).load();
		long loaded = Sets.getLong("other.apps", 0, activity);
		assertTrue(loaded > 0);
		Dialog dialog = dialogWith("Другие приложения");
		assertEquals(Arrays.asList("Словарь песен"), titles(listIn(dialog.getWindow().getDecorView())));

		// 119 hours ago is still inside the 120-hour wait, so load leaves the stored time alone
		// and it stays more than 118 hours old.
		Sets.setSetting("other.apps", System.currentTimeMillis() - 119 * HOUR, activity);
		new OtherApps(activity).load();
		assertTrue(System.currentTimeMillis() - Sets.getLong("other.apps", 0, activity) > 118 * HOUR);

		// Just over 120 hours ago, so the wait has passed; the stored time must end up no earlier
		// than the first load's.
		Sets.setSetting("other.apps", System.currentTimeMillis() - 120 * HOUR - 60000, activity);
		new OtherApps(activity).load();
		assertTrue(Sets.getLong("other.apps", 0, activity) >= loaded);
		activity.finish(); // the pending load then shows nothing
	}

	@Test
	public void forcedListShownTwiceFromOneInstanceListsEachEntryOnce() throws Exception {
		Activity activity = Launch.launcher().get();
		OtherApps others = new OtherApps(activity);
		// The second showForce must not add to the rows of the first: each entry is listed once.
		others.showForce();
		dialogWith("Другие приложения").dismiss();
		others.showForce();
		Dialog dialog = dialogWith("Другие приложения");
		assertEquals(Arrays.asList("Караоке-тренер", "Словарь песен"), titles(listIn(dialog.getWindow().getDecorView())));
		activity.finish();
	}

	private static String item(String name, String fields) {
		return "{\"title\":\"" + name + "\",\"text\":\"о " + name + "\",\"image\":\"http://localhost/apps/img/" + name
				+ ".png\",\"url\":\"http://localhost/apps/" + name + "\",\"bundle\":\"org.example." + name + "\"" + fields + "}";
	}

	private static void install(String name) {
		// Registers a package with Robolectric's package manager, with only its package name set.
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = name;
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** Waits (moving the main looper's clock, for the delayed show) for a shown dialog with this text. */
	private static Dialog dialogWith(String text) {
		// A one-slot array lets the lambda hand back its result. Each pass moves the main looper
		// 250 ms ahead, and when several shown dialogs match, the last one found wins.
		Dialog[] found = new Dialog[1];
		Launch.waitUntil("dialog " + text, () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d.isShowing() && texts(d.getWindow().getDecorView()).contains(text))
					found[0] = d;
			return found[0] != null;
		});
		return found[0];
	}

	private static List<String> texts(View root) {
		List<String> out = new ArrayList<>();
		Launch.collectTexts(root, out);
		return out;
	}

	private static ListView listIn(View root) {
		// Depth-first search: returns the first ListView found, or null when there is none.
		if (root instanceof ListView)
			return (ListView) root;
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			ListView found = listIn(((ViewGroup) root).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	private static List<String> titles(ListView list) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title)).getText().toString());
		return out;
	}
}
