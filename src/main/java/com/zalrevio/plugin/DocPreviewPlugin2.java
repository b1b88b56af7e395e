/*
 * Opens a document in an external viewer for a Cordova "open" action, taking either a local path
 * or an http URL. Local paths are resolved and opened at once. URLs go to Cordova's thread pool,
 * where a HEAD request supplies a file name, then an existing cache file is reused or the body is
 * downloaded before opening. openFile picks a MIME type from the extension or an image header and
 * starts a view intent. Callbacks report status 1 on launch, 2 when the viewer returns and 3 for
 * errors, and requests are tagged with the plugin so onDestroy can cancel them.
 */
package com.zalrevio.plugin;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.FileCallback;
import com.lzy.okgo.request.base.Request;
import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.StrUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

public class DocPreviewPlugin2 extends BaseCordovaPlugin {

    /**
     * The file last handed to a viewer. It is set only after the intent is started, and
     * callbackClose reads it to report its path, or an empty string if nothing was opened yet.
     */
    private File docFile;

    @Override
    protected boolean onExecute(String action, JSONArray args, CallbackWrapper callback) throws JSONException {
        if ("open".equals(action)) {
            open(args, callback);
            return true;
        } else
            return super.onExecute(action, args, callback);
    }

    private void open(JSONArray args, CallbackWrapper callback) {
        // A missing first argument gives an empty string, which the check below rejects.
        String path = args.optString(0);

        if (StrUtils.isEmpty(path)) {
            callbackError(callback, 1001, "path不能为空");
            return;
        }

        // Any path starting with "http", including "https", counts as remote. It runs on the
        // thread pool because openRemote makes a blocking HEAD request. Anything else is resolved
        // by FileManager and must name an existing regular file.
        if (path.startsWith("http")) {
            cordova.getThreadPool().submit(() -> this.openRemote(path, callback));
        } else {
            File file = new File(FileManager.getAbsolutePath(path));
            if (file.exists() && file.isFile()) {
                openFile(file, callback);
            } else {
                callbackError(callback, 1001, "文件不存在");
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cancels every OkGo request tagged with this plugin, both the HEAD probe and a running
        // download.
        OkGo.getInstance().cancelTag(this);
        super.onDestroy();
    }

    /**
     * keep(true) leaves the Cordova callback open so the later close result can still be sent.
     */
    private void callbackOpen(CallbackWrapper callback) {
        callback.keep(true).success(1, "open");
    }

    /**
     * Status 2 closes the callback with keep(false) and carries the last opened file's absolute
     * path.
     */
    private void callbackClose(CallbackWrapper callback) {
        callback.keep(false).success(2, docFile == null ? "" : docFile.getAbsolutePath());
    }

    /**
     * Errors are sent through success with status 3 and an error JSON, so the caller tells them
     * apart by status, not by the error channel.
     */
    private void callbackError(CallbackWrapper callback, int errorCode, String errorMsg) {
        callback.success(3, CallbackWrapper.errorJSON(errorCode, errorMsg));
    }

    private void openRemote(String url, CallbackWrapper callback) {
        // The HEAD request runs synchronously and is closed by try-with-resources. Only its
        // headers are used, to name the cache file.
        try (Response headResponse = OkGo.head(url).tag(this).execute()) {
            String filename = Utils.getFilename(headResponse, url);
            // The URL hash keeps same-named files from different URLs apart. For example, two
            // links ending in a.pdf become "123_a.pdf" and "-456_a.pdf", since the hash can be
            // negative.
            filename = String.format("%s_%s", url.hashCode(), filename);
            File target;
            // A header such as filename="a.pdf"; leaves "a.pdf;" once quotes are stripped, so one
            // trailing semicolon is dropped.
            if (filename.endsWith(";"))
                filename = filename.substring(0, filename.length() - 1);
            // getExternalCacheDir returns null when shared storage is unavailable, and the
            // internal cache is used then.
            if (cordova.getActivity().getExternalCacheDir() != null) {
                target = new File(cordova.getActivity().getExternalCacheDir(), filename);
            } else {
                target = new File(cordova.getActivity().getCacheDir(), filename);
            }
            // A cached file is reused by name alone and is never downloaded again, even if the
            // server content has changed. The download is written to a ".part" file and renamed
            // only once complete, so a download cut short is not taken for a cached file.
            if (target.exists() && target.isFile()) {//如果本地有该文件，则直接打开
                openFile(target, callback);
            } else {
                OkGo.<File>get(url).tag(this).execute(new FileCallback(target.getParent(), target.getName() + ".part") {
                    @Override
                    public void onStart(Request<File, ? extends Request> request) {
                        showLoadDialog();
                    }

                    @Override
                    public void onSuccess(com.lzy.okgo.model.Response<File> response) {
                        // Renaming the ".part" file to the target name lets the cache check above
                        // find it next time.
                        response.body().renameTo(target);
                        DocPreviewPlugin2.this.openFile(target, callback);
                    }

                    @Override
                    public void onError(com.lzy.okgo.model.Response<File> response) {
                        // The full stack trace of the failure becomes the error message.
                        callbackError(callback, CallbackWrapper.CODE_DEFAULT_ERROR, Log.getStackTraceString(response.getException()));
                    }

                    @Override
                    public void onFinish() {
                        // Closes the dialog opened in onStart once the request ends.
                        hideLoadDialog();
                    }
                });
            }
        } catch (Exception e) {
            // Failures before the download starts, such as a failing HEAD request, end here.
            callbackError(callback, CallbackWrapper.CODE_DEFAULT_ERROR, Log.getStackTraceString(e));
        }
    }

    private void openFile(File file, CallbackWrapper callback) {
        // Lowercasing lets extensions like ".PDF" match. Each Office family shares one MIME type
        // for old and new extensions, so ".docx" is sent as application/msword.
        String filePath = file.getAbsolutePath().toLowerCase();
        String type;
        if (filePath.endsWith(".doc") || filePath.endsWith(".docx")) {
            type = "application/msword";
        } else if (filePath.endsWith(".ppt") || filePath.endsWith(".pptx")) {
            type = "application/vnd.ms-powerpoint";
        } else if (filePath.endsWith(".xls") || filePath.endsWith(".xlsx")) {
            type = "application/vnd.ms-excel";
        } else if (filePath.endsWith(".pdf")) {
            type = "application/pdf";
        } else if (filePath.endsWith(".txt")) {
            type = "text/plain";
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);

            if (options.outWidth > 0 && options.outHeight > 0) {
                type = "image/*";
            } else {
                callbackError(callback, 1001, "不支持的文件类型");
                return;
            }
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        //注意此处的转换为uri的方法
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The read-grant flag lets the viewer app open the URI built by FileManager.
        intent.setDataAndType(FileManager.getUriForPath(activity, file.getAbsolutePath()), type);

        // Request code 1 routes the viewer's return to onActivityResult. docFile is set and status
        // 1 sent only after the launch call.
        cordova.startActivityForResult(this, intent, 1);
        this.docFile = file;
        callbackOpen(callback);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        callbackClose(callback);
    }

    private static class Utils {
        /**
         * Values are the suffixes wrapSuffix looks for in a name. Keys are matched as substrings
         * of the Content-Type header to pick a suffix to append.
         */
        private static final Map<String, String> CONTENT_TYPE_AND_SUFFIXES = new HashMap<String, String>() {{
            put("application/msword", ".doc");// .doc
            put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", ".docx");// .docx
            put("application/vnd.openxmlformats-officedocument.wordprocessingml.template", ".dotx");// .dotx
            put("application/vnd.ms-word.document.macroEnabled.12", ".docm");// .docm
            put("application/vnd.ms-word.template.macroEnabled.12", ".dotm");// .dotm
            put("application/vnd.ms-excel", ".xls");// .xls
            put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", ".xlsx");// .xlsx
            put("application/vnd.openxmlformats-officedocument.spreadsheetml.template", ".xltx");// .xltx
            put("application/vnd.ms-excel.sheet.macroEnabled.12", ".xlsm");// .xlsm
            put("application/vnd.ms-excel.template.macroEnabled.12", ".xltm");// .xltm
            put("application/vnd.ms-excel.addin.macroEnabled.12", ".xlam");// .xlam
            put("application/vnd.ms-excel.sheet.binary.macroEnabled.12", ".xlsb");// .xlsb
            put("application/vnd.ms-powerpoint", ".ppt");// .ppt
            put("application/vnd.openxmlformats-officedocument.presentationml.presentation", ".pptx");// .pptx
            put("application/vnd.openxmlformats-officedocument.presentationml.template", ".potx");// .potx
            put("application/vnd.openxmlformats-officedocument.presentationml.slideshow", ".ppsx");// .ppsx
            put("application/vnd.ms-powerpoint.addin.macroEnabled.12", ".ppam");// .ppam
            put("application/vnd.ms-powerpoint.presentation.macroEnabled.12", ".pptm");// .pptm
            put("application/vnd.ms-powerpoint.slideshow.macroEnabled.12", ".ppsm");// .ppsm
            put("application/zip", ".zip");// .zip
            put("application/x-tar", ".tar");// .tar
            put("application/pdf", ".pdf");// .pdf
            put("text/plain", ".txt");// .txt
        }};

        /**
         * Content-Disposition is tried first, then the URL. For example, with no disposition
         * header, ".../files/report?id=7" and Content-Type application/pdf give "report", then
         * "report.pdf".
         */
        public static String getFilename(Response response, String url) {
            String filename = getHeaderFilenameByContentDisposition(response);
            if (TextUtils.isEmpty(filename)) {
                filename = getFilenameByUrl(url);
            }
            filename = wrapSuffix(filename, response);
            if (TextUtils.isEmpty(filename)) {
                filename = "unknownfile_" + System.currentTimeMillis();
            }
            try {
                filename = URLDecoder.decode(filename, "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                // A "%" not followed by two hex digits leaves the name as it came.
                e.printStackTrace();
            }
            // getName keeps only the last path segment, so a decoded "a/b.pdf" becomes "b.pdf".
            filename = new File(filename).getName();
            // A name that was only a separator, such as "/", is empty at this point.
            if (TextUtils.isEmpty(filename)) {
                filename = "unknownfile_" + System.currentTimeMillis();
            }
            return filename;
        }

        private static String getHeaderFilenameByContentDisposition(Response response) {
            String contentDisposition = response.header("Content-Disposition");
            if (contentDisposition != null) {
                // Quotes are removed and everything after "filename=" to the end of the header is
                // returned. So filename="a.pdf" gives a.pdf, but filename=a.pdf; size=3 gives
                // "a.pdf; size=3". The "filename*=" form does not contain "filename=", so it is
                // checked second. There a UTF-8'' prefix is cut, and getFilename percent-decodes
                // the rest.
                contentDisposition = contentDisposition.replaceAll("\"", "");
                String filenameStart = "filename=";
                int startIndex = contentDisposition.indexOf(filenameStart);
                if (startIndex != -1) {
                    return contentDisposition.substring(startIndex + filenameStart.length());
                } else {
                    filenameStart = "filename*=";
                    startIndex = contentDisposition.indexOf(filenameStart);
                    if (startIndex != -1) {
                        String filename = contentDisposition.substring(startIndex + filenameStart.length());
                        String charsetPrefix = "UTF-8''";
                        if (filename.startsWith(charsetPrefix)) {
                            filename = filename.substring(charsetPrefix.length());
                        }
                        return filename;
                    }
                }
            }
            return null;
        }

        private static String getFilenameByUrl(String url) {
            String[] strings = url.split("/");

            for (String name : strings) {
                if (name.contains("?")) {
                    int index = name.indexOf("?");
                    if (index != -1) {
                        return name.substring(0, index);
                    }
                }
            }

            return strings.length > 0 ? strings[strings.length - 1] : null;
        }

        private static String wrapSuffix(String filename, Response response) {
            // A suffix counts if it appears anywhere in the name, so "a.docx" also matches ".doc".
            // Only a name with no known suffix gets one from Content-Type. The first key contained
            // in the header, in the map's unspecified iteration order, wins. Empty or null names
            // pass through unchanged.
            if (!TextUtils.isEmpty(filename)) {
                boolean hasSuffix = false;
                for (String suffix : CONTENT_TYPE_AND_SUFFIXES.values()) {
                    if (filename.contains(suffix)) {
                        hasSuffix = true;
                        break;
                    }
                }

                if (!hasSuffix) {
                    String contentType = response.header("Content-Type");
                    if (contentType != null) {
                        contentType = contentType.replaceAll("\"", "");
                        for (Map.Entry<String, String> entry : CONTENT_TYPE_AND_SUFFIXES.entrySet()) {
                            if (contentType.contains(entry.getKey())) {
                                filename += entry.getValue();
                                break;
                            }
                        }
                    }
                }
            }
            return filename;
        }
    }
}
