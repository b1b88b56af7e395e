/*
 * A custom title bar that inflates view_head into itself and offers setters for the title, the
 * background colour and an optional right-hand button. Its back arrow finishes whichever Activity
 * the ActivityUtil manager reports as on top, which is not necessarily the one hosting this view.
 */
package com.zalrevio.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrevio.util.ActivityUtil;
import com.zalrevio.util.ViewUtil;
import com.zalrevio.ydgcxt.R;

public class HeadView extends LinearLayout {
	private TextView title;
	private ImageView back;
	private RelativeLayout root;
	private TextView rightBtn;
	
	private View headView;

	public HeadView(Context context) {
		super(context);
		initView(context);
	}

	public HeadView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public HeadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	/**
	 * Every constructor calls this. Inflating with a null parent ignores the layout root's own
	 * layout params, so addView gives the inflated view this LinearLayout's default params.
	 */
	public void initView(Context context) {
		headView = LayoutInflater.from(context).inflate(R.layout.view_head,
				null);
		addView(headView);
		// Looked up from this view rather than from headView; both searches reach the same child,
		// because headView is this view's only child.
		root = findViewById(R.id.root);
		back = headView.findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity topActivity = ActivityUtil.getActivityManager()
						.getTopActivity();
				if (topActivity != null) {
					topActivity.finish();
				}
			}
		});
		// Enlarges the touch area of the small back icon by 10 on each side through ViewUtil.
		ViewUtil.enlargeClickRect(back,10,10,10,10);
		title = headView.findViewById(R.id.title);
		rightBtn = headView.findViewById(R.id.rightBtn);
	}

	public void setHeadViewColor(int color){
		root.setBackgroundColor(color);
	}
	
	public void setTitle(String string) {
		title.setText(string);
	}
	public void setTitle(int strId) {
		title.setText(strId);
	}
	
	
	public void setRightBtnText(int strId) {
		rightBtn.setText(strId);
	}
	
	public void setRightBtnText(String str){
		rightBtn.setText(str);
	}
	
	public String getRightBtnText(){
		return rightBtn.getText().toString();
	}

	public void setRightVisibility(int visibility) {
		rightBtn.setVisibility(visibility);
	}

	public void setRightOnClickListener(OnClickListener onClickListener) {
		rightBtn.setOnClickListener(onClickListener);
	}

}
