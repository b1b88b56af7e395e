package com.zalrevio.library_photo.option;

/**
 * Filled from the page's JSON by Gson. ratio is the share of the source's bit rate kept (1:
 * unchanged).
 */
public class VideoProcessOption {

    private float ratio = 1f;
    private boolean saveToAlbum;

    public float getRatio() {
        return ratio;
    }

    public boolean isSaveToAlbum() {
        return saveToAlbum;
    }
}
