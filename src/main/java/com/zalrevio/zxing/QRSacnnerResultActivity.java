/*
 * Shows a scanned string, passed in the launching Intent's "result" extra, and lets the user copy
 * it or leave. onCreate reads the extra before initView so the text view can be filled, and then
 * initHeadView sets up the header. The header's left listener and the ly_left view both finish the
 * activity.
 */
package com.zalrevio.zxing;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.zalrevio.util.ToastUtil;
import com.zalrevio.util.ViewUtil;
import com.zalrevio.view.SoftHeadView;
import com.zalrevio.ydgcxt.BaseActivity;
import com.zalrevio.ydgcxt.R;

/**
 * 扫描结果显示Activity
 */
public class QRSacnnerResultActivity extends BaseActivity {
	private final String TAG = QRSacnnerResultActivity.class.getSimpleName();

	private TextView mContentView;
	private String resultStr = null;
	private Button copyBtn;
	private SoftHeadView headview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_qrscan_result);
		Intent intent = getIntent();
		// getStringExtra returns null when the extra is absent.
		resultStr = intent.getStringExtra("result");
		initView();
		initHeadView();
	}
		
	private void initHeadView() {
		headview = findViewById(R.id.headview);
		headview.setLeftOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				QRSacnnerResultActivity.this.finish();
			}
		});
		headview.setLeftLayoutVisibility(View.VISIBLE);
		headview.setLeftLayoutVisibility(View.VISIBLE);
		headview.setLeftLabelVisibility(View.VISIBLE);
		headview.setLeftLabelText(R.string.scan_result_title);
	}

	// 初始化显示
	@SuppressWarnings("deprecation")
	private void initView() {
		mContentView = findViewById(R.id.string_content);
		View backButton = findViewById(R.id.ly_left);
		
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				QRSacnnerResultActivity.this.finish();
			}
		});
		
		mContentView.setText(resultStr);

		copyBtn = findViewById(R.id.button_copy);
		// The copy button reads the text view rather than resultStr, so what is shown is what gets
		// copied.
		copyBtn.setOnClickListener(new OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View view) {
				// Leading and trailing whitespace is trimmed before the text goes to the
				// clipboard, so the copy can differ from resultStr.
				ViewUtil.setClipText(mContentView.getText().toString().trim());
				
				ToastUtil.showToastDefault(QRSacnnerResultActivity.this, "复制成功");
			}
		});
	}
}
