/*
 * Runs a camera preview for barcode scanning and routes each decoded result. onResume opens the
 * camera at once if the preview surface already exists; otherwise it waits for surfaceCreated. The
 * open runs on a worker thread that posts to cameraHandler: on success a CaptureActivityHandler is
 * built, and on failure a dialog is shown whose dismissal cancels and finishes the activity.
 * handleDecode beeps and vibrates and sets RESULT_OK with the text. Depending on scanMode it then
 * finishes or hands the text to QRCodeResultHandler, whose callbacks open a browser or the result
 * screen. onPause discards the handler and closes the driver.
 */
package com.zalrevio.zxing;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.zalrevio.util.IntentUtil;
import com.zalrevio.util.LogUtil;
import com.zalrevio.view.OneBtnPromptDialog;
import com.zalrevio.view.SoftHeadView;
import com.zalrevio.ydgcxt.BaseActivity;
import com.zalrevio.ydgcxt.R;
import com.zalrevio.zxing.QRCodeResultHandler.QRHandlerCallback;
import com.zalrevio.zxing.camera.CameraManager;
import com.zalrevio.zxing.decoding.CaptureActivityHandler;
import com.zalrevio.zxing.decoding.InactivityTimer;
import com.zalrevio.zxing.view.ViewfinderView;

import java.io.IOException;
import java.util.Vector;

/**
 * Initial the camera & zxing lib
 * 
 */
public class ScanActivity extends BaseActivity implements
		SurfaceHolder.Callback, QRHandlerCallback {

	private SoftHeadView headview;

	/**
	 * Set once the camera error dialog appears and never reset here. From then on onResume skips
	 * all camera and sound setup, and drawViewfinder stops drawing.
	 */
	private boolean isErrorDialogShow = false;

	/**
	 * 启动模式 0：正常模式-->实现扫描跳转 1: 单纯提取数据模式-->不实现页面跳转
	 */
	private int scanMode = 0;

	private Intent intent;
	private CaptureActivityHandler captureActivityHandler;
	private ViewfinderView viewfinderView;
	/**
	 * Tells onResume whether to open the camera directly or wait for surfaceCreated, and keeps
	 * surfaceCreated from opening it twice.
	 */
	private boolean hasSurface;
	/**
	 * decodeFormats and characterSet are reset to null on each onResume and passed unchanged to
	 * CaptureActivityHandler.
	 */
	private Vector<BarcodeFormat> decodeFormats;
	private String characterSet;
	private InactivityTimer inactivityTimer;
	private MediaPlayer mediaPlayer;
	private boolean playBeep;
	private boolean vibrate;
	/**
	 * Used for both the left and right channels in initBeepSound, on MediaPlayer's 0.0 to 1.0
	 * scale.
	 */
	private static final float BEEP_VOLUME = 0.10f;
	/**
	 * Milliseconds passed to Vibrator.vibrate.
	 */
	private static final long VIBRATE_DURATION = 200L;
	private QRCodeResultHandler mQRCodeResultHandler;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		setContentView(R.layout.layout_qrcapture);
		intent = this.getIntent();

		if (intent != null) {
			// A missing extra leaves mode 0, which routes the result by type.
			scanMode = intent.getIntExtra("scanMode", 0);
		}

		initHeadView();
		// Runs in onCreate, ahead of the CameraManager.get() calls in initCamera and onPause.
		CameraManager.init(getApplication());
		viewfinderView = findViewById(R.id.viewfinder_view);
		hasSurface = false;
		inactivityTimer = new InactivityTimer(this);
		
		mQRCodeResultHandler = new QRCodeResultHandler(this, this);
	}

	private void initHeadView() {
		headview = findViewById(R.id.headview);

		headview.setLeftOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ScanActivity.this.finish();
			}
		});
		headview.setLeftLayoutVisibility(View.VISIBLE);
		headview.setLeftLabelVisibility(View.VISIBLE);
		headview.setLeftLabelText(R.string.mine_s_scan);
	}
	
	/**
	 * Codes sent from the camera thread to cameraHandler. They must stay distinct.
	 */
	private final int CAMERA_OPEN_OK = 4097;
	private final int CAMERA_OPEN_FAILED = 4098;

	/**
	 * Built during field initialisation on the main thread, so handleMessage runs there and the
	 * worker thread in initCamera can hand its outcome to the UI. The null check stops a repeated
	 * OK message from replacing an existing CaptureActivityHandler.
	 */
	private Handler cameraHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (CAMERA_OPEN_OK == msg.what) {
				if (captureActivityHandler == null) {
					captureActivityHandler = new CaptureActivityHandler(
							ScanActivity.this, decodeFormats, characterSet);
				}
			} else if (CAMERA_OPEN_FAILED == msg.what) {
				showErrorDialog();
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		if (!isErrorDialogShow) {
			SurfaceView surfaceView = findViewById(R.id.preview_view);
			SurfaceHolder surfaceHolder = surfaceView.getHolder();
			if (hasSurface) {
				initCamera(surfaceHolder);
			} else {
				// surfaceCreated will open the camera once the surface exists.
				surfaceHolder.addCallback(this);
				surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			}
			decodeFormats = null;
			characterSet = null;

			playBeep = true;
			AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
			// Sound plays only in normal ringer mode, so silent and vibrate modes get no beep;
			// vibrate is set true on every resume.
			if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
				playBeep = false;
			}
			initBeepSound();
			vibrate = true;
		}

	}
	
	/**
	 * view error dialog
	 */
	private void showErrorDialog() {
		// The flag keeps repeated camera failures from stacking dialogs.
		if (!isErrorDialogShow) {
			final OneBtnPromptDialog promptDialog = new OneBtnPromptDialog(
					this);
			promptDialog.setPromptBtnClick(new OnClickListener() {

				@Override
				public void onClick(View view) {
					promptDialog.closePromptDialog();
				}
			});
			promptDialog.showPromptDialog(R.string.scan_camera_failed);
			// Any dismissal, by the button or otherwise, reports RESULT_CANCELED and ends the
			// activity.
			promptDialog.setOnDismissListener(new OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					ScanActivity.this.setResult(RESULT_CANCELED);
					ScanActivity.this.finish();
				}
			});
			isErrorDialogShow = true;
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		if (captureActivityHandler != null) {
			// The handler is quit before closeDriver and then nulled, so getHandler returns null
			// until the next CAMERA_OPEN_OK builds a fresh one.
			captureActivityHandler.quitSynchronously();
			captureActivityHandler = null;
		}
		CameraManager.get().closeDriver();
	}

	@Override
	protected void onDestroy() {
		inactivityTimer.shutdown();
		super.onDestroy();
	}

	public void handleDecode(Result rawResult, Bitmap barcode) {
		playBeepSoundAndVibrate();
		String resultString = rawResult.getText();
		// The result is set before routing, so in mode 1 the caller receives the text in the
		// "result" extra.
		setResult(RESULT_OK,new Intent().putExtra("result", resultString));
		
		// Mode 1 just returns the text and mode 0 routes it by type. Any other value only sets the
		// result and leaves the scanner open.
		if (scanMode == 1) {
			ScanActivity.this.finish();
		} else if (scanMode == 0) {
			mQRCodeResultHandler.handleResult(resultString);
		}
	}

	private void initCamera(final SurfaceHolder surfaceHolder) {
		// Opening the driver runs off the main thread. Success or failure is posted through
		// cameraHandler, and IOException and RuntimeException both lead to the error dialog.
		new Thread(new Runnable() {
			public void run() {
				try {
					CameraManager.get().openDriver(surfaceHolder);
					// 这里需要处理异步线程与主线程之间的数据交互

					cameraHandler.sendEmptyMessage(CAMERA_OPEN_OK);
				} catch (IOException ioe) {
					LogUtil.i(getClass(), ioe);
					cameraHandler.sendEmptyMessage(CAMERA_OPEN_FAILED);
				} catch (RuntimeException e) {
					LogUtil.i(getClass(), e);
					cameraHandler.sendEmptyMessage(CAMERA_OPEN_FAILED);
				}
			}
		}).start();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Do nothing
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// The surface opens the camera at most once while it exists; surfaceDestroyed clears the
		// flag for the next surface.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	public ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	/**
	 * Null until the camera opens successfully, and null again after onPause.
	 */
	public Handler getHandler() {
		return captureActivityHandler;
	}

	public void drawViewfinder() {
		if (!isErrorDialogShow) {
			viewfinderView.drawViewfinder();
		}

	}

	private void initBeepSound() {
		// A player is built only when none exists. If preparing it throws IOException it is set
		// back to null, so a later onResume tries again.
		if (playBeep && mediaPlayer == null) {
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepListener);

			AssetFileDescriptor file = getResources().openRawResourceFd(
					R.raw.beep);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(),
						file.getStartOffset(), file.getLength());
				file.close();
				mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				mediaPlayer.prepare();
			} catch (IOException e) {
				mediaPlayer = null;
			}
		}
	}

	private void playBeepSoundAndVibrate() {
		// Plays only if beeping was allowed at the last onResume and the player prepared.
		if (playBeep && mediaPlayer != null) {
			mediaPlayer.start();
		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(VIBRATE_DURATION);
		}
	}

	/**
	 * When the beep has finished playing, rewind to queue up another one.
	 */
	private final OnCompletionListener beepListener = new OnCompletionListener() {
		public void onCompletion(MediaPlayer mediaPlayer) {
			mediaPlayer.seekTo(0);
		}
	};

	@Override
	public void handleUrl(Context context, String url) {
		IntentUtil.openBrowser(this, url);
		finish();
	}

	@Override
	public void handleLogin(Context context, String continueUrl) {
	}

	@Override
	public void handleText(Context context, String text) {
		inactivityTimer.onActivity();
		
		// Sends the text to QRSacnnerResultActivity under the "result" key it reads in onCreate,
		// then finishes so the scanner is not left behind it.
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), QRSacnnerResultActivity.class);
		intent.putExtra("result", text);
		intent.putExtra("isURL", false);
		startActivity(intent);
		finish();
	}
}
