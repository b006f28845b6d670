package com.obvetro.loc.model;

import java.util.ArrayList;

/**
 * Groups media items under their directory path; toString prints the path and the list.
 */
public final class MediaDirectory {
	public String directoryPath;
	public ArrayList<MediaInfo> medias;

	@Override
	public final String toString() {
		return "Directory [directoryPath=" + directoryPath + ", medias="
				+ medias + "]";
	}
}
