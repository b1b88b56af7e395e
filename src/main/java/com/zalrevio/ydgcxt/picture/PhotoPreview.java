package com.zalrevio.ydgcxt.picture;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.zalrevio.util.DensityUtils;
import com.zalrevio.util.LogUtil;
import com.zalrevio.util.PictureUtil;
import com.zalrevio.util.StringUtils;
import com.zalrevio.util.ToastUtil;
import com.zalrevio.ydgcxt.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.lang.ref.WeakReference;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * PhotoView  图片预览
 */
public class PhotoPreview extends LinearLayout {

    /**
     * The simulated progress stops here so it never looks finished before the real load is.
     * Starting from 0 in steps of 2, it stops at 96 after 48 ticks, about 9.4 seconds.
     */
    private static final int PROGRESS_LIMIT = 95;
    private static final int MSG_PROGRESS_UPDATE = 272;

    /**
     * Used both as the decode size passed to the loader and to build the memory-cache key in
     * isBitmapFileExists, so the two lookups stay consistent.
     */
    private final int maxTextureSize = PictureUtil.getMaxTextureSize();
    private ImageSize imageSize = new ImageSize(maxTextureSize, maxTextureSize);
    
    private PhotoView ivContent;

    private ProgressBar pbLoading;
    
    /**
     * Created during construction, so it posts to the looper of the thread that builds the view.
     */
    ProgressHandler mHandler = new ProgressHandler(this);

    public PhotoPreview(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_photopreview, this, true);
        
        pbLoading = findViewById(R.id.pb_loading_vpp);
        pbLoading.setVisibility(View.GONE);
        ivContent = findViewById(R.id.iv_content_vpp);

        // In landscape the screen width and height values are swapped before being applied as the
        // view's maximum size.
        if(context.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){
            ivContent.setMaxWidth(DensityUtils.screenHeight);
            ivContent.setMaxHeight(DensityUtils.screenWidth);
        } else {
            ivContent.setMaxWidth(DensityUtils.screenWidth);
            ivContent.setMaxHeight(DensityUtils.screenHeight);
        }
    }
    
    public void loadImage(PhotoModel pm){
        if(pm!=null&&pm.getNormalPhoto().path!=null){
            if(pm.getNormalPhoto().path.startsWith("http://")||pm.getNormalPhoto().path.startsWith("https://")){
                loadImage(pm.getNormalPhoto().path); 
            } else {
                loadImage("file://"+pm.getNormalPhoto().path); 
            }
        }
    }
    
    public void reloadImage(String url){
        // A null or empty string is ignored, and the same prefix rule as for a PhotoModel applies.
        if(!TextUtils.isEmpty(url)){
            if(url.startsWith("http://")||url.startsWith("https://")){
                loadImage(url); 
            } else {
                loadImage("file://"+url); 
            }
        }
    }
    
    private void loadImage(String url) {

        // Local URIs pass null options and get the loader defaults. Remote ones are cached on
        // disc, so a later load finds them and skips the progress bar.
        DisplayImageOptions imageOptions = null;
        if(!isLocal(url))
            imageOptions = new DisplayImageOptions.Builder().cacheOnDisc(true).build();
        // Decided once before the request and captured as final, so every callback agrees on
        // whether the bar was shown.
        final boolean isNeedShowProgress = isNeedShowProgress(url);
        ImageLoader.getInstance().loadImage(url, imageSize, imageOptions, new SimpleImageLoadingListener() {
            
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                if(isNeedShowProgress){
                    pbLoading.setVisibility(View.VISIBLE);
                    pbLoading.setProgress(0);
                    // Starts the tick chain, in which each handled message schedules the next one.
                    mHandler.sendEmptyMessage(MSG_PROGRESS_UPDATE);
                } else {
                    pbLoading.setVisibility(View.GONE);
                }
            }
            
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // The visibility check leaves a bar that was never shown untouched.
                if(isNeedShowProgress&&pbLoading.getVisibility()==View.VISIBLE){
                    pbLoading.setProgress(100);
                }
                LogUtil.i(getClass(), "imageUri="+imageUri);
                LogUtil.i(getClass(), "maxTextureSize="+maxTextureSize+" width="+loadedImage.getWidth()+" height="+loadedImage.getHeight());
                setBitmap(loadedImage);
                if(isNeedShowProgress&&pbLoading.getVisibility()==View.VISIBLE){
                    mHandler.removeMessages(MSG_PROGRESS_UPDATE);
                    pbLoading.setVisibility(View.GONE);
                }
            }
            
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // On failure the content becomes the failure drawable, and the toast shows the
                // FailReason type.
                ivContent.setImageDrawable(getResources().getDrawable(R.drawable.ic_picture_loadfailed));
                if(isNeedShowProgress&&pbLoading.getVisibility()==View.VISIBLE){
                    mHandler.removeMessages(MSG_PROGRESS_UPDATE);
                    pbLoading.setVisibility(View.GONE);
                }
                String errorMsg="加载失败("+failReason.getType()+")";
                ToastUtil.showToastDefault(getContext(), errorMsg);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                if(isNeedShowProgress&&pbLoading.getVisibility()==View.VISIBLE){
                    mHandler.removeMessages(MSG_PROGRESS_UPDATE);
                    pbLoading.setVisibility(View.GONE);
                }
            }
        });

	}
    
    private void setBitmap(Bitmap bitmap){
		if(bitmap!=null&&ivContent!=null){
			  BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
		      bitmapDrawable.setTargetDensity(bitmap.getDensity());
	          ivContent.setImageDrawable(bitmapDrawable);
		}
	}

    /**
     * True when the memory cache holds an unrecycled bitmap under the key built from url and
     * imageSize, or when the disk cache has a non-empty file for url.
     */
    private boolean isBitmapFileExists(String url){
        boolean result=false;
        String cacheKey = MemoryCacheUtils.generateKey(url, imageSize);
        Bitmap bmp = ImageLoader.getInstance().getMemoryCache().get(cacheKey);
        File diskFile = ImageLoader.getInstance().getDiskCache().get(url);
        if((bmp!=null&&!bmp.isRecycled())||(diskFile!=null&&diskFile.exists()&&diskFile.length()>0))
            result = true;
        return result ;
    }
    
    private boolean isLocal(String url){
        return StringUtils.getNoneNullString(url).startsWith("file://");
    }
    
    private boolean isNeedShowProgress(String url){
        boolean result = true;
        boolean isLocal = isLocal(url);
        if(isLocal){
            result = false;
        } else if(isBitmapFileExists(url)){
            result = false;
        }
        return result ;
    }
    
    public void setOnPhotoTapListener(PhotoViewAttacher.OnPhotoTapListener listener){
        ivContent.setOnPhotoTapListener(listener);
    }
    
    static class ProgressHandler extends Handler{
        WeakReference<PhotoPreview> weakReference;
        ProgressHandler(PhotoPreview pv){
            weakReference = new WeakReference<PhotoPreview>(pv);
        }
        @Override
        public void handleMessage(Message msg) {
            // If the view has been collected, the message is dropped and the chain of ticks ends.
            if(weakReference!=null&&weakReference.get()!=null){
                int progress = weakReference.get().pbLoading.getProgress();
                progress = progress+2;
                weakReference.get().pbLoading.setProgress(progress);
                // Below the limit, the next tick is scheduled 200 ms later. Otherwise any pending
                // tick is removed.
                if(progress>=PROGRESS_LIMIT){
                    removeMessages(MSG_PROGRESS_UPDATE);
                } else {
                    sendEmptyMessageDelayed(MSG_PROGRESS_UPDATE, 200);
                }
            }
        }
    }
}
