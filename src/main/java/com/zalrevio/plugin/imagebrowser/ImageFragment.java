/*
 * Shows one image in a zoomable PhotoView inside the browser pager, on top of the base fragment's
 * loading and title-bar handling. create stores the media item, position, total and a
 * save-on-long-press flag copied from global params, and onAttach reads the flag back after the
 * base has read the rest. A tap finishes the activity, and a long press opens the base menu only
 * when the flag is set. Save and share both go through saveImg. On a background thread it copies
 * the displayed bitmap, optionally watermarks it, writes it as a JPEG under the cache directory,
 * and then either registers it with the media store or opens a share chooser on the UI thread.
 */
package com.zalrevio.plugin.imagebrowser;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalrevio.core.L;
import com.zalrevio.core.util.DrawWaterMarkUtils;
import com.zalrevio.core.util.MBitmapUtils;
import com.zalrevio.core.util.ResourceUtils;
import com.zalrevio.core.utils.FileManager;

import java.io.File;
import java.io.FileOutputStream;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 加载图片的Fragment 可以加载网络和本地的图片
 */
public class ImageFragment extends BaseLoadImageFragment {

    public final static String TAG = "ImageFragment";
    public final static String PARAM_SAVE_ON_LONG_PRESS = "saveOnlongPress";
    public static ImageFragment create(MImageBrowser.MediaObj mediaObj, int position, int total) {
        ImageFragment imageFragment = new ImageFragment();
        Bundle arguments = getBundle(mediaObj,position,total);
        // The flag is copied at creation time, so later changes to the global params do not affect
        // an already created fragment.
        arguments.putBoolean(PARAM_SAVE_ON_LONG_PRESS, GlobalImageBrowserParams.getInstance().isSaveOnLongPress());
        imageFragment.setArguments(arguments);
        return imageFragment;
    }

    protected PhotoView mPhotoView;
    private ProgressBar mProgressBar;
    private boolean saveOnLongPress;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Bundle arguments = getArguments();
        // super.onAttach runs first so the base fields and display options are set. Missing flags
        // default to false.
        saveOnLongPress = arguments.getBoolean(PARAM_SAVE_ON_LONG_PRESS, false);
    }

    @Override
    protected View onCreateMainView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View imageLayout = inflater.inflate(ResourceUtils.layout(getActivity(),"item_pager_image"), container, false);
        mPhotoView = imageLayout.findViewById(ResourceUtils.id(getActivity(),"image"));
        // A single tap anywhere on the image ends the whole browser activity, not just this page.
        mPhotoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                if (mActivity != null) {
                    mActivity.finish();
                }
            }
        });
        mPhotoView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (saveOnLongPress) {
                    showMenuDialog();
                }
                // Returning true consumes the long press even when the flag is off, so no other
                // long-click handling runs.
                return true;
            }
        });
        mProgressBar = imageLayout.findViewById(ResourceUtils.id(getActivity(),"loading"));
        L.i(TAG, "onCreateView() called with: imageLayout = [" + imageLayout + "]");
        // The onAttachView hook is only called when the layout root is a RelativeLayout.
        if(imageLayout instanceof RelativeLayout){
            onAttachView(inflater,(RelativeLayout) imageLayout, savedInstanceState);
        }
        return imageLayout;
    }

    @Override
    public ImageView getImageView() {
        return mPhotoView;
    }

    @Override
    public ProgressBar getProgressBar() {
        return mProgressBar;
    }


    @Override
    protected void onSaveImpl(MImageBrowser.MediaObj mediaObj, boolean share) {
        // The mediaObj argument is not used; whatever bitmap the photo view currently shows is
        // what gets saved or shared.
        saveImg(share);
    }

    /**
     * Hook for subclasses to add views to the root layout before it is returned.
     */
    protected void onAttachView(LayoutInflater inflater, RelativeLayout view, Bundle savedInstanceState) {

    }
    protected void saveImg(boolean share) {
        if (mActivity != null && mPhotoView != null) {
            // Copying, watermarking and file writing run off the main thread, and the toast or
            // share intent is posted back with runOnUiThread.
            new Thread() {
                @Override
                public void run() {
                    try {
                        // Any failure from here on, including a drawable that is null or not a
                        // BitmapDrawable, is caught below and reported as error code -1.
                        BitmapDrawable drawable = (BitmapDrawable) mPhotoView.getDrawable();
                        Bitmap shownBitmap = drawable.getBitmap();
                        // The watermark is drawn on a same-size copy, so the bitmap shown in the
                        // view is left untouched.
                        Bitmap bitmap = Bitmap.createBitmap(shownBitmap.getWidth(), shownBitmap.getHeight(), shownBitmap.getConfig());
                        bitmap = copy(shownBitmap, bitmap);
                        WaterPhotoOptions waterPhotoOptions = GlobalImageBrowserParams.getInstance().getWaterPhotoOptions();
                        if (waterPhotoOptions != null) {
                            DrawWaterMarkUtils.draw(waterPhotoOptions.text,
                                    waterPhotoOptions.textVerticalOrient, waterPhotoOptions.textColor,
                                    waterPhotoOptions.textHorizontalOrient,
                                    waterPhotoOptions.textBackground
                                    , bitmap);
                        }
                        // Returns null when the bitmap or activity is missing. The share branch
                        // checks for that before building its intent.
                        File targetFile = insertImg(bitmap);
                        if(!share) {
                            // Only the save path registers the file with the media store and
                            // broadcasts IMAGE_SAVE_ACTION. A shared image stays in the cache
                            // directory.
                            MediaStoreUtils.storeToMedia(mActivity,Uri.fromFile(targetFile));
                            LocalBroadcastManager.getInstance(mActivity.getApplicationContext()).sendBroadcast(new Intent(MImageBrowser.IMAGE_SAVE_ACTION));
                        }
                        // Only the watermarked copy is recycled, after its JPEG has been written;
                        // the displayed bitmap is not.
                        MBitmapUtils.recycle(bitmap);
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(!share) {
                                    Toast.makeText(mActivity,"已保存到系统相册",Toast.LENGTH_SHORT).show();
                                } else {
                                    if(targetFile != null && targetFile.exists()) {
                                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                        shareIntent.putExtra(Intent.EXTRA_STREAM, FileManager.getUriForFile(mActivity, targetFile));
                                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        shareIntent.setType("image/*");
                                        // setFlags replaces the flags added before it, which is
                                        // why the read-grant flag is added again on the next line.
                                        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        mActivity.startActivity(Intent.createChooser(shareIntent, "分享文件"));
                                    } else {
                                        Toast.makeText(mActivity, "文件分享失败", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        });

                    } catch (Exception e) {
                        L.e(TAG, e + "");
                        if(mOnFragmentInteractionListener != null) {
                            mOnFragmentInteractionListener.onError(-1,"save fail :" + e.getMessage());
                        }
                    }
                }
            }.start();
        }

    }

    private Bitmap copy(Bitmap from, Bitmap to) {
        // Draws the source at the origin with an identity matrix and no paint, a pixel-for-pixel
        // copy. This needs the mutable, same-size target that createBitmap provides.
        Canvas canvas = new Canvas(to);
        canvas.drawBitmap(from, new Matrix(), null);
        return to;
    }

    private File insertImg(Bitmap source) throws Exception {
        if(source == null || mActivity == null) {
            return null;
        }
        ApplicationInfo applicationInfo = mActivity.getApplicationInfo();
        PackageManager packageManager = mActivity.getPackageManager();
        String label = (String) packageManager.getApplicationLabel(applicationInfo);
        // The directory is named after the app label, inside the cache dir.
        File appDir = new File(mActivity.getCacheDir(), label);
        if (!appDir.exists()) {
            appDir.mkdirs();
        }
        // The file name comes from the current time in milliseconds plus ".jpg", in the app-label
        // folder.
        final String fileName = System.currentTimeMillis() + ".jpg";
        final File targetFile = new File(appDir, fileName);
        FileOutputStream fos = new FileOutputStream(targetFile);
        //保存成jpg文件,bitmap文件会将alpha通道全部去除
        source.compress(Bitmap.CompressFormat.JPEG, 75, fos);
        fos.flush();
        fos.close();
        return targetFile;
    }
}
