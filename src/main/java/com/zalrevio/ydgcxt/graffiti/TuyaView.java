/*
 * Custom view that scales a photo to fit, rotates it by its EXIF orientation and lets the user
 * draw freehand strokes on it, with undo, clear-all and PNG export. setTuyaImgUri loads the image,
 * decoding a local path directly or downloading through ImageLoader first, and reports progress
 * through OnBitmapLoading; requestLayout then lets onMeasure build the display bitmap from
 * srcBitmap. Touch events build the current stroke in mPath, and on release it is copied into
 * savePaths. Each onDraw replays all saved strokes into mBitmap through mCanvas, so undo works by
 * rebuilding mBitmap from srcBitmap and letting the remaining strokes be replayed.
 */
package com.zalrevio.ydgcxt.graffiti;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zalrevio.util.ExifHelper;
import com.zalrevio.util.LogUtil;
import com.zalrevio.util.MBitmapUtils;
import com.zalrevio.util.MyAppUtil;
import com.zalrevio.util.StringUtils;
import com.zalrevio.util.ToastUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TuyaView extends View {
	private static final String TAG = "TuyaView";
	private Bitmap mBitmap;
	private Canvas mCanvas;
	private Path mPath;
	private Paint mBitmapPaint;
	private Paint mPaint;
	private float mX, mY;
	/**
	 * Finger moves under 4 px on both axes add nothing to the stroke.
	 */
	private static final float TOUCH_TOLERANCE = 4; 
	/**
	 * Finished strokes in drawing order; undo drops the last one and redo clears them all.
	 */
	private List<DrawPath> savePaths;
	/**
	 * Colour index: 0 is red, 1 is blue, anything else falls back to red.
	 */
	private int color =0;
	private int viewWidth;
	private int viewHeight;
	private Bitmap srcBitmap;
	/**
	 * Touch input is ignored until an image has been decoded, and again after a failed or
	 * cancelled download.
	 */
	private boolean canTuya=false;
	private String imgLocalDir;
	private String saveImgLocalPath;
	/**
	 * Rotation in degrees read from the image's EXIF data, applied when mBitmap is built.
	 */
	private int mBitmapOrientation;
	private OnBitmapLoading onBitmapLoading;
	public TuyaView(Context context) {
		super(context);
		savePaths = new ArrayList<>();
		init();
		initLocalPath(context);
	}
	public TuyaView(Context context, AttributeSet attrs) {
		super(context, attrs);
		savePaths = new ArrayList<>();
		init();
		initLocalPath(context);
	}
	public TuyaView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		savePaths = new ArrayList<>();
		init();
		initLocalPath(context);
	}

	public interface OnBitmapLoading{
		void onLoadStart(boolean isNeedShowProgress);
		void onLoadComplete(boolean isNeedShowProgress);
		void onLoadFail(boolean isNeedShowProgress);
		void onLoadCancel(boolean isNeedShowProgress);
	}

	public void setOnBitmapLoading(OnBitmapLoading onBitmapLoading) {
		this.onBitmapLoading = onBitmapLoading;
	}

	private void initLocalPath(Context context){
		// Saved images go to a graffiti folder in the app's private files directory, created here
		// if it does not exist.
		imgLocalDir = context.getApplicationContext().getFilesDir().getPath() + File.separator+"graffiti";
		File imageDir=new File(imgLocalDir);
		if(!imageDir.exists()){
			imageDir.mkdirs();
		}
	}

	public void changePaintColor(int targetColor){
		// Takes effect at the next onDraw, which sets mPaint's colour from this index.
		this.color =targetColor;
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		viewHeight = MeasureSpec.getSize(heightMeasureSpec);
		viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		// mBitmap is built on the first measure after a source image is decoded. After that, the
		// view measures to the bitmap's size instead of the spec size. A pass with no size yet
		// leaves it for the next one.
		if(mBitmap==null&&viewWidth>0&&viewHeight>0) {//if bitmap has been created,do nothing
		    resetBitmap();
		}
		if(mBitmap!=null) {
			setMeasuredDimension(mBitmap.getWidth(), mBitmap.getHeight());
		}else{
			 setMeasuredDimension(viewWidth,viewHeight);
		}
	}

	public void init() {
		mBitmapPaint = new Paint(Paint.DITHER_FLAG);
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);	
		mPaint.setStrokeWidth(5);
		mPath = new Path();
		mCanvas = new Canvas();

	}

	private void  decodeBitmap(String path){
		this.srcBitmap=MBitmapUtils.decodeFileEntity(path,true).bitmap;
		// The shown bitmap is rebuilt from the new image on the next measure.
		this.mBitmap=null;
		try {
			long start=System.currentTimeMillis();
			this.mBitmapOrientation= ExifHelper.getOrientation(path);
			LogUtil.i(TAG, "used time:" + (System.currentTimeMillis() - start) + " ms");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void setTuyaImgUri(String path) {
       final boolean isNeedShowProgress=isNeedShowProgress(path);
		// A local file is decoded on this thread, so the start and complete callbacks fire back to
		// back around the decode.
		if(isLocalUri(path)){
			if(onBitmapLoading!=null){
				onBitmapLoading.onLoadStart(isNeedShowProgress);
			}
			decodeBitmap(path);
			if(onBitmapLoading!=null){
				onBitmapLoading.onLoadComplete(isNeedShowProgress);
			}
			canTuya=true;
			requestLayout();
		}else {
			DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisc(true).build();
			ImageLoader.getInstance().loadImage(path, MyAppUtil.imageSize,options, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					if(onBitmapLoading!=null){
						onBitmapLoading.onLoadStart(isNeedShowProgress);
					}
					canTuya=false;
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					if(onBitmapLoading!=null){
						onBitmapLoading.onLoadComplete(isNeedShowProgress);
					}
					// decodeBitmap needs a file path, both to decode and to read the EXIF
					// orientation, so the disk-cache copy is used rather than loadedImage; if no
					// cached file exists, canTuya stays false from onLoadingStarted.
					File imageFile = ImageLoader.getInstance().getDiskCache().get(imageUri);
					if (imageFile != null && imageFile.exists() && imageFile.length()>0) {
						decodeBitmap(imageFile.getPath());
						canTuya = true;
					    requestLayout();
					}
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					if(onBitmapLoading!=null){
						onBitmapLoading.onLoadFail(isNeedShowProgress);
					}
					ToastUtil.showToastDefault(getContext(), "下载失败");
					canTuya = false;
					requestLayout();
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					if(onBitmapLoading!=null){
						onBitmapLoading.onLoadCancel(isNeedShowProgress);
					}
					canTuya = false;
					requestLayout();
				}
			});
		}
	}

	private boolean isLocalUri(String uri){
		return !StringUtils.getNoneNullString(uri).startsWith("http://")&& !StringUtils.getNoneNullString(uri).startsWith("https://");
	}

	private boolean isNeedShowProgress(String url){
		boolean result = true;
		boolean isLocal=isLocalUri(url);
		if(isLocal){
			result = false;
		}else{
			 // Progress is shown only for a remote URL that MyAppUtil.isBitmapFileExists reports
			 // as not yet stored.
			 if(!MyAppUtil.isBitmapFileExists(url)){
                 result=true;
			 }else{
				 result=false;
			 }
		}
		return result;
	}
	public String getSaveImageLocalPath(){
		return this.saveImgLocalPath;
	}
	@Override
	protected void onDraw(Canvas canvas) {
		switch (color) {
		case 0:
			mPaint.setColor(Color.RED);
			break;
		case 1:
			mPaint.setColor(0xFF0000FF);
			break;
		default:
			mPaint.setColor(Color.RED);
			break;
		}
		canvas.drawColor(Color.BLACK);
		if(mBitmap!=null) {
			canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
		}
		// Replays every saved stroke into mBitmap itself, so those strokes become part of the
		// bitmap that is shown and exported; the stroke in progress is drawn only to the screen
		// canvas.
		drawPaths(mCanvas);
		canvas.drawPath(mPath, mPaint);
	}
	
	private void drawPaths(Canvas canvas){
		for(int i = 0; i < savePaths.size(); i++){
			DrawPath dp = savePaths.get(i);
			canvas.drawPath(dp.path, dp.paint); 
		}
	}
	
	private void touch_start(float x, float y) {
		mPath.reset();
		mPath.moveTo(x, y);
		mX = x;
		mY = y;
	}
	
	private void touch_move(float x, float y) {
		float dx = Math.abs(x - mX);
		float dy = Math.abs(y - mY);	
		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
			// Curves through the midpoint with the previous point as control, which smooths the
			// line: from (10,10), a move to (20,14) gives quadTo(10,10,15,12).
			mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
			mX = x;
			mY = y;
		}
	}
	
	private void touch_up(float x, float y) {
		mPath.lineTo(x, y);
		//new一个画笔，添加到List当中  
		DrawPath dp = new DrawPath(new Path(mPath),new Paint(mPaint));
		// Copies of the path and paint keep the saved stroke unchanged when mPath is reset or the
		// colour changes.
		savePaths.add(dp);
		mPath.reset();
	}

	private void resetBitmap(){
		if(srcBitmap!=null) {
			Matrix matrix = new Matrix();
			// A quarter turn swaps the sides that must fit the view.
			boolean turned = mBitmapOrientation % 180 != 0;
			int bitmapWidth = turned ? srcBitmap.getHeight() : srcBitmap.getWidth();
			int bitmapHeight = turned ? srcBitmap.getWidth() : srcBitmap.getHeight();
			// Example: a 2000×1500 source turned 90° in a 1080×1600 view gives sides 1500×2000,
			// rates 0.72 and 0.8, scale 0.72, and a 1080×1440 bitmap after rotation.
			float widthRate = (float) viewWidth / (float) bitmapWidth;
			float heightRate = (float) viewHeight / (float) bitmapHeight;
			float rate = Math.min(widthRate, heightRate);//选择合适的宽高比例适应view所在的区域
			// Capped at 1, so images smaller than the view are not enlarged.
			if (rate > 1.0f) {
				rate = 1.0f;
			}
			matrix.postScale(rate, rate);//存放图片缩放
			matrix.postRotate(mBitmapOrientation);
			this.mBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, true);
			LogUtil.i(TAG,"mBitmap.isMutable="+mBitmap.isMutable()+",srcBitmap.mutable:"+srcBitmap.isMutable());
			// Later onDraw calls replay the strokes into this new bitmap.
			mCanvas.setBitmap(mBitmap);
		}
	}

	public void undo(){
		LogUtil.i(TAG,"undo");
		if(savePaths.size()>0) {
			savePaths.remove(savePaths.size() - 1);
			// Removing the stroke from the list is not enough, because it is already painted into
			// mBitmap; the bitmap is rebuilt clean from srcBitmap and the next onDraw replays the
			// strokes that remain.
			if(mBitmap!=null) {
				mBitmap.recycle();
				resetBitmap();
				invalidate();
			}
		}
	}

	public boolean canUndo(){
		return savePaths.size()>0;
	}

	//涂鸦，清空重画
	public void redo(){
		if(savePaths!=null&&savePaths.size()>0) {
			// The strokes are baked into mBitmap, so it is rebuilt from srcBitmap, as in undo.
			savePaths.clear();
			if(mBitmap!=null) {
				mBitmap.recycle();
				resetBitmap();
			}
			invalidate();
		}
	}
	
	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent event) {
		if(canTuya) {
			float x = event.getX();
			float y = event.getY();
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					touch_start(x, y);
					invalidate();
					break;
				case MotionEvent.ACTION_MOVE:
					touch_move(x, y);
					invalidate();

					break;
				case MotionEvent.ACTION_UP:
					touch_up(x, y);
					invalidate();
					break;
				default:
					break;
			}
		}
		// Returning true even while drawing is disabled keeps this view receiving the MOVE and UP
		// events that follow a DOWN.
		return true;
	}
	/**
	 * One finished stroke, paired with a snapshot of the paint it was drawn with.
	 */
	private class DrawPath{
		public Path path;
		public Paint paint;
		public DrawPath(Path path,Paint paint) {
			this.path = path;
			this.paint =paint;
		}
	}
	
	public void saveToSDCard() throws IOException {
		// The file name is the current time in milliseconds; the path is set even when there is no
		// bitmap and nothing is written.
		saveImgLocalPath=imgLocalDir + File.separator +System.currentTimeMillis()+".png";
		if(mBitmap!=null) {
			// mBitmap already holds the strokes replayed by onDraw; 80 is the quality passed to
			// the save helper.
			MBitmapUtils.bitmapSaveToFile(mBitmap, this.saveImgLocalPath, 80);
		}
	}

	public void release(){
		// The recycled checks let release run more than once, and nulling the fields makes later
		// null checks skip the freed bitmaps.
		if(mBitmap!=null&&!mBitmap.isRecycled()){
			mBitmap.recycle();
			mBitmap=null;
		}
		if(srcBitmap!=null&&!srcBitmap.isRecycled()) {
			srcBitmap.recycle();
			srcBitmap=null;
		}
	}
}
