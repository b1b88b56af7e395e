/*
 * Base for push-service clients: subclasses report support and initialise, while the badge and
 * permission hooks do nothing by default.
 */
package com.zalrevio.push.common;

import android.content.Context;

public abstract class BasePushClient {

    protected Context context;

    public BasePushClient(Context context) {
        this.context = context;
    }

    public abstract void init();

    public abstract boolean isSupport();

    public void setBadgeCount(int count) {
    }

    public void requestNotificationPermission() {
    }

}
