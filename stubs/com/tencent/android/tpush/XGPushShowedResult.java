// Stand-in for XG push's XGPushShowedResult: a notification the XG service showed.
package com.tencent.android.tpush;

import android.content.Intent;

/**
 * Unlike the XG SDK's result, this stub keeps no activity or action type.
 */
public class XGPushShowedResult {

    private final long msgId;
    private final String title;
    private final String content;
    private final String customContent;

    public XGPushShowedResult(Intent intent) {
        msgId = intent.getLongExtra("msgId", 0);
        title = intent.getStringExtra("title");
        content = intent.getStringExtra("content");
        customContent = intent.getStringExtra("customContent");
    }

    public long getMsgId() {
        return msgId;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getCustomContent() {
        return customContent;
    }
}
