package com.zalrevio.ydgcxt.upload;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.zalrevio.db.BusinessEntity;
import com.zalrevio.db.FileUploadEntity;
import com.zalrevio.db.PhotoUploadEntity;
import com.zalrevio.util.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends each saved business record whose photos and files all have their stored URL: {bizId,
 * tenantId, bizData, saveTime, photos:[{picId, isOriginal, remark, url}], files:[{fileId,
 * fileName, url}]}. A sent record is removed with its photo and file rows; one still waiting for
 * an upload is left for the run the photo and file services start when they are done.
 */
public class BusinessUploadService extends IntentService {

	public BusinessUploadService() {
		super("BusinessUploadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String whereClause = "BIZ_ID=? AND TENANT_ID=?";
		for (BusinessEntity business : BusinessEntity.listAll(BusinessEntity.class)) {
			String[] args = {business.bizId, business.tenantId};
			try {
				boolean waiting = false;
				JSONArray photos = new JSONArray();
				for (PhotoUploadEntity photo : PhotoUploadEntity.find(PhotoUploadEntity.class, whereClause, args)) {
					waiting |= TextUtils.isEmpty(photo.ossUrl);
					photos.put(new JSONObject().put("picId", photo.picId).put("isOriginal", photo.isOriginal == 1)
							.put("remark", photo.remark).put("url", photo.ossUrl));
				}
				JSONArray files = new JSONArray();
				for (FileUploadEntity file : FileUploadEntity.find(FileUploadEntity.class, whereClause, args)) {
					waiting |= TextUtils.isEmpty(file.ossUrl);
					files.put(new JSONObject().put("fileId", file.fileId).put("fileName", file.fileName)
							.put("url", file.ossUrl));
				}
				if (waiting) {
					continue;
				}
				JSONObject body = new JSONObject().put("bizId", business.bizId).put("tenantId", business.tenantId)
						.put("bizData", new JSONObject(business.bizData)).put("saveTime", business.saveTime)
						.put("photos", photos).put("files", files);
				if (UploadClient.post(this, "business", body)) {
					business.delete();
					PhotoUploadEntity.deleteAll(PhotoUploadEntity.class, whereClause, args);
					FileUploadEntity.deleteAll(FileUploadEntity.class, whereClause, args);
				}
			} catch (JSONException e) {
				LogUtil.i(getClass(), e);
			}
		}
	}
}
