/*
 * Downloads a zipped web bundle, unpacks it into the app's www directory and then adds meta tags
 * to its index.html from the bundled variables.json asset. A JS call to onExecute starts
 * downloadWebContent on Cordova's thread pool; that task then submits a Runner, which unzips,
 * clears saved state, injects the meta tags and reports the result. Progress reaches the current
 * callback as code 1 with a fraction string, and completion as code 2. The instance shares
 * curCallback and isDownloading across threads. The preferences store the URL, target directory
 * and ETag, so a network-available event can restart an unfinished download.
 */
package com.zalrevio.plugin;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Build;
import android.text.TextUtils;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.utils.IOUtils;
import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.AppPrefs;
import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.PrefsHelper;
import com.zalrevio.core.utils.StrUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import okhttp3.Response;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

@SuppressWarnings("ResultOfMethodCallIgnored")
public class HotUpdatePlugin extends BaseCordovaPlugin {
    /**
     * A non-empty value means a download has started but Runner has not yet finished it, which is
     * the condition resumeDownload checks.
     */
    private static final String WWW_URL = "WWW_URL";
    private static final String WWW_DIR = "WWW_DIR";
    /**
     * ETag of the last GET response; a later HEAD must return the same value for a partial file to
     * be resumed instead of restarted.
     */
    private static final String E_TAG = "E_TAG";

    /**
     * Receives progress and results; when the same URL is requested during a download it is
     * replaced, so the latest JS caller gets the remaining updates.
     */
    private CallbackWrapper curCallback;
    /**
     * Set and cleared on pool threads and read from execute and the network callback, hence
     * volatile.
     */
    private volatile boolean isDownloading = false;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Registering here lets a returning network resume a download interrupted earlier.
        initRegisterNetwork();
    }

    @Override
    protected boolean onExecute(String action, JSONArray args, CallbackWrapper callbackWrapper) throws JSONException {
        if ("downloadWebContent".equalsIgnoreCase(action)) {
            String url = args.getString(0);
            // Only a prefix check, so both "http" and "https" URLs pass.
            if (TextUtils.isEmpty(url) || !url.startsWith("http")) {
                callbackWrapper.defError("不合法的url地址");
                return true;
            }
            if (isDownloading) {
                // A repeat request for the running URL only takes over the callback rather than
                // starting a second download.
                if (url.equals(getSharePrefs(WWW_URL))) {
                    curCallback = callbackWrapper;
                } else {
                    callbackWrapper.defError("当前有下载任务正在进行");
                }
            } else {
                curCallback = callbackWrapper;
                downloadWebContent(url, getWebDir(activity));
            }
            return true;
        }
        return false;
    }

    private void downloadWebContent(final String url, final String dir) {
        isDownloading = true;
        // Persisted before the work starts so resumeDownload can restart it with the same URL and
        // directory.
        setSharePrefs(WWW_URL, url);
        setSharePrefs(WWW_DIR, dir);
        cordova.getThreadPool().submit(() -> {
            long downloadedLength = 0;
            InputStream is = null;
            RandomAccessFile savedFile = null;
            try {
                String name = url.substring(url.lastIndexOf("/"));
                String path = FileManager.getTempDir(activity).getPath();
                File file = new File(path + name);
                // Resume only when the remote file is unchanged since the partial download
                if (file.exists() && !TextUtils.isEmpty(getSharePrefs(E_TAG))
                        && getSharePrefs(E_TAG).equals(OkGo.head(url).execute().headers().get("ETag"))) {
                    downloadedLength = file.length();
                }
                // The Range header asks for bytes from the current length onward, e.g. 4096 bytes
                // on disk gives "bytes=4096-"; with no resumable file it is "bytes=0-".
                Response response = OkGo.get(url).headers("RANGE", "bytes=" + downloadedLength + "-").execute();
                if (response == null) {
                    isDownloading = false;
                    callbackError(-1, "response is empty");
                    return;
                }
                setSharePrefs(E_TAG, response.headers().get("ETag"));
                if (!response.isSuccessful() || response.body() == null) {
                    isDownloading = false;
                    callbackError(response.code(), response.message());
                    return;
                }
                // A server that ignores the range sends the whole file, which is written from the start.
                if (response.code() != 206) {
                    downloadedLength = 0;
                }
                is = response.body().byteStream();
                // contentLength covers only the bytes still to come, so the full size is total
                // plus downloadedLength, e.g. 6000 remaining plus 4096 held is 10096.
                long total = response.body().contentLength();
                savedFile = new RandomAccessFile(file, "rw");
                savedFile.seek(downloadedLength);
                byte[] buf = new byte[1024 << 3];
                int len;
                Progress progress = new Progress();
                // Starting the counter at the bytes already on disk makes the reported fraction
                // continue from where the partial file left off.
                progress.currentSize = downloadedLength;
                while ((len = is.read(buf)) != -1) {
                    savedFile.write(buf, 0, len);
                    Progress.changeProgress(progress, len, total + downloadedLength, p -> {
                        // Formatted as a 0 to 1 fraction with two decimals, e.g. 5048 of 10096
                        // gives "0.50"; keep(true) lets the same callback receive many results.
                        String s = String.format(Locale.getDefault(), "%.2f", p.currentSize * 1.0f / p.totalSize);
                        if (curCallback != null) {
                            curCallback.keep(true).success(1, s);
                        }
                    });
                }
                response.body().close();
                // isDownloading stays true here; Runner clears it only after unzipping and meta
                // injection finish.
                cordova.getThreadPool().submit(new Runner(file, dir));
            } catch (IOException e) {
                e.printStackTrace();
                // The saved URL and directory are left in place, so the next network-available
                // event retries the download.
                callbackError(-1, e.getMessage());
                isDownloading = false;
            } finally {
                IOUtils.closeQuietly(is);
                IOUtils.closeQuietly(savedFile);
            }
        });
    }


    /**
     * @param activity activity
     * @return www目录，有标识时为其下以标识命名的子目录
     */
    public static String getWebDir(Activity activity) {
        String id = PrefsHelper.getPrefs(AppPrefs.class).getIdentifier();
        if (TextUtils.isEmpty(id)) {
            return FileManager.getWwwDir(activity);
        }
        return new File(FileManager.getWwwDir(activity), id).getAbsolutePath();
    }

    /**
     * Reports the three outcomes of injectMeta: no variables.json asset, tags written, or failure
     * with a message.
     */
    public interface OnInjectMetaCallback {
        void onMetaFileNotFound();

        void onSuccess();

        void onError(String error);
    }

    /**
     * Reads variables.json from the assets, keeps its non-empty values and appends one meta tag
     * per key to the head of index.html in the web directory, then rewrites the file.
     */
    public static void injectMeta(Activity activity, OnInjectMetaCallback callback) {
        final InputStream in;
        try {
            in = activity.getAssets().open("variables.json");
        } catch (IOException e) {
            if (callback != null) {
                // A missing asset is reported separately and not treated as an error; Runner
                // treats it as a completed update.
                callback.onMetaFileNotFound();
            }
            return;
        }
        InputStreamReader isr = null;
        BufferedReader br = null;
        OutputStreamWriter osw = null;
        BufferedWriter bw = null;
        try {
            isr = new InputStreamReader(in, StandardCharsets.UTF_8);
            br = new BufferedReader(isr);
            String line;
            StringBuilder stringBuilder = new StringBuilder();
            while ((line = br.readLine()) != null) {
                stringBuilder.append(line);
            }
            JSONObject jsonObj = new JSONObject(stringBuilder.toString());
            Map<String, String> map = new HashMap<>();
            Iterator<String> keys = jsonObj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String s = jsonObj.optString(key);
                // JSON null comes back from optString as the text "null", so such keys are skipped
                // along with empty values.
                if (!TextUtils.isEmpty(s) && !"null".equals(s)) {
                    map.put(key, s);
                }
            }
            File front = new File(getWebDir(activity), "index.html");
            Document document = Jsoup.parse(front, "UTF-8");
            Element head = document.head();
            for (Map.Entry<String, String> entry : map.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                boolean exist = false;
                for (Element element : head.select("meta")) {
                    String name = element.attr("name");
                    String content = element.attr("content");
                    // Only an exact name and content match counts; a meta with the same name but
                    // other content stays, and a second tag is appended.
                    if (key.equals(name) && value.equals(content)) {
                        exist = true;
                        break;
                    }
                }
                if (!exist) {
                    head.appendElement("meta").attr("name", key).attr("content", value);
                }
            }
            // FileOutputStream truncates index.html, so the whole parsed document is written back
            // in its place.
            osw = new OutputStreamWriter(new FileOutputStream(front), StandardCharsets.UTF_8);
            bw = new BufferedWriter(osw);
            bw.write(document.toString());
            if (callback != null) {
                callback.onSuccess();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onError(StrUtils.transformThrowable(e));
            }
        } finally {
            IOUtils.closeQuietly(bw);
            IOUtils.closeQuietly(osw);
            IOUtils.closeQuietly(br);
            IOUtils.closeQuietly(isr);
            IOUtils.closeQuietly(in);
        }
    }

    private void callbackError(int code, String msg) {
        if (curCallback != null) {
            curCallback.keep(true).error(code, msg);
        }
    }

    private void initRegisterNetwork() {
        // ConnectivityManager.registerNetworkCallback needs API 21, so older devices get no
        // automatic resume.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        cm.registerNetworkCallback(new NetworkRequest.Builder().build(), new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                // Fires for every network that becomes available; resumeDownload ignores the call
                // when nothing is pending or a download is running.
                resumeDownload();
            }
        });
    }

    private void resumeDownload() {
        String wwwUrl = getSharePrefs(WWW_URL);
        String wwwDir = getSharePrefs(WWW_DIR);
        // An empty saved URL means no unfinished download; a running one must not be started
        // twice.
        if (TextUtils.isEmpty(wwwUrl) || isDownloading) {
            return;
        }
        downloadWebContent(wwwUrl, wwwDir);
    }

    @SuppressWarnings("WeakerAccess")
    public String getSharePrefs(String key) {
        // Preferences are stored in a file named after this class; a missing key reads as "".
        return PrefsHelper.getSharePrefs(HotUpdatePlugin.class.getSimpleName()).getString(key, "");
    }

    @SuppressWarnings("WeakerAccess")
    public void setSharePrefs(String key, String value) {
        PrefsHelper.getSharePrefs(HotUpdatePlugin.class.getSimpleName()).edit().putString(key, value).apply();
    }

    private class Runner implements Runnable {
        private final File file;
        private final String wwwDir;

        Runner(File file, String wwwDir) {
            this.file = file;
            this.wwwDir = wwwDir;
        }

        @Override
        public void run() {
            // Unpacks the downloaded archive straight into the web directory chosen when the
            // download began.
            boolean unzipped = FileManager.unZip(file, new File(wwwDir));
            // Saved state is cleared whether or not unzipping worked, so a failed archive is not
            // downloaded again on the next network event.
            setSharePrefs(WWW_URL, "");
            setSharePrefs(WWW_DIR, "");
            setSharePrefs(E_TAG, "");
            //noinspection ResultOfMethodCallIgnored
            file.delete();
            if (unzipped) {
                // A missing variables.json and a successful injection both report code 2 to the
                // callback.
                injectMeta(activity, new OnInjectMetaCallback() {
                    @Override
                    public void onMetaFileNotFound() {
                        if (curCallback != null) {
                            curCallback.success(2, "热更新完成");
                        }
                    }

                    @Override
                    public void onSuccess() {
                        if (curCallback != null) {
                            curCallback.success(2, "热更新完成");
                        }
                    }

                    @Override
                    public void onError(String error) {
                        callbackError(-1, error);
                    }
                });
            } else {
                callbackError(-1, file.getPath() + " 文件解压失败");
            }
            // Cleared last so no new download can start while unzipping and injection are still
            // running.
            isDownloading = false;
        }
    }
}
