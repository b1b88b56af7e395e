/*
 * Holds the crash data of a report as plain fields filled through setters; only the plugin list
 * and the capture time can be read back here.
 */
package com.zalrevio.fastlib.bean;

import java.util.List;
import java.util.Map;

/**
 * The crash part of a report, built from a tombstone: the parsed sections, the reason and stack
 * lines, and the plugin calls made before the crash.
 */
public class CrashInfo {

    private String plugins;
    private List<PluginExecuteLog> pluginExecuteLogs;
    private String capturedTime;
    private String exceptionType;
    private Map<String, String> report;
    /**
     * A primitive int, so it reads 0 until set.
     */
    private int buildNumber;
    private String exceptionReason;
    /**
     * Stays null until set; no field here gets a default list or map.
     */
    private List<String> traceFrames;

    public String getPlugins() {
        return plugins;
    }

    public void setPlugins(String plugins) {
        this.plugins = plugins;
    }

    public void setPluginExecuteLogs(List<PluginExecuteLog> pluginExecuteLogs) {
        this.pluginExecuteLogs = pluginExecuteLogs;
    }

    public String getCapturedTime() {
        return capturedTime;
    }

    public void setCapturedTime(String capturedTime) {
        this.capturedTime = capturedTime;
    }

    public void setExceptionType(String exceptionType) {
        this.exceptionType = exceptionType;
    }

    public void setReport(Map<String, String> report) {
        this.report = report;
    }

    public void setBuildNumber(int buildNumber) {
        this.buildNumber = buildNumber;
    }

    public void setExceptionReason(String exceptionReason) {
        this.exceptionReason = exceptionReason;
    }

    public void setTraceFrames(List<String> traceFrames) {
        this.traceFrames = traceFrames;
    }
}
