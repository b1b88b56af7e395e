package com.zalrevio.ydgcxt.upload;

import android.app.IntentService;
import android.content.Intent;

import com.loopj.android.http.RequestParams;
import com.zalrevio.db.FileUploadEntity;

/**
 * Uploads each saved file that has no stored URL yet (with its fileId, fileName, bizId and
 * tenantId) and records the URL in ossUrl; a failed one stays for the next run. Then starts
 * BusinessUploadService for the records that waited on their files.
 */
public class FileUploadService extends IntentService {

	public FileUploadService() {
		super("FileUploadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		for (FileUploadEntity file : FileUploadEntity.find(FileUploadEntity.class, "OSS_URL=?", "")) {
			RequestParams params = new RequestParams();
			params.put("fileId", file.fileId);
			params.put("fileName", file.fileName);
			params.put("bizId", file.bizId);
			params.put("tenantId", file.tenantId);
			String ossUrl = UploadClient.upload(this, "file", file.localResourceId, params, null);
			if (ossUrl != null) {
				file.ossUrl = ossUrl;
				file.save();
			}
		}
		startService(new Intent(this, BusinessUploadService.class));
	}
}
