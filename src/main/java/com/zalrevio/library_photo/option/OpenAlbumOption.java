package com.zalrevio.library_photo.option;

import android.os.Parcel;
import android.os.Parcelable;

import me.alnerix.imaging.EditConfig;

/**
 * Filled from the page's JSON by Gson. customMode opens the app's own album instead of the
 * system picker; maxVPSize caps the picks of the mixed album (0: one per target path).
 */
public class OpenAlbumOption implements Parcelable {

    private int maxVPSize;
    private boolean edit;
    private EditConfig editConfig = new EditConfig();
    private boolean customMode;

    public int getMaxVPSize() {
        return maxVPSize;
    }

    public boolean isEdit() {
        return edit;
    }

    public void setEdit(boolean edit) {
        this.edit = edit;
    }

    public EditConfig getEditConfig() {
        return editConfig;
    }

    public boolean isCustomMode() {
        return customMode;
    }

    public OpenAlbumOption() {
    }

    protected OpenAlbumOption(Parcel in) {
        maxVPSize = in.readInt();
        edit = in.readByte() != 0;
        editConfig = in.readParcelable(EditConfig.class.getClassLoader());
        customMode = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(maxVPSize);
        dest.writeByte((byte) (edit ? 1 : 0));
        dest.writeParcelable(editConfig, flags);
        dest.writeByte((byte) (customMode ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<OpenAlbumOption> CREATOR = new Creator<OpenAlbumOption>() {
        @Override
        public OpenAlbumOption createFromParcel(Parcel source) {
            return new OpenAlbumOption(source);
        }

        @Override
        public OpenAlbumOption[] newArray(int size) {
            return new OpenAlbumOption[size];
        }
    };
}
