/*
 * Checks under Robolectric that Parser builds song and poll pages from its asset templates, and
 * that a start after an upgrade shows the change log read from assets. The song tests pass a small
 * page with one original block and one translated block through each view mode, then through the
 * night qualifier and a stored font size. The last test launches twice and restarts App in
 * between, so that the second launch sees an older stored version.
 */
package ru.milario.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ru.milario.apps.utils.Parser;
import ru.milario.apps.utils.Sets;
import ru.milario.apps.utils.Utils;
import stubs.Stubs;

/** The song page, poll page and change log read their asset files. */
@RunWith(RobolectricTestRunner.class)
public class AssetsTest {
	private static final String SONG = "<div id=\"click_area\"><div class=\"original\">Hello</div>"
			+ "<div class=\"translate\">Привет</div></div>";

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void applyStyleGivesEachViewModeItsStyleAndScripts() {
		// The modes are 1, 2 and 3, and each resulting page carries only its own "mode N:" marker.
		String lines = Parser.applyStyle(SONG, 1, false, context);
		String columns = Parser.applyStyle(SONG, 2, false, context);
		String single = Parser.applyStyle(SONG, 3, false, context);

		assertTrue(lines.contains("mode 1:") && !lines.contains("mode 2:") && !lines.contains("mode 3:"));
		assertTrue(columns.contains("mode 2:") && !columns.contains("mode 1:"));
		assertTrue(single.contains("mode 3:") && !single.contains("mode 2:"));
		// Every mode gets the showNotice script. With day mode and no stored font size there is no
		// night rule and no font-size rule, and no piece comes out as a literal "null".
		for (String page : new String[]{lines, columns, single}) {
			assertTrue(page.contains("function showNotice("));
			assertFalse(page.contains("null"));
			assertFalse(page.contains("body.night"));
			assertFalse(page.contains("body { font-size:"));
		}
		// Only mode 3 gets the hint block and the text switching script.
		assertTrue(single.contains("class=\"hintSwitchTexts\"") && single.contains("function singleSwith("));
		assertFalse(columns.contains("class=\"hintSwitchTexts\"") || columns.contains("function singleSwith("));
	}

	@Test
	public void applyStyleAddsNightColoursAndFontScale() {
		// The night qualifier together with a stored 130 per cent gives the night CSS, the night
		// body class and "font-size: 130%;".
		RuntimeEnvironment.setQualifiers("+night");
		Sets.setSetting(Const.TAG_FONT_SIZE_PERCENT, 130, context);

		String page = Parser.applyStyle(SONG, 2, false, context);
		assertTrue(page.contains("body.night {"));
		assertTrue(page.contains("<body class=\"night\">"));
		assertTrue(page.contains("font-size: 130%;"));
	}

	@Test
	public void parseVotepageWrapsPastPollAndChecksTheAnswer() {
		String page = "<html><body><div id=\"poll_newest\"><div id=\"poll_newest_top\">Вопрос (<a href=\"/x\">все</a>).</div>"
				+ "<div><ul class=\"poll_list\"><li>один</li></ul></div>"
				+ "<form action=\"/vote\"><input type=\"radio\" name=\"a\" value=\"1\"><input type=\"submit\" value=\"Голосовать\"></form></div>"
				+ "<div id=\"poll_past\"><b>Прошлый опрос: 75%</b></div></body></html>";

		// The output starts with lastPoll.html up to its %s placeholder, so the past poll goes in
		// at that place. The form gets the CheckSelection submit check, and the page is marked
		// "<!-- parsed -->".
		String poll = Parser.parseVotepage(page, context);
		String lastPoll = Utils.getTextFromAssets(context, "lastPoll.html");
		assertTrue(poll.startsWith(lastPoll.substring(0, lastPoll.indexOf("%s"))));
		assertTrue(poll.contains("Прошлый опрос: 75%"));
		assertTrue(poll.contains("onsubmit=\"return CheckSelection();\""));
		assertTrue(poll.contains("function CheckSelection("));
		assertTrue(poll.contains("<!-- parsed -->"));
		// A page that already carries the parsed marker yields an empty string.
		assertEquals("", Parser.parseVotepage(poll, context));
	}

	@Test
	public void startAfterUpgradeShowsChangeLogAndFirstRunDoesNot() throws Exception {
		// On the first start neither the change log nor the rate prompt is shown.
		Stubs.start();
		Launch.launcher();
		assertNull(ShadowDialog.getLatestDialog());

		// A later start of the process: the install is recorded, the stored version is older.
		Sets.setSetting("app_version", 2100, context);
		((App) RuntimeEnvironment.getApplication()).onCreate();
		// After storing an older version and running App.onCreate again, this launch shows the
		// change log and then stores 2141 as the version.
		Launch.launcher();
		// the rate prompt (a platform dialog) shows on this start too
		Dialog dialog = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog).findFirst().get();
		// The platform rate prompt is shown as well, so the dialog is picked by the androidx
		// AlertDialog type; its message is the text of whats_new.txt.
		assertTrue(dialog.isShowing());
		String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
		assertEquals(Utils.getTextFromAssets(context, "whats_new.txt"), text);
		assertEquals(2141, Sets.getInteger("app_version", 0, context));
	}
}
