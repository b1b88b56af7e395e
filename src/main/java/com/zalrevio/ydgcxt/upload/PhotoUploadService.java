package com.zalrevio.ydgcxt.upload;

import android.app.IntentService;
import android.content.Intent;

import com.loopj.android.http.RequestParams;
import com.zalrevio.db.PhotoUploadEntity;

/**
 * Uploads each saved photo that has no stored URL yet (with its picId, bizId, tenantId, isOriginal
 * and remark) and records the URL in ossUrl; a failed one stays for the next run. Then starts
 * BusinessUploadService for the records that waited on their photos.
 */
public class PhotoUploadService extends IntentService {

	public PhotoUploadService() {
		super("PhotoUploadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		for (PhotoUploadEntity photo : PhotoUploadEntity.find(PhotoUploadEntity.class, "OSS_URL=?", "")) {
			RequestParams params = new RequestParams();
			params.put("picId", photo.picId);
			params.put("bizId", photo.bizId);
			params.put("tenantId", photo.tenantId);
			params.put("isOriginal", photo.isOriginal);
			params.put("remark", photo.remark);
			String ossUrl = UploadClient.upload(this, "photo", photo.localResourceId, params, null);
			if (ossUrl != null) {
				photo.ossUrl = ossUrl;
				photo.save();
			}
		}
		startService(new Intent(this, BusinessUploadService.class));
	}
}
