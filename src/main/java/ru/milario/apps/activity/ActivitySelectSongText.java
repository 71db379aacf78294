/*
 * Shows a song's translated or original lyrics as selectable read-only text and lets the user copy
 * the version on screen. The lyrics HTML comes from the intent, or from saved state after the
 * activity is recreated, and Parser splits it into the two plain texts. Two toggle buttons switch
 * between them through isTranslatedTextActive, which the copy menu item also reads.
 */
package ru.milario.apps.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import ru.milario.apps.R;
import ru.milario.apps.utils.AdHelper;
import ru.milario.apps.utils.Parser;
import ru.milario.apps.utils.Utils;

public class ActivitySelectSongText extends AppCompatActivity {
	EditText mEditText;
	String transalteText;
	String originalText;
	boolean isTranslatedTextActive=true;
	/**
	 * Kept as raw HTML rather than the parsed texts, so saving and restoring state needs only this
	 * one string beside the isTranslatedTextActive flag.
	 */
	private String html_text = "";

	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState) {
		outState.putString("html", html_text);
		outState.putBoolean("translated", isTranslatedTextActive);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state is checked first; the intent is read only on a fresh start.
		if(savedInstanceState!=null){
			html_text=savedInstanceState.getString("html","");
			isTranslatedTextActive=savedInstanceState.getBoolean("translated", true);
		}else{
			if(getIntent()!=null && getIntent().hasExtra("html")){
				html_text = getIntent().getExtras().getString("html");
			}
		}
		if(TextUtils.isEmpty(html_text)){
			finish();
		}

		transalteText = Parser.getSongPlainTranslateText(html_text);
		originalText = Parser.getSongPlainOriginalText(html_text);

		setContentView(R.layout.activity_song_text_select);
		findViewById(R.id.dummyFocus).requestFocus();
		mEditText = (EditText) findViewById(R.id.editText);
		// Removing the key listener blocks typing, while setTextIsSelectable below still allows
		// selecting and copying. The EditText therefore acts as read-only selectable text.
		mEditText.setKeyListener(null);

		ScrollView scrollView = (ScrollView)findViewById(R.id.scrollView1);
		ActionBar actionBar = getSupportActionBar(); // Подключение панели Экшн Бара
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle("Выбор текста");
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		mEditText.setText(transalteText);
		mEditText.setTextIsSelectable(true);

		final ToggleButton toggleTranslate = (ToggleButton)findViewById(R.id.toggleButtonTranslate);
		final ToggleButton togglrOriginal = (ToggleButton)findViewById(R.id.toggleButtonOriginal);

		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Both buttons share this listener, and whichever was tapped sets the flag. The
				// lines after the switch then force the two buttons into opposite checked and
				// selected states, so tapping the active button again just re-checks it.
				switch (view.getId()){
					case R.id.toggleButtonOriginal:
						isTranslatedTextActive = false;
						mEditText.setText(originalText);
						break;
					case R.id.toggleButtonTranslate:
						isTranslatedTextActive = true;
						mEditText.setText(transalteText);
						break;
				}

				toggleTranslate.setChecked(isTranslatedTextActive);
				togglrOriginal.setChecked(!isTranslatedTextActive);
				togglrOriginal.setSelected(!isTranslatedTextActive);
				toggleTranslate.setSelected(isTranslatedTextActive);


			}
		};
		toggleTranslate.setOnClickListener(listener);
		togglrOriginal.setOnClickListener(listener);

		toggleTranslate.setSelected(isTranslatedTextActive);
		togglrOriginal.setSelected(!isTranslatedTextActive);


		AdHelper.showBanner(findViewById(R.id.adLayout));
		scrollView.scrollTo(0,0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 4 is the value that onOptionsItemSelected matches to copy the text.
		menu.add(0, 4, 0,	"Скопировать всё");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
		}
		if(item.getItemId() == 4){
			// Copies whichever text is currently shown, chosen by isTranslatedTextActive, with an
			// attribution line appended.
			Utils.copyToClipboard((isTranslatedTextActive ? transalteText : originalText) + "\n\nПереведено через Amalgama-App link.example/app", this);
			Toast.makeText(ActivitySelectSongText.this, "Текст " + (isTranslatedTextActive ? "перевода" : "оригинала") + " скопирован в буфер обмена", Toast.LENGTH_SHORT).show();
		}
		return super.onOptionsItemSelected(item);
	}


	@Override
	protected void onResume() {
		super.onResume();
		AdHelper.onResume(this);
	}
}
