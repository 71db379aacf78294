/*
 * Drives the Top 10 screen through the UI against the Stubs server data. One test checks the ten
 * rows, opening a song, a collection's song dialog and a refresh that swaps in a new adapter while
 * taps keep working; the other checks the parsed poll HTML put into the WebView, the page cycle
 * that keeps it hidden until the JavaScript bridge reports back, and a song link opening for a
 * result.
 */
package ru.milario.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import ru.milario.apps.activity.ActivitySong;
import stubs.Stubs;

/** The Top 10 tab, its collections and the poll tab, reached through the bottom navigation. */
@RunWith(RobolectricTestRunner.class)
public class TopVotesTest {
	@BeforeClass
	public static void servers() throws Exception {
		Stubs.start();
	}

	/**
	 * The list gets its adapter only once the top list has loaded, so an adapter means the rows
	 * are ready.
	 */
	private static Activity openTop() throws Exception {
		Activity activity = Launch.launcher().get();
		((BottomNavigationView) activity.findViewById(R.id.bottomNav)).setSelectedItemId(R.id.navigation_top_and_vote);
		Launch.waitUntil("top 10 list", () -> {
			ListView list = activity.findViewById(R.id.listViewTop10Songs);
			return list != null && list.getAdapter() != null;
		});
		return activity;
	}

	private static void assertOpens(String url, String artist, String title) {
		// getNextStartedActivity takes intents off the queue in order, so each call checks the
		// next activity started; the url extra is Const.HOST plus the song path.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ActivitySong.class.getName(), intent.getComponent().getClassName());
		assertEquals(Const.HOST + url, intent.getStringExtra("url"));
		assertEquals(artist, intent.getStringExtra("artist"));
		assertEquals(title, intent.getStringExtra("title"));
	}

	@Test
	public void top10ListsTenRowsOpensSongsAndCollectionsAndRefreshes() throws Exception {
		Activity activity = openTop();
		ListView list = activity.findViewById(R.id.listViewTop10Songs);
		ListAdapter adapter = list.getAdapter();
		assertEquals(10, adapter.getCount());
		assertEquals("The Hollow Lanterns - Paper Boats", adapter.getItem(0));
		// Row 2 is a collection: a tap opens a dialog listing its songs instead of a song screen.
		assertEquals("Подборка - Песни для ночной дороги", adapter.getItem(2));
		assertEquals("Brass Orchard - Honey and Rust", adapter.getItem(9));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar_Top10Loading).getVisibility());

		// Positions count from 0, and no row view is passed, so the click is handled from the
		// position alone.
		list.performItemClick(null, 1, 1);
		assertOpens("/songs/m/marlow_finch/late_night_radio.html", "Marlow Finch", "Late Night Radio");

		list.performItemClick(null, 2, 2);
		// The collection's songs load in the background; the dialog counts only once its list view
		// exists.
		Launch.waitUntil("collection dialog", () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.listViewCollectionSongs) != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView songs = dialog.findViewById(R.id.listViewCollectionSongs);
		assertEquals(5, songs.getAdapter().getCount());
		// Collection rows join artist and title with a space, unlike the dash in the top list.
		assertEquals("4 Winds Parade Open Road Night", songs.getAdapter().getItem(0));
		assertEquals("The Hollow Lanterns Night Swimmers", songs.getAdapter().getItem(4));
		songs.performItemClick(null, 1, 1);
		assertOpens("/songs/b/blue_meridian/night_tram.html", "Blue Meridian", "Night Tram");
		dialog.dismiss();

		shadowOf(activity).clickMenuItem(R.id.action_refresh);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar_Top10Loading).getVisibility());
		// a tap while it reloads opens the row shown
		list.performItemClick(null, 1, 1);
		assertOpens("/songs/m/marlow_finch/late_night_radio.html", "Marlow Finch", "Late Night Radio");
		// The reload ends when the list holds a different adapter and the progress bar is hidden
		// again; the next lines check it is a new adapter, not the old one updated.
		Launch.waitUntil("reloaded list", () -> list.getAdapter() != adapter
				&& activity.findViewById(R.id.progressBar_Top10Loading).getVisibility() == View.INVISIBLE);
		assertNotSame(adapter, list.getAdapter());
		assertEquals(10, list.getAdapter().getCount());
		assertEquals("The Hollow Lanterns - Paper Boats", list.getAdapter().getItem(0));
	}

	@Test
	public void pollTabShowsParsedPollAndRevealsItWhenThePageScriptReports() throws Exception {
		Activity activity = openTop();
		WebView web = activity.findViewById(R.id.webView_Votes);
		View progress = activity.findViewById(R.id.progressBar_VoteLoading);
		ShadowWebView shadow = shadowOf(web);
		Launch.waitUntil("poll page", () -> shadow.getLastLoadDataWithBaseURL() != null);
		ShadowWebView.LoadDataWithBaseURL page = shadow.getLastLoadDataWithBaseURL();
		// The parsed page is loaded as data with this base URL, so its relative links resolve
		// under the site's songs path.
		assertEquals(Const.HOST + "/songs/", page.baseUrl);
		String html = page.data;
		assertTrue(html.contains("Что важнее всего в переводе песни?"));
		assertTrue(html.contains("Точность смысла — <b>46%</b>"));
		// (?s) lets the dots match line breaks, so the new poll's question must stand alone inside
		// a div, with only whitespace around it.
		assertTrue(html.matches("(?s).*>\\s*Какой перевод недели вам понравился больше всего\\?\\s*</div>.*"));
		// The previous poll's results are cut out, while the poll list and its form's submit check
		// stay.
		assertFalse(html.contains("итоги прошлого опроса"));
		assertTrue(html.contains("poll_list_parent"));
		assertTrue(html.contains("onsubmit=\"return CheckSelection();\""));
		assertTrue(html.contains("The Hollow Lanterns - Paper Boats"));
		assertTrue(html.contains("<!-- parsed -->"));

		// the WebView's page cycle: hidden while loading, then the page script hands its HTML to the bridge
		WebViewClient client = shadow.getWebViewClient();
		client.onPageStarted(web, page.baseUrl, null);
		assertEquals(View.INVISIBLE, web.getVisibility());
		assertEquals(View.VISIBLE, progress.getVisibility());
		client.onPageFinished(web, page.baseUrl);
		// After the page finishes, the client runs a script that passes the document to the bridge
		// registered as HTMLOUT.
		assertTrue(shadow.getLastLoadedUrl().startsWith("javascript:window.HTMLOUT.processHTML("));
		JavaScriptInterfaceForVotes bridge = (JavaScriptInterfaceForVotes) shadow.getJavascriptInterface("HTMLOUT");
		// processHTML is called from another thread, as a WebView calls its JavaScript interfaces;
		// its result reaches the views through the main looper, hence the wait below.
		Thread script = new Thread(() -> bridge.processHTML("<head></head><body>" + html + "</body>"));
		script.start();
		script.join();
		Launch.waitUntil("poll shown", () -> web.getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, progress.getVisibility());

		// an answer's link opens its song for a result
		assertTrue(client.shouldOverrideUrlLoading(web, Const.HOST + "/songs/v/velvet_compass/goodnight_train.html"));
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(799, started.requestCode);
		assertEquals("Velvet Compass", started.intent.getStringExtra("artist"));
		assertEquals("Goodnight Train", started.intent.getStringExtra("title"));
	}
}
