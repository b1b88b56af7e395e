package com.zalrevio.watermarkcamera;

/**
 * Events from the camera screen; onTakePicture receives the saved image path and a facing flag.
 */
public interface WatermarkCameraCallback {

    /**
     * 点击关闭按钮
     */
    void onClose();

    /**
     * 水印设置
     */
    void onWatermarkSettingClick();

    /**
     * 同步按钮
     */
    void onSyncClick();

    /**
     * 同步任务失败按钮点击
     */
    void onSyncFailClick();

    /**
     * 最近缩略图点击
     */
    void onThumbnailClick();

    /**
     * 水印预设配置
     * @param index
     */
    void onWatermarkConfigClick(int index);

    /**
     * 拍照完成
     * @param path 图片路径
     * @param facing
     */
    void onTakePicture(String path, boolean facing);
}
