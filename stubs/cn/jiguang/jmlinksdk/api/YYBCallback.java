// Stand-in for JiGuang JMLink's YYBCallback: the answer of the app-store (YingYongBao) check.
package cn.jiguang.jmlinksdk.api;

public interface YYBCallback {
    void onFailed();

    void onSuccess();
}
