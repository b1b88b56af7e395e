/*
 * Holds the text and time limit for video recording. Each getter replaces a missing value: the
 * title, message and confirm label fall back to fixed strings when empty or null, and the duration
 * never reads below zero.
 */
package com.zalrevio.watermarkcamera.bean;

import android.text.TextUtils;

public class VideoConfig {
    private String title;
    private String content;
    private String confirm;
    private int recordDuration = 0;
    private boolean selectVideo;

    public boolean isSelectVideo() {
        return selectVideo;
    }

    public void setSelectVideo(boolean selectVideo) {
        this.selectVideo = selectVideo;
    }

    /**
     * A negative stored duration reads as 0; for example, -5 gives 0. The setter stores the raw
     * value unchanged.
     */
    public int getRecordDuration() {
        return Math.max(recordDuration, 0);
    }

    public void setRecordDuration(int recordDuration) {
        this.recordDuration = recordDuration;
    }

    public String getTitle() {
        return TextUtils.isEmpty(title) ? "已停止录像" : title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return TextUtils.isEmpty(content) ? "已经达到此视频的最大长度限制" : content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getConfirm() {
        return TextUtils.isEmpty(confirm) ? "OK" : confirm;
    }

    public void setConfirm(String confirm) {
        this.confirm = confirm;
    }
}
