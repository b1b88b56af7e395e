// Stand-in for Tencent TBS's TbsReaderView: without the X5 core it opens no document.
package com.tencent.smtt.sdk;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class TbsReaderView extends FrameLayout {

    public interface ReaderCallback {
        void onCallBackAction(Integer tag, Object hint, Object args);
    }

    public TbsReaderView(Context context, ReaderCallback callback) {
        super(context);
    }

    /**
     * Whether a file of this type can be opened: never without the core.
     */
    public boolean preOpen(String fileType, boolean download) {
        return QbSdk.isTbsCoreInited();
    }

    public void openFile(Bundle bundle) {
    }

    public void onStop() {
    }

}
