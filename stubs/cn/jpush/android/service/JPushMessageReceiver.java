// Stand-in for JPush's JPushMessageReceiver: turns the JPush service's broadcast into callbacks.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.CustomMessage;

public abstract class JPushMessageReceiver extends BroadcastReceiver {

    public static final String ACTION_RECEIVE_MESSAGE = "cn.jpush.android.intent.RECEIVE_MESSAGE";

    /**
     * Extra registrationId is a registration, extra message a pass-through message.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra("registrationId")) {
            onRegister(context, intent.getStringExtra("registrationId"));
        }
        if (intent.hasExtra("message")) {
            CustomMessage customMessage = new CustomMessage();
            customMessage.message = intent.getStringExtra("message");
            onMessage(context, customMessage);
        }
    }

    public void onRegister(Context context, String registrationId) {
    }

    public void onMessage(Context context, CustomMessage customMessage) {
    }
}
