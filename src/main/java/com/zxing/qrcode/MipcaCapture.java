/*
 * Runs a QR scan inside a fragment: the default camera is opened in onResume and released in
 * onPause, its preview is shown on the layout's SurfaceView, and every preview frame is passed to
 * zxing's QRCodeReader. Frames that hold no readable code are dropped, and the first one that
 * decodes sets scanned so all later frames are ignored. The decoded text is then handed to the
 * InterfaceScanning given to newInstance, on the UI thread.
 */
package com.zxing.qrcode;

import android.content.Context;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.solralix.moneytree.R;
import com.solralix.util.dLog;

/**
 * The QR scanner: shows the camera's preview, decodes its frames with zxing and hands the first
 * text it reads to doJumpScanning.
 */
@SuppressWarnings("deprecation")
public class MipcaCapture extends Fragment implements Camera.PreviewCallback, SurfaceHolder.Callback {

	/**
	 * Set only by newInstance; the fragment's own constructor leaves it null.
	 */
	private InterfaceScanning<?> scanning;
	private Camera camera;
	private SurfaceHolder holder;
	/**
	 * Set once a code has been read; nothing here clears it, so each instance reports at most one
	 * result.
	 */
	private boolean scanned;

	public static MipcaCapture newInstance(InterfaceScanning<?> scanning, Context context) {
		MipcaCapture capture = new MipcaCapture();
		capture.scanning = scanning;
		return capture;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_capture, container, false);
		holder = ((SurfaceView) view.findViewById(R.id.preview_view)).getHolder();
		holder.addCallback(this);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The camera is held only between onResume and onPause, so other apps can use it while
		// this fragment is in the background.
		camera = Camera.open();
		camera.setPreviewCallback(this);
		camera.startPreview();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		try {
			if (camera != null) {
				// The surface can become ready after onResume has already started the preview, so
				// the display is attached here and the preview started again.
				camera.setPreviewDisplay(surfaceHolder);
				camera.startPreview();
			}
		} catch (Exception e) {
			dLog.e("MipcaCapture", "preview failed", e);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		// Preview frames keep arriving after a successful read; the flag makes them return at
		// once.
		if (scanned || data == null) {
			return;
		}
		Camera.Size size = cam.getParameters().getPreviewSize();
		// Builds a luminance source over the whole frame, using the first width * height bytes of
		// the preview data as the brightness plane, without mirroring.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0,
				size.width, size.height, false);
		final Result result;
		try {
			result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (Exception e) {
			return;
		}
		// Set before posting so frames arriving before the UI thread runs the callback do not
		// report the same code twice.
		scanned = true;
		// The jump to the next screen is posted to the UI thread because the preview callback need
		// not run there.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				scanning.doJumpScanning(result.getText());
			}
		});
	}
}
