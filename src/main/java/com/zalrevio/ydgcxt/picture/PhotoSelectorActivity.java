/*
 * Lists image file paths from MediaStore in a grid, with ticks held in the selected list that taps
 * toggle within config's maxCount. Photos load only once the read permission is granted, either at
 * once in onCreate or after the request is answered. The adapter reads photos and selected
 * directly, so every change to them is followed by notifyDataSetChanged, and the header's right
 * button text shows the tick count against maxCount.
 */
package com.zalrevio.ydgcxt.picture;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalrevio.plugin.MPicture;
import com.zalrevio.view.HeadView;
import com.zalrevio.ydgcxt.BaseActivity;
import com.zalrevio.ydgcxt.R;

import java.util.ArrayList;

/**
 * 图片选择: a grid of the device's photos, newest first. Up to the config's maxCount can be ticked;
 * confirm answers RESULT_OK with the "result" Bundle {paths, isOriginal, config}.
 */
public class PhotoSelectorActivity extends BaseActivity {

	private static final int REQUEST_CODE_READ = 1;

	/**
	 * From API 33 (TIRAMISU) images need READ_MEDIA_IMAGES instead of READ_EXTERNAL_STORAGE, so
	 * the permission asked for follows the device's version.
	 */
	private final String readPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES
			: Manifest.permission.READ_EXTERNAL_STORAGE;

	private MPicture.PhotoConfig config;
	private HeadView headView;
	private ImageView originalImg;
	private boolean isOriginal = false;
	private ArrayList<String> photos = new ArrayList<String>();
	private ArrayList<String> selected = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photoselector);
		config = getIntent().getParcelableExtra("config");
		// A missing config falls back to PhotoConfig's defaults, so config is not null anywhere
		// below.
		if (config == null) {
			config = new MPicture.PhotoConfig();
		}

		headView = findViewById(R.id.headView);
		headView.setTitle(R.string.photo_select);
		headView.setRightOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putStringArrayList("paths", selected);
				bundle.putBoolean("isOriginal", isOriginal);
				bundle.putParcelable("config", config);
				// The Bundle travels under the single extra "result", not as the Intent's own
				// extras.
				setResult(RESULT_OK, new Intent().putExtra("result", bundle));
				finish();
			}
		});
		// Needs headView and config to be set, so it comes after both.
		updateDoneText();

		originalImg = findViewById(R.id.originalImg);
		findViewById(R.id.original).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the flag and its icon change here; the flag is read when the result is
				// built.
				isOriginal = !isOriginal;
				originalImg.setBackgroundResource(isOriginal ? R.drawable.icon_pre_choose_original_press
						: R.drawable.icon_pre_choose_original_normal);
			}
		});

		GridView gridView = findViewById(R.id.gv_photos);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tick beyond maxCount is ignored; with maxCount 1 a new tick replaces the old.
				String path = photos.get(position);
				// A ticked path is always unticked first, whatever maxCount is; e.g. with maxCount
				// 3 and three ticked, a tap on a fourth photo changes nothing but still redraws.
				if (selected.contains(path)) {
					selected.remove(path);
				} else if (config.getMaxCount() == 1) {
					selected.clear();
					selected.add(path);
				} else if (selected.size() < config.getMaxCount()) {
					selected.add(path);
				}
				updateDoneText();
				adapter.notifyDataSetChanged();
			}
		});

		// With the permission held, photos load at once; otherwise the grid stays empty until
		// onRequestPermissionsResult sees a grant, and stays empty on a denial.
		if (checkSelfPermission(readPermission) == PackageManager.PERMISSION_GRANTED) {
			loadPhotos();
		} else {
			requestPermissions(new String[] { readPermission }, REQUEST_CODE_READ);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the first result is checked, since the request asks for one permission.
		if (requestCode == REQUEST_CODE_READ && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			loadPhotos();
		}
	}

	/**
	 * 读取相册图片, newest first
	 */
	private void loadPhotos() {
		// Cleared first so a second load does not duplicate paths.
		photos.clear();
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null,
				MediaStore.Images.Media.DATE_ADDED + " DESC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// Column 0 is DATA, the only column asked for; its file path is what the grid
				// shows and the result returns.
				photos.add(cursor.getString(0));
			}
			cursor.close();
		}
		adapter.notifyDataSetChanged();
	}

	private void updateDoneText() {
		// photo_done is formatted with the tick count and maxCount, e.g. 2 and 9.
		headView.setRightBtnText(getString(R.string.photo_done, selected.size(), config.getMaxCount()));
	}

	private BaseAdapter adapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return photos.size();
		}

		@Override
		public Object getItem(int position) {
			return photos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so a reused view gets its image and tick icon set again for the
			// new position.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_photoselector, parent, false);
			}
			String path = photos.get(position);
			ImageLoader.getInstance().displayImage("file://" + path, (ImageView) convertView.findViewById(R.id.iv_photo));
			convertView.findViewById(R.id.iv_check).setBackgroundResource(selected.contains(path)
					? R.drawable.icon_pre_choose_img_press : R.drawable.icon_pre_choose_img_normal);
			return convertView;
		}
	};
}
