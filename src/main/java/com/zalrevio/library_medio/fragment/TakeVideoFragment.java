/*
 * Plays a recorded video in a loop and lets the user either go back to record again or return the
 * file's path to the activity as the "take_result" extra with RESULT_OK. The path arrives through
 * the fragment arguments under VIDEO_PATH. Once the activity exists, onActivityCreated binds the
 * video, both buttons and a timer. The timer starts playback when subscribed and then regularly
 * updates a progress bar and a text with the current position and file size. Its subscription
 * lives in a CompositeDisposable that onDestroyView clears.
 */
package com.zalrevio.library_medio.fragment;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import com.zalrevio.library_medio.R;
import com.zalrevio.library_medio.util.CommonUtils;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class TakeVideoFragment extends Fragment {
    private static final String VIDEO_PATH = "video_path";
    private VideoView videoView;
    private ProgressBar progressBar;
    private TextView reTake, submit, videoInfo;
    private CompositeDisposable disposable = new CompositeDisposable();
    private Activity activity;
    private File videoFile;

    /**
     * The path travels in the arguments, which onActivityCreated reads with getArguments(), so the
     * fragment must be built through this factory.
     */
    public static TakeVideoFragment newInstance(String videoPath) {
        Bundle args = new Bundle();
        args.putString(VIDEO_PATH, videoPath);
        TakeVideoFragment fragment = new TakeVideoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_take_video, container, false);
        videoView = view.findViewById(R.id.video_view);
        progressBar = view.findViewById(R.id.progress_bar);
        reTake = view.findViewById(R.id.re_take);
        videoInfo = view.findViewById(R.id.video_info);
        submit = view.findViewById(R.id.submit);
        return view;
    }

    @Override
    public void onDestroyView() {
        // clear, not dispose: a view rebuilt from the back stack adds its new polling to it again.
        if (disposable != null) {
            disposable.clear();
        }
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        String videoPath = getArguments().getString(VIDEO_PATH);
        videoFile = new File(videoPath);

        videoView.setVideoPath(videoFile.getPath());
        // Seeking to 0 and restarting on completion makes playback loop until the screen is left.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                videoView.seekTo(0);
                videoView.start();
            }
        });

        reTake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
        // Returns the recorded file's own path; the file is not copied or converted.
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("take_result", videoFile.getPath());
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            }
        });

        // First tick after 500 ms, then one every 100 ms; observeOn moves ticks to the main
        // thread, where VideoView and the widgets are touched.
        Observable.interval(500, 100, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable.add(d);
                        videoView.start();
                        videoView.requestFocus();
                    }

                    @Override
                    public void onNext(Long aLong) {
                        int currentPosition = videoView.getCurrentPosition();
                        int duration = videoView.getDuration();
                        // 根据播放位置和总时长计算播放进度
                        int progress = (int) (progressBar.getMax() * 1.0f * currentPosition / duration);
                        progressBar.setProgress(progress);
                        // The file size is read from disk on every tick and shown after the
                        // formatted position.
                        videoInfo.setText(String.format(Locale.getDefault(), "%s %s", CommonUtils.formatTime(currentPosition),
                                Formatter.formatFileSize(activity, videoFile.length())));
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }
}
