package com.zalrevio.library_photo.interfaces;

public interface OnResultCallback<T> {

    void onResult(T result);

    void onError(int code, String msg);

    void onCancel();
}
