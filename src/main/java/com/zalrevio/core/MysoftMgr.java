/*
 * Bootstraps the application and runs pluggable start-up hooks. attachBaseContext records the
 * Application, gives WebView a per-process data directory on Android P and later, installs
 * MultiDex, then builds AppInit instances from class names listed in an XML resource and forwards
 * attachBaseContext to each. onCreate later plants a debug log tree, initialises OkGo and forwards
 * onCreate to the same instances in the same order. attachBaseContext must run first, since
 * onCreate only iterates the list it filled.
 */
package com.zalrevio.core;

import android.app.Application;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.multidex.MultiDex;

import com.lzy.okgo.OkGo;
import com.zalrevio.core.base.AppInit;
import com.zalrevio.core.utils.ResFinder;
import com.zalrevio.core.utils.SystemHelper;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class MysoftMgr {

    /**
     * Filled only by parseInitList, in document order, and shared by both entry points.
     */
    private static final List<AppInit> initList = new ArrayList<>();

    /**
     * Stays null until one of the entry points has run.
     */
    private static Application sApplication;

    /**
     * 非主进程时为 WebView 设置独立的数据目录后缀
     */
    public static void attachBaseContext(Application application) {
        sApplication = application;
        // setDataDirectorySuffix exists only from API 28, and there WebView refuses to share one
        // data directory between processes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = SystemHelper.getProcessName(application);
            String pkgName = application.getPackageName();
            // The main process is named after the package, so only secondary processes get a
            // suffix, for example their own process name.
            if (!pkgName.equals(processName)) {
                WebView.setDataDirectorySuffix(processName);
            }
        }
        // This must run before parseInitList so that AppInit classes in secondary dex files can
        // be loaded by name.
        MultiDex.install(application);
        parseInitList(application);
        for (AppInit appInit : initList) {
            appInit.attachBaseContext(application);
        }
    }

    public static void onCreate(Application application) {
        sApplication = application;
        // In debug builds every line is logged under the tag APPCloud with the original tag folded
        // into the message, so tag Net and message ok become "TAG: Net, Message: ok".
        if (SystemHelper.isDebug(application)) {
            Timber.plant(new Timber.DebugTree() {
                @Override
                protected void log(int priority, String tag, String message, Throwable t) {
                    super.log(priority, "APPCloud", "TAG: " + tag + ", Message: " + message, t);
                }
            });
        }

        //网络请求配置
        OkGo.getInstance().init(application);

        for (AppInit appInit : initList) {
            appInit.onCreate(application);
        }
    }

    public static Application getApplication() {
        return sApplication;
    }

    /**
     * 从 xml 文件中读取 AppInit 实现类，需要在实现类中定义无参数构造函数。
     */
    private static void parseInitList(Application application) {
        XmlResourceParser xrp = null;
        try {
            Resources resources = application.getResources();
            //@formatter:off
            xrp = resources.getXml(ResFinder.resId(application, "xml", "app_init_items"));
            // Starting at -1 makes the first pass skip the text check and just advance to the
            // first real event.
            int eventType = -1;
            while (eventType != XmlResourceParser.END_DOCUMENT) {
                // Only text nodes count, so element names and attributes are ignored and each
                // non-empty text must be a fully qualified class name.
                if (eventType == XmlResourceParser.TEXT) {
                    String text = xrp.getText();
                    if (!TextUtils.isEmpty(text)) {
                        // A lookup or construction failure jumps to the catch, which ends the
                        // loop: earlier entries stay in the list and later ones are never loaded.
                        AppInit init = (AppInit) Class.forName(text).newInstance();
                        initList.add(init);
                    }
                }
                eventType = xrp.next();
            }
            //@formatter:on
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The parser is closed on both the success and the failure path.
            if (xrp != null) {
                xrp.close();
            }
        }
    }

}
