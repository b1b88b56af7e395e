/*
 * Sizes RecyclerView items that have no layout params of their own at half the screen width and 40
 * dp high, taking the screen width once at construction.
 */
package com.zalrevio.watermarkcamera.view;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class HalfScreenLinearLayoutManager extends LinearLayoutManager {

    private final int width;
    private final int height;

    private static final int RV_HEIGHT = 40;

    public HalfScreenLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        width = context.getResources().getDisplayMetrics().widthPixels / 2;
        height = dip2px(context, RV_HEIGHT);
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(width, height);
    }

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 40 dp at density 2.75 gives 110 px.
        return (int) (dpValue * scale + 0.5f);
    }
}
