package com.zalrevio.libwebview;

import androidx.annotation.DrawableRes;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The share targets of the web menu, in menu order, each with its icon and text. The map key is the
 * share type WebViewActivity.onShareItemClick gets: 1 WeChat friends, 2 WeChat moments, 3 QQ,
 * 4 Weibo, 5 the browser. A target whose handler class the app lacks is left out.
 */
class ShareItem {
    static final Class<?> wxClazz = find("com.zalrevio.plugin.weixin.ShareHandler");
    /**
     * The app holds no QQ or Weibo share handler.
     */
    static final Class<?> qqClazz = null;
    static final Class<?> wbClazz = null;

    private final int resId;
    private final String text;

    private ShareItem(@DrawableRes int resId, String text) {
        this.resId = resId;
        this.text = text;
    }

    static Map<Integer, ShareItem> getItems() {
        Map<Integer, ShareItem> items = new LinkedHashMap<>();
        if (wxClazz != null) {
            items.put(1, new ShareItem(R.drawable.icon_web_menu_wechat, "微信好友"));
            items.put(2, new ShareItem(R.drawable.icon_web_menu_moments, "朋友圈"));
        }
        items.put(5, new ShareItem(R.drawable.icon_web_menu_browser, "浏览器打开"));
        return items;
    }

    private static Class<?> find(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    int getResId() {
        return resId;
    }

    String getText() {
        return text;
    }
}
