/*
 * Shows one artist image full screen in a zoomable WebView and lets the user copy it to the public
 * Pictures directory. onCreate reads the artist and the page URL from the intent. loadPhoto then
 * resolves the image link on a background thread, takes the bitmap from the cache or downloads it,
 * and on the UI thread points the WebView at the cached file. saveImage depends on the filepath
 * and photo_loaded state set there. It runs only after the write-storage permission check passes,
 * either directly or from the permission result.
 */
package ru.milario.apps.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import ru.milario.apps.Const;
import ru.milario.apps.R;
import ru.milario.apps.entity.SongData;
import ru.milario.apps.utils.CustomToast;
import ru.milario.apps.utils.FileUtils;
import ru.milario.apps.utils.NetUtils;
import ru.milario.apps.utils.Parser;

public class ActivityPhotoFullSize extends AppCompatActivity {

	String artist;
	String url;
	Context mContext;

	WebView webViewImage; // создаём элемент WebView для показа потоковой графики, а в нем уже растянем по ширине экрана
	String filepath = "";
	/**
	 * Set only on the UI thread, once the cached file is shown. saveImage refuses to copy until it
	 * is true.
	 */
	boolean photo_loaded = false;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("artist", artist);
		outState.putString("url", url);
		super.onSaveInstanceState(outState);
	}

	private void setFullScreen() {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}




	CustomToast toast;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFullScreen();

		setContentView(R.layout.activity_photo_fullsize);
		mContext = this;
		toast = new CustomToast(mContext);

		webViewImage = findViewById(R.id.webView_FullImage);
		TextView textView = findViewById(R.id.textView_SingerNameFullicon);


		// On a fresh start the intent extras stand in for saved state. If neither holds an artist
		// key, the activity shows an error and closes.
		if (savedInstanceState == null)
			savedInstanceState = getIntent().getExtras();
		if (savedInstanceState != null && savedInstanceState.containsKey("artist")) {
			artist = getIntent().getExtras().getString("artist");
			url = getIntent().getExtras().getString("url");
			textView.setText("Исполнитель: " + Parser.revertThePrefix(artist)); // выводим имя исполнителя
			prepareWebView();
			loadPhoto(url);
			restoreActionBar();
		} else {
			CustomToast toast = new CustomToast(this);
			toast.show("Ошибка при открытии изображения"
					, false);
			finish();
		}
	}




	private void prepareWebView(){
		webViewImage.setBackgroundColor(Color.BLACK);
		WebSettings wsettings = webViewImage.getSettings();
		wsettings.setSupportZoom(true); // включаем поддержку Zoom
		wsettings.setBuiltInZoomControls(true); // включаем встроенные контроллеры Zoom
		webViewImage.setPadding(0, 0, 0, 0); // отступы на растягиваемом рисунке

		webViewImage.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		String text = getString(R.string.fullImageLoading);
		webViewImage.loadDataWithBaseURL(null, text, "text/html", "UTF-8", null);
	}

	private void loadPhoto(final String url){
		final Runnable networkRunnable = new Runnable() {
			@Override
			public void run() {
				boolean photo_is_exists = false;

				// The returned pair carries the image link in url and the cache file name in
				// title. Both feed the cache lookup and the download below.
				SongData pair = Parser.getImageLink(url, 2);
				final String imageLink = pair.url;
				final String fileName = pair.title;

				Bitmap bitmap = FileUtils.LoadImageFromCache(fileName, Const.CACHE_IMG_FULL_ARTIST, mContext);

				if (bitmap != null) {
					photo_is_exists = true;
				} else {
					photo_is_exists = false;

					bitmap = NetUtils.getImage(imageLink, fileName, Const.CACHE_IMG_FULL_ARTIST, mContext);

					// Only success matters here. The display reads the file at the cache path, not
					// this bitmap, so the bitmap is recycled at once.
					if (bitmap != null) {
						bitmap.recycle();
						photo_is_exists = true;
					}
				}

				final boolean photo_is_exists_tmp = photo_is_exists;
				((AppCompatActivity)mContext).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// On failure, the loading text set by prepareWebView is replaced by the
						// error text, and photo_loaded stays false.
						if (!photo_is_exists_tmp) {
							String errorText = mContext.getString(R.string.fullImageLoadingError);
							webViewImage.loadDataWithBaseURL(null, errorText, "text/html", "UTF-8", null);
						} else {
							filepath = fileName.replaceAll("/", "_");
							// The path is built from the cache root, the full-size directory and
							// the file name, the same parts given to the cache lookup above.
							// saveImage later copies from this path.
							filepath = FileUtils.getCachePath(mContext) + Const.CACHE_IMG_FULL_ARTIST + fileName;
							webViewImage.loadUrl("file://" + filepath);

							photo_loaded = true;
						}
					}
				});
			}
		};
		(new Thread(networkRunnable)).start();
	}

	@SuppressLint("NewApi")
	private void saveImage(){
		boolean result = false;

		if (!photo_loaded) {
			toast.show(getString(R.string.msgSaveImgNotFound), false);
		} else {
			File srcFile = new File(filepath);
			if (!srcFile.exists()) {
				toast.show(getString(R.string.msgSaveImgErr) + filepath, true);
				return;
			}

			File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

			// Every character other than a Latin or Cyrillic letter, a digit, a hyphen or an
			// underscore becomes an underscore, so an artist such as "AC/DC" is saved as
			// "AC_DC.jpg".
			String fileName = artist.replaceAll("[^a-zA-Zа-яА-Я0-9-_]", "_");
			File resultFile = new File(path, fileName + ".jpg");

			// An existing file is never overwritten: the user is told its path and nothing is
			// copied.
			if (resultFile.exists()) {
				toast.show(getString(R.string.msgSaveImgExists) + resultFile.getAbsolutePath(), true);
				return;
			}

			FileUtils.forceCreateDir(path.getAbsolutePath());
			try (FileInputStream in = new FileInputStream(srcFile)) {
				// Копируем файл
				result = FileUtils.copyFile(in, new FileOutputStream(resultFile));
			} catch (Exception e) {
				Log.d(Const.LOG_TAG, "error copying to gallery: " + e.getMessage());
				result = false;
			}
			if (result) {
				Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				Uri contentUri = Uri.fromFile(resultFile);
				mediaScanIntent.setData(contentUri);
				sendBroadcast(mediaScanIntent);

				toast.show(getString(R.string.msgSaveImgComplete) + resultFile.getAbsolutePath(), true);
			} else {
				toast.show(getString(R.string.msgSaveImgErr) + filepath, true);
				// A failed copy may leave a partial file. Deleting it keeps the exists check above
				// from blocking a retry.
				resultFile.delete();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_photo_full, menu);
		return super.onCreateOptionsMenu(menu);
	}

	public void restoreActionBar() {
		ActionBar actionBar = getSupportActionBar(); // Подключение панели Экшн Бара
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle("Изображение");
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.action_save:
				// Without permission the save is deferred: the request is sent, and
				// onRequestPermissionsResult calls saveImage if it is granted.
				if(checkStoragePermissions()){
					saveImage();
				}break;

		}
		return super.onOptionsItemSelected(item);
	}



	@TargetApi(Build.VERSION_CODES.M)
	private boolean checkStoragePermissions() {
		// Below API 23 the permission is granted at install time, so no runtime check is needed.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
			return true;
		}else if(mContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
			return true;
		}
		requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Const.ACTION_REQUEST_PERMISSION_API23);
		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
		switch (requestCode) {
			case Const.ACTION_REQUEST_PERMISSION_API23: {
				// An empty result array means the request was interrupted, and it is treated as a
				// refusal.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					saveImage();
				} else {
					CustomToast toast = new CustomToast(ActivityPhotoFullSize.this);
					toast.show(R.string.toast_required_externalstorage_permission, false);
				}return;
			}
		}
	}
}
