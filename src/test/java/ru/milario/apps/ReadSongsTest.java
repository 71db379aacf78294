/*
 * Drives the main screen's choose-and-read flow under Robolectric. A letter dialog tagged "letter"
 * leads to a filterable list dialog tagged "lists" for artists and then songs, and the song text
 * lands in a WebView, which the tests read back as the HTML last passed to loadDataWithBaseURL. On
 * a default screen the choice starts an ActivitySong, which openStartedSong builds from the
 * recorded intent; with the "large" qualifier the main screen shows the song itself. The helpers
 * chain in order: pickLetter, list to wait for a row, click, with choose running them for artist
 * and song. Loads are asynchronous, so checks poll through Launch.waitUntil or settle with
 * Launch.idle.
 */
package ru.milario.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.milario.apps.activity.ActivityPhotoFullSize;
import ru.milario.apps.activity.ActivitySelectSongText;
import ru.milario.apps.activity.ActivitySong;
import ru.milario.apps.db.DBHelper;
import ru.milario.apps.entity.SongData;
import ru.milario.apps.entity.SongInfo;
import ru.milario.apps.utils.FileUtils;
import ru.milario.apps.utils.Parser;
import ru.milario.apps.utils.Sets;
import stubs.Stubs;

/** Choosing a song in the songs screen's dialogs and reading it, against the stand-in site. */
@RunWith(RobolectricTestRunner.class)
public class ReadSongsTest {
	/**
	 * Runs once before every test in the class; the tests that stop the Stubs servers start them
	 * again in a finally block, so the next test finds them up.
	 */
	@BeforeClass
	public static void servers() throws Exception {
		Stubs.start();
	}

	@Test
	public void chooseLetterArtistAndSongThenReadItAndRestoreTheChoiceOnNextStart() throws Exception {
		// Stored before the launcher starts; the "mode 1" text asserted in the loaded HTML below
		// is what shows this setting reached the song screen.
		Sets.setSetting("tableview", 1, RuntimeEnvironment.getApplication());
		AppCompatActivity main = (AppCompatActivity) Launch.launcher().get();
		// The filter "hollow" must narrow the artists list to the header plus one artist, which
		// choose asserts before clicking.
		choose(main, "H", "hollow", "The Hollow Lanterns", "Glass River (Night Version)");

		// Not the large layout, so choosing the song records an ActivitySong intent instead of
		// filling a WebView on the main screen.
		ActivitySong song = openStartedSong();
		WebView web = song.findViewById(R.id.webView_SongText);
		// The text arrives asynchronously, so the test waits for the translated line before taking
		// one snapshot of the HTML for the checks that follow.
		Launch.waitUntil("song text", () -> loaded(web).contains("Река сегодня превратилась в стекло"));
		String html = loaded(web);
		assertTrue(html.contains("The river turned to glass tonight"));
		assertTrue(html.contains("mode 1: each original line"));
		// The translator's name must appear without its label, and the next line checks that
		// navigation text from the page is absent too.
		assertTrue(html.contains("Анна Ветрова") && !html.contains("Автор перевода"));
		assertTrue(!html.contains("Наверх") && !html.contains("Все переводы"));
		assertEquals("Glass River (Night Version)", ((TextView) song.findViewById(R.id.tvSongTitle)).getText().toString());
		assertEquals("The Hollow Lanterns", ((TextView) song.findViewById(R.id.tvSongArtist)).getText().toString());

		// A fresh launcher with no extras must bring back letter, artist and song on its own, from
		// what the first launch stored.
		Activity next = Launch.launcher().get();
		TextView songButton = next.findViewById(R.id.btSongSelect);
		Launch.waitUntil("restored song", () -> songButton.getText().toString().equals("Glass River (Night Version)"));
		assertEquals("H", ((TextView) next.findViewById(R.id.btSelectLetter)).getText().toString());
		assertEquals("The Hollow Lanterns", ((TextView) next.findViewById(R.id.btArtistSelect)).getText().toString());

		// Letter "Q" is expected to fail, so the artist button shows the load error text and a
		// toast with msgLoadError follows.
		pickLetter((AppCompatActivity) next, "Q");
		TextView artistButton = next.findViewById(R.id.btArtistSelect);
		Launch.waitUntil("load error", () -> artistButton.getText().toString().equals("Ошибка при загрузке"));
		assertEquals(next.getString(R.string.msgLoadError), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void songScreenRibbonFavouriteShareCopyViewModeFontSizeAndOriginal() throws Exception {
		AppCompatActivity main = (AppCompatActivity) Launch.launcher().get();
		choose(main, "H", "lantern", "The Hollow Lanterns", "Paper Boats");
		ActivitySong song = openStartedSong();
		WebView web = song.findViewById(R.id.webView_SongText);
		ViewGroup ribbon = song.findViewById(R.id.Layout_OtherSongsRibbon);
		// Six ribbon entries are expected, and LayoutOtherSong must be shown, before the order of
		// titles is compared.
		Launch.waitUntil("ribbon", () -> ribbon.getChildCount() == 6 && song.findViewById(R.id.LayoutOtherSong).isShown());
		List<String> titles = new ArrayList<>();
		Launch.collectTexts(ribbon, titles);
		assertEquals(Arrays.asList("Paper Boats", "Lighthouse Keeper", "Winter Harbor", "Glass River (Night Version)",
				"Night Swimmers", "Quiet Streets"), titles);
		// Child 1 is "Lighthouse Keeper" in the order just asserted; the same WebView reloads, so
		// the wait reuses web instead of a new activity.
		ribbon.getChildAt(1).performClick();
		Launch.waitUntil("other song", () -> loaded(web).contains("Смотритель маяка считает волны"));
		assertEquals("Lighthouse Keeper", ((TextView) song.findViewById(R.id.tvSongTitle)).getText().toString());

		// The favourite's saved copy is named from the URL path segments joined by underscores:
		// "/songs/h/hollow_lanterns/lighthouse_keeper.html" gives
		// "h_hollow_lanterns_lighthouse_keeper.html".
		String url = Const.HOST + "/songs/h/hollow_lanterns/lighthouse_keeper.html";
		File copy = new File(FileUtils.getStaticFilesDir(song) + "/FavSong/h_hollow_lanterns_lighthouse_keeper.html");
		// The star toggles: the first click adds the row and the file, and the second click takes
		// both away; get(0) expects the new favourite to be the only or first row.
		shadowOf(song).clickMenuItem(R.id.action_favour);
		SongInfo fav = DBHelper.getInstance().getFavourites("", 1).get(0);
		assertEquals("The Hollow Lanterns|Lighthouse Keeper|" + url, fav.artist + "|" + fav.title + "|" + fav.url);
		assertTrue(copy.exists());
		shadowOf(song).clickMenuItem(R.id.action_favour);
		assertTrue(!DBHelper.getInstance().isFavourite(url) && !copy.exists());

		// Sharing must start an ACTION_CHOOSER whose wrapped EXTRA_INTENT is ACTION_SEND.
		shadowOf(song).clickMenuItem(R.id.action_share);
		Intent chooser = shadowOf(song).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER + " " + Intent.ACTION_SEND, chooser.getAction() + " " + send.getAction());
		// Only the part of the share format before the fourth placeholder is formatted, with
		// artist, title and URL, so the check does not depend on how the song text fills the rest.
		String format = song.getString(R.string.shareTextFormat).split("%4\\$s")[0];
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith(String.format(format, "The Hollow Lanterns", "Lighthouse Keeper", url)));
		// The shared text carries the translation and leaves out the original lyrics.
		assertTrue(text.contains("Смотритель маяка считает волны") && !text.contains("The lighthouse keeper"));

		shadowOf(song).clickMenuItem(R.id.action_copypaste);
		// The copy screen is built by hand from the intent the song screen recorded, since
		// Robolectric does not start it.
		ActivityController<ActivitySelectSongText> selectScreen = Robolectric.buildActivity(ActivitySelectSongText.class,
				shadowOf(song).getNextStartedActivity()).setup();
		EditText shown = selectScreen.get().findViewById(R.id.editText);
		assertTrue(shown.getText().toString().contains("Смотритель маяка считает волны"));
		// Switching to the original must replace the translation in the same EditText.
		selectScreen.get().findViewById(R.id.toggleButtonOriginal).performClick();
		String original = shown.getText().toString();
		assertTrue(original.contains("The lighthouse keeper counts the waves") && !original.contains("Смотритель"));
		// the screen turns: the original stays shown, and is what gets copied
		ActivitySelectSongText select = selectScreen.recreate().get();
		shown = select.findViewById(R.id.editText);
		assertEquals(original, shown.getText().toString());
		// Menu item id 4 is clicked directly; the clipboard assertion after it shows that this
		// item copies the text now shown.
		shadowOf(select).clickMenuItem(4);
		ClipboardManager clipboard = (ClipboardManager) select.getSystemService(Context.CLIPBOARD_SERVICE);
		assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith(original));
		// Toggling back to the translation restores the translated text in the same field.
		select.findViewById(R.id.toggleButtonTranslate).performClick();
		assertTrue(shown.getText().toString().contains("Смотритель маяка считает волны"));

		// List position 2 is the third entry, and the HTML must then show "mode 3" with the
		// translation still present.
		shadowOf(song).clickMenuItem(R.id.action_view_switch);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
		assertTrue(loaded(web).contains("mode 3") && loaded(web).contains("Смотритель маяка считает волны"));
		// Typing 150 and confirming must reload the page with "font-size: 150%" while keeping the
		// mode chosen just before.
		shadowOf(song).clickMenuItem(R.id.menu_item_set_font_size);
		AlertDialog size = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) size.findViewById(R.id.editInputValue)).setText("150");
		size.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the reload queued by the dialog run before the HTML is read.
		Launch.idle();
		assertTrue(loaded(web).contains("font-size: 150%") && loaded(web).contains("mode 3"));

		// Opening the original must fire ACTION_VIEW on the song's own URL.
		shadowOf(song).clickMenuItem(R.id.action_openoriginal);
		Intent view = shadowOf(song).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " " + url, view.getAction() + " " + view.getDataString());
	}

	@Test
	public void listDialogChoosesAfterTheScreenTurnsAndClosesWhenRestoredWithoutItsList() throws Exception {
		ActivityController<Activity> controller = Launch.launcher();
		// Opens the artists dialog for "H" and waits for its row, so the dialog is up before the
		// state is saved.
		pickLetter((AppCompatActivity) controller.get(), "H");
		list((AppCompatActivity) controller.get(), "The Hollow Lanterns");
		// The saved bundle is kept to rebuild a separate activity later, which stands for a
		// process restart.
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		// recreate() mimics a screen turn; the dialog fragment comes back with the new activity.
		AppCompatActivity turned = (AppCompatActivity) controller.recreate().get();
		TextView artist = turned.findViewById(R.id.btArtistSelect);
		// Waits for the letter button to be enabled again before using the list in the turned
		// screen.
		Launch.waitUntil("the letter's artists", () -> turned.findViewById(R.id.btSelectLetter).isEnabled());
		click(list(turned, "The Hollow Lanterns"), "The Hollow Lanterns");
		assertEquals("The Hollow Lanterns", artist.getText().toString());

		// a process restart brings the dialog back without its list: it closes
		AppCompatActivity restored = (AppCompatActivity) Robolectric.buildActivity(controller.get().getClass()).setup(state).get();
		Launch.idle();
		assertEquals(null, restored.getSupportFragmentManager().findFragmentByTag("lists"));
	}

	@Test
	public void artistPhotoOpensFullSizeAndSavesToPicturesAndMissingImageShowsError() throws Exception {
		// Must run before the launcher starts, so the song screen sees App.isFirstRun already
		// false.
		RuntimeEnvironment.getApplication().onCreate(); // a second run: photos show from then on (Flavor)
		assertTrue(!App.isFirstRun);
		AppCompatActivity main = (AppCompatActivity) Launch.launcher().get();
		choose(main, "H", "hollow", "The Hollow Lanterns", "Winter Harbor");
		ActivitySong song = openStartedSong();
		ImageView photo = song.findViewById(R.id.ivArtistPhoto);
		// The tap is retried until an intent is recorded, because the photo may not react before
		// it loads; peek leaves the intent for getNextStartedActivity below.
		Launch.waitUntil("photo tap opens it", () -> {
			photo.performClick();
			return shadowOf(song).peekNextStartedActivity() != null;
		});
		ActivityPhotoFullSize full = Robolectric.buildActivity(ActivityPhotoFullSize.class,
				shadowOf(song).getNextStartedActivity()).setup().get();
		WebView image = full.findViewById(R.id.webView_FullImage);
		Launch.waitUntil("full photo", () -> shadowOf(image).getLastLoadedUrl() != null);
		File cached = new File(shadowOf(image).getLastLoadedUrl().substring("file://".length()));
		// The permission is granted before Save, so saving goes ahead.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shadowOf(full).clickMenuItem(R.id.action_save);
		// The saved name is the artist with spaces turned into underscores: "The Hollow Lanterns"
		// gives "The_Hollow_Lanterns.jpg".
		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "The_Hollow_Lanterns.jpg");
		assertTrue(Arrays.equals(Files.readAllBytes(cached.toPath()), Files.readAllBytes(saved.toPath())));
		// The byte is masked with 0xFF to read it as 0 to 255; a JPEG file starts with 0xFF, so
		// 255 is expected.
		assertEquals(0xFF, Files.readAllBytes(saved.toPath())[0] & 0xFF);

		// Built by hand with url and artist extras for an artist whose page is expected to have no
		// image.
		Intent nora = new Intent(song, ActivityPhotoFullSize.class)
				.putExtra("url", Const.HOST + "/songs/n/nora_vale/small_hours.html").putExtra("artist", "Nora Vale");
		ActivityPhotoFullSize noImage = Robolectric.buildActivity(ActivityPhotoFullSize.class, nora).setup().get();
		WebView error = noImage.findViewById(R.id.webView_FullImage);
		// The error string is handed to the WebView as data, so loaded returns it exactly; Save
		// then shows msgSaveImgNotFound.
		Launch.waitUntil("image error", () -> loaded(error).equals(noImage.getString(R.string.fullImageLoadingError)));
		shadowOf(noImage).clickMenuItem(R.id.action_save);
		assertEquals(noImage.getString(R.string.msgSaveImgNotFound), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void songReadOnceOpensFromCacheWithTheSiteDown() throws Exception {
		AppCompatActivity main = (AppCompatActivity) Launch.launcher().get();
		// No filter is typed here, and the artist sits under the letter "4".
		choose(main, "4", null, "4 Winds Parade", "Signal Fire");
		WebView web = openStartedSong().findViewById(R.id.webView_SongText);
		Launch.waitUntil("song text", () -> loaded(web).contains("Зажги сигнальный костёр на холме"));
		// Servers go down after the song has been read once; the finally block restarts them for
		// later tests.
		Stubs.stop();
		try {
			Activity next = Launch.launcher().get();
			TextView songButton = next.findViewById(R.id.btSongSelect);
			Launch.waitUntil("restored song", () -> songButton.getText().toString().equals("Signal Fire"));
			next.findViewById(R.id.btOpenSong).performClick();
			ActivitySong again = openStartedSong();
			WebView cached = again.findViewById(R.id.webView_SongText);
			Launch.waitUntil("cached text", () -> loaded(cached).contains("Зажги сигнальный костёр на холме"));
			ViewGroup ribbon = again.findViewById(R.id.Layout_OtherSongsRibbon);
			// Two ribbon entries are expected; clicking child 0 asks the servers for a song not
			// read before, so the load error text must appear.
			Launch.waitUntil("ribbon", () -> ribbon.getChildCount() == 2);
			ribbon.getChildAt(0).performClick();
			Launch.waitUntil("load error", () -> loaded(cached).contains("Не удалось загрузить перевод песни"));
		} finally {
			Stubs.start();
		}
	}

	@Test
	@Config(qualifiers = "large")
	public void tabletShowsChosenSongInItsOwnWebViewWithRibbonThatOpensSongsReadBeforeAndStarAddsFavourite() throws Exception {
		AppCompatActivity main = (AppCompatActivity) Launch.launcher().get();
		choose(main, "M", "finch", "Marlow Finch", "Sunday Letters");
		// With the large qualifier the main screen's own WebView gets the song, and no activity
		// intent is recorded.
		WebView web = main.findViewById(R.id.webView_SongText);
		Launch.waitUntil("song text", () -> loaded(web).contains("Каждое воскресенье я пишу тебе"));
		assertTrue(loaded(web).contains("Every Sunday I write to you") && loaded(web).contains("mode 2"));
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		ViewGroup ribbon = main.findViewById(R.id.Layout_OtherSongsRibbon);
		assertTrue(main.findViewById(R.id.LayoutOtherSong).isShown());
		assertEquals(5, ribbon.getChildCount());
		// a song read before comes from the cache, already parsed
		((View) find(ribbon, "Borrowed Coat").getParent()).performClick();
		Launch.waitUntil("other song", () -> loaded(web).contains("На мне твоё пальто, взятое взаймы"));
		((View) find(ribbon, "Sunday Letters").getParent()).performClick();
		Launch.waitUntil("song again", () -> loaded(web).contains("Каждое воскресенье я пишу тебе"));
		// The action bar's star adds the song now shown, so the favourite row carries its artist,
		// title and URL.
		main.getSupportActionBar().getCustomView().findViewById(R.id.ivFavouriteIcon).performClick();
		SongInfo fav = DBHelper.getInstance().getFavourites("", 1).get(0);
		assertEquals("Marlow Finch|Sunday Letters|" + Const.HOST + "/songs/m/marlow_finch/sunday_letters.html",
				fav.artist + "|" + fav.title + "|" + fav.url);
	}

	// ---------------------------------------------------------------- helpers

	/** Chooses a letter, an artist (after typing filter, if any, into the dialog's filter) and a song. */
	static void choose(AppCompatActivity main, String letter, String filter, String artist, String title) {
		pickLetter(main, letter);
		ListView artists = list(main, artist);
		if (filter != null) {
			// The count before filtering lets the wait detect that the adapter shrank.
			int all = artists.getAdapter().getCount();
			((EditText) dialog(main, "lists").findViewById(R.id.edtFilterText)).setText(filter);
			Launch.waitUntil("filtered artists", () -> artists.getAdapter().getCount() < all);
			// Two rows remain: the header and the single matching artist.
			assertEquals(2, artists.getAdapter().getCount()); // the header and one artist
		}
		click(artists, artist);
		assertEquals(artist, ((TextView) main.findViewById(R.id.btArtistSelect)).getText().toString());
		// The songs list opens in the same "lists" dialog once the artist is clicked.
		click(list(main, title), title);
	}

	static void pickLetter(AppCompatActivity main, String letter) {
		// The dialog may not be added yet, and the letter may not be shown, so both are polled for
		// before the click.
		main.findViewById(R.id.btSelectLetter).performClick();
		Launch.waitUntil("letters", () -> main.getSupportFragmentManager().findFragmentByTag("letter") != null
				&& find(dialog(main, "letter"), letter) != null);
		find(dialog(main, "letter"), letter).performClick();
		// Runs the work queued by the letter click, which starts loading that letter's artists.
		Launch.idle();
	}

	/** The list of the shown artists or songs dialog, once it holds an item named text. */
	static ListView list(AppCompatActivity main, String text) {
		// Waits for the fragment, its Dialog and a matching row; a match at index 0 is not
		// accepted.
		Launch.waitUntil("list with " + text, () -> main.getSupportFragmentManager().findFragmentByTag("lists") != null
				&& ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("lists")).getDialog() != null
				&& position((ListView) dialog(main, "lists").findViewById(R.id.lvFilterableList), text) > 0);
		return dialog(main, "lists").findViewById(R.id.lvFilterableList);
	}

	/**
	 * Only SongData rows are compared, after Parser.revertThePrefix; the result is -1 when no row
	 * matches.
	 */
	static int position(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof SongData && text.equals(Parser.revertThePrefix(((SongData) item).title)))
				return i;
		}
		return -1;
	}

	static void click(ListView list, String text) {
		int i = position(list, text);
		// The position is passed as both position and id.
		list.performItemClick(null, i, i);
		Launch.idle();
	}

	/**
	 * Callers make sure the fragment and its dialog exist first, since f or getDialog() being null
	 * would end in a NullPointerException.
	 */
	static View dialog(AppCompatActivity main, String tag) {
		DialogFragment f = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
		return f.getDialog().getWindow().getDecorView();
	}

	static ActivitySong openStartedSong() {
		// Takes the intent off the application's queue, so each started song can be taken only
		// once.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ActivitySong.class.getName(), intent.getComponent().getClassName());
		ActivitySong song = Robolectric.buildActivity(ActivitySong.class, intent).setup().get();
		Launch.idle();
		return song;
	}

	static String loaded(WebView web) {
		// Returns "" when nothing was loaded yet, so waitUntil conditions can call contains or
		// equals without a null check.
		ShadowWebView.LoadDataWithBaseURL data = shadowOf(web).getLastLoadDataWithBaseURL();
		return data == null ? "" : data.data;
	}

	/** The first shown text view below root whose text is text. */
	static TextView find(View root, String text) {
		// Hidden subtrees are skipped entirely, and the search goes depth first in child order, so
		// the first match is the earliest shown one.
		if (root.getVisibility() != View.VISIBLE)
			return null;
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(text))
			return (TextView) root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView found = find(((ViewGroup) root).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}
}
