// Stand-in for Matisse's Item (with the project fork's path constructor and edited path): one picture or video.
package com.zhihu.matisse.internal.entity;

import android.content.ContentUris;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.zhihu.matisse.MimeType;

import java.io.File;

/**
 * Matisse's Item overrides equals and hashCode; this one doesn't, so lists match items by
 * identity.
 */
public class Item implements Parcelable {

    public final String mimeType;
    public final Uri uri;
    private String editedPath;

    /**
     * A file, typed by its extension.
     */
    public Item(String path) {
        MimeType type = MimeType.ofPath(path);
        mimeType = type == null ? null : type.mimeTypeName;
        uri = Uri.fromFile(new File(path));
    }

    /**
     * A MediaStore row.
     */
    public Item(long id, String mimeType) {
        this.mimeType = mimeType;
        // Non-video types use the images table; Matisse takes the files table for types neither
        // image nor video.
        uri = ContentUris.withAppendedId(isVideo() ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
    }

    public boolean isVideo() {
        return mimeType != null && mimeType.startsWith("video/");
    }

    public Uri getContentUri() {
        return uri;
    }

    /**
     * Where the editor saved this item, or null when it was not edited.
     */
    public String getEditedPath() {
        return editedPath;
    }

    public void setEditedPath(String editedPath) {
        this.editedPath = editedPath;
    }

    protected Item(Parcel in) {
        mimeType = in.readString();
        uri = in.readParcelable(Uri.class.getClassLoader());
        editedPath = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mimeType);
        dest.writeParcelable(uri, flags);
        dest.writeString(editedPath);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Item> CREATOR = new Creator<Item>() {
        @Override
        public Item createFromParcel(Parcel source) {
            return new Item(source);
        }

        @Override
        public Item[] newArray(int size) {
            return new Item[size];
        }
    };
}
