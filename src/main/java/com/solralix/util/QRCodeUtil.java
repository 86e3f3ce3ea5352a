/*
 * Encodes the content as a square QR bitmap through EncodingHandler and shows it in the ImageView;
 * an encoding failure is only logged.
 */
package com.solralix.util;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.google.zxing.WriterException;
import com.solralix.util.twodimensioncode.EncodingHandler;

/**
 * Shows a QR code of the content in an ImageView.
 */
public class QRCodeUtil {

	public static void createQRImage(String content, int width, int height, Bitmap logo, ImageView iv) {
		// E.g. 400 by 300 gives a 300 px square and 60 as the last argument.
		int size = Math.min(width, height);
		try {
			iv.setImageBitmap(EncodingHandler.createCode(iv.getContext(), content, size, logo, size / 5));
		} catch (WriterException e) {
			dLog.e("QRCodeUtil", "encode failed", e);
		}
	}
}
