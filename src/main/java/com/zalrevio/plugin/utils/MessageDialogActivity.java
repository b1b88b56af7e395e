/*
 * A dialog-style activity that shows a title, a message and one or two action buttons. The Builder
 * packs the title, message and actions into intent extras and starts the activity. The click
 * listener cannot travel in an Intent, so it is passed through a static field instead. Tapping a
 * button finishes the activity, then reports 0 for the left button or 1 for the right. The back
 * key is ignored, so the dialog closes only through an action.
 */
package com.zalrevio.plugin.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalrevio.core.utils.ResFinder;

import java.util.ArrayList;
import java.util.List;

public class MessageDialogActivity extends Activity {

    /**
     * Receives the index of the tapped button: 0 for the left button, 1 for the right.
     */
    public interface OnConfirmClickListener {
        void onClick(int action);
    }

    public static class Builder {

        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private List<String> actions;
        private Bundle bundle;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        /**
         * The static listener is replaced immediately, before show, so any dialog already open
         * will report to this new listener.
         */
        public Builder setOnConfirmClickListener(List<String> actions, OnConfirmClickListener listener) {
            this.actions = actions;
            MessageDialogActivity.setOnConfirmClickListener(listener);
            return this;
        }

        /**
         * actions must be an ArrayList or null, because of the cast.
         */
        public Builder create() {
            bundle = new Bundle();
            bundle.putCharSequence(TITLE, title);
            bundle.putCharSequence(MESSAGE, message);
            bundle.putStringArrayList(ACTIONS, (ArrayList<String>) actions);
            return this;
        }

        /**
         * show always calls create again, so values set after an earlier create are still picked
         * up.
         */
        public void show() {
            create();
            context.startActivity(new Intent(context, MessageDialogActivity.class).putExtras(bundle));
        }
    }

    private static final String TITLE = "title";
    private static final String MESSAGE = "message";
    private static final String ACTIONS = "actions";

    /**
     * One listener exists for the whole process, shared by every instance; each builder replaces
     * it, and a dialog that closes clears it unless a newer dialog has set its own.
     */
    private static OnConfirmClickListener onConfirmClickListener;

    /** The listener this dialog was opened with. */
    private final OnConfirmClickListener listener = onConfirmClickListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResFinder.layoutId(this, "activity_message_dialog"));

        TextView tvTitle = findViewById(ResFinder.viewId(this, "tv_title"));
        TextView tvMessage = findViewById(ResFinder.viewId(this, "tv_message"));
        TextView tvActionLeft = findViewById(ResFinder.viewId(this, "tv_action_left"));
        TextView tvActionRight = findViewById(ResFinder.viewId(this, "tv_action_right"));
        View vDividerLeftRight = findViewById(ResFinder.viewId(this, "v_divider_lr"));

        // A missing extra leaves the text view empty.
        tvTitle.setText(getIntent().getCharSequenceExtra(TITLE));
        tvMessage.setText(getIntent().getCharSequenceExtra(MESSAGE));

        List<String> actions = getIntent().getStringArrayListExtra(ACTIONS);
        // With no actions, both buttons keep whatever their layout defines. Entries beyond the
        // second are ignored.
        if (actions != null && !actions.isEmpty()) {
            boolean twoActions = actions.size() >= 2;

            tvActionRight.setVisibility(twoActions ? View.VISIBLE : View.GONE);
            vDividerLeftRight.setVisibility(twoActions ? View.VISIBLE : View.GONE);
            tvActionLeft.setText(actions.get(0));
            if (twoActions) {
                tvActionRight.setText(actions.get(1));
            }
        }

        // The activity finishes first, then the listener is read from the static field at click
        // time.
        tvActionLeft.setOnClickListener(v -> {
            finish();
            if (onConfirmClickListener != null) {
                onConfirmClickListener.onClick(0);
            }
        });

        // The right button reports index 1. It is visible only when two or more actions were
        // given.
        tvActionRight.setOnClickListener(v -> {
            finish();
            if (onConfirmClickListener != null) {
                onConfirmClickListener.onClick(1);
            }
        });
    }

    /**
     * Also used by onDestroy to clear the listener; passing null removes it.
     */
    public synchronized static void setOnConfirmClickListener(OnConfirmClickListener onConfirmClickListener) {
        MessageDialogActivity.onConfirmClickListener = onConfirmClickListener;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A rotation recreates this dialog, which keeps the listener.
        if (!isChangingConfigurations() && onConfirmClickListener == listener) {
            MessageDialogActivity.setOnConfirmClickListener(null);
        }
    }

    /**
     * Left empty so the back key cannot dismiss the dialog without a choice.
     */
    @Override
    public void onBackPressed() {
    }
}
