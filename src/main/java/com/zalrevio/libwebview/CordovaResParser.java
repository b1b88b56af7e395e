/*
 * Builds a filtered copy of the Cordova web assets for a chosen set of plugin ids and returns the
 * plugin service names those plugins need. process reads cordova_plugins.js from the www
 * directory, and analyzeCordovaPluginContent keeps only the chosen plugins' entries and metadata
 * while collecting service names. process then appends the default services. The filtered copy
 * lives in a resource directory under www and is rebuilt only when the plugin list differs from
 * the one saved in default shared preferences under injectPlugins. For a rebuild, copySrcToDst
 * fills the directory and writeCordovaPluginJs then replaces the copied cordova_plugins.js with
 * the filtered text.
 */
package com.zalrevio.libwebview;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalrevio.core.utils.FileManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CordovaResParser {
    static final String RESOURCE_DIR = "cordova_webview_resources";
    /**
     * Services added to every non-null result of process, after the ones derived from plugins,
     * unless already present.
     */
    private static final String[] def_plugin_services = {"MicCore", "Whitelist"};

    /**
     * 处理Cordova相关资源
     *
     * @return 过滤的Cordova Plugin Service
     */
    static List<String> process(@NonNull Context context, List<String> usePlugins) {
        // usePlugins must be non-null, because it is searched and its toString is compared with
        // the saved value.
        File wwwDir = new File(WebUtils.getWwwDir(context));
        File resourceDir = new File(wwwDir, RESOURCE_DIR);
        String pluginJsContent = readCordovaPluginJs(new File(wwwDir, "cordova_plugins.js"));
        // If cordova_plugins.js cannot be read or analysed, the caller gets null instead of a list.
        if (pluginJsContent == null) {
            return null;
        }
        List<String> services = new ArrayList<>();
        // Returns the rewritten file text and fills services as a side effect. It returns null
        // when either marker is missing or the JSON cannot be parsed.
        pluginJsContent = analyzeCordovaPluginContent(usePlugins, services, pluginJsContent);
        if (pluginJsContent == null) {
            return null;
        }
        for (String sv : def_plugin_services) {
            if (!services.contains(sv)) {
                services.add(sv);
            }
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The saved key is the list's toString, e.g. "[a, b]". The same ids in another order give
        // "[b, a]", so they still force a rebuild. A changed list deletes the old copy so that the
        // next block recreates it.
        if (!usePlugins.toString().equals(prefs.getString("injectPlugins", ""))
                && resourceDir.exists()) {
            WebUtils.deleteFile(resourceDir);
        }
        // Also runs on first use, when no copy exists yet. The preference is written only after a
        // rebuild.
        if (!resourceDir.exists()) {
            WebUtils.createDirectory(resourceDir);
            copySrcToDst(usePlugins, wwwDir, resourceDir);
            // Must follow the copy, because copySrcToDst copies the unfiltered cordova_plugins.js
            // and this call overwrites it with the filtered text.
            writeCordovaPluginJs(new File(resourceDir, "cordova_plugins.js"), pluginJsContent);
            prefs.edit().putString("injectPlugins", usePlugins.toString()).apply();
        }
        return services;
    }

    @Nullable
    private static String readCordovaPluginJs(File cordovaPluginJs) {
        // Decodes with the platform default charset and rejoins lines with \n, so every line,
        // including the last, ends in \n whatever the file's original line endings were. A missing
        // or unreadable file yields null.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(cordovaPluginJs)))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
            return sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String analyzeCordovaPluginContent(List<String> usePlugins, List<String> services,
                                                     String cordovaPluginContent) {
        int beginIndex = cordovaPluginContent.indexOf("module.exports");
        int endIndex = cordovaPluginContent.indexOf("module.exports.metadata");
        if (beginIndex < 0 || endIndex < 0) {
            return null;
        }
        // 14 is the length of "module.exports", and one more character is skipped. The array then
        // spans from the first [ to the last ] in the rest of the text.
        String pluginsStr = cordovaPluginContent.substring(beginIndex + 14 + 1);
        pluginsStr = pluginsStr.substring(pluginsStr.indexOf("["), pluginsStr.lastIndexOf("]") + 1);
        // 23 is the length of "module.exports.metadata". The object is cut from the first { to the
        // first }, so only a flat object without nested braces is captured.
        String metadataStr = cordovaPluginContent.substring(endIndex + 23 + 1);
        metadataStr = metadataStr.substring(metadataStr.indexOf("{"), metadataStr.indexOf("}") + 1);
        try {
            JSONArray plugins = new JSONArray(pluginsStr.trim());
            JSONArray plugins_used = new JSONArray();
            for (int i = 0; i < plugins.length(); i++) {
                JSONObject jo = plugins.getJSONObject(i);
                // Plugins are matched on pluginId. Each chosen plugin adds the last dot-separated
                // part of each clobbers name as a service, e.g. "cordova.plugins.Keyboard" gives
                // "Keyboard". Without clobbers, the last part of its id is used instead. A name
                // without dots is added whole, since lastIndexOf returns -1.
                if (usePlugins.contains(jo.getString("pluginId"))) {
                    plugins_used.put(jo);
                    JSONArray js_modules = jo.optJSONArray("clobbers");
                    if (js_modules != null) {
                        for (int j = 0; j < js_modules.length(); j++) {
                            String js_module = js_modules.optString(j);
                            if (js_module != null) {
                                services.add(js_module.substring(js_module.lastIndexOf(".") + 1));
                            }
                        }
                    } else {
                        String js_module = jo.optString("id");
                        if (!TextUtils.isEmpty(js_module)) {
                            services.add(js_module.substring(js_module.lastIndexOf(".") + 1));
                        }
                    }
                }
            }
            JSONObject metadata = new JSONObject(metadataStr.trim());
            JSONObject metadata_used = new JSONObject();
            Iterator<String> metadataKeys = metadata.keys();
            while (metadataKeys.hasNext()) {
                String metadataKey = metadataKeys.next();
                // Metadata keys are plugin ids, so only entries of requested plugins are kept.
                if (usePlugins.contains(metadataKey)) {
                    metadata_used.put(metadataKey, metadata.getString(metadataKey));
                }
            }
            // The original array and object text are replaced verbatim by the filtered JSON. Every
            // backslash is stripped from the serialized array, which turns org.json's escaped
            // slashes such as \/ back into /.
            cordovaPluginContent = cordovaPluginContent
                    .replace(pluginsStr, plugins_used.toString().replaceAll("\\\\", ""))
                    .replace(metadataStr, metadata_used.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return cordovaPluginContent;
    }

    /**
     * Copies only the Cordova runtime entries of src into dst. Other children match no case and
     * are skipped, including dst itself, which lies inside src when called from process. A src
     * that cannot be listed copies nothing.
     */
    private static void copySrcToDst(List<String> usePlugins, File src, File dst) {
        File[] children = src.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            String name = child.getName();
            switch (name) {
                // 复制cordova-js-src，cordova.js，cordova_plugins.js
                case "cordova-js-src":
                case "cordova.js":
                case "cordova_plugins.js":
                    FileManager.copy(child, new File(dst, name));
                    break;
                case "plugins":
                    // Only plugin folders whose name is a requested plugin id are copied into
                    // dst/plugins.
                    File[] use_plugins = child.listFiles(file -> usePlugins.contains(file.getName()));
                    File plugins_dst = new File(dst, name);
                    if (use_plugins != null) {
                        for (File use_plugin : use_plugins) {
                            FileManager.copy(use_plugin, new File(plugins_dst, use_plugin.getName()));
                        }
                    }
                    break;
            }
        }
    }

    private static void writeCordovaPluginJs(File cordovaPluginJs, String cordovaPluginContent) {
        // Overwrites the whole file using the default charset. An IOException is only printed, so
        // process does not see it.
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(cordovaPluginJs)))) {
            writer.write(cordovaPluginContent);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
