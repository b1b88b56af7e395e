package com.zalrevio.library_photo.option;

import android.os.Parcel;
import android.os.Parcelable;

import me.alnerix.imaging.EditConfig;

/**
 * Filled from the page's JSON by Gson. Parcelable, because it is kept until the camera answers.
 */
public class OpenCameraOption implements Parcelable {

    public enum SourceType {
        photo, video
    }

    private SourceType sourceType = SourceType.photo;
    private PhotoConfig photoConfig;
    private VideoConfig videoConfig = new VideoConfig();

    public SourceType getSourceType() {
        return sourceType;
    }

    public PhotoConfig getPhotoConfig() {
        return photoConfig;
    }

    public VideoConfig getVideoConfig() {
        return videoConfig;
    }

    public OpenCameraOption() {
    }

    protected OpenCameraOption(Parcel in) {
        sourceType = SourceType.valueOf(in.readString());
        photoConfig = in.readParcelable(PhotoConfig.class.getClassLoader());
        videoConfig = in.readParcelable(VideoConfig.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sourceType.name());
        dest.writeParcelable(photoConfig, flags);
        dest.writeParcelable(videoConfig, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<OpenCameraOption> CREATOR = new Creator<OpenCameraOption>() {
        @Override
        public OpenCameraOption createFromParcel(Parcel source) {
            return new OpenCameraOption(source);
        }

        @Override
        public OpenCameraOption[] newArray(int size) {
            return new OpenCameraOption[size];
        }
    };

    /**
     * customCamera opens the app's own camera; highQuality takes its largest picture size; edit
     * sends the photo through the editor with editConfig.
     */
    public static class PhotoConfig implements Parcelable {

        private boolean customCamera;
        private boolean highQuality;
        private boolean edit;
        private EditConfig editConfig = new EditConfig();

        public boolean isCustomCamera() {
            return customCamera;
        }

        public boolean isHighQuality() {
            return highQuality;
        }

        public boolean isEdit() {
            return edit;
        }

        public EditConfig getEditConfig() {
            return editConfig;
        }

        public PhotoConfig() {
        }

        protected PhotoConfig(Parcel in) {
            customCamera = in.readByte() != 0;
            highQuality = in.readByte() != 0;
            edit = in.readByte() != 0;
            editConfig = in.readParcelable(EditConfig.class.getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeByte((byte) (customCamera ? 1 : 0));
            dest.writeByte((byte) (highQuality ? 1 : 0));
            dest.writeByte((byte) (edit ? 1 : 0));
            dest.writeParcelable(editConfig, flags);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<PhotoConfig> CREATOR = new Creator<PhotoConfig>() {
            @Override
            public PhotoConfig createFromParcel(Parcel source) {
                return new PhotoConfig(source);
            }

            @Override
            public PhotoConfig[] newArray(int size) {
                return new PhotoConfig[size];
            }
        };
    }

    /**
     * recordDuration is the longest recording in seconds; 0 leaves it to the camera app.
     */
    public static class VideoConfig implements Parcelable {

        private int recordDuration;

        public int getRecordDuration() {
            return recordDuration;
        }

        public VideoConfig() {
        }

        protected VideoConfig(Parcel in) {
            recordDuration = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(recordDuration);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<VideoConfig> CREATOR = new Creator<VideoConfig>() {
            @Override
            public VideoConfig createFromParcel(Parcel source) {
                return new VideoConfig(source);
            }

            @Override
            public VideoConfig[] newArray(int size) {
                return new VideoConfig[size];
            }
        };
    }
}
