/*
 * Serializable pair of an image's path and its size label.
 */
package com.zalrevio.ydgcxt.picture;

import java.io.Serializable;

public class PhotoInfo implements Serializable {
	private static final long serialVersionUID = 2L;

	/**
	 * 路径
	 */
	public String path;
	
	/**
	 * 大小
	 */
	public String size;

}
