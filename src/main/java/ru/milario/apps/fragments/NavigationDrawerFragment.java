package ru.milario.apps.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import ru.milario.apps.R;
import ru.milario.apps.adapters.DrawerAdapter;
import ru.milario.apps.entity.DrawerItem;

/**
 * The app's navigation drawer: a list of screens. A tap selects the row, closes the drawer and
 * hands the item to the activity, which shows that screen.
 */
public class NavigationDrawerFragment extends Fragment {

	public enum FragmentType {MENU, SONGS, SETTINGS, RECENTS, FAVOURITE, TOP10, ABOUT, EXIT}

	/**
	 * Implemented by the host activity.
	 */
	public interface NavigationDrawerCallbacks {
		void onNavigationDrawerItemSelected(DrawerItem item);
	}

	private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

	/**
	 * Highlighted row, shared with DrawerAdapter. Songs (0) on a fresh start.
	 */
	public static int mCurrentSelectedPosition = 0;

	private NavigationDrawerCallbacks mCallbacks;
	private DrawerLayout mDrawerLayout;
	private View mFragmentContainerView;
	private ListView mDrawerListView;
	private DrawerAdapter mAdapter;
	private final ArrayList<DrawerItem> mItems = new ArrayList<DrawerItem>();
	private boolean mFromSavedInstanceState;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mCallbacks = (NavigationDrawerCallbacks) context;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mCallbacks = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The position is static, so a fresh start resets it instead of keeping the one left by an
		// earlier activity in the same process.
		if (savedInstanceState != null) {
			mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION, 0);
			mFromSavedInstanceState = true;
		} else {
			mCurrentSelectedPosition = 0;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mDrawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

		// MENU has no entry: it is reached from the bottom navigation only.
		mItems.clear();
		mItems.add(new DrawerItem(R.string.title_section_songs, 0, FragmentType.SONGS, getActivity()));
		mItems.add(new DrawerItem(R.string.title_section_favourite, 0, FragmentType.FAVOURITE, getActivity()));
		mItems.add(new DrawerItem(R.string.title_section_recents, 0, FragmentType.RECENTS, getActivity()));
		mItems.add(new DrawerItem(R.string.title_section_top10votes, 0, FragmentType.TOP10, getActivity()));
		mItems.add(new DrawerItem(R.string.title_section_settings, 0, FragmentType.SETTINGS, getActivity()));
		mItems.add(new DrawerItem(R.string.title_section_about, 0, FragmentType.ABOUT, getActivity()));
		mItems.add(new DrawerItem(R.string.title_section_exit, 0, FragmentType.EXIT, getActivity()));

		mAdapter = new DrawerAdapter(getActivity(), R.layout.drawer_custom_item, mItems);
		mDrawerListView.setAdapter(mAdapter);
		mDrawerListView.setOnItemClickListener((parent, view, position, id) -> selectItem(position));
		return mDrawerListView;
	}

	/**
	 * Called by the activity once its own views exist. On a fresh start the drawer then reports
	 * its current position (Songs) so the activity shows the first screen; after a restore the
	 * fragment manager brings the shown screen back by itself.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		if (mFragmentContainerView == null)
			mFragmentContainerView = getView();
		mDrawerLayout = drawerLayout;

		if (!mFromSavedInstanceState)
			selectItem(mCurrentSelectedPosition);
	}

	private void selectItem(int position) {
		if (position < 0 || position >= mItems.size())
			return;

		mCurrentSelectedPosition = position;
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
		hide();
		if (mCallbacks != null)
			mCallbacks.onNavigationDrawerItemSelected(mItems.get(position));
	}

	/**
	 * Highlights the entry of the given type; MENU has none, so the highlight stays.
	 */
	public void setSelected(FragmentType type) {
		if (mAdapter != null)
			mAdapter.setSelectedItemByType(type);
	}

	public boolean isDrawerOpen() {
		return mDrawerLayout != null && mFragmentContainerView != null
				&& mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	public void show() {
		if (mDrawerLayout != null && mFragmentContainerView != null)
			mDrawerLayout.openDrawer(mFragmentContainerView);
	}

	public void hide() {
		if (mDrawerLayout != null && mFragmentContainerView != null)
			mDrawerLayout.closeDrawer(mFragmentContainerView);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
	}
}
