package com.zalrevio.library_photo.bean;

/**
 * Sent to the page as JSON: duration in ms, size, rotation, file size, date, and the first
 * frame's path when one was asked for.
 */
public class VideoInfo {

    private long duration;
    private int width;
    private int height;
    private int rotate;
    private long size;
    private String dateTime;
    private String firstFramePath;

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setRotate(int rotate) {
        this.rotate = rotate;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public void setFirstFramePath(String firstFramePath) {
        this.firstFramePath = firstFramePath;
    }
}
