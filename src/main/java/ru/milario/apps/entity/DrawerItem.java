/*
 * Navigation drawer entry holding a title resolved once from a string resource, an icon resource
 * id and a NavigationDrawerFragment.FragmentType.
 */
package ru.milario.apps.entity;

import android.content.Context;

import ru.milario.apps.fragments.NavigationDrawerFragment;

public class DrawerItem {
    public String title;
    public int icon_id;
    public NavigationDrawerFragment.FragmentType mType;

    public DrawerItem(int resid, int res_icon, NavigationDrawerFragment.FragmentType type, Context context) {
        title = context.getString(resid);
        icon_id = res_icon;
        mType = type;
    }
}
