package org.ixnozo.supervisor.android.model;

/**
 * Photo folder summary: folder id and name, the path of its first picture and its picture count;
 * userOtherPicSoft can be set but has no getter here.
 */
public class PhotoDirInfo {

	private String dirId;
	private String dirName;
	private String firstPicPath;
	private int picCount;
	private boolean userOtherPicSoft;

	public String getDirId() {
		return dirId;
	}

	public void setDirId(String dirId) {
		this.dirId = dirId;
	}

	public String getDirName() {
		return dirName;
	}

	public void setDirName(String dirName) {
		this.dirName = dirName;
	}

	public String getFirstPicPath() {
		return firstPicPath;
	}

	public void setFirstPicPath(String firstPicPath) {
		this.firstPicPath = firstPicPath;
	}

	public int getPicCount() {
		return picCount;
	}

	public void setPicCount(int picCount) {
		this.picCount = picCount;
	}

	public void setUserOtherPicSoft(boolean userOtherPicSoft) {
		this.userOtherPicSoft = userOtherPicSoft;
	}
}
