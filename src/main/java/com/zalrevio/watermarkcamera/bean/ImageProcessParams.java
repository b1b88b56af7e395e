package com.zalrevio.watermarkcamera.bean;

/**
 * Filled from the page's JSON by Gson. Unless keepOrigin, the image is scaled to fit width by
 * height; ratio is the JPEG quality (1: unchanged).
 */
public class ImageProcessParams {

    private boolean keepOrigin;
    private int width = 1080;
    private int height = 1920;
    private float ratio = 1f;
    private WatermarkConfig watermarkConfig;

    public boolean isKeepOrigin() {
        return keepOrigin;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public float getRatio() {
        return ratio;
    }

    public WatermarkConfig getWatermarkConfig() {
        return watermarkConfig;
    }
}
