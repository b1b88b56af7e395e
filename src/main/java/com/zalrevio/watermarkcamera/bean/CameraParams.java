/*
 * Holds the settings for one camera session: aspect ratio, thumbnail and storage paths, which
 * buttons to hide, the watermark and video settings, a quality flag, the labels for preset
 * watermark buttons and a capture mode. Every property is a plain getter and setter pair with no
 * checks. Any value, including null strings and lists, is kept exactly as it was given. Only ratio
 * (0) and highQuality (false) have explicit starting values.
 */
package com.zalrevio.watermarkcamera.bean;

import java.util.List;

public class CameraParams {

    /**
     * 宽高比
     */
    private float ratio = 0.f;

    /**
     * 缩略图路径
     */
    private String thumbnail;

    /**
     * 存储路径
     */
    private String storeDirectory;

    /**
     * 同步按钮icon路径
     */
    private String syncButtonIconPath;

    /**
     * 是否隐藏同步按钮
     */
    private boolean hideSyncButton;

    /**
     * 是否隐藏水印设置按钮
     */
    private boolean hideWatermarkSettingButton;

    /**
     * Stays null until set; nothing here supplies a default.
     */
    private WatermarkConfig watermarkConfig;

    /**
     * true:高清
     * false: 标清
     */
    private boolean highQuality = false;

    /**
     * 水印配置按钮
     */
    private List<String> watermarkConfigBtnArr;

    /**
     * 录制视频配置
     */
    private VideoConfig videoConfig;

    /**
     * 模式
     */
    private String captureMode;

    public float getRatio() {
        return ratio;
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getStoreDirectory() {
        return storeDirectory;
    }

    public void setStoreDirectory(String storeDirectory) {
        this.storeDirectory = storeDirectory;
    }

    public String getSyncButtonIconPath() {
        return syncButtonIconPath;
    }

    public void setSyncButtonIconPath(String syncButtonIconPath) {
        this.syncButtonIconPath = syncButtonIconPath;
    }

    public boolean isHideSyncButton() {
        return hideSyncButton;
    }

    public void setHideSyncButton(boolean hideSyncButton) {
        this.hideSyncButton = hideSyncButton;
    }

    public boolean isHideWatermarkSettingButton() {
        return hideWatermarkSettingButton;
    }

    public void setHideWatermarkSettingButton(boolean hideWatermarkSettingButton) {
        this.hideWatermarkSettingButton = hideWatermarkSettingButton;
    }

    public WatermarkConfig getWatermarkConfig() {
        return watermarkConfig;
    }

    public void setWatermarkConfig(WatermarkConfig watermarkConfig) {
        this.watermarkConfig = watermarkConfig;
    }

    public boolean isHighQuality() {
        return highQuality;
    }

    public void setHighQuality(boolean highQuality) {
        this.highQuality = highQuality;
    }

    /**
     * Returns the stored list itself, so a caller that changes it also changes what this object
     * holds.
     */
    public List<String> getWatermarkConfigBtnArr() {
        return watermarkConfigBtnArr;
    }

    public void setWatermarkConfigBtnArr(List<String> watermarkConfigBtnArr) {
        this.watermarkConfigBtnArr = watermarkConfigBtnArr;
    }

    /**
     * Stored as free text and not checked against any fixed set of modes.
     */
    public String getCaptureMode() {
        return captureMode;
    }

    public void setCaptureMode(String captureMode) {
        this.captureMode = captureMode;
    }

    /**
     * Null until set, unlike VideoConfig's getters, which fall back to defaults for their own
     * fields.
     */
    public VideoConfig getVideoConfig() {
        return videoConfig;
    }

    public void setVideoConfig(VideoConfig videoConfig) {
        this.videoConfig = videoConfig;
    }
}
