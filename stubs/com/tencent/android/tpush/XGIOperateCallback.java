// Stand-in for XG push's XGIOperateCallback: the outcome of an XG call.
package com.tencent.android.tpush;

public interface XGIOperateCallback {

    void onSuccess(Object data, int flag);

    void onFail(Object data, int errCode, String msg);
}
