/*
 * Builds a QMUI dialog that shows a title, a message and an optional confirm button from an
 * inflated layout. The nested Builder collects the texts and listener and hands them to the
 * constructor, and the content is built in onCreateContent when QMUI creates the dialog. The
 * dialog cannot be cancelled by back press or an outside touch, and nothing here dismisses it on
 * confirm, so closing is left to the confirm listener.
 */
package com.zalrevio.watermarkcamera.view;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zalrevio.watermarkcamera.R;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogBuilder;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogView;

/**
 * 提示相关弹窗
 */
public class TipDialog extends QMUIDialogBuilder<QMUIDialog.MessageDialogBuilder> {

    private final CharSequence title;
    private final CharSequence content;
    private final CharSequence confirm;
    private final DialogInterface.OnClickListener onConfirmClickListener;

    public TipDialog(Context context, CharSequence title, CharSequence content,
                     CharSequence confirm, DialogInterface.OnClickListener onConfirmClickListener) {
        super(context);
        this.title = title;
        this.content = content;
        this.confirm = confirm;
        this.onConfirmClickListener = onConfirmClickListener;
        // With both cancel paths off, the confirm listener is what the caller uses to close the
        // dialog.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected View onCreateContent(QMUIDialog dialog, QMUIDialogView parent, Context context) {
        // Rounds the dialog corners to 10dp converted to pixels for the current screen.
        parent.setRadius(QMUIDisplayHelper.dp2px(context, 10));
        View view = LayoutInflater.from(context).inflate(R.layout.watermark_camera_dialog_tip, parent, false);
        TextView tvTitle = view.findViewById(R.id.tv_title);
        TextView tvContent = view.findViewById(R.id.tv_content);
        TextView tvConfirm = view.findViewById(R.id.tv_confirm);

        parent.addView(view);

        // An empty or null title or content leaves the layout's own text in place instead of
        // clearing it.
        if (!TextUtils.isEmpty(title)) {
            tvTitle.setText(title);
        }

        if (!TextUtils.isEmpty(content)) {
            tvContent.setText(content);
        }

        // A null or empty confirm text hides the button, so a listener given with no text is never
        // called.
        if (TextUtils.isEmpty(confirm)) {
            tvConfirm.setVisibility(View.GONE);
        } else {
            tvConfirm.setText(confirm);
            tvConfirm.setVisibility(View.VISIBLE);
            tvConfirm.setOnClickListener(v -> {
                if (onConfirmClickListener != null) {
                    // Passes the dialog held by the QMUI builder and BUTTON_POSITIVE, as a
                    // standard positive button would.
                    onConfirmClickListener.onClick(mDialog, DialogInterface.BUTTON_POSITIVE);
                }
            });
        }

        return null;
    }

    /**
     * Each setter stores one value and returns the builder for chaining. create passes the current
     * values to a new TipDialog, so fields never set stay null.
     */
    public static class Builder {
        private CharSequence title;
        private CharSequence content;
        private CharSequence confirm;
        private DialogInterface.OnClickListener onConfirmClickListener;
        private Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(CharSequence text) {
            this.title = text;
            return this;
        }

        public Builder setContent(CharSequence text) {
            this.content = text;
            return this;
        }

        /**
         * Text and listener are set together because the button only shows when the text is
         * non-empty.
         */
        public Builder setOnConfirmClickListener(CharSequence text, DialogInterface.OnClickListener listener) {
            this.confirm = text;
            this.onConfirmClickListener = listener;
            return this;
        }

        public TipDialog create() {
            return new TipDialog(context, title, content, confirm, onConfirmClickListener);
        }
    }
}
