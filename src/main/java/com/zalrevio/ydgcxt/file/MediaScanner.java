/*
 * Asks the system media scanner to index every regular file under the given files or folders, and
 * reports once when all of them are done. It first counts the files recursively into
 * mTotalFileCount and connects only if that count is above zero. Once connected, it scans each
 * file and lowers the count as each scan completes; at zero it disconnects and calls the listener.
 * The count and listener are instance fields, so each scanFile call needs its own instance.
 */
package com.zalrevio.ydgcxt.file;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.zalrevio.util.LogUtil;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

public class MediaScanner {
	
	private static final String TAG = MediaScanner.class.getSimpleName();
	
	private MediaScannerConnection mConn = null;
	private ScannerClient mClient = null;
	private File [] mFiles;
	/**
	 * Lowered from the connection's callbacks, so it is atomic.
	 */
	private AtomicInteger mTotalFileCount = new AtomicInteger(0);	
	private OnScanCompletedListener mListener;
	
	public MediaScanner(Context context) {
		if(mClient==null){
			mClient = new ScannerClient();
		}
		if(mConn==null){
			mConn = new MediaScannerConnection(context,mClient);
		}
	}
	
	public void scanFile(File [] files,OnScanCompletedListener l){
		this.mListener = l;
		if(files!=null && files.length>0){
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				calculateCount(file);
			}
			// With nothing to scan, the listener runs at once on the calling thread and no
			// connection is made; a null or empty array does the same.
			if(mTotalFileCount.get()<=0){
				if(l!=null){
					l.onScanCompleted();
				}
			}else{
				mFiles = files;
				mConn.connect();
			}
		}else{
			if(l!=null){
				l.onScanCompleted();
			}
		}
		LogUtil.i(TAG," fileCount="+mTotalFileCount.get());
	}
	
	private void calculateCount(File file){
		// Folders that can't be listed, where listFiles returns null, count as zero files.
		if(file.isFile()){
			mTotalFileCount.incrementAndGet();
		}else{
			File tempfiles [] = file.listFiles();
			if(tempfiles!=null){
				File [] files = file.listFiles();
				for(File f:files){
					calculateCount(f);
				}
			}
		}
	}
	
	class ScannerClient implements MediaScannerConnection.MediaScannerConnectionClient{

		@Override
		public void onMediaScannerConnected() {
			LogUtil.i(TAG,"onMediaScannerConnected");
			// mFiles is set before connect(), so it is in place when this callback runs.
			if(mFiles!=null && mFiles.length>=1){
				for(int i=0;i<mFiles.length;i++){
					File file = mFiles[i];
					scan(file);
				}
			}
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			int fileCount = mTotalFileCount.decrementAndGet();
			// Example: with two files counted, the second completion brings the count to 0, which
			// disconnects once and notifies once.
			if(fileCount<1){
				//扫描完成以后,销毁连接
				mConn.disconnect();
				//回调接口通知扫描完成
				if(mListener!=null){
					mListener.onScanCompleted();
				}
			}
			LogUtil.i(TAG,"onScanCompleted  path="+path+" fileCount="+fileCount);
		}
		
		private void scan(File file){
			if(file.isFile()){
				LogUtil.i(TAG,"scan "+file.getAbsolutePath());
				// A null MIME type leaves the scanner to infer the type from the file extension.
				mConn.scanFile(file.getAbsolutePath(), null);
			}else{
				File tempfiles [] = file.listFiles();
				if(tempfiles!=null){
					File [] files = file.listFiles();
					for(File f:files){
						scan(f);
					}
				}
			}
		}
	}
	
	public interface OnScanCompletedListener{
		public void onScanCompleted();
	}
	
}
