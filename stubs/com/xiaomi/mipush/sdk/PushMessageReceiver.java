// Stand-in for MiPush's PushMessageReceiver: turns the push service's broadcast into callbacks.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {

    public static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only commands reach a callback; MiPush's receiver also delivers pass-through and
        // notification messages.
        if (intent.hasExtra("command")) {
            onCommandResult(context, new MiPushCommandMessage(intent.getStringExtra("command"),
                    intent.getStringArrayListExtra("commandArguments"),
                    intent.getLongExtra("resultCode", -1), intent.getStringExtra("reason")));
        }
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }
}
