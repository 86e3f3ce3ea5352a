/*
 * Encodes text as a square QR code bitmap of the given pixel size with zxing, then optionally
 * draws a logo over its centre. The zxing bit matrix is copied into an int pixel array, one opaque
 * black or white value per module pixel, and that array becomes an ARGB_8888 bitmap. The logo is
 * scaled into a logoSize square centred on the code, so the error-correction level set in the
 * hints is what keeps the covered middle readable.
 */
package com.solralix.util.twodimensioncode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;

/**
 * Makes QR code bitmaps with zxing, with an optional logo in the middle.
 */
public class EncodingHandler {

	public static Bitmap createCode(Context context, String content, int size, Bitmap logo, int logoSize)
			throws WriterException {
		HashMap<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
		hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
		// Level H is the highest zxing offers; it lets the code still decode when the logo hides
		// part of its centre.
		hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
		// A margin of one module keeps the white border around the code thin.
		hints.put(EncodeHintType.MARGIN, 1);
		BitMatrix matrix = new MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
		int[] pixels = new int[size * size];
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				// BitMatrix.get takes (x, y) while the array is row-major, so a pixel lands at
				// index y * size + x; for size 300, module (5, 2) goes to 605.
				pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
		if (logo != null) {
			// Centres the logo: for size 300 and logoSize 60, left is 120 and the destination
			// square is 120..180 on both axes; the null source rect draws the whole logo scaled
			// into it.
			int left = (size - logoSize) / 2;
			new Canvas(bitmap).drawBitmap(logo, null, new Rect(left, left, left + logoSize, left + logoSize), null);
		}
		return bitmap;
	}
}
