package com.zalrevio.ydgcxt.picture;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * 图片预览: shows the photos of its bundle ("photos"), starting at "position".
 */
public class PhotoPreviewActivity extends BasePhotoPreviewActivity {

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			loadPhotos = (ArrayList<PhotoModel>) bundle.getSerializable("photos");
			current = bundle.getInt("position", 0);
		}
		bindData();
		// The pager reports no page change for the first page, so its labels are set here.
		updateViewByMode();
	}
}
