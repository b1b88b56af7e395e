package com.zalrevio.library_photo.bean;

/**
 * Sent to the page as JSON: EXIF date, displayed width and height, file size in bytes.
 */
public class ImageInfo {

    private String dateTime;
    private int width;
    private int height;
    private long size;

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
