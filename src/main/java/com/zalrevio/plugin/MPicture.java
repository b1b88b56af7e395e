/*
 * Acts as a Cordova plugin that exposes four picture actions to the web page: choosePicture,
 * previewPicture, getPictureByLocalId and graffiti. choosePicture and graffiti store their
 * CallbackContext in a field and start an activity for result. onActivityResult then matches the
 * request code and runs the matching handler on Cordova's thread pool. That handler turns the
 * returned file paths into localResourceId and thumbnail entries and answers through sendCallBack.
 * previewPicture only starts the preview screen. getPictureByLocalId encodes files as base64 on
 * the thread pool. PhotoConfig carries the selector options into the selector activity as a
 * Parcelable and is read back from its result bundle.
 */
package com.zalrevio.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.zalrevio.util.FileUtil;
import com.zalrevio.util.ListUtil;
import com.zalrevio.util.LogUtil;
import com.zalrevio.util.MD5Util;
import com.zalrevio.util.PictureUtil;
import com.zalrevio.util.StringUtils;
import com.zalrevio.ydgcxt.graffiti.EditPhotoActivity;
import com.zalrevio.ydgcxt.picture.BasePhotoPreviewActivity;
import com.zalrevio.ydgcxt.picture.CommonUtils;
import com.zalrevio.ydgcxt.picture.PhotoInfo;
import com.zalrevio.ydgcxt.picture.PhotoModel;
import com.zalrevio.ydgcxt.picture.PhotoPreviewActivity;
import com.zalrevio.ydgcxt.picture.PhotoSelectorActivity;

import java.io.File;
import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MPicture extends CordovaPlugin {

	private static final String TAG = "MPicture";

	/**
	 * The two request codes must differ, because onActivityResult uses them to tell a
	 * picture-selector result from an editor result.
	 */
	private final int REQUEST_CODE_CHOOSE_PIC = 256;// 选择图片

	private final int REQUEST_CODE_GRAFFITI = 257;// 涂鸦

	/**
	 * Held until the selector returns. A second choosePicture call before then overwrites it, so
	 * only the latest caller receives the result.
	 */
	public CallbackContext choosePictureCallBack;

	/**
	 * Held until the editor returns, or answered at once when the local file is missing. It is
	 * replaced by each graffiti call in the same way.
	 */
	public CallbackContext graffitiCallBack;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		// The preview pages and the graffiti screen load their images with Universal Image Loader.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(cordova.getActivity().getApplicationContext()));
		}
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		boolean ok = true;
		if (action.equals("choosePicture")) {
			// Stored before any validation, because the answer comes later from onActivityResult
			// rather than from execute.
			choosePictureCallBack = callbackContext;

			// 缺省参数
			int maxCount = 1;
			int thumbnailSize = 100;
			boolean crop = false;
			PhotoConfig config = new PhotoConfig();

			JSONObject paramObj = args.optJSONObject(0);

			if (paramObj != null) {
				// optInt yields 0 when the key is missing or not numeric, so an absent maxCount
				// becomes 1 through the check below.
				maxCount = paramObj.optInt("maxCount");// 图片最大选择数量
				if (maxCount < 1) {
					maxCount = 1;
				}

				crop = paramObj.optBoolean("crop");// 是否裁剪图片
				// Cropping forces single selection, so {maxCount: 9, crop: true} ends up with
				// maxCount 1.
				if (crop) {
					maxCount = 1;
				}

				// As with maxCount, a missing or non-positive value falls back to 100 pixels.
				thumbnailSize = paramObj.optInt("thumbnailSize");// 缩略图大小
				if (thumbnailSize < 1) {
					thumbnailSize = 100;
				}
			}

			config.setMaxCount(maxCount);
			config.setAllowEdit(crop);
			config.setThumbnailSize(thumbnailSize);

			Intent intent = new Intent();
			intent.setClass(cordova.getActivity(), PhotoSelectorActivity.class);
			intent.putExtra("config", config);
			// execute returns true without answering, and the JS callback is answered from
			// onActivityResult under request code 256.
			cordova.startActivityForResult(this, intent, REQUEST_CODE_CHOOSE_PIC);

		} else if (action.equals("previewPicture")) {

			ArrayList<PhotoModel> photos = new ArrayList<PhotoModel>();

			// 缺省参数
			String current = "";
			JSONArray urlsArray = null;
			JSONObject paramObj = args.optJSONObject(0);
			if (paramObj != null) {
				current = StringUtils.getNoneNullString(paramObj.optString("current"));// 当前显示图片
																						// id
				urlsArray = paramObj.optJSONArray("urls");// 需要预览的图片列表
			}

			if (urlsArray != null && urlsArray.length() > 0) {
				for (int n = 0; n < urlsArray.length(); n++) {
					JSONObject photoObj = urlsArray.optJSONObject(n);
					// Entries that are not JSON objects are skipped, so the photos list can be
					// shorter than urls.
					if (photoObj == null) {
						continue;
					}

					JSONObject normalPhotoObj = photoObj.optJSONObject("normal");
					String description = StringUtils.getNoneNullString(photoObj.optString("description"));
					JSONObject originalPhotoObj = photoObj.optJSONObject("original");

					PhotoModel model = new PhotoModel();
					model.setDescription(description);

					// buildPhotoInfo fills the model's own PhotoInfo objects in place. A missing
					// "normal" or "original" object leaves that PhotoInfo as PhotoModel created
					// it.
					buildPhotoInfo(model.getNormalPhoto(), normalPhotoObj);
					buildPhotoInfo(model.getOriginalPhoto(), originalPhotoObj);

					photos.add(model);
				}
			}
			
			int position = 0;
			
			if(current.startsWith("file://")){
				current = FileUtil.localIdToPath(current);
			}
			
			int n = 0;
			for(PhotoModel model : photos){
				
				// Only the normal path is compared, ignoring case. If nothing matches, position
				// stays 0 and the preview opens on the first photo.
				if(current.equalsIgnoreCase(model.getNormalPhoto().path)){
					position = n;
					break;
				}
				
				n++;
			}

			// On this branch the callback is never answered. Only an empty photo list produces a
			// reply, which is an error.
			if (photos.size() > 0) {
				Bundle bundle = new Bundle();
				bundle.putSerializable("photos", photos);
				bundle.putInt("position", position);// 当前选中项
				bundle.putInt("showMode", BasePhotoPreviewActivity.ShowMode.CHECK.value());// 显示包含选择框
				bundle.putInt("previewMode", BasePhotoPreviewActivity.PreviewMode.PLUGIN.value());// 预览模式-插件方式
				CommonUtils.launchActivity(cordova.getActivity(), PhotoPreviewActivity.class, bundle);

			} else {

				JSONObject result = new JSONObject();
				result.put("code", -1);
				result.put("message", "参数不合法");

				if (callbackContext != null) {
					callbackContext.error(result);
				}
			}
		} else if (action.equals("getPictureByLocalId")) {

			// 缺省参数
			int maxK = 200;
			// maxK is the size limit in kilobytes passed to PictureUtil.bitmapToString. A missing
			// or non-positive value falls back to 200.
			JSONArray idsArray = null;

			JSONObject paramObj = args.optJSONObject(0);
			if (paramObj != null) {
				maxK = paramObj.optInt("maxK");// 图片最大大小(K)
				if (maxK < 1) {
					maxK = 200;
				}
				idsArray = paramObj.optJSONArray("localResourceIds");// 图片localResourceId列表
			}

			if (idsArray != null && idsArray.length() > 0) {
				// 执行生成图片
				generatePictureById(maxK, idsArray, callbackContext);
			} else {
				JSONObject result = new JSONObject();
				JSONArray dataArray = new JSONArray();
				result.put("code", -1);
				result.put("message", "");
				result.put("data", dataArray);
				callbackContext.error(result);
			}

		} else if (action.equals("graffiti")) {
			// 保存上下文
			graffitiCallBack = callbackContext;

			// 缺省参数
			String localResourceId = "";
			int thumbnailSize = 100;

			JSONObject paramObj = args.optJSONObject(0);
			if (paramObj != null) {
				localResourceId = StringUtils.getNoneNullString(paramObj.optString("url"));// 图片localResourceId
				thumbnailSize = paramObj.optInt("thumbnailSize");// 缩略图大小
				if (thumbnailSize < 1) {
					thumbnailSize = 100;
				}
			}

			// 校验参数
			String imageUrl = localResourceId;

			// http and https URLs go straight to the editor without checking for the file. Any
			// other value is converted with localIdToPath and must exist on disk.
			if (localResourceId.startsWith("http://") || localResourceId.startsWith("https://")) {
				Intent it = new Intent(cordova.getActivity(), EditPhotoActivity.class);
				it.putExtra("imageUrl", imageUrl);
				it.putExtra("thumbnailSize", thumbnailSize);
				cordova.startActivityForResult(this, it, REQUEST_CODE_GRAFFITI);

			} else {
				imageUrl = FileUtil.localIdToPath(localResourceId);

				if (FileUtil.isFileExists(imageUrl)) {
					Intent it = new Intent(cordova.getActivity(), EditPhotoActivity.class);
					it.putExtra("imageUrl", imageUrl);
					it.putExtra("thumbnailSize", thumbnailSize);
					cordova.startActivityForResult(this, it, REQUEST_CODE_GRAFFITI);
				} else {
					// A missing file is answered at once as an error with an empty data object,
					// and no activity is started.
					sendCallBack(graffitiCallBack, -1, "找不到localId对应的图片", new JSONObject(), false);
				}
			}

		} else {
			// Returning false makes Cordova treat the action as unknown.
			ok = false;
		}

		return ok;
	}

	private void buildPhotoInfo(PhotoInfo photoInfo, JSONObject photoObj) {
		if (photoInfo == null) {
			return;
		}
		if (photoObj == null) {
			return;
		}

		String url = StringUtils.getNoneNullString(photoObj.optString("url"));// 图片localResourceId
		// optString returns an empty string when "size" is missing.
		String size = photoObj.optString("size");// 图片大小

		if (url.startsWith("file://")) {
			photoInfo.path = FileUtil.localIdToPath(url);
		} else {
			photoInfo.path = url;
		}

		photoInfo.size = size;
	}

	/**
	 * 根据localId生成图片
	 */
	public void generatePictureById(final int maxK, final JSONArray localIds, final CallbackContext callbackContext) {
		// Reading and encoding every file runs on Cordova's thread pool instead of the thread that
		// called execute, and the callback is answered from there.
		cordova.getThreadPool().execute(new Runnable() {

			@Override
			public void run() {

				JSONObject result = new JSONObject();
				JSONArray dataArray = new JSONArray();

				try {

					for (int n = 0; n < localIds.length(); n++) {
						String localIdString = localIds.optString(n);

						JSONObject obj = new JSONObject();
						obj.put("localResourceId", localIdString);

						String pathString = FileUtil.localIdToPath(localIdString);

						// A missing file still adds an entry, with an empty imgBase64. The output
						// therefore has one entry per input id, in input order.
						if (FileUtil.isFileExists(pathString)) {
							obj.put("imgBase64", "data:image/jpg;base64,"
									+ PictureUtil.bitmapToString(pathString, maxK));
						} else {
							obj.put("imgBase64", "");
						}

						dataArray.put(obj);
					}

					result.put("data", dataArray);

					// When called from execute the id array is non-empty and every id adds an
					// entry, so this branch reports success.
					if (dataArray != null && dataArray.length() > 0) {
						result.put("code", 0);
						result.put("message", "");
						callbackContext.success(result);

					} else {
						result.put("code", -1);
						result.put("message", "not found localId");
						callbackContext.error(result);
					}

				} catch (JSONException e) {
					// A JSON failure is reported as a plain string instead of the
					// code/message/data object.
					callbackContext.error(e.toString());
				}

			}
		});
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Each handler runs on the thread pool because it reads image files and may write
		// thumbnails. Request codes other than the two here are ignored.
		if (requestCode == REQUEST_CODE_CHOOSE_PIC) {
			cordova.getThreadPool().execute(new Runnable() {

				@Override
				public void run() {
					try {
						onChoosePictureResult(resultCode, data);
					} catch (JSONException e) {

						if (choosePictureCallBack != null) {
							choosePictureCallBack.error(e.toString());
						}
					}

				}
			});
		} else if (requestCode == REQUEST_CODE_GRAFFITI) {
			cordova.getThreadPool().execute(new Runnable() {

				@Override
				public void run() {
					try {
						onGraffitiResult(resultCode, data);
					} catch (JSONException e) {

						if (graffitiCallBack != null) {
							graffitiCallBack.error(e.toString());
						}
					}

				}
			});
		}
	}

	/**
	 * 
	 * @param resultCode
	 *            Activity.RESULT_OK or Activity.RESULT_CANCELED
	 * @param data
	 *            graffitiImageUrl, thumbnailSize
	 * @throws JSONException
	 */
	private void onGraffitiResult(int resultCode, Intent data) throws JSONException {
		JSONObject dataObj = new JSONObject();
		// A cancel or a missing Intent skips to the final else branch and is reported as success
		// with an empty object.
		if (resultCode == Activity.RESULT_OK && data != null) {
			String filePath = data.getStringExtra("graffitiImageUrl");// 涂鸦后图片路径
			// Falls back to 100 when the editor returned no thumbnailSize extra.
			int thumbnailSize = data.getIntExtra("thumbnailSize", 100);// 生成缩略图大小
			LogUtil.i(this.getClass(), "thumbnailSize=" + thumbnailSize);

			// 生成缩略图目录
			FileUtil.checkDirectory(new File(FileUtil.getStoragePath(cordova.getActivity()) + File.separator + "thumb"));

			// 创建压缩图、缩略图
			if (FileUtil.isFileExists(filePath)) {

				String localResourceId = FileUtil.pathToLocalId(filePath);
				int width = PictureUtil.getImageWidth(filePath);
				int height = PictureUtil.getImageHeight(filePath);

				dataObj.put("localResourceId", localResourceId);

				// The thumbnail name is the MD5 of the source path, so the same source path always
				// maps to the same file under thumb and overwrites it.
				String outputFilename = FileUtil.getStoragePath(cordova.getActivity()) + File.separator + "thumb"
						+ File.separator + MD5Util.getMD5String(filePath) + ".jpg";

				LogUtil.i(this.getClass(), "output_filename = " + outputFilename);

				// A thumbnail is made only when the image exceeds the size in at least one
				// dimension. With size 100, an 80x60 image reuses its own id, while a 120x60 image
				// goes to createThumb.
				if (thumbnailSize >= width && thumbnailSize >= height) {// 小于缩略图尺寸
					dataObj.put("localResourceId_thumbnail", localResourceId);
				} else {
					boolean result = PictureUtil.createThumb(filePath, thumbnailSize, thumbnailSize, outputFilename);
					if (result) {
						dataObj.put("localResourceId_thumbnail", FileUtil.pathToLocalId(outputFilename));
					} else {
						// 生成失败，均使用相同的地址
						dataObj.put("localResourceId_thumbnail", localResourceId);
					}
				}

				sendCallBack(graffitiCallBack, 0, "", dataObj, true);

			} else {
				// The editor's path does not exist, so an error is returned with an empty data
				// object.
				sendCallBack(graffitiCallBack, -1, "生成的图片路径错误", dataObj, false);
			}

		} else {// 不进行任何操作，默认为成功
			sendCallBack(graffitiCallBack, 0, "", dataObj, true);
		}
	}

	/**
	 * 
	 * @param resultCode
	 *            Activity.RESULT_OK or Activity.RESULT_CANCELED
	 * @param data
	 *            filePaths List[String]
	 * @throws JSONException
	 */
	private void onChoosePictureResult(int resultCode, Intent data) throws JSONException {

		// Filled with one object per chosen path, and sent empty on cancel or when the bundle is
		// missing.
		JSONArray dataArray = new JSONArray();

		if (resultCode == Activity.RESULT_OK && data != null) {
			Bundle bundle = data.getBundleExtra("result");
			if (bundle != null) {
				ArrayList<String> filePaths = bundle.getStringArrayList("paths");
				boolean isOriginal = bundle.getBoolean("isOriginal", false);
				// The config returned by the selector, not the one sent, supplies the thumbnail
				// size used below.
				PhotoConfig config = bundle.getParcelable("config");//该配置与页面所配置一致
				if(config != null){
					LogUtil.i(this.getClass(), config.toString());
				}
				// 生成缩略图目录
				FileUtil.checkDirectory(new File(FileUtil.getStoragePath(cordova.getActivity()) + File.separator
						+ "thumb"));

				// 创建压缩图、缩略图
				if (!ListUtil.isEmpty(filePaths)) {
					for (String path : filePaths) {
						JSONObject object = new JSONObject();

						// Width and height are read from each original file to decide whether it
						// needs a thumbnail.
						String localResourceId = FileUtil.pathToLocalId(path);
						int width = PictureUtil.getImageWidth(path);
						int height = PictureUtil.getImageHeight(path);

						object.put("localResourceId", localResourceId);

						String outputFilename = FileUtil.getStoragePath(cordova.getActivity()) + File.separator
								+ "thumb" + File.separator + MD5Util.getMD5String(path) + ".jpg";

						LogUtil.i(this.getClass(), "output_filename = " + outputFilename);

						// Same rule as the editor result. With thumbnailSize 100, a 90x90 picture
						// keeps its own id as thumbnail.
						if (config.getThumbnailSize() >= width && config.getThumbnailSize() >= height) {// 小于缩略图尺寸	
							object.put("localResourceId_thumbnail", localResourceId);
						} else {
							boolean result = PictureUtil.createThumb(path, config.getThumbnailSize(), config.getThumbnailSize(), outputFilename);
							if (result) {								
								object.put("localResourceId_thumbnail", FileUtil.pathToLocalId(outputFilename));
							} else {
								// 生成失败，均使用相同的地址
								object.put("localResourceId_thumbnail", localResourceId);
							}
						}

						// isOriginal comes once from the bundle, so every entry carries the same
						// value.
						object.put("isOriginal", isOriginal);
						dataArray.put(object);
					}

					sendCallBack(choosePictureCallBack, 0, "", dataArray, true);

				} else {
					sendCallBack(choosePictureCallBack, -1, "no file paths", dataArray, false);
				}

			} else {
				sendCallBack(choosePictureCallBack, -1, "no bundle data", dataArray, false);
			}

		} else {// 不进行任何操作，默认为成功
			// Cancel is reported as success with an empty array, so the page sees code 0 and no
			// pictures.
			sendCallBack(choosePictureCallBack, 0, "", dataArray, true);
		}
	}

	/**
	 * Wraps a code, a non-null message and the data array in one object. The success flag picks
	 * the success or error channel, and a null callback means nothing is sent.
	 */
	private void sendCallBack(CallbackContext callbackContext, int code, String message, JSONArray dataArray,
			boolean success) throws JSONException {
		JSONObject result = new JSONObject();

		result.put("code", code);
		result.put("message", StringUtils.getNoneNullString(message));
		result.put("data", dataArray);

		if (callbackContext != null) {
			if (success) {
				callbackContext.success(result);
			} else {
				callbackContext.error(result);
			}

		}
	}

	/**
	 * Same envelope as the JSONArray overload, but data is a single object, as graffiti results
	 * need.
	 */
	private void sendCallBack(CallbackContext callbackContext, int code, String message, JSONObject dataObj,
			boolean success) throws JSONException {
		JSONObject result = new JSONObject();

		result.put("code", code);
		result.put("message", StringUtils.getNoneNullString(message));
		result.put("data", dataObj);

		if (callbackContext != null) {
			if (success) {
				callbackContext.success(result);
			} else {
				callbackContext.error(result);
			}

		}
	}

	@Override
	public void onDestroy() {
	}

	/**
	 * Options sent to PhotoSelectorActivity under the "config" extra and returned in the result
	 * bundle. maxCount and thumbnailSize are validated in execute, not here.
	 */
	public static class PhotoConfig implements Parcelable {

		/**
		 * createFromParcel must read the three ints in the order writeToParcel writes them.
		 * Changing one without the other scrambles the fields.
		 */
		public static Parcelable.Creator<PhotoConfig> CREATOR = new Creator<MPicture.PhotoConfig>() {

			public PhotoConfig createFromParcel(Parcel source) {
				PhotoConfig config = new PhotoConfig();
				config.maxCount = source.readInt();
				// allowEdit travels as an int, with 1 read as true and any other value as false.
				config.allowEdit = source.readInt() == 1;
				config.thumbnailSize = source.readInt();
				return config;
			}

			public PhotoConfig[] newArray(int size) {
				return new PhotoConfig[size];
			}
		};

		private int maxCount = 1;
		private boolean allowEdit = false;
		private int thumbnailSize = 100; // 生成缩略图大小 默认为100

		public int getMaxCount() {
			return maxCount;
		}

		public void setMaxCount(int maxCount) {
			this.maxCount = maxCount;
		}

		public boolean isAllowEdit() {
			return allowEdit;
		}

		public int getThumbnailSize() {
			return thumbnailSize;
		}

		public void setThumbnailSize(int thumbnailSize) {
			this.thumbnailSize = thumbnailSize;
		}

		public void setAllowEdit(boolean allowEdit) {
			this.allowEdit = allowEdit;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public String toString() {
			return "PhotoConfig{" +
					"maxCount=" + maxCount +
					", allowEdit=" + allowEdit +
					", thumbnailSize=" + thumbnailSize +
					'}';
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(maxCount);
			dest.writeInt(allowEdit ? 1 : 0);
			dest.writeInt(thumbnailSize);
		}
	}
}
