package com.zalrevio.fastlib.bean;

/**
 * A crash report: the device and the crash.
 */
public class ReportInfo {

    private final DeviceInfo deviceInfo;
    private CrashInfo crashInfo;

    public ReportInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void setCrashInfo(CrashInfo crashInfo) {
        this.crashInfo = crashInfo;
    }
}
