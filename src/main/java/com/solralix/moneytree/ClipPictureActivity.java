/*
 * Decodes a picture file with power-of-two downsampling and shows it in a square view as wide as
 * the screen. On confirm it crops the centred square, caps it at MAX_SIZE pixels and writes it as
 * a JPEG into the app cache. A missing or undecodable picture ends the screen at once with
 * RESULT_CANCELED. The decoded bitmap is kept in a field, so clip works on the same pixels that
 * are shown.
 */
package com.solralix.moneytree;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Shows the picture of the extra "pic_uri" (a file path)
 * through a square frame; "确定" saves that centred square as a jpg and returns its path in the
 * result extra "path" (RESULT_OK), "取消" returns RESULT_CANCELED.
 */
public class ClipPictureActivity extends Activity {

	/**
	 * Largest side of the saved square, in pixels. Decoding keeps the shorter side at or below
	 * twice this value.
	 */
	private static final int MAX_SIZE = 1080;

	private Bitmap bitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_clip_picture);

		bitmap = decode(getIntent().getStringExtra("pic_uri"));
		if (bitmap == null) {
			Toast.makeText(MoneyTreeApplication.app, R.string.clip_fail, Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		ImageView image = (ImageView) findViewById(R.id.clip_image);
		int width = getResources().getDisplayMetrics().widthPixels;
		// Setting the height to the screen width makes the image view square, matching the crop.
		image.getLayoutParams().height = width;
		image.setImageBitmap(bitmap);

		findViewById(R.id.clip_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		findViewById(R.id.clip_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String path = clip();
				if (path == null) {
					Toast.makeText(MoneyTreeApplication.app, R.string.clip_fail, Toast.LENGTH_SHORT).show();
					setResult(RESULT_CANCELED);
				} else {
					Intent data = new Intent();
					data.putExtra("path", path);
					setResult(RESULT_OK, data);
				}
				finish();
			}
		});
	}

	// Reads the picture at most twice MAX_SIZE on its shorter side.
	private Bitmap decode(String path) {
		if (path == null) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// This first pass only fills outWidth and outHeight, so the sample size can be chosen
		// before any pixels are allocated.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		opts.inSampleSize = 1;
		// Worked example for a 4000x3000 picture: 3000/1 is above 2160, so the sample size becomes
		// 2; 3000/2 = 1500 fits, so the picture decodes at 2000x1500.
		while (Math.min(opts.outWidth, opts.outHeight) / opts.inSampleSize > MAX_SIZE * 2) {
			opts.inSampleSize *= 2;
		}
		opts.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, opts);
	}

	// The centred square, the part the frame shows, scaled down to MAX_SIZE at most.
	private String clip() {
		// For a 2000x1500 bitmap, size is 1500 and the crop starts at x 250, y 0, so equal amounts
		// are cut from both sides.
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2,
				(bitmap.getHeight() - size) / 2, size, size);
		// A 1500 square is scaled to 1080x1080; squares of MAX_SIZE or less keep their size and
		// are never scaled up.
		if (size > MAX_SIZE) {
			square = Bitmap.createScaledBitmap(square, MAX_SIZE, MAX_SIZE, true);
		}
		// The timestamp in the name gives each clip its own file in the cache directory.
		File file = new File(getCacheDir(), "clip_" + System.currentTimeMillis() + ".jpg");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			square.compress(Bitmap.CompressFormat.JPEG, 90, out);
			// The path is returned before the finally block closes the stream; any write failure
			// yields null, which the caller reports as a failed clip.
			return file.getAbsolutePath();
		} catch (Exception e) {
			return null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
