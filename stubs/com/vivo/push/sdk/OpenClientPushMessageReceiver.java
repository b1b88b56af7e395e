// Stand-in for vivo push's OpenClientPushMessageReceiver: turns the push service's broadcast into
// callbacks.
package com.vivo.push.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class OpenClientPushMessageReceiver extends BroadcastReceiver {

    public static final String ACTION_RECEIVE = "com.vivo.pushclient.action.RECEIVE";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only regId reaches a callback here; vivo's receiver also delivers message clicks.
        if (intent.hasExtra("regId")) {
            onReceiveRegId(context, intent.getStringExtra("regId"));
        }
    }

    public void onReceiveRegId(Context context, String regId) {
    }
}
