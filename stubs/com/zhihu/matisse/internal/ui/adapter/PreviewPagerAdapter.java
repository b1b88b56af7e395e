// Stand-in for Matisse's PreviewPagerAdapter (with the project fork's getCheckPos): one page per item, its edit shown once made.
package com.zhihu.matisse.internal.ui.adapter;

import android.content.res.Resources;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.zhihu.matisse.internal.entity.Item;
import com.zhihu.matisse.internal.entity.SelectionSpec;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PreviewPagerAdapter extends PagerAdapter {

    private final List<Item> items = new ArrayList<>();
    private final View.OnClickListener onPageClick;

    public PreviewPagerAdapter(View.OnClickListener onPageClick) {
        this.onPageClick = onPageClick;
    }

    public void addAll(List<Item> items) {
        this.items.addAll(items);
    }

    public Item getMediaItem(int position) {
        return items.get(position);
    }

    /**
     * The item of this page, as the indicator marks it.
     */
    public Item getCheckPos(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // A plain ImageView per page; Matisse pages through fragments with a zoomable view and a
        // play button for videos.
        ImageView view = new ImageView(container.getContext());
        view.setOnClickListener(onPageClick);
        Item item = items.get(position);
        Uri uri = item.getEditedPath() != null ? Uri.fromFile(new File(item.getEditedPath())) : item.getContentUri();
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // GIFs also go through loadImage at screen size; Matisse uses loadGifImage for them.
        SelectionSpec.getInstance().imageEngine.loadImage(container.getContext(), metrics.widthPixels,
                metrics.heightPixels, view, uri);
        container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    /**
     * Pages are made again on every change, so an edit shows at once.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }
}
