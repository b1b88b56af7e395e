/*
 * An event posted to the default EventBus. One post form fills sourceAppWeb and params, and the
 * other fills only args, which LocalCordovaWebViewActivity checks for "close" requests.
 */
package com.zalrevio.plugin.local_cordova_webview;

import org.greenrobot.eventbus.EventBus;

/**
 * 消息总线
 */

public class WebEvent {

    public boolean sourceAppWeb;
    public String params;
    public Object[] args;
    public static void post(boolean sourceAppWeb, String params){
        WebEvent event = new WebEvent();
        event.sourceAppWeb = sourceAppWeb;
        event.params = params;
        EventBus.getDefault().post(event);
    }

    public static void post(Object... args){
        WebEvent event = new WebEvent();
        event.args = args;
        EventBus.getDefault().post(event);
    }

}
