package com.zalrevio.library_photo.bean;

/**
 * One album pick as sent to the page: code 0 and the target path, or an error code and message.
 */
public class SelectPhotoResult {

    private int code;
    private String path;
    private String msg;

    public static SelectPhotoResult success(String path) {
        return error(0, path, null);
    }

    public static SelectPhotoResult error(int code, String path, String msg) {
        SelectPhotoResult result = new SelectPhotoResult();
        result.code = code;
        result.path = path;
        result.msg = msg;
        return result;
    }
}
