package com.zalrevio.ydgcxt.share;

/**
 * What MShare shares: a web page's url, title, description and preview image.
 */
public class ShareContent {
    public String url;
    public String title;
    public String description;
    public String previewImageURL;
}
