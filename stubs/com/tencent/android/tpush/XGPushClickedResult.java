// Stand-in for XG push's XGPushClickedResult: a notification the user clicked (action type 0) or
// cleared (2).
package com.tencent.android.tpush;

import android.content.Intent;

public class XGPushClickedResult {

    /**
     * This stub has no getMsgId, which the XG SDK's clicked result provides; msgId shows only in
     * toString.
     */
    private final long msgId;
    private final long actionType;
    private final String title;
    private final String content;
    private final String customContent;

    public XGPushClickedResult(Intent intent) {
        msgId = intent.getLongExtra("msgId", 0);
        actionType = intent.getLongExtra("actionType", 0);
        title = intent.getStringExtra("title");
        content = intent.getStringExtra("content");
        customContent = intent.getStringExtra("customContent");
    }

    public long getActionType() {
        return actionType;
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

    @Override
    public String toString() {
        return "XGPushClickedResult [msgId=" + msgId + ", title=" + title + ", content=" + content
                + ", customContent=" + customContent + ", actionType=" + actionType + "]";
    }
}
