/*
 * Shares web pages through three share handlers whose classes are held in ShareItem and reached
 * only through reflection. One process-wide instance, created with double-checked locking, builds
 * each handler lazily from the first Activity passed in. It reuses that handler until destroy
 * clears the fields. Share calls and onActivityResult are synchronized on the instance, and every
 * reflection or handler failure reaches the caller as an exception.
 */
package com.zalrevio.libwebview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.lang.reflect.Method;

class ShareInvoke {
    /**
     * volatile is required for the double-checked locking in getInstance, so that no thread sees a
     * partly built instance.
     */
    private static volatile ShareInvoke sInstance;
    private volatile Object weixinShareHandler;
    private volatile Object weiboShareHandler;
    private volatile Object qqShareHandler;

    private ShareInvoke() {
    }

    public static ShareInvoke getInstance() {
        if (sInstance == null) {
            synchronized (ShareInvoke.class) {
                if (sInstance == null) {
                    sInstance = new ShareInvoke();
                }
            }
        }
        return sInstance;
    }

    /**
     * Clears the cached handlers so that the next share builds new ones with the Activity it is
     * given. This method is not synchronized and relies on the volatile fields.
     */
    public void destroy() {
        weixinShareHandler = null;
        weiboShareHandler = null;
        qqShareHandler = null;
    }

    public synchronized boolean shareWebToWeixin(Activity activity, boolean friendTimeline, String title, String url,
                                                 String desc, String thumb) throws Exception {
        // The handler keeps the Activity from its first creation. Later calls with another
        // Activity still reuse it until destroy.
        if (weixinShareHandler == null) {
            weixinShareHandler = ShareItem.wxClazz.getConstructor(Activity.class).newInstance(activity);
        }
        Method method = ShareItem.wxClazz.getMethod("shareWebPage", boolean.class, String.class,
                String.class, String.class, String.class);
        // Arguments are passed as friendTimeline, title, desc, thumb, url, which differs from the
        // order of this method's parameters. Only a Boolean true result counts as success; null or
        // any other value gives false.
        Object result = method.invoke(weixinShareHandler, friendTimeline, title, desc, thumb, url);
        return result instanceof Boolean && (boolean) result;
    }

    public synchronized boolean shareWebToWeibo(Activity activity, String title, String url, String desc,
                                                String thumb) throws Exception {
        if (weiboShareHandler == null) {
            weiboShareHandler = ShareItem.wbClazz.getConstructor(Activity.class).newInstance(activity);
        }
        Method method = ShareItem.wbClazz.getMethod("shareWeb", String.class, String.class, String.class,
                String.class);
        Object result = method.invoke(weiboShareHandler, title, url, desc, thumb);
        return result instanceof Boolean && (boolean) result;
    }

    public synchronized void shareWebToQQ(Activity activity, boolean qZone, String title, String url, String desc,
                                          String thumb) throws Exception {
        if (qqShareHandler == null) {
            qqShareHandler = ShareItem.qqClazz.getConstructor(Activity.class).newInstance(activity);
        }
        // Sharing takes two reflected steps: a builder method turns the four strings into a
        // Bundle, then the matching share method sends it. qZone picks qZoneWebBundle and
        // shareToQZone; otherwise qqWebBundle and shareToQQ are used.
        if (qZone) {
            Method method = ShareItem.qqClazz.getMethod("qZoneWebBundle", String.class, String.class,
                    String.class, String.class);
            Bundle bundle = (Bundle) method.invoke(qqShareHandler, title, url, desc, thumb);
            method = ShareItem.qqClazz.getMethod("shareToQZone", Bundle.class);
            method.invoke(qqShareHandler, bundle);
        } else {
            Method method = ShareItem.qqClazz.getMethod("qqWebBundle", String.class, String.class, String.class,
                    String.class);
            Bundle bundle = (Bundle) method.invoke(qqShareHandler, title, url, desc, thumb);
            method = ShareItem.qqClazz.getMethod("shareToQQ", Bundle.class);
            method.invoke(qqShareHandler, bundle);
        }
    }

    /**
     * Forwards a result only to handlers that already exist. weiboShareHandler receives just the
     * Intent, while qqShareHandler receives all three values.
     */
    public synchronized void onActivityResult(int requestCode, int resultCode, Intent data) throws Exception {
        if (weiboShareHandler != null) {
            ShareItem.wbClazz.getMethod("doResultIntent", Intent.class).invoke(weiboShareHandler, data);
        }
        if (qqShareHandler != null) {
            ShareItem.qqClazz.getMethod("onActivityResultData"
                    , int.class, int.class, Intent.class)
                    .invoke(qqShareHandler, requestCode, resultCode, data);
        }
    }
}
