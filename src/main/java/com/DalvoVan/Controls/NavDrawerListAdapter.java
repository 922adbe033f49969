/*
 * Feeds NavDrawerItem rows to a list view, inflating nav_drawer_item and filling its icon and
 * title from the item at each position.
 */
package com.DalvoVan.Controls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.DalvoVan.R;

import java.util.ArrayList;

/**
 * Rows of the navigation drawer, each an icon and a title.
 */
public class NavDrawerListAdapter extends BaseAdapter {

    private Context context;
    /**
     * The list is held, not copied, so the caller's changes show after a notifyDataSetChanged.
     */
    private ArrayList<NavDrawerItem> navDrawerItems;

    public NavDrawerListAdapter(Context context, ArrayList<NavDrawerItem> navDrawerItems) {
        this.context = context;
        this.navDrawerItems = navDrawerItems;
    }

    @Override
    public int getCount() {
        return navDrawerItems.size();
    }

    @Override
    public Object getItem(int position) {
        return navDrawerItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids follow rows only while the list keeps its order.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            // A row is inflated only when there is no recycled view; attachToRoot is false because
            // the list adds the row itself.
            view = LayoutInflater.from(context).inflate(R.layout.nav_drawer_item, parent, false);
        }

        // Both fields are set on every call, so a recycled row never keeps the previous item's
        // icon or title.
        NavDrawerItem item = navDrawerItems.get(position);
        ((ImageView) view.findViewById(R.id.nav_drawer_icon)).setImageResource(item.getIcon());
        ((TextView) view.findViewById(R.id.nav_drawer_title)).setText(item.getTitle());

        return view;
    }
}
