/*
 * Shows favourites in an ExpandableListView grouped by artist. Each FavArtist in mList is a group
 * row with photo, name, song count and expander arrow, and the entries of its favList are child
 * rows. One click listener serves both child rows and their delete buttons, told apart by view id.
 * A successful delete leaves the song in favList, marked deleted, so its child row is struck
 * through. Group photos use a url-keyed cache with background loading, and photosListLoading stops
 * duplicate loads. mList, photosList and photosListLoading are public and must be set by the
 * caller before the list is drawn.
 */
package ru.milario.apps.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import ru.milario.apps.R;
import ru.milario.apps.activity.ActivitySong;
import ru.milario.apps.entity.FavArtist;
import ru.milario.apps.entity.SongInfo;
import ru.milario.apps.fragments.FragmentSelectSong;
import ru.milario.apps.utils.CustomToast;
import ru.milario.apps.utils.Flavor;
import ru.milario.apps.utils.Utils;

public class FavouriteAdapterGroups extends BaseExpandableListAdapter {

	final Context c;
	public ArrayList<FavArtist> mList;
	public HashMap<String, Bitmap> photosList;
	public HashSet<String> photosListLoading;
	final CustomToast toast;
	final LayoutInflater inflater;
	/**
	 * The delete button's tag is the SongInfo itself while the row's tag is its HolderChild, so
	 * the id check decides which cast is valid.
	 */
	View.OnClickListener itemClick = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			if (view.getId() == R.id.imageButton_DelFromFav) {
				SongInfo si = (SongInfo) view.getTag();
				deleteItem(si);
			} else {
				HolderChild tag = (HolderChild) view.getTag();
				int group = tag.group;
				int child = tag.child;
				// group and child come from the holder, which getChildView rewrites on every bind,
				// so a recycled row opens the song it currently shows.
				SongInfo item = getChild(group, child);
				FragmentSelectSong.openSongActivity(item.artist, item.title, item.url, c, 999);
			}
		}
	};
	final Runnable updateAdapter = new Runnable() {
		@Override
		public void run() {
			notifyDataSetChanged();
		}
	};

	public FavouriteAdapterGroups(Context context) {
		c = context;
		inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		toast = new CustomToast(context);
	}

	@Override
	public SongInfo getChild(int groupPosition, int childPosition) {
		FavArtist item = getGroup(groupPosition);
		SongInfo child = item.favList.get(childPosition);
		return child;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean lastChild, View convertView, ViewGroup parent) {
		HolderChild holder;
		// Inflation, tag and listeners happen only for a new row; the night tint is applied once
		// here since it does not depend on the item.
		if (convertView == null) {
			holder = new HolderChild();
			convertView = inflater.inflate(R.layout.favourite_listview_child_item, parent, false);
			holder.wrapper = convertView.findViewById(R.id.childWrapper);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tvSongTitle);
			holder.imgDel = (ImageButton) convertView.findViewById(R.id.imageButton_DelFromFav);
			convertView.setTag(holder);
			holder.imgDel.setOnClickListener(itemClick);
			convertView.setOnClickListener(itemClick);

			boolean isNightStyle = c.getResources().getBoolean(R.bool.style_night);
			if (isNightStyle) {
				Utils.setImageViewTint(holder.imgDel, R.drawable.ic_action_discard, R.color.color_title_song_select_fragment);
			}
		} else {
			holder = (HolderChild) convertView.getTag();
		}
		holder.group = groupPosition;
		holder.child = childPosition;
		SongInfo item = getChild(groupPosition, childPosition);
		holder.tvTitle.setText(item.title);

		if (item.deleted) {
			// Only the strike-through bit is set or cleared, so any other paint flags on the title
			// are kept.
			holder.tvTitle.setPaintFlags(holder.tvTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			holder.imgDel.setVisibility(View.INVISIBLE);
			convertView.setBackgroundResource(R.color.color_item_fav_child_deleted);
		} else {
			holder.tvTitle.setPaintFlags(holder.tvTitle.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
			if (holder.imgDel.getVisibility() == View.INVISIBLE)
				holder.imgDel.setVisibility(View.VISIBLE);
			convertView.setBackgroundResource(R.color.color_item_fav_child);
		}

		// Example: with 3 children, the one at childPosition 2 gets lastChild true and 10 pixels
		// of bottom padding. The else branch resets to 0 because a recycled row may have been a
		// last child before.
		if (lastChild) {
			convertView.setPadding(0, 0, 0, 10);
		} else {
			convertView.setPadding(0, 0, 0, 0);
		}

		// The song is set as the button's tag on every bind, so a recycled button deletes the song
		// it now shows.
		holder.imgDel.setTag(item);
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		FavArtist item = getGroup(groupPosition);
		return item.favList.size();
	}

	@Override
	public FavArtist getGroup(int groupPosition) {
		return mList.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return mList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		HolderGroup holder;
		if (convertView == null) {
			holder = new HolderGroup();
			convertView = inflater.inflate(R.layout.favourite_listview_group_item, parent, false);
			holder.photo = (ImageView) convertView.findViewById(R.id.ivPhoto);
			holder.tvArtist = (TextView) convertView.findViewById(R.id.tvArtist);
			holder.tvCountSongs = (TextView) convertView.findViewById(R.id.tvSongsCount);
			holder.expander = (ImageView) convertView.findViewById(R.id.expander);
			holder.parentWrapper = (LinearLayout) convertView.findViewById(R.id.parentWrapper);
			convertView.setTag(holder);
		} else {
			holder = (HolderGroup) convertView.getTag();
		}
		FavArtist item = getGroup(groupPosition);
		holder.tvArtist.setText(item.title);
		// The count includes songs marked deleted, since they stay in favList.
		holder.tvCountSongs.setText("Песен: " + item.favList.size());
		// Group photos are keyed by the artist's image value, not by a song url.
		setArtistPhoto(holder.photo, item.image);

		// Example: group 0 gets a top margin of 0, and groups 1 and up get the divider dimension.
		// Both cases are set because group views are recycled.
		if (groupPosition > 0) {
			LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) holder.parentWrapper.getLayoutParams();
			param.topMargin = (int) c.getResources().getDimension(R.dimen.grouplistview_header_divider);
		} else {
			LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) holder.parentWrapper.getLayoutParams();
			param.topMargin = 0;
		}

		if (isExpanded) {
			holder.expander.setImageResource(R.drawable.expander_close_holo_light2);
		} else {
			holder.expander.setImageResource(R.drawable.expander_open_holo_light2);
		}
		return convertView;
	}

	/**
	 * Only a return value of 1 from setSongFavourite marks the song deleted and redraws; any other
	 * value shows an error toast and changes nothing.
	 */
	private void deleteItem(SongInfo si) {
		if (ActivitySong.setSongFavourite(null, null, si.url, false, c) == 1) {
			// песня остаётся в списке, но помечается как удалённая
			si.deleted = true;
			toast.show("Удалено", false);
			notifyDataSetChanged();
		} else {
			toast.show("Ошиба при удалении", false);
		}
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int i, int i1) {
		// Children are not selectable, so taps on them are handled only by the click listener set
		// on the child view.
		return false;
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
		if (photosListLoading.contains(artistUrl)) return;
		// The url is recorded before the thread starts, so repeated group binds while a load runs
		// do not start another one.
		photosListLoading.add(artistUrl);
		final Runnable r = new Runnable() {
			@Override
			public void run() {
				final Bitmap bmp = Utils.loadArtistPhotoSmall(artistUrl, c);

				if (bmp != null) {
					// The collections are changed on the UI thread, which reads them.
					((Activity) c).runOnUiThread(new Runnable() {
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
	 * group and child are rewritten on every bind and read back by itemClick to find the tapped
	 * song.
	 */
	static class HolderChild {
		ImageButton imgDel;
		TextView tvTitle;
		ImageView photo;
		int group;
		int child;
		View wrapper;
	}

	static class HolderGroup {
		TextView tvArtist;
		TextView tvCountSongs;
		ImageView photo;
		ImageView expander;
		LinearLayout parentWrapper;
	}
}
