/*
 * Uploads one UploadFile's local file as the multipart part "file" to its upload URL. It is
 * written as a Callable so it can run on an executor, and call returns the same UploadFile with
 * its status updated. Success needs HTTP 200, a JSON status of 200 and an "attachment" object;
 * then the attachment's "key" becomes the mid, the status becomes UPLOAD_ONE_SUCC and the callback
 * is notified.
 */
package com.solralix.moneytree;

import android.text.TextUtils;

import com.solralix.moneytree.entity.UploadFile;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class UploadCallable implements Callable<UploadFile> {
	private UploadFile mUpload;
	/**
	 * Status set when the path does not exist; the callback is not called in that case.
	 */
	private static final int FILENOT_FOUND = 100;
	private UploadCallback callback;
	public static final int UPLOAD_ONE_ERR = -1;
	public static final int UPLOAD_ONE_SUCC = 1;

	public UploadCallable(UploadFile upload, UploadCallback callback) {
		super();
		mUpload = upload;
		this.callback = callback;
	}

	@Override
	public UploadFile call() throws Exception {
		// A null upload or path skips all work, and the input is returned as given.
		if (mUpload != null && mUpload.getPath() != null) {
			String url = mUpload.getUploadUrl();
			File file = new File(mUpload.getPath());
			if (file.exists()) {
				HttpClient httpclient = new DefaultHttpClient();
				httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
				HttpPost httppost = new HttpPost(url);
				MultipartEntity entity = new MultipartEntity();
				FileBody fileBody = new FileBody(file);
				entity.addPart("file", fileBody);
				httppost.setEntity(entity);
				try {
					HttpResponse response = httpclient.execute(httppost);
					HttpEntity resEntity = response.getEntity();
					if (resEntity != null) {
						try {
							if (response.getStatusLine().getStatusCode() == 200) {
								String result = EntityUtils.toString(resEntity);
								// An empty body, a JSON status other than 200, or a missing
								// attachment leaves the status unchanged and does not call the
								// callback.
								if (!TextUtils.isEmpty(result)) {
									JSONObject object = new JSONObject(result);
									if (object.optInt("status") == 200) {
										object = object.optJSONObject("attachment");
										if (object != null) {
											int mid = object.optInt("key");
											mUpload.setStatus(UPLOAD_ONE_SUCC);
											mUpload.setMid(mid);
											if(null != callback){
												callback.callback(mUpload);
											}
										}
									}
								}

							} else {
								mUpload.setStatus(UPLOAD_ONE_ERR);
								if(null != callback){
									callback.callback(mUpload);
								}
							}
						} catch (Exception e) {
							mUpload.setStatus(UPLOAD_ONE_ERR);
							if(null != callback){
								callback.callback(mUpload);
							}
						}
					}
				} catch (IOException e) {
					// A failure while executing the request is only printed; the status stays as
					// it was and no callback is made.
					e.printStackTrace();
				}
			} else {
				mUpload.setStatus(FILENOT_FOUND);
			}
		}
		return mUpload;
	}

	/**
	 * Invoked on the thread that runs call, not necessarily the main thread.
	 */
	public interface UploadCallback {
		public void callback(UploadFile upload);
	}

}
