/*
 * Builds one tab per category, with an extra leading entry put before the passed categories, and
 * hosts one fragment of the class named in the intent. That fragment is rebuilt on every tab
 * switch. A tab click makes a fresh Bundle holding only that category's id. The first display
 * instead uses the intent's own bundle and its "index" extra. The fragment class needs a public
 * constructor taking a Bundle, since showTab creates it by reflection. A successful commodity
 * detail result is passed on to this activity's caller, and the activity then finishes.
 */
package com.solralix.moneytree;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solralix.moneytree.analytics.AnalyticBaseFragmentActivity;
import com.solralix.moneytree.entity.ClassifyInfo;
import com.solralix.moneytree.fragment.ClassifyFragment;
import com.solralix.moneytree.fragment.CommodityFragment;
import com.solralix.moneytree.fragment.OnFragmentInteractionListener;

import java.util.ArrayList;

/**
 * The goods of one category, with a tab per category ("全部" first) to switch. Takes StubActivity's
 * extras "bundle" and "fragment", plus "classifies" and the selected tab "index".
 */
public class ClassifyActivity extends AnalyticBaseFragmentActivity implements OnFragmentInteractionListener {

	private LinearLayout mTabs;
	/**
	 * The fragment type every tab shows. It is read once in onCreate and reused by each showTab
	 * call, so tabs differ only in the Bundle they pass.
	 */
	private Class<?> fragmentClass;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_classify);
		mTabs = (LinearLayout) findViewById(R.id.classify_tabs);
		fragmentClass = (Class<?>) getIntent().getSerializableExtra(StubActivity.FRAGMENT_CLASS);
		// A new list is built so the leading entry can be inserted without touching the list held
		// in the intent's bundle. The cast is unchecked, so a wrong element type only fails when
		// an element is read as ClassifyInfo.
		ArrayList<ClassifyInfo> infos = new ArrayList<ClassifyInfo>(
				(ArrayList<ClassifyInfo>) getIntent().getBundleExtra("classifies").getSerializable("classifies"));
		ClassifyInfo all = new ClassifyInfo();
		all.setName("全部");
		// Position 0 makes child i of mTabs match infos.get(i), so the "index" extra counts this
		// entry: index 1 selects the first passed category.
		infos.add(0, all);
		for (final ClassifyInfo info : infos) {
			TextView tab = (TextView) getLayoutInflater().inflate(R.layout.classify_tab, mTabs, false);
			tab.setText(info.getName());
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putInt(ClassifyFragment.ARG_CLASSIFY_ID, info.getId());
					// The position is looked up from the clicked view itself, so it always matches
					// the tab's place among mTabs' children.
					showTab(mTabs.indexOfChild(v), bundle);
				}
			});
			mTabs.addView(tab);
		}
		// The first fragment gets the intent's bundle rather than a category-id bundle. An index
		// outside the tabs leaves every tab unselected but still shows the fragment.
		showTab(getIntent().getIntExtra("index", 0), getIntent().getBundleExtra(StubActivity.BUNDLE));
	}

	private void showTab(int index, Bundle bundle) {
		for (int i = 0; i < mTabs.getChildCount(); i++) {
			// Only the tab at index ends up selected; all others are cleared, so an earlier
			// selection does not linger.
			mTabs.getChildAt(i).setSelected(i == index);
		}
		try {
			// If the constructor is missing or throws, the exception is printed below and the
			// fragment already in the container stays.
			Fragment fragment = (Fragment) fragmentClass.getConstructor(Bundle.class).newInstance(bundle);
			// commitAllowingStateLoss lets the replace go through even after the activity's state
			// has been saved.
			getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, "mainfragment")
					.commitAllowingStateLoss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** ClassifyFragment reports its scrolling ("scrollTitle", "handleIdle"); the tabs stay, as in StubActivity. */
	@Override
	public void onFragmentInteraction(String method, Bundle extras) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result from the commodity detail request is forwarded; any other result
		// leaves this screen open.
		if (requestCode == CommodityFragment.REQUEST_COMMODITYDETIAL_CODE && resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();
		}
	}
}
