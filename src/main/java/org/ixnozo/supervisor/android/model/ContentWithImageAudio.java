/*
 * One content block: plain and HTML text, a server audio path with its duration, server images as
 * MediaFile entries, and the local recording, local image files and image URLs. As
 * SavedDataForReEdit notes, it serves as the working copy that the content editor fills and the
 * record screens submit. It implements Serializable, so every list stored in it must be a
 * serializable implementation.
 */
package org.ixnozo.supervisor.android.model;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ContentWithImageAudio implements Serializable {

	private static final long serialVersionUID = 1L;

	private String content;
	private String contentHtml;
	/**
	 * audio and images have getters but no setters here, unlike the local recordFile and
	 * imageFileList.
	 */
	private String audio;
	private int audioDuration;
	private List<MediaFile> images;
	private File recordFile;
	private List<File> imageFileList;
	private ArrayList<String> imageUrls;
	/**
	 * serviceImageSize is a plain int and reads 0 until set.
	 */
	private int serviceImageSize;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getContentHtml() {
		return contentHtml;
	}

	public void setContentHtml(String contentHtml) {
		this.contentHtml = contentHtml;
	}

	public String getAudio() {
		return audio;
	}

	public int getAudioDuration() {
		return audioDuration;
	}

	public void setAudioDuration(int audioDuration) {
		this.audioDuration = audioDuration;
	}

	public List<MediaFile> getImages() {
		return images;
	}

	public File getRecordFile() {
		return recordFile;
	}

	public void setRecordFile(File recordFile) {
		this.recordFile = recordFile;
	}

	public List<File> getImageFileList() {
		return imageFileList;
	}

	public void setImageFileList(List<File> imageFileList) {
		this.imageFileList = imageFileList;
	}

	public ArrayList<String> getImageUrls() {
		return imageUrls;
	}

	public void setImageUrls(ArrayList<String> imageUrls) {
		this.imageUrls = imageUrls;
	}

	public int getServiceImageSize() {
		return serviceImageSize;
	}

	public void setServiceImageSize(int serviceImageSize) {
		this.serviceImageSize = serviceImageSize;
	}
}
