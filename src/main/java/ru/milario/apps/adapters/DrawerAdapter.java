/*
 * Fills the navigation drawer list from DrawerItem entries. The item at the static
 * NavigationDrawerFragment.mCurrentSelectedPosition is drawn with white text on the selected
 * colour, and the rest in gray. setSelectedItemByType moves that shared position to the first item
 * of a given FragmentType and redraws the list.
 */
package ru.milario.apps.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import ru.milario.apps.R;
import ru.milario.apps.entity.DrawerItem;
import ru.milario.apps.fragments.NavigationDrawerFragment;

public class DrawerAdapter extends ArrayAdapter<DrawerItem> {


    List<DrawerItem> items;
    LayoutInflater inflater;
    private int selected_color;

    public DrawerAdapter(Context context, int resourceId, List<DrawerItem> items) {
        super(context, resourceId, items);
        this.items = items;
        selected_color = context.getResources().getColor(R.color.color_drawer_selected_item);
        // The context is cast to Activity, so the adapter must be built with an Activity context
        // or the cast throws.
        inflater = ((Activity) context).getLayoutInflater();

    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new view is inflated on every call and convertView is ignored. This means no recycled
        // row can carry the selected background over from another position.
        View view = inflater.inflate(R.layout.drawer_custom_item, parent, false);
        final TextView tvItemName = (TextView) view.findViewById(R.id.drawer_itemName);
        tvItemName.setText(getItem(position).title);
        if (position == NavigationDrawerFragment.mCurrentSelectedPosition) {
            tvItemName.setTextColor(Color.WHITE);
            view.setBackgroundColor(selected_color);
        } else {
            tvItemName.setTextColor(Color.GRAY);
        }

        return view;
    }

    public void setSelectedItemByType(NavigationDrawerFragment.FragmentType type) {
        // Only the first item with a matching type is selected. If none matches, neither the
        // position nor the list changes.
        for (int i = 0; i < items.size(); i++) {
            DrawerItem drawerItem = items.get(i);
            if (drawerItem.mType == type) {
                NavigationDrawerFragment.mCurrentSelectedPosition = i;
                notifyDataSetChanged();
                break;
            }
        }

    }
}
