/*
 * Serializable state of one previewed photo: its normal and original PhotoInfo, a description, a
 * selection flag and whether its original was already loaded. Equality and hashing go only by the
 * normal photo's path, ignoring case, so two models of the same file count as one in sets and
 * lists.
 */
package com.zalrevio.ydgcxt.picture;

import java.io.Serializable;
import java.util.Locale;

public class PhotoModel implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Selection flag, flipped by the preview's check button and recomputed from the selection list
	 * on each page change.
	 */
	private boolean isChecked;
	/**
	 * Set once the original has been loaded into the page, so the load-original button stays
	 * hidden for this photo.
	 */
	private boolean lookOriginalAlready = false;
	/**
	 * 缩略图对象
	 */
	private PhotoInfo normalPhoto = new PhotoInfo();
	
	/**
	 * 原始图片对象
	 */
	private PhotoInfo originalPhoto = new PhotoInfo();
	
	/**
	 * 描述
	 */
	private String description;

	public boolean isChecked() {
		return isChecked;
	}

	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

	/**
	 * Two models are equal when they are the same class and their normal paths match ignoring
	 * case; for example "/a/B.jpg" equals "/A/b.jpg". The description, flags and original photo
	 * are ignored.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (obj == null) {
			result = false;
		} else {
			if (obj == this) {
				result = true;
			} else {
				if (getClass() == obj.getClass()) {
					PhotoModel other = (PhotoModel) obj;
					result = this.normalPhoto.path.equalsIgnoreCase(other.normalPhoto.path);
				}
			}
		}
		return result;
	}

	@Override
	public int hashCode() {
		// Case-blind, as equals is.
		return normalPhoto.path.toLowerCase(Locale.ROOT).hashCode();
	}

	public PhotoInfo getNormalPhoto() {
		return normalPhoto;
	}

	public void setNormalPhoto(PhotoInfo normalPhoto) {
		this.normalPhoto = normalPhoto;
	}

	public PhotoInfo getOriginalPhoto() {
		return originalPhoto;
	}

	public void setOriginalPhoto(PhotoInfo originalPhoto) {
		this.originalPhoto = originalPhoto;
	}
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isLookOriginalAlready() {
		return lookOriginalAlready;
	}

	public void setLookOriginalAlready(boolean lookOriginalAlready) {
		this.lookOriginalAlready = lookOriginalAlready;
	}
	
}
