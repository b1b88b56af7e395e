package com.zalrevio.watermarkcamera.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * The watermark, filled from the page's JSON by Gson: its size as a share of the width (0: none),
 * opacity, logo, title and rows of title/content items.
 */
public class WatermarkConfig {

    private float size;
    private float opacity = 1f;
    private String logoPath;
    private String title;
    private List<List<Item>> items = new ArrayList<>();

    public float getSize() {
        return size;
    }

    public float getOpacity() {
        return opacity;
    }

    public String getLogoPath() {
        return logoPath;
    }

    public String getTitle() {
        return title;
    }

    public List<List<Item>> getItems() {
        return items;
    }

    public static class Item {

        private String title;
        private String content;

        public String getTitle() {
            return title;
        }

        public String getContent() {
            return content;
        }
    }
}
