/*
 * Fills an update dialog from the VersionInfo passed as the "version" extra. The confirm button
 * hands the version's url to an ACTION_VIEW intent and closes. For status 3, neither a cancel
 * button nor a touch outside can dismiss it. The extra is used without a null check, so it must be
 * present.
 */
package com.solralix.moneytree;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

/**
 * The update dialog (dialog-themed activity) for the
 * VersionInfo of the extra "version". "立即更新" hands the version's url to the browser, which
 * downloads it; status 3 is a required update and offers no "以后再说".
 */
public class IGDialogDownloadNoBackground extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.update_dialog);

		// Declared final so the click listener below can read it.
		final VersionInfo version = (VersionInfo) getIntent().getSerializableExtra("version");
		((TextView) findViewById(R.id.download_title)).setText(getString(R.string.update_title, version.getVersionName()));
		((TextView) findViewById(R.id.download_content)).setText(version.getDescription());
		findViewById(R.id.download_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The url goes to whatever app handles ACTION_VIEW for it; the dialog finishes
				// right after starting it.
				intent.setData(Uri.parse(version.getUrl()));
				startActivity(intent);
				finish();
			}
		});
		// A required update hides the cancel button and ignores touches outside the dialog. Any
		// other status gets a cancel button that just closes.
		if (version.getStatus() == 3) {
			findViewById(R.id.download_cancel).setVisibility(View.GONE);
			setFinishOnTouchOutside(false);
		} else {
			findViewById(R.id.download_cancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}
}
