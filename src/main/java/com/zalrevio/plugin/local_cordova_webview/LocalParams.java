/*
 * A parcelable holder for the page settings passed to LocalCordovaWebViewActivity: a path and the
 * recover, reload and clearHistory flags. writeToParcel and the Parcel constructor must keep the
 * same field order, with each boolean written as one byte, 1 for true and 0 for false.
 */
package com.zalrevio.plugin.local_cordova_webview;

import android.os.Parcel;
import android.os.Parcelable;

public class LocalParams implements Parcelable {


    private String path;
    private boolean recover;
    private boolean reload;
    private boolean clearHistory;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isRecover() {
        return recover;
    }

    public void setRecover(boolean recover) {
        this.recover = recover;
    }

    public boolean isReload() {
        return reload;
    }

    public void setReload(boolean reload) {
        this.reload = reload;
    }

    public boolean isClearHistory() {
        return clearHistory;
    }

    public void setClearHistory(boolean clearHistory) {
        this.clearHistory = clearHistory;
    }

    public LocalParams() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.path);
        dest.writeByte(this.recover ? (byte) 1 : (byte) 0);
        dest.writeByte(this.reload ? (byte) 1 : (byte) 0);
        dest.writeByte(this.clearHistory ? (byte) 1 : (byte) 0);
    }

    protected LocalParams(Parcel in) {
        // Reads the fields in the exact order writeToParcel wrote them. Any nonzero byte counts as
        // true.
        this.path = in.readString();
        this.recover = in.readByte() != 0;
        this.reload = in.readByte() != 0;
        this.clearHistory = in.readByte() != 0;
    }

    public static final Creator<LocalParams> CREATOR = new Creator<LocalParams>() {
        @Override
        public LocalParams createFromParcel(Parcel source) {
            return new LocalParams(source);
        }

        @Override
        public LocalParams[] newArray(int size) {
            return new LocalParams[size];
        }
    };
}
