/*
 * Shows recently opened songs in a RecyclerView, with day headings and song rows held together in
 * one list. An entry whose _id is -1 is drawn as a heading showing its title. Every other entry is
 * drawn as an "artist - title" row. getItemViewType picks type 1 or 2 from that marker,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder casts the holder by the
 * same type. Tapping a song row opens that song through FragmentSelectSong.openSongActivity.
 */
package ru.milario.apps.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ru.milario.apps.R;
import ru.milario.apps.entity.SongInfo;
import ru.milario.apps.fragments.FragmentSelectSong;

public class AdapterRecentSongs extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	// список с последними песнями { {_id : -1}, song1, song2, {_id : -1}, song3 .. }
	public ArrayList<SongInfo> list = new ArrayList<>(50);

	@Override
	public @NonNull RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		// Any type other than 2 gets the header layout, so this branch has to stay in step with
		// the values getItemViewType returns.
		if (viewType == 2) {
			View root = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.item_recent_song, parent, false);

			return new ViewHolderItem(root);
		} else { // heading
			View root = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.item_recent_song_header, parent, false);

			return new ViewHolderHeader(root);
		}
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		SongInfo data = list.get(position);

		// The type is worked out again from the list, so the cast matches the holder only while
		// the entry at this position keeps the _id marker it had when the holder was made.
		if (getItemViewType(position) == 2) {
			((ViewHolderItem) holder).tvTitle.setText(data.artist + " - " + data.title);
		} else { // heading
			((ViewHolderHeader) holder).tvDayTitle.setText(data.title);
		}
	}

	@Override
	public int getItemCount() {
		return list.size();
	}

	@Override
	public int getItemViewType(int position) {
		// Example: an entry with _id -1 gives 1 (heading), and an entry with _id 17 gives 2 (song
		// row).
		return list.get(position)._id == -1 ? 1 : 2;
	}

	public class ViewHolderHeader extends RecyclerView.ViewHolder {
		private final TextView tvDayTitle;

		public ViewHolderHeader(View root) {
			super(root);

			tvDayTitle = root.findViewById(R.id.tvDayTitle);
		}
	}

	public class ViewHolderItem extends RecyclerView.ViewHolder implements View.OnClickListener {
		private final TextView tvTitle;

		public ViewHolderItem(View root) {
			super(root);

			tvTitle = root.findViewById(R.id.tvTitle);
			root.findViewById(R.id.parent).setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// The position is read at tap time rather than stored at bind time, so it follows the
			// row if items are inserted or moved.
			SongInfo data = list.get(getAdapterPosition());
			FragmentSelectSong.openSongActivity(data.artist, data.title, data.url, v.getContext(), 0);
		}
	}
}
