package com.zalrevio.library_photo.option;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrevio.library_photo.util.Checker;
import com.zalrevio.library_photo.util.CommonUtils;

import java.util.List;

import me.alnerix.imaging.EditConfig;

/**
 * The groups to edit (each a source image and where its edit goes) and the editor's config.
 * Parcelable, because it is kept until the editor answers.
 */
public class EditImageOption implements Parcelable {

    private List<PathGroup> pathGroups;
    private EditConfig option;

    public List<PathGroup> getPathGroups() {
        return pathGroups;
    }

    public void setPathGroups(List<PathGroup> pathGroups) {
        this.pathGroups = pathGroups;
    }

    public EditConfig getOption() {
        return option;
    }

    public void setOption(EditConfig option) {
        this.option = option;
    }

    public EditImageOption() {
    }

    protected EditImageOption(Parcel in) {
        pathGroups = in.createTypedArrayList(PathGroup.CREATOR);
        option = in.readParcelable(EditConfig.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(pathGroups);
        dest.writeParcelable(option, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EditImageOption> CREATOR = new Creator<EditImageOption>() {
        @Override
        public EditImageOption createFromParcel(Parcel source) {
            return new EditImageOption(source);
        }

        @Override
        public EditImageOption[] newArray(int size) {
            return new EditImageOption[size];
        }
    };

    /**
     * The paths are read as file system paths, "file://" ones included.
     */
    public static class PathGroup implements Parcelable {

        private String srcPath;
        private String destPath;

        public String getSrcPath() {
            return CommonUtils.parsePath(srcPath);
        }

        public String getDestPath() {
            return CommonUtils.parsePath(destPath);
        }

        /**
         * The reason the group cannot be edited, or null.
         */
        public String checkValid() {
            if (CommonUtils.isEmpty(srcPath)) {
                return "srcPath不能为空";
            }
            if (CommonUtils.isEmpty(destPath)) {
                return "destPath不能为空";
            }
            if (!Checker.isValidPath(getSrcPath()) || !Checker.isImage(getSrcPath())) {
                return "图片不存在";
            }
            if (!Checker.isImagePath(getDestPath())) {
                return "destPath非图片路径";
            }
            return null;
        }

        public PathGroup() {
        }

        protected PathGroup(Parcel in) {
            srcPath = in.readString();
            destPath = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(srcPath);
            dest.writeString(destPath);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<PathGroup> CREATOR = new Creator<PathGroup>() {
            @Override
            public PathGroup createFromParcel(Parcel source) {
                return new PathGroup(source);
            }

            @Override
            public PathGroup[] newArray(int size) {
                return new PathGroup[size];
            }
        };
    }
}
