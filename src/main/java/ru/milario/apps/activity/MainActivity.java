/*
 * Hosts the main screen, where a navigation drawer and a bottom navigation bar both route to
 * selectFragment. selectFragment swaps one content fragment into the container, stores the new
 * title in mTitle and keeps the bottom bar's selection in step. onCreate runs its per-launch work
 * (upgrade steps, cache folder marking, migration, rate or other-apps prompts, the Flavor start
 * hook) only when there is no saved state, so recreating the activity does not repeat it. The
 * bottom bar's tag is shared state: a programmatic selection sets it so the bar's listener ignores
 * the callback that follows. Back presses read the newest back-stack entry's name to step back
 * toward the menu or songs screen before exiting.
 */
package ru.milario.apps.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import ru.milario.apps.App;
import ru.milario.apps.BuildConfig;
import ru.milario.apps.Const;
import ru.milario.apps.R;
import ru.milario.apps.entity.DrawerItem;
import ru.milario.apps.fragments.FragmentAbout;
import ru.milario.apps.fragments.FragmentAppMenu;
import ru.milario.apps.fragments.FragmentFavourite;
import ru.milario.apps.fragments.FragmentRecentSongs;
import ru.milario.apps.fragments.FragmentSelectSong;
import ru.milario.apps.fragments.FragmentSettings;
import ru.milario.apps.fragments.FragmentTopVotes;
import ru.milario.apps.fragments.NavigationDrawerFragment;
import ru.milario.apps.utils.AdHelper;
import ru.milario.apps.utils.Analytics;
import ru.milario.apps.utils.FileUtils;
import ru.milario.apps.utils.Flavor;
import ru.milario.apps.utils.MigrateUtils;
import ru.milario.apps.utils.NetUtils;
import ru.milario.apps.utils.NightUtils;
import ru.milario.apps.utils.OtherApps;
import ru.milario.apps.utils.Sets;
import ru.milario.apps.utils.Utils;

/**
 * Receives drawer selections through NavigationDrawerCallbacks and sends them to the same
 * selectFragment that the bottom bar uses.
 */
public class MainActivity extends AppCompatActivity
		implements NavigationDrawerFragment.NavigationDrawerCallbacks {

	/**
	 * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
	 */
	private NavigationDrawerFragment mNavigationDrawerFragment;

	/**
	 * Used to store the last screen title. For use in {@link #restoreActionBar()}.
	 */
	private CharSequence mTitle;

	/**
	 * Assigned once in onCreate. Its tag doubles as a one-shot flag; see
	 * bottomNavigationSetSelectedItem.
	 */
	private BottomNavigationView bottomNav;

	/**
	 * Any exception from creating the WebView or reading its settings is caught and only logged,
	 * so startup continues without a custom user agent.
	 */
	private void fixNighModeBugInWebView() {
		// This method will evaluate the WebView user-agent,
		// store it in-memory and subsequently use it
		// to work around the WebView night mode bug.
		try {
			WebView wv = new WebView(this);
			WebSettings webSettings = wv.getSettings();
			String userAgent = webSettings.getUserAgentString();
			// An empty user agent leaves NetUtils unchanged, but it is still logged.
			if(!userAgent.isEmpty())
				NetUtils.setCustomUserAgent(userAgent);
			Log.d(Const.LOG_TAG, userAgent);
			wv.destroy();
		} catch (Exception e) {
			Log.d(Const.LOG_TAG, "dummy webview for nightmode bug fix");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		fixNighModeBugInWebView();
		// Set before super.onCreate so the activity is created with the chosen night mode already
		// in effect.
		AppCompatDelegate.setDefaultNightMode(NightUtils.getCurrentNightMode());
		super.onCreate(savedInstanceState);

        // Upgrade steps run only on a fresh start, not when the activity is recreated from saved
        // state.
        if(savedInstanceState == null)
		    onUpgradeApp();

		setContentView(R.layout.activity_main);
		AdHelper.setup(this);
        ActivitySong.turnOnThreeDotMenuHack(this);

		bottomNav = findViewById(R.id.bottomNav);
		setBottomNavigationView();

		// Looked up after setContentView, which inflates the layout that holds both this fragment
		// and the drawer_layout passed to setUp.
		mNavigationDrawerFragment = (NavigationDrawerFragment)
				getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		mTitle = getTitle();

		// Set up the drawer.
		mNavigationDrawerFragment.setUp(
				R.id.navigation_drawer,
				(DrawerLayout) findViewById(R.id.drawer_layout));

        // Both artist image cache folders are marked and migration runs once per fresh start.
        if(savedInstanceState == null) {
            FileUtils.setNoMediaToFolder(Const.CACHE_IMG_FULL_ARTIST, this);
            FileUtils.setNoMediaToFolder(Const.CACHE_IMG_SMALL_ARTIST, this);

            new MigrateUtils().doMigrate(this);
        }


		// A first run records the install and reports the install source. The rate-app check is
		// only considered on later fresh starts.
		if(App.isFirstRun) {
			Sets.setSetting("app_installed", true, this);

			// for statistics report
			Analytics.sendAction("Install", getString(R.string.install_source));
		}
        else if(savedInstanceState == null)
        {
			// Only ad builds whose user has not yet voted reach this check. If
			// checkDateBetweenLastChecking accepts the stored time with 13, the stored time is
			// reset to now and the rate dialog is shown; otherwise the other-apps list is loaded.
			// With no stored time, 0 is passed.
			if (Flavor.isAds() && !Sets.getBoolean("already_vote", false, this)) {
				long lastCheck = Sets.getLong("last_vote_check", 0L, this);
				if(Utils.checkDateBetweenLastChecking(lastCheck, 13)) {
					Sets.setSetting("last_vote_check", System.currentTimeMillis(), this);
					Flavor.showRateAppDialog(this);
				} else {
                    new OtherApps(this).load();
                }
			}
        }

        // The Flavor start hook runs last, after the drawer, migration and prompts are set up, and
        // only on a fresh start.
        if(savedInstanceState == null) {
			Flavor.onStart(this);
        }
	}

	private void setBottomNavigationView() {
		// Every branch returns true, so the tapped item becomes checked. A skip_select tag means
		// the selection came from bottomNavigationSetSelectedItem. In that case the tag is cleared
		// and no fragment is switched, which stops selectFragment from re-entering itself through
		// this listener.
		bottomNav.setOnNavigationItemSelectedListener(item -> {
			if(bottomNav.getTag() != null && bottomNav.getTag().equals("skip_select"))
			{
				bottomNav.setTag(null);
				return true;
			}

			switch (item.getItemId()) {
				// The menu tab overwrites the title that selectFragment set with the app name and
				// redraws the action bar at once. The other tabs instead sync the drawer's
				// highlighted item.
				case R.id.navigation_settingsmenu:
					selectFragment(NavigationDrawerFragment.FragmentType.MENU);
					mTitle = getString(R.string.app_name);
					restoreActionBar();
					break;
				case R.id.navigation_songs:
					selectFragment(NavigationDrawerFragment.FragmentType.SONGS);
					mNavigationDrawerFragment.setSelected(NavigationDrawerFragment.FragmentType.SONGS);
					break;
				case R.id.navigation_fav:
					selectFragment(NavigationDrawerFragment.FragmentType.FAVOURITE);
					mNavigationDrawerFragment.setSelected(NavigationDrawerFragment.FragmentType.FAVOURITE);
					break;
				case R.id.navigation_recent_songs:
					selectFragment(NavigationDrawerFragment.FragmentType.RECENTS);
					mNavigationDrawerFragment.setSelected(NavigationDrawerFragment.FragmentType.RECENTS);
					break;
				case R.id.navigation_top_and_vote:
					selectFragment(NavigationDrawerFragment.FragmentType.TOP10);
					mNavigationDrawerFragment.setSelected(NavigationDrawerFragment.FragmentType.TOP10);
					break;
			}
			return true;
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Permission results are forwarded to Flavor after the default handling.
		Flavor.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

    /**
     * Runs stepwise upgrade actions based on the stored version code, which defaults to 0 when
     * absent. The new code is saved before any step runs, so the steps run once per upgrade. On a
     * first run the code is stored and all steps are skipped. Example: upgrading from 2130 skips
     * the cleanup (2130 is not below 2128) but shows the changelog (2130 is below 2140).
     */
    private void onUpgradeApp()
    {
        int old_version = Sets.getInteger("app_version", 0, this);
        // The installed version code. If it equals the stored value, every step is skipped.
        int cur_version = BuildConfig.VERSION_CODE;

        if(old_version == cur_version)
            return;

        Sets.setSetting("app_version", cur_version, this);

		if(App.isFirstRun)
			return;

        if(old_version < 2128)
        {
            // clean up the obsolete setting
            if(Sets.has("ads.skip", this))
                Sets.removeSetting("ads.skip", this);
        }

        if(old_version < 2140)
        {
            // show change log dialog
            showWhatsNewDialog();
        }
    }

    /**
     * Shows a dialog that cannot be cancelled, holding the text of the assets file. When the read
     * returns null, nothing is shown. The OK button has no listener, so it only closes the dialog.
     */
    private void showWhatsNewDialog() {
        String changelog_text = Utils.getTextFromAssets(this, "whats_new.txt");
        if(changelog_text == null)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Список изменений");
        builder.setMessage(changelog_text)
                .setCancelable(false)
                .setPositiveButton("Ок" , null);
        builder.show();
    }

	@Override
	public void onNavigationDrawerItemSelected(DrawerItem item) {
		// update the main content by replacing fragments
		selectFragment(item.mType);
	}

	/**
	 * The tag is set before selecting so the bar's listener ignores this programmatic change. Does
	 * nothing while bottomNav is unassigned.
	 */
	private void bottomNavigationSetSelectedItem(int item_id) {
		if(bottomNav == null)
			return;

		bottomNav.setTag("skip_select");
		bottomNav.setSelectedItemId(item_id);
	}

    /**
     * Each case creates a fresh fragment, sets mTitle and syncs the bottom bar. mTitle is only
     * stored here; restoreActionBar is what draws it. The menu, settings and about screens get
     * tags that name their back-stack entries so onBackPressed can recognise them. Songs, recents,
     * favourites and top use a null tag.
     */
    private void selectFragment(NavigationDrawerFragment.FragmentType type) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = null;
        String tag = null;

		ActionBar actionBar = getSupportActionBar();
		// Removes any custom action bar view before the new screen is shown.
		actionBar.setCustomView(null);

        switch (type) {
            case MENU:
                fragment = new FragmentAppMenu();
                tag = "tag_menufrag";
                mTitle = getString(R.string.title_section_appmenu);
                break;
            case SONGS:
                fragment = new FragmentSelectSong();
                bottomNavigationSetSelectedItem(R.id.navigation_songs);
                mTitle = getString(R.string.title_section_songs);
                break;
            case SETTINGS:
                fragment = new FragmentSettings();
                tag = FragmentSettings.getFragmentTag();
                mTitle = getString(R.string.title_section_settings);

                // Settings has no bottom tab, so every tab is shown unchecked.
                setBottomNavNoneSelected();
                break;
			case RECENTS:
				fragment = new FragmentRecentSongs();
				bottomNavigationSetSelectedItem(R.id.navigation_recent_songs);
				mTitle = getString(R.string.title_section_recents);
				break;
            case FAVOURITE:
                fragment = new FragmentFavourite();
                mTitle = getString(R.string.title_section_favourite);
				bottomNavigationSetSelectedItem(R.id.navigation_fav);
                break;
            case TOP10:
                fragment = new FragmentTopVotes();
                bottomNavigationSetSelectedItem(R.id.navigation_top_and_vote);
                mTitle = getString(R.string.title_section_top10votes);
                break;
            case ABOUT:
                fragment = new FragmentAbout();
                tag = FragmentAbout.getFragmentTag();
                mTitle = getString(R.string.title_section_about);
                break;
            // EXIT has no fragment. Returning here skips the transaction below and leaves mTitle
            // unchanged.
            case EXIT:
                AdHelper.onAppExit(this);
                return; // very important
        }

        if (fragment != null) {
            FragmentTransaction trasation = fragmentManager.beginTransaction();
            // Replaces whatever the container holds and pushes a back-stack entry named by tag,
            // whose name onBackPressed later reads.
            trasation.replace(R.id.container, fragment, tag);
            trasation.addToBackStack(tag);
            trasation.commit();
        }
    }

	/**
	 * A checkable group with exclusive set keeps one item checked. The group is therefore made
	 * non-exclusive while every item is unchecked, then made exclusive again.
	 */
	public void setBottomNavNoneSelected() {
		Menu menu = bottomNav.getMenu();

		menu.setGroupCheckable(0, true, false);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			item.setChecked(false);
		}
		menu.setGroupCheckable(0, true, true);
	}

	/**
	 * Draws mTitle in standard navigation mode. It runs when the options menu is created and when
	 * the menu tab is chosen.
	 */
	public void restoreActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		setActionbarTitle(mTitle);
		actionBar.setDisplayShowHomeEnabled(true);
	}

	public void setActionbarTitle(CharSequence title) {
		ActionBar actionBar = getSupportActionBar();

		// Colours the whole title, from 0 to its length, with the action bar title colour
		// resource. An empty title gives a zero-length span.
		Spannable spannablwTitle = new SpannableString(title);
		int color = getResources().getColor(R.color.color_title_actionbar);
		spannablwTitle.setSpan(new ForegroundColorSpan(color), 0, spannablwTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		actionBar.setTitle(spannablwTitle);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.global, menu);
			Flavor.modifyMenu(menu);

		restoreActionBar();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Item 5002 forces the other-apps list to show, Home is left to the superclass, and every
		// other id goes to Flavor. In every case super's result is returned.
		switch (item.getItemId()) {
			case 5002:
                new OtherApps(this).showForce();
				break;
			case android.R.id.home:
				break;
			default:
				Flavor.checkMenuAction(item.getItemId(), this);
                break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open drawer and does nothing else.
		if (mNavigationDrawerFragment != null && mNavigationDrawerFragment.isDrawerOpen()) {
			mNavigationDrawerFragment.hide();
			return;
		}

		String back_stack_tag = null;
		FragmentManager fragment_manager = getSupportFragmentManager();
		// Only the newest entry's name matters. Settings or about lead to the menu screen, and the
		// menu leads to songs. Anything else, including an empty stack or an untagged screen,
		// exits through AdHelper. super.onBackPressed is not called, so each of these steps pushes
		// a new entry rather than popping one.
		if(fragment_manager.getBackStackEntryCount() > 0) {
			int backStackId = fragment_manager.getBackStackEntryCount() - 1;
			FragmentManager.BackStackEntry entry = fragment_manager.getBackStackEntryAt(backStackId);
			back_stack_tag = entry.getName();

			if (back_stack_tag != null
					&& (back_stack_tag.equals(FragmentSettings.getFragmentTag())
					|| back_stack_tag.equals(FragmentAbout.getFragmentTag()))) {
				// The tab is checked directly on its menu item, not through setSelectedItemId, and
				// the menu fragment is then selected explicitly.
				bottomNav.getMenu().findItem(R.id.navigation_settingsmenu).setChecked(true);
				selectFragment(NavigationDrawerFragment.FragmentType.MENU);
				return;
			} else if(back_stack_tag != null && back_stack_tag.equals("tag_menufrag")) {
				selectFragment(NavigationDrawerFragment.FragmentType.SONGS);
				return;
			}
		}
			AdHelper.onAppExit(this);
	}

    /**
     * True for the large and extra-large screen size classes, read from the masked screenLayout
     * bits. Small and normal screens give false.
     */
    public static boolean isTablet(Context context) {
        boolean is_tablet = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_XLARGE;

        boolean is_large = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_LARGE;

        Log.d(Const.LOG_TAG, "isTablet " + (is_tablet || is_large));
        return (is_tablet || is_large);
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware Menu key opens a closed drawer and consumes the event; otherwise default
		// handling runs.
		if (keyCode == KeyEvent.KEYCODE_MENU && !mNavigationDrawerFragment.isDrawerOpen()) {
			mNavigationDrawerFragment.show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Shares one fixed message with a fixed subject through Utils.shareText. The single-element
	 * array holds that message.
	 */
	public static void shareApp(Context context) {
		final String[] textItems = new String[]{
				"Amalgama-Lab Android Client - Приложение для просмотра переводов песен!\n" +
						"Скачать: vk.cc/52xWnf\n\n" +

						"#amalgama #переводы #песни #android"
		};

		String mailSubject = "Поделиться";
		String text = textItems[0];
		Utils.shareText(mailSubject, text, context);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// AdHelper is notified on every resume, after the superclass has resumed.
		AdHelper.onResume(this);
	}
}
