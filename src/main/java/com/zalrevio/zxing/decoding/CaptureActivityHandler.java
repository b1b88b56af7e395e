package com.zalrevio.zxing.decoding;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.zalrevio.zxing.ScanActivity;
import com.zalrevio.zxing.camera.CameraManager;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Vector;

/**
 * Runs on the main thread: starts the preview, asks the camera for frames, and hands each frame to
 * a decode thread until one holds a code, which goes to ScanActivity.handleDecode.
 */
public final class CaptureActivityHandler extends Handler {

	static final int DECODE = 1;
	static final int QUIT = 2;
	static final int DECODE_SUCCEEDED = 3;
	static final int DECODE_FAILED = 4;

	private final ScanActivity activity;
	private final DecodeThread decodeThread;
	private State state;

	private enum State {
		PREVIEW, SUCCESS, DONE
	}

	/**
	 * decodeFormats and characterSet may be null: QR codes then, in the reader's default
	 * character set.
	 */
	public CaptureActivityHandler(ScanActivity activity, Vector<BarcodeFormat> decodeFormats, String characterSet) {
		this.activity = activity;
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats == null || decodeFormats.isEmpty()
				? EnumSet.of(BarcodeFormat.QR_CODE) : EnumSet.copyOf(decodeFormats));
		if (characterSet != null) {
			hints.put(DecodeHintType.CHARACTER_SET, characterSet);
		}
		decodeThread = new DecodeThread(hints);
		decodeThread.start();
		state = State.SUCCESS;
		CameraManager.get().startPreview();
		restartPreviewAndDecode();
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		case DECODE_SUCCEEDED:
			state = State.SUCCESS;
			activity.handleDecode((Result) message.obj, null);
			break;
		case DECODE_FAILED:
			// Not found in this frame: ask for the next one.
			state = State.PREVIEW;
			CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), DECODE);
			break;
		}
	}

	public void quitSynchronously() {
		state = State.DONE;
		CameraManager.get().stopPreview();
		Message.obtain(decodeThread.getHandler(), QUIT).sendToTarget();
		try {
			decodeThread.join(500L);
		} catch (InterruptedException e) {
			// continue
		}
		removeMessages(DECODE_SUCCEEDED);
		removeMessages(DECODE_FAILED);
	}

	private void restartPreviewAndDecode() {
		if (state == State.SUCCESS) {
			state = State.PREVIEW;
			CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), DECODE);
			activity.drawViewfinder();
		}
	}

	/**
	 * The thread that decodes preview frames with zxing and reports back to the capture handler.
	 */
	private final class DecodeThread extends Thread {

		private final MultiFormatReader multiFormatReader = new MultiFormatReader();
		private Handler handler;

		DecodeThread(Map<DecodeHintType, Object> hints) {
			multiFormatReader.setHints(hints);
		}

		/**
		 * Waits until run has prepared the thread's looper.
		 */
		synchronized Handler getHandler() {
			while (handler == null) {
				try {
					wait();
				} catch (InterruptedException e) {
					// continue
				}
			}
			return handler;
		}

		@Override
		public void run() {
			Looper.prepare();
			synchronized (this) {
				handler = new Handler() {
					@Override
					public void handleMessage(Message message) {
						if (message.what == DECODE) {
							decode((byte[]) message.obj, message.arg1, message.arg2);
						} else if (message.what == QUIT) {
							Looper.myLooper().quit();
						}
					}
				};
				notifyAll();
			}
			Looper.loop();
		}

		private void decode(byte[] data, int width, int height) {
			Result rawResult = null;
			PlanarYUVLuminanceSource source = CameraManager.get().buildLuminanceSource(data, width, height);
			try {
				rawResult = multiFormatReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			} catch (ReaderException re) {
				// not found in this frame
			} finally {
				multiFormatReader.reset();
			}
			if (rawResult != null) {
				Message.obtain(CaptureActivityHandler.this, DECODE_SUCCEEDED, rawResult).sendToTarget();
			} else {
				Message.obtain(CaptureActivityHandler.this, DECODE_FAILED).sendToTarget();
			}
		}
	}
}
