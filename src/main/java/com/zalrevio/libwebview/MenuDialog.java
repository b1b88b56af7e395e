/*
 * Shows a bottom-aligned, full-width menu dialog with a row of share targets plus fixed copy and
 * refresh items. The constructor sets the layout and window, then finds the views, wires the close
 * button and builds the items, in that order because the later steps use the found views. Each
 * item click first reports to the OnItemClickListener, if one is set, and then dismisses the
 * dialog.
 */
package com.zalrevio.libwebview;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;

import java.util.Map;

class MenuDialog extends Dialog {
    private LinearLayout shareContainer;
    private LinearLayout menuContainer;
    private TextView btnClose;
    private OnItemClickListener onItemClickListener;

    public MenuDialog(@NonNull Context context) {
        super(context, R.style.web_menu_dialog_style);
        setContentView(R.layout.layout_web_menu_dialog);
        // getWindow is nullable, so window styling is skipped when there is no window.
        if (getWindow() != null) {
            Window window = getWindow();
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setWindowAnimations(R.style.web_menu_dialog_style_anim);
        }
        initView();
        initListener();
        setData();
    }

    private void initView() {
        shareContainer = findViewById(R.id.share_container);
        menuContainer = findViewById(R.id.menu_container);
        btnClose = findViewById(R.id.btn_close);
    }

    private void initListener() {
        btnClose.setOnClickListener(v -> dismiss());
    }

    private void setData() {
        // Share items come from ShareItem.getItems() and are added in the map's iteration order.
        // The map key is the id passed to onShareItemClick.
        for (Map.Entry<Integer, ShareItem> entry : ShareItem.getItems().entrySet()) {
            int id = entry.getKey();
            ShareItem item = entry.getValue();
            View view = generateItem(getContext(), item.getResId(), item.getText());
            shareContainer.addView(view);
            view.setOnClickListener(v -> {
                // The listener field is read at click time, so setOnItemClickListener may be
                // called after construction.
                if (onItemClickListener != null) {
                    onItemClickListener.onShareItemClick(id);
                }
                dismiss();
            });
        }
        // Copy and refresh items go into their own container, separate from the share items.
        View view = generateItem(getContext(), R.drawable.icon_web_menu_copylink, "复制");
        menuContainer.addView(view);
        view.setOnClickListener(v -> {
            if (onItemClickListener != null) {
                onItemClickListener.onCopyItemClick();
            }
            dismiss();
        });
        view = generateItem(getContext(), R.drawable.icon_web_menu_refresh, "刷新");
        menuContainer.addView(view);
        view.setOnClickListener(v -> {
            if (onItemClickListener != null) {
                onItemClickListener.onRefreshItemClick();
            }
            dismiss();
        });
    }

    private View generateItem(Context context, @DrawableRes int res, CharSequence text) {
        // Inflating with a null parent leaves the item root's layout attributes unapplied, so
        // addView gives the item the container's default parameters.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_web_menu_dialog_item, null);
        ImageView iv = view.findViewById(R.id.iv);
        TextView tv = view.findViewById(R.id.tv);
        iv.setImageResource(res);
        tv.setText(text);
        return view;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onRefreshItemClick();

        void onCopyItemClick();

        void onShareItemClick(int item);
    }
}
