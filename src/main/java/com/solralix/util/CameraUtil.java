/*
 * Resolves a Uri in up to three steps. A file Uri returns its path directly. A media-document Uri
 * is first rewritten to the images content Uri. Any remaining Uri is then queried for its DATA
 * column, and null is returned when nothing is found.
 */
package com.solralix.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * The file path behind a picture Uri handed back by
 * the camera or the album (file Uri, media document Uri or media content Uri).
 */
public class CameraUtil {

	public static String getPath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		if (DocumentsContract.isDocumentUri(context, uri)
				&& "com.android.providers.media.documents".equals(uri.getAuthority())) {
			// "image:123" names row 123 of the media store's images.
			String id = DocumentsContract.getDocumentId(uri).split(":")[1];
			uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.parseLong(id));
		}
		String path = null;
		Cursor cursor = null;
		// Any failure during the query or the read, such as a missing DATA column, is swallowed,
		// and the method returns null.
		try {
			cursor = context.getContentResolver().query(uri,
					new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			// A null cursor or an empty result leaves path null.
			if (cursor != null && cursor.moveToFirst()) {
				path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
		} catch (Exception e) {
		} finally {
			// Closing in finally releases the cursor even when reading throws.
			if (cursor != null) {
				cursor.close();
			}
		}
		return path;
	}
}
