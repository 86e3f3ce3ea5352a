/*
 * Shows one row per region, binding only the name; it reads the list passed to its constructor.
 */
package com.solralix.moneytree.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solralix.moneytree.R;
import com.solralix.moneytree.entity.AddressInfo;

import java.util.ArrayList;

/**
 * One row per region name for the region picker. The list is
 * kept, not copied, so the picker refills it in place and calls notifyDataSetChanged.
 */
public class AreaAdapter extends BaseAdapter {

    /**
     * The same list object the caller passed, so changes show once notifyDataSetChanged is called.
     */
    private ArrayList<AddressInfo> mAreas;

    public AreaAdapter(ArrayList<AddressInfo> areas) {
        mAreas = areas;
    }

    @Override
    public int getCount() {
        return mAreas.size();
    }

    @Override
    public Object getItem(int position) {
        return mAreas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids are not stable when the list is refilled.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused, and only a missing one is inflated; the name is reset on every
        // bind.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.area_item, parent, false);
        }
        TextView name = (TextView) convertView.findViewById(R.id.area_name);
        name.setText(mAreas.get(position).getName());
        return convertView;
    }
}
