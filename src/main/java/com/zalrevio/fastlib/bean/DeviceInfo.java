/*
 * Carries device and app facts for a report. Each field is serialized by Gson under the key in its
 * @SerializedName, so renaming a field leaves the JSON unchanged, while changing an annotation
 * changes the keys that are sent.
 */
package com.zalrevio.fastlib.bean;

import com.google.gson.annotations.SerializedName;

/**
 * The device part of a report; as JSON it carries the keys of FastMgr.getDeviceInfo. RAM and ROM
 * are the available MB.
 */
public class DeviceInfo {

    /**
     * Stored as an int rather than a boolean, so it is written as a number.
     */
    @SerializedName("m_is_root")
    private int isRoot;
    /**
     * Holds a single string under m_cpu_architectures, so several architectures must be joined by
     * the caller.
     */
    @SerializedName("m_cpu_architectures")
    private String cpu;
    @SerializedName("m_app_channel")
    private String channel;
    @SerializedName("m_app_id")
    private String applicationId;
    @SerializedName("m_app_version")
    private String version;
    /**
     * Orientation and network are free strings, and nothing here restricts their values.
     */
    @SerializedName("device_orientation")
    private String orientation;
    @SerializedName("network")
    private String network;
    /**
     * Both default to 0 when never set, which the JSON cannot tell apart from a measured 0.
     */
    @SerializedName("m_available_ram")
    private long availableRam;
    @SerializedName("m_available_rom")
    private long availableRom;
    /**
     * Manufacturer and model use device_ keys, without the m_ prefix of the app fields.
     */
    @SerializedName("device_manufacturer")
    private String manufacturer;
    @SerializedName("device_model")
    private String model;
    /**
     * The field name and JSON key differ: deviceId is written as user_id.
     */
    @SerializedName("user_id")
    private String deviceId;

    public int getIsRoot() {
        return isRoot;
    }

    public void setIsRoot(int isRoot) {
        this.isRoot = isRoot;
    }

    public String getCpu() {
        return cpu;
    }

    public void setCpu(String cpu) {
        this.cpu = cpu;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getOrientation() {
        return orientation;
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    public String getNetwork() {
        return network;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public long getAvailableRam() {
        return availableRam;
    }

    public void setAvailableRam(long availableRam) {
        this.availableRam = availableRam;
    }

    public long getAvailableRom() {
        return availableRom;
    }

    public void setAvailableRom(long availableRom) {
        this.availableRom = availableRom;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
