package com.zalrevio.library_photo.interfaces;

import android.content.Intent;
import android.os.Bundle;

import com.zalrevio.library_photo.bean.ImageInfo;
import com.zalrevio.library_photo.bean.VideoInfo;
import com.zalrevio.library_photo.option.EditImageOption;
import com.zalrevio.library_photo.option.GetVideoInfoOption;
import com.zalrevio.library_photo.option.ImageProcessOption;
import com.zalrevio.library_photo.option.OpenAlbumOption;
import com.zalrevio.library_photo.option.OpenCameraOption;
import com.zalrevio.library_photo.option.VideoProcessOption;

import java.io.File;
import java.util.ArrayList;

/**
 * The picker's actions. Screens answer through EventBus events, processing through the callback.
 */
public interface IImagePicker {

    void destroy();

    void onSaveInstanceState(Bundle outState);

    void onRestoreInstanceState(Bundle savedInstanceState);

    void openCamera(String path, OpenCameraOption option);

    void openAlbum(ArrayList<String> paths, OpenAlbumOption option);

    void openAlbumForVideo(ArrayList<String> paths, OpenAlbumOption option);

    void openAlbumForVideoAndPhoto(ArrayList<String> paths, OpenAlbumOption option);

    void imageProcess(String src, ImageProcessOption option, OnResultCallback<File> callback);

    void videoProcess(String src, VideoProcessOption option, OnResultCallback<File> callback);

    void editImage(EditImageOption option);

    void getImageInfo(String src, OnResultCallback<ImageInfo> callback);

    void getVideoInfo(String src, GetVideoInfoOption option, OnResultCallback<VideoInfo> callback);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void saveToAlbum(String path, String name, OnResultCallback<String> callback);
}
