/*
 * Lets the user drill down through a region tree read from DBAddressManager, starting with the
 * entries under parent id 0. Tapping an entry that has children records it in levelArray at the
 * next depth and replaces the list with those children. Tapping a leaf returns the chosen path as
 * the "region" result and closes. Back moves up one depth, and getSelectValue keeps the header
 * text in step with the current path.
 */
package com.solralix.moneytree;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.solralix.moneytree.adapter.AreaAdapter;
import com.solralix.moneytree.analytics.AnalyticBaseFragmentActivity;
import com.solralix.moneytree.db.DBAddressManager;
import com.solralix.moneytree.entity.AddressInfo;

import java.util.ArrayList;

public class RegionAcitivity extends AnalyticBaseFragmentActivity {
	private AQuery aQuery;
	private TextView mSelectArea;
	private ListView mAreaList;
	private ArrayList<AddressInfo> areas = new ArrayList<AddressInfo>();
	private AreaAdapter adapter;
	/**
	 * Key i, from 1 to level, holds the entry chosen at depth i; level 0 means the top list is
	 * showing.
	 */
	private SparseArray<AddressInfo> levelArray = new SparseArray<AddressInfo>();
	private int level;
	private DBAddressManager mAddressManager;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fragment_region);
		aQuery = new AQuery(this);
		aQuery.id(R.id.title).text(MoneyTreeApplication.app.getResources().getString(R.string.change_area));
		mSelectArea = aQuery.id(R.id.region_view).getTextView();
		mAreaList = aQuery.id(R.id.region_list).getListView();
		mAreaList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AddressInfo info = areas.get(position);
				ArrayList<AddressInfo> infos = DBAddressManager.getInstance().getListById((info.getId()));
				if (infos.size() == 0) {
					Intent data = new Intent();
					// The result is the comma-joined path plus the leaf name; choosing A, then B,
					// then leaf C gives "A,B,C".
					data.putExtra("region", getSelectValue()+info.getName());
					setResult(RESULT_OK, data);
					finish();
				} else {
					level++;
					levelArray.put(level, info);
					areas.clear();
					areas.addAll(infos);
					adapter.notifyDataSetChanged();
					// Called only to refresh the header with the new path; its return value is
					// unused here.
					getSelectValue();
				}
			}
		});
		// Key 1 starts as null and is overwritten by the first tap into a child list.
		levelArray.put(1, null);
		areas.addAll(DBAddressManager.getInstance().getListById(0));
		adapter = new AreaAdapter(areas);
		mAreaList.setAdapter(adapter);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (level == 0) {
				return super.onKeyDown(keyCode, event);
			}
			// After the decrement, the entry stored at the new depth is the parent whose children
			// are shown. From depth 2 this reloads the children of the depth-1 entry. When no
			// entry is stored at that depth, depth 0 included, the key goes to the default
			// handling.
			level--;
			AddressInfo info = levelArray.get(level);
			if (info == null) {
				return super.onKeyDown(keyCode, event);
			}
			ArrayList<AddressInfo> infos = DBAddressManager.getInstance().getListById((info.getId()));
			areas.clear();
			areas.addAll(infos);
			adapter.notifyDataSetChanged();
			getSelectValue();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private String getSelectValue() {
		String value = "";
		if (level == 0) {
			mSelectArea.setText("请选择地区");
			return value;
		}
		for (int i = 1; i <= level; i++) {
			// Each part is followed by a comma, so depth 2 with A and B gives "A,B,", which the
			// leaf name completes.
			value += levelArray.get(i).getName() + ",";
		}
		mSelectArea.setText(value);
		return value;
	}

}
