/*
 * Describes one media item: path, thumbnail, size, mime type, dimensions and modification time.
 * Sorting a list of these puts the most recently modified items first.
 */
package com.obvetro.loc.model;

import java.io.Serializable;

public final class MediaInfo implements Serializable,Comparable{

	private static final long serialVersionUID = 1L;
	
	/**
	 * Starts at -1 and is never set by the shown constructors; modifyTime is what the sorting
	 * uses.
	 */
	private long timestamp = -1L;
	private long modifyTime;
	public String path,thumbPath;
	private String duration;
	private String size;
	private String mimeType;
	private int width,height;
	public int mediaType = 0;
	private String id;
	
	public MediaInfo(){}
	
	public MediaInfo(String id, String path,String thumbPath, String size,
			String mimeType, int width, int height, long modifyTime) {
		this.id = id;
		this.size = size;
		this.path = path;
		this.thumbPath = thumbPath;
		this.mimeType = mimeType;
		this.width = width;
		this.height = height;
		this.modifyTime = modifyTime;
	}

	/**
	 * Orders by descending modifyTime: this at 200 against another at 100 returns -1, so the newer
	 * item sorts first, and equal times return 0. Passing anything other than a MediaInfo throws
	 * ClassCastException.
	 */
	@Override
	public final int compareTo(Object another) {
		long m = ((MediaInfo) another).modifyTime;
		if(modifyTime > m)
			return -1;
		if(modifyTime < m)
			return 1;
		return 0;
	}

	@Override
	public final String toString() {
		return "MediaInfo [modifyTime=" + modifyTime + ", path=" + path
				+ ", thumbPath=" + thumbPath + ", duration=" + duration
				+ ", size=" + size + ", mimeType=" + mimeType + ", width="
				+ width + ", height=" + height + ", id=" + id + "]";
	}
}
