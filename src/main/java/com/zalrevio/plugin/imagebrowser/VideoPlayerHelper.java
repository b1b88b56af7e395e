package com.zalrevio.plugin.imagebrowser;

import android.content.Context;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.zalrevio.core.L;
import com.zalrevio.core.util.ResourceUtils;

import java.util.Locale;

/**
 * Plays one local or remote video in the views of a video page (item_pager_video) through the
 * platform's VideoView: the play button, the controller (progress bar and time) and the error text.
 * Opening does not start playback; the page calls play() when its play button is pressed.
 */
public class VideoPlayerHelper {
    private static final String TAG = "VideoPlayerHelper";
    private static final int PROGRESS_INTERVAL = 500;

    private final VideoView mVideoView;
    private final TextView mPlayButton;
    private final View mController;
    private final SeekBar mSeekBar;
    private final TextView mTime;
    private final TextView mError;
    private final OnVideoPlayListener mListener;

    private String mUrl;
    /**
     * Set by stop() and breakPlay(): the VideoView released its player, so play() opens mUrl
     * again at mStopPosition.
     */
    private boolean mStopped;
    private int mStopPosition;
    /**
     * True from play() until the page returns to its initial state (resumeInitState, stop or break).
     */
    private boolean videoIsStartPlay;
    /**
     * True once playback reached the end, until the next play().
     */
    private boolean videoIsEndPlay;

    public VideoPlayerHelper(View root, OnVideoPlayListener listener) {
        Context context = root.getContext();
        mListener = listener;
        mVideoView = root.findViewById(ResourceUtils.id(context, "videoView"));
        mPlayButton = root.findViewById(ResourceUtils.id(context, "tv_play"));
        mController = root.findViewById(ResourceUtils.id(context, "ll_controller"));
        mSeekBar = root.findViewById(ResourceUtils.id(context, "sb_progress"));
        mTime = root.findViewById(ResourceUtils.id(context, "tv_time"));
        mError = root.findViewById(ResourceUtils.id(context, "tv_error"));

        mVideoView.setOnClickListener(v -> mListener.onVideoViewClick(v));
        mPlayButton.setOnClickListener(v -> mListener.onPlayButtonClick(isPlaying()));
        mVideoView.setOnCompletionListener(mp -> {
            videoIsEndPlay = true;
            mListener.onPlayComplete();
        });
        // Returning true keeps VideoView from showing its own dialog.
        mVideoView.setOnErrorListener((mp, what, extra) -> {
            L.w(TAG, "onError what:" + what + ", extra:" + extra + ", url:" + mUrl);
            resumeInitState();
            showError("视频无法播放");
            return true;
        });
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Shows progress and time every 500 ms while the video is started.
     */
    private final Runnable mProgressUpdater = new Runnable() {
        @Override
        public void run() {
            int duration = Math.max(mVideoView.getDuration(), 0);
            int position = mVideoView.getCurrentPosition();
            mSeekBar.setMax(duration);
            mSeekBar.setProgress(position);
            mTime.setText(formatTime(position) + "/" + formatTime(duration));
            if (videoIsStartPlay) {
                mSeekBar.postDelayed(this, PROGRESS_INTERVAL);
            }
        }
    };

    private static String formatTime(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Opens the video (a path, file:// or http(s) url) in its initial state, not playing.
     */
    public void open(String url) {
        L.i(TAG, "open: " + url);
        mUrl = url;
        mStopped = false;
        videoIsEndPlay = false;
        mVideoView.setVideoPath(url);
        resumeInitState();
    }

    public void play() {
        if (mStopped) {
            mStopped = false;
            mVideoView.setVideoPath(mUrl);
            mVideoView.seekTo(mStopPosition);
        }
        videoIsStartPlay = true;
        videoIsEndPlay = false;
        mVideoView.start();
        mPlayButton.setText("暂停");
        mPlayButton.setVisibility(isMediaControllerVisible() ? View.VISIBLE : View.GONE);
        mSeekBar.removeCallbacks(mProgressUpdater);
        mSeekBar.post(mProgressUpdater);
    }

    public void pause() {
        mVideoView.pause();
        mPlayButton.setText("播放");
        mPlayButton.setVisibility(View.VISIBLE);
    }

    /**
     * Releases the player, keeping the position for a later play().
     */
    public void stop() {
        mStopPosition = mVideoView.getCurrentPosition();
        mVideoView.stopPlayback();
        mStopped = true;
    }

    public void seekTo(long position) {
        mVideoView.seekTo((int) position);
    }

    public long getCurrentPosition() {
        return mVideoView.getCurrentPosition();
    }

    public boolean isPlaying() {
        return mVideoView.isPlaying();
    }

    public boolean isVideoIsStartPlay() {
        return videoIsStartPlay;
    }

    public boolean isVideoIsEndPlay() {
        return videoIsEndPlay;
    }

    /**
     * Back to the state before play: play button shown, controller hidden, progress at 0.
     */
    public void resumeInitState() {
        videoIsStartPlay = false;
        mSeekBar.removeCallbacks(mProgressUpdater);
        mSeekBar.setProgress(0);
        mTime.setText(formatTime(0) + "/" + formatTime(Math.max(mVideoView.getDuration(), 0)));
        mPlayButton.setText("播放");
        mController.setVisibility(View.GONE);
        mPlayButton.setVisibility(View.VISIBLE);
    }

    /**
     * Interrupts playback (the network was lost or became mobile). With showError the play button
     * stays so that the user may play on over the error; without it nothing can be played.
     */
    public void breakPlay(boolean showError) {
        stop();
        resumeInitState();
        mPlayButton.setVisibility(showError ? View.VISIBLE : View.GONE);
    }

    public void showError(String msg) {
        mError.setText(msg);
        mError.setVisibility(View.VISIBLE);
    }

    public void hideError() {
        mError.setVisibility(View.GONE);
    }

    public void showMediaController() {
        mController.setVisibility(View.VISIBLE);
        mPlayButton.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the controller; the play button stays while the video is not started.
     */
    public void hideMediaController() {
        mController.setVisibility(View.GONE);
        mPlayButton.setVisibility(videoIsStartPlay && isPlaying() ? View.GONE : View.VISIBLE);
    }

    public boolean isMediaControllerVisible() {
        return mController.getVisibility() == View.VISIBLE;
    }

    public interface OnVideoPlayListener {
        void onVideoViewClick(View v);

        void onPlayButtonClick(boolean playing);

        void onPlayComplete();
    }
}
