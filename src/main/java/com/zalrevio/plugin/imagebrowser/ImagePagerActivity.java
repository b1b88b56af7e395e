/*
 * Shows a full-screen, swipeable pager of images and videos. onCreate stops at once when the
 * intent has no extras. Otherwise initData builds the item list, either by wrapping plain picture
 * strings or from a parcelled MediaObj list with the static sMediaObjList as fallback, then sets
 * up the shared ImageLoader and clamps the start index. initView then attaches the adapter and the
 * page listener. Listeners added through register are held weakly and told of each page change;
 * errors passed to onError are resent as a local ERROR_ACTION broadcast, and a later intent naming
 * a video path updates that video's fragment.
 */
package com.zalrevio.plugin.imagebrowser;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.zalrevio.core.L;
import com.zalrevio.core.util.ResourceUtils;
import com.zalrevio.core.util.StorageUtils;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ImagePagerActivity extends FragmentActivity implements BaseLoadImageFragment.OnFragmentInteractionListener {
    protected static final String TAG = "ImagePagerActivity";
    private static final String STATE_POSITION = "STATE_POSITION";

    /**
     * Hand-off list for lists too large to put in the intent (see MImageBrowser). It is kept while
     * the screen is recreated and cleared once it finishes, so a later open cannot pick up a stale
     * list.
     */
    public static ArrayList<MImageBrowser.MediaObj> sMediaObjList;

    /**
     * Items shown by the pager; stays null when the intent has no parcelled list and sMediaObjList
     * is null too.
     */
    private ArrayList<MImageBrowser.MediaObj> mediaObjList;
    private HackyViewPager viewPager;
    private ImageFragmentPagerAdapter mImageFragmentPagerAdapter;
    private TranslateAnimation mHiddenAction;
    private TranslateAnimation mShowAction;

    /**
     * Page to open on; read from the intent and clamped in initData before initView uses it.
     */
    private int selectIndex = 0;

    /**
     * Held weakly so registering does not keep a listener alive. WeakReference does not override
     * equals, so the set compares entries by identity and registering the same listener twice
     * stores two entries.
     */
    private Set<WeakReference<OnActivityInteractionListener>> mOnActivityInteractionListeners = new HashSet<>();
    private boolean isFromOutsideBrowser = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full screen is requested before the content view is set.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        int layout = ResourceUtils.layout(this, "activity_image_pager");
        setContentView(layout);

        // Without extras there is no list to show, so the screen closes before initData and
        // initView run.
        if (getIntent().getExtras() == null) {
            finish();
            return;
        }
        initData();
        initView();
        if (savedInstanceState != null) {
            selectIndex = savedInstanceState.getInt(STATE_POSITION);
        }
    }

    private void initData() {
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            return;
        }

        isFromOutsideBrowser = extras.getBoolean("isFromOutsideBrowser", false);
        // Outside-browser mode: each string in picList becomes an image-only MediaObj with no
        // video URL.
        if (isFromOutsideBrowser) {
            ArrayList<String> picList = extras.getStringArrayList("picList");
            mediaObjList = new ArrayList<>();
            // A missing picList leaves an empty list and returns early, so the loader is not
            // configured here and selectIndex keeps its default of 0.
            if (picList == null) return;
            for (String pic : picList) {
                MImageBrowser.MediaObj mediaObj = new MImageBrowser.MediaObj(pic);
                mediaObjList.add(mediaObj);
            }
        } else {
            mediaObjList = extras.getParcelableArrayList("mediaObjList");
            // MImageBrowser does not parcel lists of 200 or more items; those arrive through the
            // static field instead.
            if (mediaObjList == null){
                mediaObjList = sMediaObjList;
            }
        }


        // An empty cache dir makes initImageLoader fall back to StorageUtils' images directory.
        String customCacheDir = extras.getString("customCacheDir", "");
        initImageLoader(this, ImageLoader.getInstance(), customCacheDir);
        selectIndex = extras.getInt("selectIndex", 0);
        // Negative indexes become 0. An index at or past the last item wraps by the list size:
        // with 5 items, 7 becomes 2 and 4 stays 4. An empty list keeps the index as given.
        if (selectIndex < 0) {
            selectIndex = 0;
        } else if (mediaObjList != null && !mediaObjList.isEmpty()) {
            if (selectIndex + 1 >= mediaObjList.size()) {
                selectIndex = selectIndex % mediaObjList.size();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        L.d(TAG, "onDestroy()");
        // Releases decoded bitmaps held by the shared loader, and drops the static hand-off list once
        // the screen finishes.
        ImageLoader.getInstance().clearMemoryCache();
        if (isFinishing()) sMediaObjList = null;
    }


    private void initView() {
        viewPager = findViewById(ResourceUtils.id(this, "view_pager"));

        // The adapter gets this same list object, which may be empty or null.
        mImageFragmentPagerAdapter = new ImageFragmentPagerAdapter(getSupportFragmentManager(), mediaObjList);

        viewPager.setAdapter(mImageFragmentPagerAdapter);
        // Only page selection is handled; it is forwarded to every registered listener that is
        // still alive.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                L.i(TAG, "onPageSelected: " + position);
                notifyPageSelected(position);
            }
        });
        viewPager.setCurrentItem(selectIndex);

        // Slides a view up by its own full height (Y offset from 0 to -1 times its height) over
        // 300 ms; mShowAction runs the reverse, from -1 back to 0.
        mHiddenAction = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f);
        mHiddenAction.setDuration(300);

        mShowAction = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f
        );
        mShowAction.setDuration(300);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the page on screen so onCreate can read it back under STATE_POSITION.
        outState.putInt(STATE_POSITION, viewPager.getCurrentItem());
    }

    /**
     * Points the shared ImageLoader's unlimited disk cache at customCacheDir, or at StorageUtils'
     * images directory when that is empty. LIFO order loads the most recently requested image
     * first.
     */
    public void initImageLoader(Context context, ImageLoader imageLoader, String customCacheDir) {
        String path;
        if (TextUtils.isEmpty(customCacheDir)) {
            path = StorageUtils.getAvailableImagesDir(getApplicationContext());
        } else {
            path = customCacheDir;
        }
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY)
                .discCacheFileNameGenerator(new Md5FileNameGenerator())//md5加密
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .discCache(new UnlimitedDiskCache(new File(path), null, new CustomFileName()))
                .writeDebugLogs()
                .build();
        imageLoader.init(config);
    }

    /**
     * Names cache files by the decimal String.hashCode of the URI, which can be negative; URIs
     * with equal hash codes get the same file name.
     */
    private class CustomFileName implements FileNameGenerator {
        @Override
        public String generate(String imageUri) {
            return String.valueOf(imageUri.hashCode());
        }
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // These extras are sent by MImageBrowser's videoSaveComplete action.
        String path = intent.getStringExtra("videoPath");
        String downloadPath = intent.getStringExtra("downloadPath");

        L.i(TAG, "onNewIntent: " + path);

        int position;
        // Stops at the first item whose video URL equals path; an empty or null path stops at
        // position 0. With no match, position ends equal to the list size and nothing is updated.
        for (position = 0; position < mediaObjList.size(); position++) {
            if (TextUtils.isEmpty(path) || path.equals(mediaObjList.get(position).getVideoUrl())) {
                break;
            }
        }
        if (position < mediaObjList.size()) {
            // 如果找到了
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + viewPager.getId() + ":" + mImageFragmentPagerAdapter.getItemId(position));
            if (fragment instanceof VideoFragment) {
                ((VideoFragment) fragment).updateHeadState(false, downloadPath);
            }
        }
    }

    @Override
    public void register(ImagePagerActivity.OnActivityInteractionListener listener) {
        mOnActivityInteractionListeners.add(new WeakReference<>(listener));
    }

    @Override
    public void unregister(ImagePagerActivity.OnActivityInteractionListener listener) {
        // Removes only the first entry whose referent is this exact object; entries whose referent
        // has been cleared are not removed here.
        Iterator<WeakReference<OnActivityInteractionListener>> iterator = mOnActivityInteractionListeners.iterator();
        while (iterator.hasNext()) {
            WeakReference<OnActivityInteractionListener> weakListener = iterator.next();
            if (weakListener.get() == listener) {
                iterator.remove();
                break;
            }
        }
    }

    @Override
    public void onError(int code, String message) {
        // The incoming code is dropped: the broadcast always carries -1 and the message prefixed
        // with "save fail :".
        sendErrorReceiver(-1, "save fail :" + message);
    }

    public interface OnActivityInteractionListener {
        void onPageSelected(int position);
    }

    /**
     * Sent on the app-local bus; MImageBrowser's receiver turns it into an ON_ERROR callback using
     * these two extras.
     */
    private void sendErrorReceiver(int errorCode, String errorMsg) {
        Intent intent = new Intent();
        intent.putExtra("errorCode", errorCode);
        intent.putExtra("errorMsg", errorMsg);
        intent.setAction(MImageBrowser.ERROR_ACTION);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    private void notifyPageSelected(int position) {
        // Listeners whose referent has been collected are skipped.
        for (WeakReference<OnActivityInteractionListener> listenerRef : mOnActivityInteractionListeners) {
            OnActivityInteractionListener weakListener = listenerRef.get();
            if (weakListener != null) {
                weakListener.onPageSelected(position);
            }
        }
    }

}
