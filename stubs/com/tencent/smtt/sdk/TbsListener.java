// Stand-in for Tencent TBS's TbsListener (core download and install progress).
package com.tencent.smtt.sdk;

public interface TbsListener {

    void onDownloadFinish(int progress);

    void onInstallFinish(int progress);

    void onDownloadProgress(int progress);

}
