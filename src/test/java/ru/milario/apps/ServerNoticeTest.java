/*
 * Checks the server notice dialog that a launch shows after ServerChecker reads server_state.json
 * from the Stubs server. Each test overrides that file with a JSON notice built by state, launches
 * the app, waits for the checker threads to end, then looks among the shown dialogs for one
 * holding the notice title. The first test covers the skip list, the 24-hour gap between checks
 * and the action button; the second covers a screen destroyed before the check ends.
 */
package ru.milario.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import ru.milario.apps.utils.ServerChecker;
import ru.milario.apps.utils.Sets;
import stubs.Stubs;

@RunWith(RobolectricTestRunner.class)
public class ServerNoticeTest {
	@BeforeClass
	public static void servers() throws Exception {
		Stubs.start();
	}

	/**
	 * Overrides set in one test would otherwise be served to the next.
	 */
	@After
	public void clear() {
		Stubs.clearOverrides();
	}

	@Test
	public void noticeShowsOnceADayUnlessThisVersionIsSkipped() throws Exception {
		// skip_for here names the running version, so this first launch must show nothing.
		Stubs.override("server_state.json", state("Пропущено", "2100, 2141"));
		Activity activity = Launch.launcher().get();
		waitForCheck();
		assertNull(dialogWith("Пропущено"));

		// A day later the next start asks again; skip_for no longer names this version.
		Sets.setSetting("server_trig", System.currentTimeMillis() - 25 * 3600_000L, activity);
		Stubs.override("server_state.json", state("Работы на сервере", "2100"));
		activity = Launch.launcher().get();
		waitForCheck();
		AlertDialog notice = (AlertDialog) dialogWith("Работы на сервере");
		assertTrue(texts(notice).contains("Сайт отвечает медленно"));
		assertEquals("Подробнее", notice.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// The positive button carries action_title and opens action_action as a view intent.
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Launch.idle();
		Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://localhost/status", opened.getDataString());

		// Within 24 hours the server is not asked: its new notice stays unseen.
		Stubs.override("server_state.json", state("Новое сообщение", "2100"));
		Launch.launcher();
		waitForCheck();
		assertNull(dialogWith("Новое сообщение"));
	}

	@Test
	public void noticeIsNotShownOnAScreenClosedDuringTheCheck() throws Exception {
		Stubs.override("server_state.json", state("Работы на сервере", "2100"));
		// The activity is finished and destroyed right after launch, before waitForCheck lets the
		// checker's result reach the main looper; its notice must then not appear.
		ActivityController<Activity> controller = Launch.launcher();
		controller.get().finish();
		controller.pause().stop().destroy();
		waitForCheck();
		assertNull(dialogWith("Работы на сервере"));
	}

	private static String state(String title, String skip) {
		// version is the title's length, so each title gets its own number: 9, 17 and 15 for the
		// three titles used here.
		return "{\"server_enabled\":false,\"title\":\"" + title + "\",\"msg\":\"Сайт отвечает медленно\",\"action_title\":\"Подробнее\","
				+ "\"action_action\":\"http://localhost/status\",\"skip_for\":[" + skip + "],\"version\":" + title.length() + "}";
	}

	/** Waits until no ServerChecker thread runs, then shows what it posted. */
	private static void waitForCheck() {
		// Only threads whose class is declared inside ServerChecker count; the wait ends once none
		// is alive, and the following idle runs whatever they posted to the main looper.
		Launch.waitUntil("server check", () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getClass().getEnclosingClass() == ServerChecker.class));
		Launch.idle();
	}

	private static Dialog dialogWith(String text) {
		// List.contains compares whole strings, so text must equal one text view's full text, and
		// only dialogs still showing count.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && texts(d).contains(text))
				return d;
		return null;
	}

	private static List<String> texts(Dialog d) {
		List<String> out = new ArrayList<>();
		Launch.collectTexts(d.getWindow().getDecorView(), out);
		return out;
	}
}
