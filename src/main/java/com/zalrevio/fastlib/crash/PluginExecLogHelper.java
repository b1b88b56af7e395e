/*
 * Keeps the ten most recent plugin calls, each with its time, service, action and arguments, in
 * one process-wide instance that the crash callbacks serialize.
 */
package com.zalrevio.fastlib.crash;

import com.zalrevio.fastlib.bean.PluginExecuteLog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class PluginExecLogHelper {

    private static final int MAX_COUNT = 10;

    private static volatile PluginExecLogHelper sHelper;

    private final LinkedList<PluginExecuteLog> logs = new LinkedList<>();

    private PluginExecLogHelper() {}

    /**
     * Double-checked locking on the volatile field creates the instance only once, even when
     * threads race here.
     */
    public static PluginExecLogHelper getInstance() {
        if (sHelper == null) {
            synchronized (PluginExecLogHelper.class) {
                if (sHelper == null) {
                    sHelper = new PluginExecLogHelper();
                }
            }
        }
        return sHelper;
    }

    public void add(String service, String action, String argumentsJson) {
        PluginExecuteLog log = new PluginExecuteLog();
        log.setTime(System.currentTimeMillis());
        log.setService(service);
        log.setAction(action);
        try {
            // Each array entry is kept as a string. Text that does not parse leaves args unset,
            // but the call is still logged.
            JSONArray args = new JSONArray(argumentsJson);
            List<String> argsList = new ArrayList<>();
            for (int i = 0, len = args.length(); i < len; i++) {
                argsList.add(args.optString(i));
            }
            log.setArgs(argsList);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        synchronized (this) {
            if (logs.add(log)) {
                // Adding the eleventh entry drops the oldest one, so the list never holds more
                // than MAX_COUNT.
                if (logs.size() > MAX_COUNT) {
                    // 移除头部元素
                    logs.removeFirst();
                }
            }
        }
    }

    /**
     * Returns the live list itself. Readers should hold this instance's monitor, as CrashCaptor
     * does while serializing it.
     */
    public LinkedList<PluginExecuteLog> getLogs() {
        return logs;
    }
}
