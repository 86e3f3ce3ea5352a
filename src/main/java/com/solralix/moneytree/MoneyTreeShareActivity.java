/*
 * Reads title, content, targetUrl, bask_title and imageUrl from the intent and shows a preview.
 * The share button sends a plain-text ACTION_SEND through a chooser, and the screen finishes on
 * either button.
 */
package com.solralix.moneytree;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.solralix.moneytree.analytics.AnalyticBaseActivity;
import com.squareup.picasso.Picasso;

/**
 * The app's share screen: shows what is shared and hands its text and link to Android's share.
 */
public class MoneyTreeShareActivity extends AnalyticBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.share_activity);
		Intent i = getIntent();
		final String title = i.getStringExtra("title");
		final String content = i.getStringExtra("content");
		final String targetUrl = i.getStringExtra("targetUrl");
		String baskTitle = i.getStringExtra("bask_title");
		String imageUrl = i.getStringExtra("imageUrl");
		((TextView) findViewById(R.id.share_title)).setText(TextUtils.isEmpty(baskTitle) ? title : baskTitle);
		((TextView) findViewById(R.id.share_content)).setText(content == null ? title : content);
		// The image is loaded only for a non-empty url; otherwise the view keeps whatever the
		// layout gives it.
		if (!TextUtils.isEmpty(imageUrl)) {
			Picasso.with(MoneyTreeApplication.app).load(imageUrl).into((ImageView) findViewById(R.id.share_image));
		}
		findViewById(R.id.share_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent send = new Intent(Intent.ACTION_SEND);
				send.setType("text/plain");
				send.putExtra(Intent.EXTRA_SUBJECT, title);
				// The text is the content (or title) followed by a space and the link, e.g.
				// content "A" and url "u" give "A u".
				send.putExtra(Intent.EXTRA_TEXT, (content == null ? title : content) + " " + targetUrl);
				startActivity(Intent.createChooser(send, title));
				// The screen finishes as soon as the chooser is started, without waiting for the
				// share to complete.
				finish();
			}
		});
		findViewById(R.id.share_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
