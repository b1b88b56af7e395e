package com.zalrevio.ydgcxt.file;

import java.io.File;

/**
 * One row of the file picker: a category header (its name) or a file (the file and its type, one
 * of the keys of FileChooseActivity.mapFileType).
 */
public class FileChooseBean {

	private int groupType;
	private String categoryName;
	private File file;
	private String fileType;
	private boolean select;

	/**
	 * A category row.
	 */
	public FileChooseBean(String categoryName) {
		this.groupType = FileChooseAdapter.GroupType.CATOGRY.value();
		this.categoryName = categoryName;
	}

	/**
	 * A file row.
	 */
	public FileChooseBean(File file, String fileType) {
		this.groupType = FileChooseAdapter.GroupType.FILE.value();
		this.file = file;
		this.fileType = fileType;
	}

	public int getGroupType() {
		return groupType;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public File getFile() {
		return file;
	}

	public String getFileType() {
		return fileType;
	}

	public boolean isSelect() {
		return select;
	}

	public void setSelect(boolean select) {
		this.select = select;
	}
}
