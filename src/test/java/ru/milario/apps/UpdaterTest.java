package ru.milario.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.Stubs;
import updater.Updater;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
	@Before
	public void servers() throws Exception {
		Stubs.start(); // also after Robolectric's setup, for the feed's host (see Stubs)
	}

	@After
	public void clear() {
		Stubs.clearOverrides();
	}

	@Test
	public void newerVersionIsShownAndInstallDownloadsAndOpensIt() throws Exception {
		Activity activity = Launch.launcher().get();
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		new Updater(activity).forceCheck();
		AlertDialog offer = (AlertDialog) dialogWith("Доступно обновление!");
		String text = String.join("\n", texts(offer));
		assertTrue(text, text.contains("Новая версия: v2.8!"));
		assertTrue(text, text.contains("Размер файла: 2 Kb."));
		assertTrue(text, text.contains("- Новые подборки переводов\n- Исправлены ошибки"));

		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent[] install = new Intent[1];
		Launch.waitUntil("install intent",
				() -> (install[0] = shadowOf(activity.getApplication()).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_INSTALL_PACKAGE, install[0].getAction());
		assertEquals("ru.milario.apps.fileprovider", install[0].getData().getAuthority());
		assertTrue((install[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		File file = new File(new File(Environment.getExternalStorageDirectory(), "Download"), install[0].getData().getLastPathSegment());
		byte[] got = Files.readAllBytes(file.toPath());
		assertTrue(file + " holds " + got.length + " bytes", got.length > 2048 && got[0] == 'P' && got[1] == 'K');
		assertTrue(file.getName().endsWith("_2.8.apk"));
	}

	@Test
	public void sameVersionSaysSoAndAnUnreachableFeedShowsTheError() throws Exception {
		Activity activity = Launch.launcher().get();
		Stubs.override("updater.json", "{\"v\":2141,\"vname\":\"2.7\",\"info\":\"-\",\"size\":\"2 Kb\",\"dwl_link\":\"http://app-site.example/milario/a.apk\"}");
		new Updater(activity).forceCheck();
		Launch.waitUntil("toast", () -> "Новой версии не обнаружено".equals(ShadowToast.getTextOfLatestToast()));

		Stubs.stop();
		new Updater(activity).forceCheck();
		String text = String.join("\n", texts(dialogWith("Проверка обновления")));
		assertTrue(text, text.contains("При проверке обновления произошла ошибка!"));
	}

	private static Dialog dialogWith(String text) {
		Dialog[] found = new Dialog[1];
		Launch.waitUntil("dialog " + text, () -> {
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d.isShowing() && texts(d).contains(text))
					found[0] = d;
			return found[0] != null;
		});
		return found[0];
	}

	private static List<String> texts(Dialog d) {
		List<String> out = new ArrayList<>();
		Launch.collectTexts(d.getWindow().getDecorView(), out);
		return out;
	}
}
