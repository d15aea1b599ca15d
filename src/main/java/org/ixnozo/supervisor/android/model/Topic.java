/*
 * Read-only post or reply record: title, content, author real name, user name and portrait,
 * publish and reply times, stick and essence flags kept as ints, reply count, floor text, an image
 * list, and an audio reference with its length. No field has a setter, so values arrive only
 * through reflection or serialization.
 */
package org.ixnozo.supervisor.android.model;

import java.util.List;

public class Topic {

	private int id;
	private String title;
	private String content;
	private String realName;
	private String portrait;
	private String publishTime;
	private int stick;
	private int essence;
	private int replyNum;
	private String floor;
	private String userName;
	private String replyTime;
	private List<MediaFile> images;
	private String audio;
	private int audioTime;

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getRealName() {
		return realName;
	}

	public String getPortrait() {
		return portrait;
	}

	public String getPublishTime() {
		return publishTime;
	}

	public int getStick() {
		return stick;
	}

	public int getEssence() {
		return essence;
	}

	public int getReplyNum() {
		return replyNum;
	}

	public String getFloor() {
		return floor;
	}

	public String getUserName() {
		return userName;
	}

	public String getReplyTime() {
		return replyTime;
	}

	/**
	 * Returns the held list itself, not a copy, so a caller that changes it changes this topic.
	 */
	public List<MediaFile> getImages() {
		return images;
	}

	public String getAudio() {
		return audio;
	}

	public int getAudioTime() {
		return audioTime;
	}
}
