package com.zalrevio.library_photo.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrevio.library_photo.option.EditImageOption;

/**
 * One edited group as sent to the page. Parcelable, because the results of a multi-group edit are
 * kept across the activity's recreation.
 */
public class EditImageResult implements Parcelable {

    private int code;
    private String srcPath;
    private String destPath;
    private String msg;

    public static EditImageResult success(EditImageOption.PathGroup group) {
        return error(0, group, null);
    }

    public static EditImageResult error(int code, EditImageOption.PathGroup group, String msg) {
        EditImageResult result = new EditImageResult();
        result.code = code;
        result.srcPath = group.getSrcPath();
        result.destPath = group.getDestPath();
        result.msg = msg;
        return result;
    }

    private EditImageResult() {
    }

    protected EditImageResult(Parcel in) {
        code = in.readInt();
        srcPath = in.readString();
        destPath = in.readString();
        msg = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeString(srcPath);
        dest.writeString(destPath);
        dest.writeString(msg);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EditImageResult> CREATOR = new Creator<EditImageResult>() {
        @Override
        public EditImageResult createFromParcel(Parcel source) {
            return new EditImageResult(source);
        }

        @Override
        public EditImageResult[] newArray(int size) {
            return new EditImageResult[size];
        }
    };
}
