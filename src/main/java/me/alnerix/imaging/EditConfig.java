package me.alnerix.imaging;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The page's options for the editor, filled by Gson and passed along with each edit. The editor
 * here offers drawing only, so it reads none of them.
 */
public class EditConfig implements Parcelable {

    public EditConfig() {
    }

    protected EditConfig(Parcel in) {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EditConfig> CREATOR = new Creator<EditConfig>() {
        @Override
        public EditConfig createFromParcel(Parcel source) {
            return new EditConfig(source);
        }

        @Override
        public EditConfig[] newArray(int size) {
            return new EditConfig[size];
        }
    };
}
