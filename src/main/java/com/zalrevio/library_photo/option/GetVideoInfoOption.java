package com.zalrevio.library_photo.option;

/**
 * Filled from the page's JSON by Gson. When set, the first frame is written there as JPEG.
 */
public class GetVideoInfoOption {

    private String firstFramePath;

    public String getFirstFramePath() {
        return firstFramePath;
    }
}
