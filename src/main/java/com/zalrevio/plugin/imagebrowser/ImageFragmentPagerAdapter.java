package com.zalrevio.plugin.imagebrowser;

import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * One page per media item: a VideoFragment for an item with a video, a ToolbarImageFragment for an
 * image when the toolbar is configured or the item has a description, otherwise an ImageFragment.
 * Pages are tagged "android:switcher:<viewId>:<position>", which ImagePagerActivity relies on.
 */
public class ImageFragmentPagerAdapter extends FragmentPagerAdapter {

    private final ArrayList<MImageBrowser.MediaObj> mediaObjList;

    public ImageFragmentPagerAdapter(FragmentManager fm, ArrayList<MImageBrowser.MediaObj> mediaObjList) {
        super(fm);
        this.mediaObjList = mediaObjList;
    }

    @Override
    public Fragment getItem(int position) {
        MImageBrowser.MediaObj mediaObj = mediaObjList.get(position);
        int total = mediaObjList.size();
        if (!TextUtils.isEmpty(mediaObj.getVideoUrl())) {
            return VideoFragment.create(mediaObj, position, total);
        }
        if (GlobalImageBrowserParams.getInstance().getToolbarParams() != null || !TextUtils.isEmpty(mediaObj.getDescription())) {
            return ToolbarImageFragment.create(mediaObj, position, total);
        }
        return ImageFragment.create(mediaObj, position, total);
    }

    @Override
    public int getCount() {
        return mediaObjList == null ? 0 : mediaObjList.size();
    }
}
