/*
 * Sorts a scanned string into one of three kinds and passes it to the matching QRHandlerCallback
 * method. handleResult asks checkResultType for the kind, then hands the stored Context and the
 * unchanged string to handleUrl, handleLogin or handleText.
 */
package com.zalrevio.zxing;

import android.content.Context;

import com.zalrevio.util.StringUtils;

import java.net.MalformedURLException;
import java.net.URL;

public class QRCodeResultHandler {
	private Context context;
	
	public QRCodeResultHandler(Context context, QRHandlerCallback callback){
		this.context = context;
		mCallback = callback;
	}

	public void handleResult(String result) {
		QRType qrType = checkResultType(result);
		switch (qrType) {
		case URL:
			mCallback.handleUrl(context, result);
			break;
		case LOGIN:
			mCallback.handleLogin(context, result);
			break;
		case TEXT:
		default:
			mCallback.handleText(context, result);
			break;
		}
	}

	private QRType checkResultType(String result) {
		if(result.startsWith("http://") || result.startsWith("https://")){
			try {
				URL url = new URL(result);
				String query = url.getQuery();
				if(!StringUtils.isNull(query) && query.contains("title=") 
						&& query.contains("app_id=") 
						&& query.contains("client_id") 
						&& query.contains("redirect_url")){
					return QRType.LOGIN;
				}
				return QRType.URL;
			} catch (MalformedURLException e) {
				return QRType.TEXT;
			}
		}
		return QRType.TEXT;
	}

	private QRHandlerCallback mCallback;
	
	public static enum QRType{
		TEXT(0), URL(1), LOGIN(2);
		
		private int value;
		private QRType(int value){
			this.value = value;
		}
		public int getValue(){
			return value;
		}
	}
	
	public interface QRHandlerCallback{
		void handleText(Context context, String text);
		void handleUrl(Context context, String url);
		void handleLogin(Context context, String url);
	}
}
