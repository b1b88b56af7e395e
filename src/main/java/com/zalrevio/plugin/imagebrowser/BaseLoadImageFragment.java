package com.zalrevio.plugin.imagebrowser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalrevio.core.L;
import com.zalrevio.core.util.ResourceUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;

public abstract class BaseLoadImageFragment extends Fragment {
    protected Activity mActivity;

    protected MImageBrowser.MediaObj mMediaObj;
    public static final String PARAM_MEDIA = "MediaObj";
    public static final String PARAM_POSITION = "position";
    public static final String PARAM_TOTAL = "total";
    /**
     * Arguments must come from this bundle and be set before the fragment attaches, because
     * onAttach reads all three keys from getArguments() without checking for null.
     */
    public static Bundle getBundle(MImageBrowser.MediaObj mediaObj, int position, int total) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(PARAM_MEDIA, mediaObj);
        bundle.putInt(PARAM_POSITION, position);
        bundle.putInt(PARAM_TOTAL, total);
        return bundle;
    }
    protected int mPosition;
    private int mTotal;
    protected OnFragmentInteractionListener mOnFragmentInteractionListener;
    /**
     * A single instance per fragment, so the same object that onStart registers is the one onStop
     * unregisters.
     */
    private final OnActivityInteractionListenerImpl mOnActivityInteractionListener = new OnActivityInteractionListenerImpl();
    private static final String TAG = "BaseLoadImageFragment";
    /**
     * Built once in onAttach and reused for every displayImage call in onCreateView.
     */
    private DisplayImageOptions options;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = getActivity();
        // The activity is kept as the listener only when it implements the interface. Otherwise
        // page-selection registration and error reporting through notifyError are skipped.
        if (mActivity instanceof OnFragmentInteractionListener) {
            mOnFragmentInteractionListener = (OnFragmentInteractionListener) mActivity;
        }
        Bundle arguments = getArguments();
        mMediaObj = arguments.getParcelable(PARAM_MEDIA);
        mPosition = arguments.getInt(PARAM_POSITION);
        mTotal = arguments.getInt(PARAM_TOTAL);
        // Runs last because it needs mMediaObj for the URL check and mActivity to resolve the
        // placeholder drawable.
        setDisplayImageOptions();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i(TAG, "onStart: ");
        // Registration here and unregistration in onStop keep page-selection callbacks limited to
        // the started period.
        if (mOnFragmentInteractionListener != null) {
            mOnFragmentInteractionListener.register(mOnActivityInteractionListener);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i(TAG, "onStop: ");
        if (mOnFragmentInteractionListener != null) {
            mOnFragmentInteractionListener.unregister(mOnActivityInteractionListener);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mOnFragmentInteractionListener != null) {
            mOnFragmentInteractionListener = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView: " + this);
        // The subclass layout must contain btn_back, tv_title and iv_more, since those views are
        // used directly below. The subclass must also have its image view and progress bar ready
        // by the time this returns.
        View view = onCreateMainView(inflater, container, savedInstanceState);
        mBtnBack = view.findViewById(ResourceUtils.id(mActivity,"btn_back"));
        mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mActivity != null) {
                    mActivity.finish();
                }
            }
        });
        mTvTitle = view.findViewById(ResourceUtils.id(mActivity,"tv_title"));
        mIvMore = view.findViewById(ResourceUtils.id("iv_more"));
        mHeadLoading = view.findViewById(ResourceUtils.id("head_loading"));
        // The more button is made visible only for ImageFragment instances when toolbar params are
        // set. Otherwise it keeps the visibility given by the layout.
        if (GlobalImageBrowserParams.getInstance().getToolbarParams() != null && this instanceof ImageFragment) {
            mIvMore.setVisibility(View.VISIBLE);
        }
        // Position is zero-based, so position 0 of 5 items shows "1/5".
        mTvTitle.setText((mPosition+1) + "/" + mTotal);
        mIvMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenuDialog();
            }
        });
        // Captured as final for the loading callbacks, which show it on start and hide it on
        // failure or completion.
        final ProgressBar spinner = getProgressBar();
        ImageLoader.getInstance().displayImage(mMediaObj.getImgUrl(), getImageView(), options, new SimpleImageLoadingListener() {
            @Override public void onLoadingStarted(String imageUri, View view) {
                spinner.setVisibility(View.VISIBLE);
            }

            @Override public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                String message = null;
                switch (failReason.getType()) {
                    case IO_ERROR:
                        message = "Input/Output error";
                        break;
                    case DECODING_ERROR:
                        message = "Image can't be decoded";
                        break;
                    case NETWORK_DENIED:
                        message = "Downloads are denied";
                        break;
                    case OUT_OF_MEMORY:
                        message = "Out Of Memory error";
                        break;
                    case UNKNOWN:
                        message = "Unknown error";
                        break;
                    default:
                        break;
                }
                L.w(TAG, "message:" + message);
                spinner.setVisibility(View.GONE);
                // The check on mActivity is there because the callback can arrive after the
                // fragment's view work is done. The broadcast goes through LocalBroadcastManager,
                // so only receivers inside this app see it.
                if (mActivity != null) {
                    Intent intent = new Intent();
                    intent.putExtra("url", "error://" + message);
                    intent.setAction(MImageBrowser.IMAGE_BROWSER_ACTION);
                    LocalBroadcastManager.getInstance(mActivity.getApplicationContext()).sendBroadcast(intent);
                }
            }

            @Override public void onLoadingComplete(final String imageUri, View view, Bitmap loadedImage) {
                spinner.setVisibility(View.GONE);
                if (mActivity != null) {
                    Intent intent = new Intent();
                    intent.putExtra("url", imageUri);
                    intent.setAction(MImageBrowser.IMAGE_BROWSER_ACTION);
                    LocalBroadcastManager.getInstance(mActivity.getApplicationContext()).sendBroadcast(intent);
                }
            }
        });
        return view;
    }

    protected abstract View onCreateMainView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    protected void showMenuDialog() {
        QMUIDialog.MenuDialogBuilder menuDialogBuilder = new QMUIDialog.MenuDialogBuilder(mActivity);
        menuDialogBuilder.addItem("保存", (dialog, index) -> {
            onSaveImpl(mMediaObj,false);
            dialog.dismiss();
        });
        if (TextUtils.isEmpty(mMediaObj.getVideoUrl()) || ! TextUtils.isEmpty(mMediaObj.getDownloadPath()) || ! mMediaObj.getVideoUrl().startsWith("http")) {
            menuDialogBuilder.addItem("分享", (dialog, index) -> {
                onSaveImpl(mMediaObj,true);
                dialog.dismiss();
            });
        }
        menuDialogBuilder.show();
    }


    private void setDisplayImageOptions() {
        // Anything that is not an http or ftp URL, including a null URL, is treated as local.
        isLocal = !isNetworkImages(mMediaObj.getImgUrl());
        int placeholder = ResourceUtils.drawable(mActivity,"mimagebrowser_photo");
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(placeholder)
                .showImageOnFail(placeholder)
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)//设置下载的图片是否缓存在内存中
                .cacheOnDisc(true)//设置下载的图片是否缓存在SD卡中
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)//设置图片以如何的编码方式显示
                .bitmapConfig(Bitmap.Config.RGB_565)//设置图片的解码类型
                .displayer(new FadeInBitmapDisplayer(300));

        // Local images skip disk caching; network images are cached on disk as well as in memory.
        if (isLocal) {
            builder.cacheOnDisc(false);
            options = builder.build();
        } else {
            builder.cacheOnDisc(true);
            options = builder.build();
        }
    }

    //判断是否是网络Url
    private boolean isNetworkImages(String uri) {
        return uri != null && (uri.startsWith("http") || uri.startsWith("ftp"));
    }

    /**
     * With no activity listener attached, the error is dropped.
     */
    public void notifyError(int errorCode, String errorMessage) {
        if (mOnFragmentInteractionListener != null) {
            mOnFragmentInteractionListener.onError(errorCode, errorMessage);
            return;
        }
    }


    public interface OnFragmentInteractionListener {
        void register(ImagePagerActivity.OnActivityInteractionListener listener);

        void unregister(ImagePagerActivity.OnActivityInteractionListener listener);

        void onError(int errorCode, String errorMessage);
    }

    public abstract ImageView getImageView();

    public abstract ProgressBar getProgressBar();

    private boolean isLocal;
    protected ImageView mIvMore;
    protected View mBtnBack;
    protected TextView mTvTitle;
    protected ProgressBar mHeadLoading;

    /**
     * Forwards the activity's page-selection event to the overridable onPageSelectedImpl hook.
     */
    private class OnActivityInteractionListenerImpl implements ImagePagerActivity.OnActivityInteractionListener {
        @Override
        public void onPageSelected(int position) {
            onPageSelectedImpl(position);
        }
    }

    protected void onPageSelectedImpl(int position) {
    }

    /**
     * 不开始播放时  控制标题栏显示或者不显示
     */
    protected void controllerNotStartPlayTitleBar() {
        // The back button's visibility is the toggle state. When it is visible, back and more are
        // hidden and the title is shown; otherwise back and more are shown and the title is
        // hidden.
        if (mBtnBack.getVisibility() == View.VISIBLE) {
            mBtnBack.setVisibility(View.GONE);
            mIvMore.setVisibility(View.GONE);
            mTvTitle.setVisibility(View.VISIBLE);
        } else {
            mBtnBack.setVisibility(View.VISIBLE);
            mIvMore.setVisibility(View.VISIBLE);
            mTvTitle.setVisibility(View.GONE);
        }
    }

    /**
     * 开始播放后 控制标题栏显示或者不显示
     */
    protected void controllerPlayTitleBar() {
        // Same toggle as controllerNotStartPlayTitleBar, except the title ends up hidden in both
        // branches.
        if (mBtnBack.getVisibility() == View.VISIBLE) {
            mBtnBack.setVisibility(View.GONE);
            mIvMore.setVisibility(View.GONE);
            mTvTitle.setVisibility(View.GONE);

        } else {
            mBtnBack.setVisibility(View.VISIBLE);
            mIvMore.setVisibility(View.VISIBLE);
            mTvTitle.setVisibility(View.GONE);
        }

    }

    /**
     * 隐藏title
     */
    protected void hideTitle() {
        mTvTitle.setVisibility(View.GONE);
    }

    /**
     * 显示title
     */
    protected void showTitle() {
        mTvTitle.setVisibility(View.VISIBLE);
    }

    /**
     * Hides back, more and title together, whatever their current state.
     */
    protected void hideAllTitleBar() {
        mBtnBack.setVisibility(View.GONE);
        mIvMore.setVisibility(View.GONE);
        mTvTitle.setVisibility(View.GONE);
    }

    /**
     * 保存操作具体实现
     */
    protected void onSaveImpl(MImageBrowser.MediaObj mediaObj,boolean share) {
    }

}
