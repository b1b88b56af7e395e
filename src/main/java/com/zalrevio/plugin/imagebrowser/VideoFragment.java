/*
 * A pager page that shows one video as a thumbnail and plays it through VideoPlayerHelper, which
 * calls back into this fragment for clicks, the play button and completion. The page opens the
 * video in onStart and when it is selected. It stops the video in onStop and when another page is
 * selected. The play position is kept across these stops. For remote videos, a connectivity
 * receiver registered between onStart and onStop interrupts playback when the network drops or
 * switches to mobile, and restarts it on Wi-Fi if it was playing. Saving or sharing uses the file
 * directly for local videos, and for remote ones first asks for a download through a local
 * broadcast.
 */
package com.zalrevio.plugin.imagebrowser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalrevio.core.L;
import com.zalrevio.core.util.NetWorkUtils;
import com.zalrevio.core.util.ResourceUtils;
import com.zalrevio.core.utils.FileManager;

import java.io.File;

public class VideoFragment extends BaseLoadImageFragment implements VideoPlayerHelper.OnVideoPlayListener {
    private static final String TAG = "VideoFragment";

    /**
     * Created in onCreateMainView, so every method that uses it assumes the view already exists.
     */
    private VideoPlayerHelper mVideoHelper;

    private ImageView mVideoThumb;
    private ProgressBar mProgressBar;
    /**
     * Saved in onStop and breakVideo, and sought to by openVideo whenever it is above zero.
     */
    private long lastPosition = 0;
    private boolean mLocalPlayback;
    /**
     * Keeps openVideo from opening the same URL twice. stopVideo and breakVideo clear it so that
     * the next openVideo reopens the URL.
     */
    private boolean mOpened = false;
    /**
     * Set while a save has started a download, which keeps the "more" button hidden in both
     * title-bar toggles until updateHeadState reports false.
     */
    private boolean isDownloading;

    /**
     * Set only when a network change interrupts a video that was playing. onNetworkWifi consumes
     * it to reopen the video.
     */
    private boolean autoBreak;

    /**
     * The arguments come from the base class's getBundle, so the base class can read mMediaObj,
     * mPosition and the other fields later.
     */
    public static VideoFragment create(MImageBrowser.MediaObj item, int position, int total) {
        Bundle bundle = getBundle(item, position, total);
        VideoFragment fragment = new VideoFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onVideoViewClick(View v) {
        toggleMediaController();
    }

    @Override
    public void onPlayButtonClick(boolean videoPlayState) {
        if (videoPlayState) {
            mVideoHelper.pause();
        } else {
            // 隐藏图片缩略图
            if (mVideoThumb.getVisibility() == View.VISIBLE) {
                mVideoThumb.setVisibility(View.GONE);
            }
            if (!mVideoHelper.isVideoIsStartPlay()) {
                hideAllTitleBar();
                mVideoHelper.hideMediaController();
            }
            mVideoHelper.hideError();
            mVideoHelper.play();
        }
    }

    @Override
    public void onPlayComplete() {
        if (mVideoHelper != null) {
            mVideoHelper.resumeInitState();
        }
        mVideoThumb.setVisibility(View.VISIBLE);// 显示图片缩略图
        mVideoHelper.hideMediaController();
        hideAllTitleBar();
        showTitle();
    }

    @Override
    protected View onCreateMainView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(ResourceUtils.layout("item_pager_video"), null);
        mVideoThumb = v.findViewById(ResourceUtils.id(getContext(), "videoThumb"));
        mProgressBar = v.findViewById(ResourceUtils.id(getActivity(), "loading"));
        mVideoHelper = new VideoPlayerHelper(v, VideoFragment.this);
        mVideoThumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                L.i(TAG, "onClick() called with: v = [" + v + "]");
                toggleMediaController();
            }
        });
        mVideoThumb.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so no click is fired after it.
                return true;
            }
        });
        mLocalPlayback = !mMediaObj.getVideoUrl().startsWith("http");
        return v;
    }

    /**
     * Idempotent while mOpened is set. The seek comes after open so that playback resumes at the
     * position saved by onStop or breakVideo.
     */
    public void openVideo() {
        if (!mOpened) {
            L.i(TAG, "openVideo() called lastPosition:" + lastPosition);
            mVideoHelper.open(mMediaObj.getVideoUrl());
            mOpened = true;
            if (lastPosition > 0) {
                mVideoHelper.seekTo(lastPosition);
            }
        }
    }

    /**
     * Once playback has started or ended, a tap toggles the media controller and the playing-style
     * title bar. Before the first start, only the not-started title bar is toggled.
     */
    private void toggleMediaController() {
        // 视频未开始播放时使用未播放状态的标题栏
        if (mVideoHelper.isVideoIsStartPlay() || mVideoHelper.isVideoIsEndPlay()) {
            if (mVideoHelper.isMediaControllerVisible()) {
                mVideoHelper.hideMediaController();
            } else {
                mVideoHelper.showMediaController();
            }

            controllerPlayTitleBar();
        } else {
            controllerNotStartPlayTitleBar();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        L.i(TAG, "onStart: " + mMediaObj.isShowHeadProgress());
        // Restores the download indicator if a download was still running when the page last
        // stopped.
        if (mMediaObj.isShowHeadProgress()) {
            mHeadLoading.setVisibility(View.VISIBLE);
            mIvMore.setVisibility(View.GONE);
        }
        openVideo();
        if (mActivity != null) {
            mActivity.registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        L.i(TAG, "onStop() called");
        // The position must be read before stopVideo, because stopVideo resets the helper.
        lastPosition = mVideoHelper.getCurrentPosition();
        L.i(TAG, "onPause() called lastPosition:" + lastPosition);

        stopVideo();
        if (mActivity != null) {
            // Paired with the registration in onStart under the same mActivity check.
            mActivity.unregisterReceiver(mNetworkReceiver);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy: ");
    }

    public void stopVideo() {
        // A page stopped or left is not reopened by a later Wi-Fi event.
        autoBreak = false;
        // Nothing was opened, so the player and the views are left as they are.
        if (!mOpened) {
            return;
        }
        if (mVideoHelper != null) {
            mOpened = false;
            mVideoHelper.stop();
            mVideoHelper.resumeInitState();
        }

        mVideoThumb.setVisibility(View.VISIBLE);//显示图片缩略图
        mVideoHelper.hideMediaController();
        hideAllTitleBar();
        showTitle();
    }

    /**
     * Records the download state and path on the media item. Passing false ends isDownloading and
     * brings back the "more" button in place of the progress indicator.
     */
    public void updateHeadState(boolean isShowHeadProgress, String downloadPath) {
        mMediaObj.setShowHeadProgress(isShowHeadProgress);
        mMediaObj.setDownloadPath(downloadPath);
        if (!isShowHeadProgress) {
            isDownloading = false;
            mHeadLoading.setVisibility(View.GONE);
            mIvMore.setVisibility(View.VISIBLE);
        } else {
            mHeadLoading.setVisibility(View.VISIBLE);
            mIvMore.setVisibility(View.GONE);
        }
    }

    /**
     * Like stopVideo, this keeps the position and clears mOpened so that a later openVideo reopens
     * and seeks. Unlike stopVideo, it interrupts the helper without resetting it, and it hides the
     * thumbnail instead of showing it.
     */
    private void breakVideo(boolean showError) {
        if (mVideoHelper != null) {
            lastPosition = mVideoHelper.getCurrentPosition();
            mOpened = false;
            mVideoHelper.breakPlay(showError);
            if (mVideoThumb.getVisibility() == View.VISIBLE) {
                mVideoThumb.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPageSelectedImpl(int position) {
        // position is the page just selected: another page stops this video, and this page opens
        // it.
        if (mPosition != position) {
            stopVideo();
        } else {
            openVideo();
        }
    }

    @Override
    public ImageView getImageView() {
        return mVideoThumb;
    }

    @Override
    public ProgressBar getProgressBar() {
        return mProgressBar;
    }

    private void onNetworkWifi() {
        // Clears any no-network or mobile warning. The video reopens only if an earlier
        // interruption set autoBreak.
        mVideoHelper.hideError();
        if (autoBreak) {
            autoBreak = false;
            mVideoThumb.setVisibility(View.GONE);
            openVideo();
        }
    }

    private void onNoNetwork() {
        // autoBreak is set only if the video was actually playing, so a paused video is not
        // auto-resumed later.
        if (mVideoHelper.isPlaying()) {
            autoBreak = true;
        }
        breakVideo(false);
        String msg = "网络未连接, 请检查网络设置";
        mVideoHelper.showError(msg);
    }

    private void onNetworkMobile() {
        if (mVideoHelper.isPlaying()) {
            autoBreak = true;
        }
        // Same as onNoNetwork, except that breakPlay receives true and a mobile-data warning is
        // shown.
        breakVideo(true);
        String msg = "您正在使用非wifi网络，播放将产生流量费用";
        mVideoHelper.showError(msg);
    }

    @Override
    protected void onSaveImpl(MImageBrowser.MediaObj item, boolean isShare) {
        // Three cases: a local video is saved or shared from its URL; a remote video that is
        // already downloaded uses its download path; otherwise a download is requested and nothing
        // is saved or shared yet.
        if (mLocalPlayback) {
            updateSystemVideo(item.getVideoUrl(), isShare);
        } else {
            if (TextUtils.isEmpty(mMediaObj.getDownloadPath())) {
                //本地没下载的视频  先触发下载  此时立刻返回不能保存和分享
                isDownloading = true;
                mMediaObj.setShowHeadProgress(true);
                mHeadLoading.setVisibility(View.VISIBLE);
                mIvMore.setVisibility(View.GONE);
                Intent intent = new Intent(MImageBrowser.IMAGE_BEFORE_SAVE_ACTION);
                intent.putExtra("videoPath", mMediaObj.getVideoUrl());
                LocalBroadcastManager.getInstance(mActivity.getApplicationContext()).sendBroadcast(intent);
            } else {
                //本地已有下载好的视频
                updateSystemVideo(item.getDownloadPath(), isShare);
            }
        }
    }


    @Override
    protected void controllerPlayTitleBar() {
        // Toggles the back and "more" buttons as a pair, while the title stays hidden during
        // playback.
        if (mBtnBack.getVisibility() == View.VISIBLE) {
            mBtnBack.setVisibility(View.GONE);
            mIvMore.setVisibility(View.GONE);
            mTvTitle.setVisibility(View.GONE);
        } else {
            mBtnBack.setVisibility(View.VISIBLE);
            if (!isDownloading) {
                mIvMore.setVisibility(View.VISIBLE);
            }
            mTvTitle.setVisibility(View.GONE);
        }
    }

    @Override
    protected void controllerNotStartPlayTitleBar() {
        // Same toggle as controllerPlayTitleBar, except that the title is shown when the buttons
        // are hidden.
        if (mBtnBack.getVisibility() == View.VISIBLE) {
            mBtnBack.setVisibility(View.GONE);
            mIvMore.setVisibility(View.GONE);
            mTvTitle.setVisibility(View.VISIBLE);
        } else {
            mBtnBack.setVisibility(View.VISIBLE);
            if (!isDownloading) {
                mIvMore.setVisibility(View.VISIBLE);
            }
            mTvTitle.setVisibility(View.GONE);
        }
    }

    private final BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            L.i(TAG, "mNetworkReceiver onReceive, LocalPlayback=" + mLocalPlayback);
            // Only remote videos react. States are checked in order: no network first, then
            // mobile, and anything else is treated as Wi-Fi.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()) && !mLocalPlayback) {
                if (NetWorkUtils.noNetwork(context)) {
                    onNoNetwork();
                } else if (NetWorkUtils.isMobile(context)) {
                    onNetworkMobile();
                } else {
                    onNetworkWifi();
                }
            }
        }
    };

    private void updateSystemVideo(String videoPath, boolean isShare) {
        try {
            // Any failure in resolving, sharing or storing the file is caught and printed, so
            // neither the chooser nor the toast appears.
            String path = FileManager.getAbsolutePath(videoPath);
            File file = new File(path);
            if (isShare) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                Uri contentUri = FileManager.getUriForFile(mActivity, file);
                shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.setType("video/*");
                // setFlags replaces the read-URI grant added above, which is why the next line
                // adds it again.
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                mActivity.startActivity(Intent.createChooser(shareIntent, "分享文件"));
            } else {
                // Saving stores the file in the media store, then broadcasts IMAGE_SAVE_ACTION and
                // shows a toast.
                MediaStoreUtils.storeToMedia(mActivity, Uri.fromFile(file));
                LocalBroadcastManager.getInstance(mActivity.getApplicationContext()).sendBroadcast(new Intent(MImageBrowser.IMAGE_SAVE_ACTION));
                Toast.makeText(mActivity, "已保存到系统相册", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
