/*
 * Cordova plugin that opens a document, given as a local path or an http(s) URL, in
 * DocPreviewActivity and reports its life cycle to JavaScript through numbered statuses: 1 once
 * the preview is launched, 2 when it closes, and 3 on errors. The preview is started with request
 * code 1 and its result is read back in onActivityResult; files it cannot show are handed to a
 * system chooser. It also listens on the default EventBus, so initialize and onDestroy must pair
 * register and unregister. On event code 100 it initialises TbsInitializer after the required
 * permissions, unless the class MX5Helper is present.
 */
package com.zalrevio.plugin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.base.CoreEvent;
import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.PermissionRequester;
import com.zalrevio.core.utils.StrUtils;
import com.zalrevio.library_doc_preview.DocPreviewActivity;
import com.zalrevio.tbslib.TbsInitializer;

import java.io.File;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocPreviewPlugin extends BaseCordovaPlugin {


    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected boolean onExecute(String action, JSONArray args, CallbackWrapper callback) throws JSONException {
        switch (action) {
            case "open":
                open(args, callback);
                return true;
            default:
                // Unknown actions go to the base class, which decides the return value.
                return super.onExecute(action, args, callback);
        }
    }

    private void open(JSONArray args, CallbackWrapper callback) {
        // args[0] is the path and args[1] an optional options object; a missing object falls back
        // to an empty one, so title is "" and enableShare defaults to true.
        String path = args.optString(0);
        JSONObject param = args.optJSONObject(1);
        if (null == param) param = new JSONObject();

        String title = param.optString("title");
        boolean enableShare = param.optBoolean("enableShare", true);

        if (StrUtils.isEmpty(path)) {
            callback.success(3, CallbackWrapper.errorJSON(1001, "path不能为空"));
            return;
        }
        path = FileManager.getAbsolutePath(path);
        // Only non-http paths are checked on disk; the prefix test also lets "https" through, and
        // a directory counts as missing.
        if (!path.startsWith("http")) {
            File file = new File(path);
            if (!file.exists() || !file.isFile()) {
                callback.success(3, CallbackWrapper.errorJSON(1001, "文件不存在"));
                return;
            }
        }
        Intent intent = DocPreviewActivity.generateStarterIntent(activity, title, path, enableShare);
        cordova.startActivityForResult(this, intent, 1);
        // keep(true) holds the callback open so onActivityResult can send the later close or error
        // status.
        callback.keep(true).success(1, "open");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCoreEvent(CoreEvent event) {
        switch (event.code) {
            case 100:
                try {
                    // The presence of this class alone decides the branch: if it loads,
                    // TbsInitializer is not started here.
                    Class.forName("com.zalrevio.plugin.MX5Helper");
                } catch (ClassNotFoundException e) {
                    requestPermission(new PermissionRequester.Callback() {
                        @Override
                        public void granted() {
                            TbsInitializer.getInstance().init(activity.getApplication());
                        }
                    }, TbsInitializer.MUST_PERMISSIONS);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Other request codes belong to other activities and are ignored.
        if (1 == requestCode) {
            if (Activity.RESULT_OK == resultCode && null != intent) {
                int code = intent.getIntExtra(DocPreviewActivity.EXTRA_RESULT_CODE, 0);
                String data = intent.getStringExtra(DocPreviewActivity.EXTRA_RESULT_DATA);
                // A nonzero code is handled and then returns; a nonzero code not listed below
                // returns without sending any status.
                if (code != 0) {
                    switch (code) {
                        case DocPreviewActivity.RESULT_CLOSE:
                            // keep(false) ends the callback, since the preview is finished.
                            callback.keep(false).success(2, data);
                            break;
                        case DocPreviewActivity.RESULT_ERROR:
                            callback.keep(true).success(3, CallbackWrapper.errorJSON(CallbackWrapper.CODE_DEFAULT_ERROR, data));
                            break;
                        case DocPreviewActivity.RESULT_UNSUPPORT:
                            callback.keep(false).success(2, data);
                            // The data extra is used as the file path for the system viewer.
                            callSysOpenDoc(data);
                            break;
                    }
                    return;
                }
            }
            // Reached on cancel, a missing intent or a zero result code; for example, backing out
            // with RESULT_CANCELED sends "resultCode = 0" as status 3 and keeps the callback.
            callback.keep(true).success(3, CallbackWrapper.errorJSON(CallbackWrapper.CODE_DEFAULT_ERROR, "resultCode = " + resultCode));
        }
    }

    private void callSysOpenDoc(String file) {
        // Extension matching is case-sensitive and falls back to text/plain, so "Report.DOCX"
        // opens as text/plain; the pdf test has no leading dot.
        String type = "text/plain";
        if (file.endsWith(".doc")) {
            type = "application/msword";
        } else if (file.endsWith(".docx")) {
            type = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        } else if (file.endsWith(".ppt")) {
            type = "application/vnd.ms-powerpoint";
        } else if (file.endsWith(".pptx")) {
            type = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
        } else if (file.endsWith(".xls")) {
            type = "application/vnd.ms-excel";
        } else if (file.endsWith(".xlsx")) {
            type = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        } else if (file.endsWith("pdf")) {
            type = "application/pdf";
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK plus the read grant let the chosen app open the URI from FileManager outside
        // this task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Uri uri = FileManager.getUriForPath(activity, file);

        intent.setDataAndType(uri, type);
        activity.startActivity(Intent.createChooser(intent, "打开文档"));
    }
}
