/*
 * About screen: it shows the installed version name and wires the help, contact, update-check and
 * QR-code views. Help opens StubActivity, passing WebFragment's class and a "bundle" extra that
 * holds the page URL and title. Update check reads MoneyTreeApplication.version and opens the
 * download dialog only for status 2 or 3. The QR image is drawn into a square sized from the
 * screen width.
 */
package com.solralix.moneytree.fragment;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.solralix.moneytree.IGDialogDownloadNoBackground;
import com.solralix.moneytree.MoneyTreeApplication;
import com.solralix.moneytree.R;
import com.solralix.moneytree.StubActivity;
import com.solralix.util.DialogMag;
import com.solralix.util.QRCodeUtil;

public class AppAboutFragment extends Fragment {

	public static AppAboutFragment newInstance() {
		AppAboutFragment fragment = new AppAboutFragment();

		return fragment;
	}

	public AppAboutFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater
				.inflate(R.layout.fragment_app_about, container, false);
		// Keeps the container's child views from taking focus; container must be non-null here.
		container.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		AQuery aquery = new AQuery(view);
		aquery.id(R.id.title).text(R.string.about);
		aquery.id(R.id.version).text(getVersionName());
		aquery.id(R.id.help).clicked(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// StubActivity receives the fragment class under "fragment" and its arguments
				// under "bundle".
				Intent intent = new Intent(getActivity(), StubActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString(WebFragment.GOTOURL,
						"http://www.help.example/user/faq.html");
				bundle.putString(WebFragment.TITLE, "常见问题");
				intent.putExtra("bundle", bundle);
				intent.putExtra("fragment", WebFragment.class);
				startActivity(intent);
			}
		});
		// 加入我们
		aquery.id(R.id.join_us).clicked(new OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogMag
						.buildOKButtonDialog(
								getActivity(),
								"",
								"客服邮箱：kefu@support.example\n\n商务邮箱：bd@support.example");
			}
		});

		aquery.id(R.id.check_update).clicked(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (MoneyTreeApplication.version != null) {
					// Status 2 or 3 launches the download dialog with the version object; any
					// other status shows the "already latest" toast. A null version does nothing.
					if (MoneyTreeApplication.version.getStatus() == 2 || MoneyTreeApplication.version.getStatus() == 3) {
						Intent i = new Intent(getActivity(), IGDialogDownloadNoBackground.class);
						i.putExtra("version", MoneyTreeApplication.version);
						// FLAG_ACTIVITY_NEW_TASK lets the dialog activity start as its own task.
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
						startActivity(i);
					}else {
						Toast.makeText( MoneyTreeApplication.app, "已是最新版本", Toast.LENGTH_SHORT).show();;
					}
				}
			}
		});
		
		// 二维码
		ImageView imageView = aquery.id(R.id.r_code_view).getImageView();
		// The side is 3/5 of the screen width, with integer division first: 1080 gives 216×3 =
		// 648, and 1001 gives 200×3 = 600.
		imageView.getLayoutParams().width = MoneyTreeApplication.screenwidth / 5 * 3;
		imageView.getLayoutParams().height = MoneyTreeApplication.screenwidth / 5 * 3;
		QRCodeUtil.createQRImage(
				"http://www.shop.example/",
				MoneyTreeApplication.screenwidth / 5 * 3,
				MoneyTreeApplication.screenwidth / 5 * 3, null,imageView);
		return view;
	}

	/**
	 * Returns the installed versionName, or null if the package lookup throws
	 * NameNotFoundException.
	 */
	public static String getVersionName() {
		// 获取packagemanager的实例
		PackageManager packageManager = MoneyTreeApplication.app.getPackageManager();
		PackageInfo packInfo = null;
		String version = null;
		try {
			packInfo = packageManager.getPackageInfo(MoneyTreeApplication.app.getPackageName(),0);
			version = packInfo.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

}
