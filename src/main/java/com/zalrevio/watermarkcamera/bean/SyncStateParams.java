package com.zalrevio.watermarkcamera.bean;

/**
 * The sync button's icon and the sync state lines, filled from the page's JSON by Gson.
 */
public class SyncStateParams {

    private String syncButtonIconPath;
    private String syncStateText;
    private String syncFailText;

    public String getSyncButtonIconPath() {
        return syncButtonIconPath;
    }

    public String getSyncStateText() {
        return syncStateText;
    }

    public String getSyncFailText() {
        return syncFailText;
    }
}
