/*
 * Wraps a Dialog that shows one message and a confirm button. The constructor builds the dialog
 * and its view once, and each showPromptDialog overload shows it and then sets the message text
 * and gravity. Closing dismisses the dialog and drops the reference, so after the first close the
 * show calls and setOnDismissListener do nothing and isDialogShowing returns false; showing again
 * needs a new instance. All show calls share and change the single lp object.
 */
package com.zalrevio.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface.OnDismissListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.zalrevio.util.DensityUtils;
import com.zalrevio.util.LogUtil;
import com.zalrevio.ydgcxt.R;

/**
 * 
 * 单按钮提示弹窗
 * 
 * 
 */
public class OneBtnPromptDialog {

	private Dialog dialog;
	/**
	 * Shared layout params for the message, with 25dp top and bottom margins; each show call
	 * overwrites only its gravity.
	 */
	private LayoutParams lp;
	private TextView content;
	private TextView btn_confirm;
	private View view;
	private Context context;

	@SuppressLint("InflateParams")
	public OneBtnPromptDialog(Context context) {
		this.context = context;
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp.topMargin = DensityUtils.dip2px(25f);
		lp.bottomMargin = DensityUtils.dip2px(25f);
		if (dialog == null) {
			dialog = new Dialog(context, R.style.MyDialogStyle);
		}
		view = LayoutInflater.from(context).inflate(
				R.layout.view_one_btn_prompt, null);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				DensityUtils.px2dip(900), LayoutParams.WRAP_CONTENT);
		LogUtil.i(context.getClass(), "" + DensityUtils.px2dip(900));
		view.setLayoutParams(params);
		dialog.setContentView(view);
		btn_confirm = view.findViewById(R.id.btn_confirm);
		// By default the button closes the dialog. setPromptBtnClick replaces this listener, after
		// which the button closes the dialog only if the new listener calls closePromptDialog.
		btn_confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				closePromptDialog();
			}
		});
		content = view.findViewById(R.id.content);
	}

	/**
	 * Does nothing while the dialog is already showing. The dialog is shown before the text is
	 * set, and a null or empty msg leaves whatever text the content view already had.
	 */
	public void showPromptDialog(String msg) {
		if (!isDialogShowing()) {
			if (dialog != null) {
				dialog.show();
				if (msg == null || msg.equalsIgnoreCase("") || content == null) {
				} else {
					lp.gravity = Gravity.CENTER;
					content.setLayoutParams(lp);
					content.setText(msg);
				}
			}
		}
	}

	public enum ContentPosition {
		LEFT, RIGHT, CENTER;
	}

	/**
	 * Gravity comes from mContentPosition; a null position keeps the gravity left by the previous
	 * call, because lp is shared.
	 */
	public void showPromptDialog(String msg, ContentPosition mContentPosition) {
		if (!isDialogShowing()) {
			if (dialog != null) {
				dialog.show();
				if (msg == null || msg.equalsIgnoreCase("") || content == null) {
				} else {
					if (mContentPosition == ContentPosition.CENTER) {
						lp.gravity = Gravity.CENTER;
					} else if (mContentPosition == ContentPosition.LEFT) {
						lp.gravity = Gravity.LEFT;
					} else if (mContentPosition == ContentPosition.RIGHT) {
						lp.gravity = Gravity.RIGHT;
					}
					content.setLayoutParams(lp);
					content.setText(msg);
				}
			}
		}
	}

	/**
	 * Resolves msgId through the context's resources before anything is shown, so an unknown id
	 * throws before the dialog appears.
	 */
	public void showPromptDialog(int msgId, ContentPosition mContentPosition) {
		if (!isDialogShowing()) {
			if (context != null) {
				String msg = context.getResources().getString(msgId);
				if (dialog != null) {
					dialog.show();
					if (msg == null || msg.equalsIgnoreCase("")
							|| content == null) {
					} else {
						if (mContentPosition == ContentPosition.CENTER) {
							lp.gravity = Gravity.CENTER;
						} else if (mContentPosition == ContentPosition.LEFT) {
							lp.gravity = Gravity.LEFT;
						} else if (mContentPosition == ContentPosition.RIGHT) {
							lp.gravity = Gravity.RIGHT;
						}
						content.setLayoutParams(lp);
						content.setText(msg);
					}
				}
			}
		}
	}

	/**
	 * Same flow as the overload above, with the text always centred.
	 */
	public void showPromptDialog(int msgId) {
		if (!isDialogShowing()) {
			if (context != null) {
				String msg = context.getResources().getString(msgId);
				if (dialog != null) {
					dialog.show();
					if (msg == null || msg.equalsIgnoreCase("")
							|| content == null) {
					} else {
						lp.gravity = Gravity.CENTER;
						content.setLayoutParams(lp);
						content.setText(msg);
					}
				}
			}
		}
	}

	/**
	 * Acts only while the dialog is showing. Setting dialog to null here is why later show calls
	 * on this instance do nothing.
	 */
	public void closePromptDialog() {
		if (dialog != null && isDialogShowing()) {
			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * Also returns false once closePromptDialog has released the dialog.
	 */
	public Boolean isDialogShowing() {
		if (dialog != null) {
			return dialog.isShowing();
		}
		return false;
	}

	public void setPromptBtnClick(View.OnClickListener listener) {
		btn_confirm.setOnClickListener(listener);
	}

	public void setPromptBtnText(String str) {
		btn_confirm.setText(str);
	}

	public void setPromptBtnText(int str) {
		btn_confirm.setText(str);
	}

	/**
	 * Takes effect only before the first close; after that dialog is null and the listener is
	 * ignored.
	 */
	public void setOnDismissListener(OnDismissListener listener) {
		if (dialog != null) {
			dialog.setOnDismissListener(listener);
		}
	}

}
