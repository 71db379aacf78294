/*
 * Shows the user's favourite songs from DBHelper, either grouped by artist in an
 * ExpandableListView or as a flat ListView, with a search field in a custom action bar and menu
 * options to sort or clear the list. The sort mode db_sort_method is read from and saved to Sets
 * under "db_sort_type", and it decides which list view is visible and which database query
 * refreshList runs. The current search text in filter is passed to the same query. Typing,
 * choosing a sort, clearing, or returning with request code 999 all end in refreshList, which
 * builds a fresh adapter each time.
 */
package ru.milario.apps.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import ru.milario.apps.Const;
import ru.milario.apps.R;
import ru.milario.apps.adapters.FavouriteAdapter;
import ru.milario.apps.adapters.FavouriteAdapterGroups;
import ru.milario.apps.db.DBHelper;
import ru.milario.apps.entity.FavArtist;
import ru.milario.apps.entity.SongInfo;
import ru.milario.apps.utils.AdHelper;
import ru.milario.apps.utils.Analytics;
import ru.milario.apps.utils.CustomToast;
import ru.milario.apps.utils.NetUtils;
import ru.milario.apps.utils.Sets;
import ru.milario.apps.utils.Utils;

@SuppressLint("InflateParams")
public class FragmentFavourite extends Fragment {

	ListView lvFavourite;
	ExpandableListView listViewGroups;
	TextView tvFavouriteHint;
	Context mContext;
	String filter = "";
	int db_sort_method;
	/**
	 * Stays false until the search text first becomes non-empty; afterTextChanged uses it to skip
	 * the initial empty text.
	 */
	boolean isSearhChange = false;
	ArrayList<SongInfo> favList;
	/**
	 * These two collections are handed to every adapter that refreshList creates, so loaded photos
	 * and the set of in-flight loads outlive each rebuild of the list.
	 */
	HashSet<String> photosListLoading = new HashSet<>(10);
	HashMap<String,Bitmap> photosList = new HashMap<>(10);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_favourite, container,
				false);

		mContext = getActivity();
		// Needs mContext, which is set just above, because setCustomActionBar inflates its view
		// with it.
		setCustomActionBar();
		setHasOptionsMenu(true);
		getActivity().setTitle(R.string.title_section_favourite);

		lvFavourite = (ListView) view.findViewById(R.id.lvFavourite);
		tvFavouriteHint = (TextView) view.findViewById(R.id.tvFavouriteHint);
		tvFavouriteHint.setVisibility(View.INVISIBLE);

		//Групповой листвиев
		listViewGroups = (ExpandableListView) view.findViewById(R.id.lvFavouriteExpandable);
		favList = new ArrayList<>();

		db_sort_method = Sets.getInteger("db_sort_type", Const.DB_SORT_METHOD_BY_GROUPS, mContext);

		// Only one of the two list views is visible at a time, and the grouped mode hides the flat
		// list.
		if(db_sort_method == Const.DB_SORT_METHOD_BY_GROUPS) {
			lvFavourite.setVisibility(View.INVISIBLE);
			listViewGroups.setVisibility(View.VISIBLE);
		} else {
			listViewGroups.setVisibility(View.INVISIBLE);
		}

		refreshList();

		return view;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		AdHelper.showBanner(view.findViewById(R.id.adLayout));
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_favourite, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

			case R.id.action_clear_fav:
				clearFavourite();
				break;

			case R.id.action_sort:
				showSortSelect();
				break;

			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 999)
			refreshList();
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void refreshList(){
		// Refresh Network Type
		NetUtils.updateNetworkType(mContext);

		int list_size = 0;
		if(db_sort_method == Const.DB_SORT_METHOD_BY_GROUPS){
			// Режим двойной вложенности
			ArrayList<FavArtist> list_parent = DBHelper.getInstance().getFavByArtists(filter);
			// A null result is treated as a database error: a toast is shown, and the previous
			// adapter and hint stay as they were.
			if(list_parent == null){
				new CustomToast(getActivity()).show("Ошибка!", false);
				return;
			}

			// Кладем данные в адаптер
			FavouriteAdapterGroups adapter = new FavouriteAdapterGroups(getActivity());
			adapter.photosList = photosList;
			adapter.photosListLoading = photosListLoading;
			adapter.mList = list_parent;

			listViewGroups.setAdapter(adapter);
			adapter.notifyDataSetChanged();

			list_size = list_parent.size();

			// Развернуть
			int position = 0;
			// Groups are expanded automatically only when they are small: an artist with 3
			// favourites opens, while one with 4 stays collapsed. position tracks the group index
			// because expandGroup takes an index.
			for(FavArtist fa : list_parent) {
				if(fa.favList.size() < 4) {
					listViewGroups.expandGroup(position);
				}
				position++;
			}

		}else{
			favList = DBHelper.getInstance().getFavourites(filter, db_sort_method);
			if(favList == null){
				new CustomToast(getActivity()).show("Ошибка!", false);
				return;
			}

			FavouriteAdapter adapter = new FavouriteAdapter(mContext, favList);
			adapter.photosList = photosList;
			adapter.photosListLoading = photosListLoading;
			lvFavourite.setAdapter(adapter);
			list_size = favList.size();
		}

		// An empty result shows a hint, and its text tells an active search (filter non-empty)
		// apart from a favourites list that is truly empty.
		if(list_size == 0){
			if(filter.length()>0){
				tvFavouriteHint.setText(R.string.hint_bookmarks_search_empty);
			}else{
				tvFavouriteHint.setText(R.string.hint_bookmarks_empty);
			}
			tvFavouriteHint.setVisibility(View.VISIBLE);
		}else{
			tvFavouriteHint.setVisibility(View.INVISIBLE);
		}
	}

	private void setCustomActionBar(){
		ActionBar.LayoutParams p = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.MATCH_PARENT,
				Gravity.CENTER_VERTICAL | Gravity.RIGHT);

		View customActionBarView = LayoutInflater.from(mContext).inflate(
				R.layout.actionbar_favourite, null);

		ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();

		// The custom view is placed right-aligned with wrap width, and setDisplayShowCustomEnabled
		// is required for it to appear at all.
		ab.setCustomView(customActionBarView, p);
		ab.setDisplayShowCustomEnabled(true);

		//customize action bar contents
		setCustomActionBar(customActionBarView);
	}

	private void setCustomActionBar(View customActionBarView) {
		final EditText etSearchText = (EditText) customActionBarView.findViewById(R.id.etSearchText);
		etSearchText.setVisibility(View.GONE);

		isSearhChange = false;

		final ImageView imgSearch = (ImageView) customActionBarView.findViewById(R.id.ivSearchFav);
		imgSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The search icon cycles through three states. A hidden field is shown with focus
				// and the keyboard; a shown field with text has its text cleared; a shown, empty
				// field is hidden again and the search icon is restored.
				if (etSearchText.getVisibility() == View.VISIBLE){

					if (etSearchText.getText().length() > 0){
						etSearchText.getText().clear();
					}else{
						etSearchText.setVisibility(View.GONE);
						imgSearch.setImageResource(R.drawable.ic_action_search);
					}
				}else{
					etSearchText.setVisibility(View.VISIBLE);
					imgSearch.setImageResource(R.drawable.ic_action_cancel);

					etSearchText.requestFocus();
					Utils.showSoftKeyboard(etSearchText);
				}
			}
		});

		//"Фильтрация по мере ввода поиска."
		etSearchText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				String searchString = s.toString();
				// An empty string before any real input is ignored, so no extra refresh happens.
				// Once something has been typed, clearing back to empty refreshes with no filter.
				// For example, typing "a" and then deleting it refreshes twice: once with "a" and
				// once with "".
				if (!isSearhChange && searchString.equals("")) {
					return;
				} else {
					isSearhChange = true;
				}

				filter = searchString;
				refreshList();
			}
		});

	}

	private void showSortSelect(){
		// Методы сортировки
		final CharSequence[] items = { "По исполнителю", "По порядку добавления ", "По алфавиту ",
				"По порядку, обратно", "По алфавиту, обратно" };

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("Выберите метод сортировки");
		builder.setSingleChoiceItems(items, db_sort_method,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						// The chosen item index becomes the sort mode directly, so the item order
						// must match the DB sort constants. The same index preselects the current
						// item when the dialog opens.
						db_sort_method = item;

						if(db_sort_method == Const.DB_SORT_METHOD_BY_GROUPS) {
							lvFavourite.setVisibility(View.INVISIBLE);
							listViewGroups.setVisibility(View.VISIBLE);
						} else {
							lvFavourite.setVisibility(View.VISIBLE);
							listViewGroups.setVisibility(View.INVISIBLE);
						}

						refreshList();
						// Сохраняем
						Sets.setSetting("db_sort_type", db_sort_method, mContext);
					}
				});

		// This button only closes the dialog, because the choice was already applied and saved on
		// tap.
		builder.setNegativeButton("Сохранить", null);
		builder.create().show();
	}

	private void clearFavourite(){

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		builder.setTitle("Очистить избранное");
		builder.setMessage("Подтвердите удаление всего списка избранных песен");

		builder.setNegativeButton("Отмена", null);

		builder.setPositiveButton("Удалить", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A return of -1 from clearFavourites counts as failure and leaves msg empty. The
				// analytics label is "true" or "false" depending on whether msg has text.
				boolean result = DBHelper.getInstance().clearFavourites() != -1;
				String msg = result ? "Список очищен" : "";

				Analytics.sendTrack("Action","ClearFav",(msg.length() > 0) + "");

				// Toast
				(new CustomToast(mContext)).show(msg, false);

				refreshList();
			}
		});

		builder.show();
	}

}
