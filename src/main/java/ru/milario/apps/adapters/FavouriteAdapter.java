/*
 * Lists favourite songs in a ListView, one row per SongInfo with title, artist and a small artist
 * photo. Tapping a row opens the song. Tapping its delete button clears the favourite through
 * ActivitySong.setSongFavourite; on a result of 1 the entry stays in the list but is flagged
 * deleted, so getView strikes it through and hides the button. Photos come from photosList, a
 * bitmap cache keyed by the song's url. A miss shows a placeholder and starts a background load,
 * and photosListLoading keeps the same url from being loaded twice at once. Both collections are
 * public and never created here, so the caller must assign them before rows are drawn with images
 * enabled.
 */
package ru.milario.apps.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import ru.milario.apps.R;
import ru.milario.apps.activity.ActivitySong;
import ru.milario.apps.entity.SongInfo;
import ru.milario.apps.fragments.FragmentSelectSong;
import ru.milario.apps.utils.CustomToast;
import ru.milario.apps.utils.Flavor;
import ru.milario.apps.utils.Utils;

public class FavouriteAdapter extends BaseAdapter {

	public HashMap<String, Bitmap> photosList;
	public HashSet<String> photosListLoading;
	final CustomToast toast;
	LayoutInflater inflater;
	private ArrayList<SongInfo> mList;
	/**
	 * Run once a photo arrives, so the list redraws and visible rows pick up the cached bitmap.
	 */
	Runnable updateAdapter = new Runnable() {
		@Override
		public void run() {
			notifyDataSetChanged();
		}
	};
	private Context mContext;
	OnClickListener itemClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The row's tag is its Holder, and getView rewrites pos on every bind, so a recycled
			// row reports the position it currently shows.
			Holder tag = (Holder) v.getTag();
			int pos = tag.pos;
			SongInfo item = getItem(pos);
			FragmentSelectSong.openSongActivity(item.artist, item.title, item.url, mContext, 999);
		}
	};
	OnClickListener deleteClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The delete button's tag is the row position as an Integer, set in getView.
			int pos = (Integer) v.getTag();
			SongInfo item = getItem(pos);
			// Only a return value of 1 counts as success; any other value leaves the item as it
			// was and shows an error toast.
			if (ActivitySong.setSongFavourite(null, null, item.url, false, mContext) == 1) {
				// песня остаётся в списке, но помечается как удалённая
				item.deleted = true;
				toast.show("Удалено", false);
				notifyDataSetChanged();
			} else {
				toast.show("Ошиба при удалении", false);
			}
		}
	};

	public FavouriteAdapter(Context context, ArrayList<SongInfo> lst) {
		mContext = context;
		mList = lst;
		toast = new CustomToast(context);
		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public SongInfo getItem(int pos) {
		return mList.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// A new row is inflated only when none is recycled; the listeners, tag and night tint are
		// attached once here and kept on reuse.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.favourite_listview_item, parent, false);
			holder = new Holder();
			holder.tvArtist = (TextView) convertView.findViewById(R.id.tvArtist);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tvSongTitle);
			holder.imgDel = (ImageButton) convertView.findViewById(R.id.imageButton_DelFromFav);
			holder.photo = (ImageView) convertView.findViewById(R.id.ivPhoto);
			holder.imgDel.setOnClickListener(deleteClick);
			convertView.setOnClickListener(itemClick);
			convertView.setTag(holder);
			boolean isNightStyle = mContext.getResources().getBoolean(R.bool.style_night);
			if (isNightStyle) {
				Utils.setImageViewTint(holder.imgDel, R.drawable.ic_action_discard, R.color.color_title_song_select_fragment);
			}
		} else {
			holder = (Holder) convertView.getTag();
		}
		holder.pos = position;
		SongInfo item = getItem(position);
		holder.tvTitle.setText(item.title);
		holder.tvArtist.setText(item.artist);
		holder.imgDel.setTag(position);
		setArtistPhoto(holder.photo, item.url);

		// Both branches set the paint flags, button visibility and background, because a recycled
		// row may still show the deleted look of another song.
		if (item.deleted) {
			holder.tvTitle.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.DEV_KERN_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
			holder.tvArtist.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.DEV_KERN_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
			holder.imgDel.setVisibility(View.INVISIBLE);
			convertView.setBackgroundResource(R.color.color_item_fav_child_deleted);
		} else {
			holder.tvTitle.setPaintFlags(Paint.DEV_KERN_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
			holder.tvArtist.setPaintFlags(Paint.DEV_KERN_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
			if (holder.imgDel.getVisibility() == View.INVISIBLE) holder.imgDel.setVisibility(View.VISIBLE);
			convertView.setBackgroundResource(R.color.color_item_fav_child);
		}

		return convertView;
	}

	private void setArtistPhoto(ImageView imgView, String artistUrl) {
		if (!Flavor.canShowImage()) {
			imgView.setImageResource(R.drawable.img_photo_none);
			return;
		}

		if (photosList.containsKey(artistUrl))
			imgView.setImageBitmap(photosList.get(artistUrl));
		else {
			imgView.setImageResource(R.drawable.img_photo_none);
			getImage(artistUrl);
		}
	}

	void getImage(final String artistUrl) {
		// The url is recorded before the thread starts, so a second getView for the same row while
		// loading does not start another download.
		if (photosListLoading.contains(artistUrl)) return;
		photosListLoading.add(artistUrl);
		final Runnable r = new Runnable() {
			@Override
			public void run() {
				// This runs on a new thread, so the load stays off the UI thread.
				final Bitmap bmp = Utils.loadArtistPhotoSmall(artistUrl, mContext);

				if (bmp != null) {
					// The collections are changed on the UI thread, which reads them.
					((Activity) mContext).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							photosList.put(artistUrl, bmp);
							photosListLoading.remove(artistUrl);
							updateAdapter.run();
						}
					});
				}

			}
		};
		new Thread(r).start();
	}

	/**
	 * Caches a row's child views plus the position it was last bound to, read back by itemClick.
	 */
	static class Holder {
		ImageButton imgDel;
		TextView tvTitle;
		TextView tvArtist;
		ImageView photo;
		int pos;
	}

}
