package nowplaying;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import ru.milario.apps.Const;
import ru.milario.apps.fragments.FragmentSelectSong;

/**
 * Listens for the metadata broadcasts that music players send ("artist" and "track" extras), keeps
 * the last artist and track and tells the song screen, which shows the now-playing bar.
 * FragmentSelectSong unregisters it with the same context in onDestroy.
 */
public class TrackInfoReceiver extends BroadcastReceiver {

	private static final String[] ACTIONS = {
			"com.android.music.metachanged",
			"com.android.music.playstatechanged",
			"com.htc.music.metachanged",
			"com.sec.android.app.music.metachanged",
			"com.miui.player.metachanged",
			"com.spotify.music.metadatachanged"
	};

	private final Context mContext;
	private final FragmentSelectSong mFragment;
	private String mArtist = "";
	private String mTrack = "";

	public TrackInfoReceiver(Context context, FragmentSelectSong fragment) {
		mContext = context;
		mFragment = fragment;
	}

	/**
	 * Returns true once registered, so the caller knows to unregister it later.
	 */
	public boolean registerMyReceiver() {
		IntentFilter filter = new IntentFilter();
		for (String action : ACTIONS)
			filter.addAction(action);
		try {
			mContext.registerReceiver(this, filter);
			return true;
		} catch (Exception e) {
			Log.d(Const.LOG_TAG, "can't register now playing receiver " + e.getMessage());
			return false;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String artist = intent.getStringExtra("artist");
		String track = intent.getStringExtra("track");
		mArtist = artist != null ? artist : "";
		mTrack = track != null ? track : "";
		Log.d(Const.LOG_TAG, "now playing: " + mArtist + " - " + mTrack);

		mFragment.receiveNowPlaying();
	}

	public String getArtist() {
		return mArtist;
	}

	public String getTrack() {
		return mTrack;
	}
}
