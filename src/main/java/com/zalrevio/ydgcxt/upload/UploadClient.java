package com.zalrevio.ydgcxt.upload;

import android.content.Context;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.zalrevio.util.FileUtil;
import com.zalrevio.util.LogUtil;
import com.zalrevio.util.SpfUtil;
import com.zalrevio.ydgcxt.R;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The upload server's requests, sent on the calling thread. Its address is the "upload_server"
 * setting, by default the string resource upload_server; "photo" and "file" take a multipart form
 * (the local file as "file" and the row's fields) and answer the stored URL as {"url": ...},
 * "business" takes a JSON record.
 */
class UploadClient {

	interface ProgressListener {
		void onProgress(long bytesWritten, long totalSize);
	}

	static String url(Context context, String path) {
		return SpfUtil.getValue("upload_server", context.getString(R.string.upload_server)) + path;
	}

	/**
	 * The stored URL, or null when the local file is missing or the upload failed.
	 */
	static String upload(Context context, String path, String localResourceId, RequestParams params,
			final ProgressListener listener) {
		final String[] ossUrl = new String[1];
		try {
			params.put("file", new File(FileUtil.localIdToPath(localResourceId)));
		} catch (FileNotFoundException e) {
			LogUtil.i(UploadClient.class, e);
			return null;
		}
		new SyncHttpClient().post(url(context, path), params, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				try {
					ossUrl[0] = new JSONObject(responseString).optString("url", null);
				} catch (JSONException e) {
					LogUtil.i(UploadClient.class, e);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				LogUtil.i(UploadClient.class, "upload onFailure statusCode:" + statusCode + " " + throwable);
			}

			@Override
			public void onProgress(long bytesWritten, long totalSize) {
				if (listener != null) {
					listener.onProgress(bytesWritten, totalSize);
				}
			}
		});
		return ossUrl[0];
	}

	/**
	 * True when the server took the record (a 2xx answer).
	 */
	static boolean post(Context context, String path, JSONObject body) {
		final boolean[] done = new boolean[1];
		new SyncHttpClient().post(context, url(context, path), new StringEntity(body.toString(), "UTF-8"),
				"application/json", new TextHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, String responseString) {
						done[0] = true;
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						LogUtil.i(UploadClient.class, "post onFailure statusCode:" + statusCode + " " + throwable);
					}
				});
		return done[0];
	}
}
