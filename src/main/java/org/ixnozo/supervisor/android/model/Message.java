/*
 * Message with id, title, send time and read flag, senders as parallel-typed name and id arrays,
 * recipients as ids, content, images and audio with its int time. Getters cover the fields read
 * back for display, setters the recipients, content, images and audio written when composing.
 */
package org.ixnozo.supervisor.android.model;

import java.util.ArrayList;

public class Message {

	private int id;
	private String title;
	private String sendTime;
	/**
	 * isRead is an int flag with a setter, so the read state can be changed locally.
	 */
	private int isRead;
	private String[] username;
	private String[] userId;
	private ArrayList<String> acceptId;
	private String content;
	private ArrayList<String> image;
	private String audio;
	private int audioTime;

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSendTime() {
		return sendTime;
	}

	public int getIsRead() {
		return isRead;
	}

	public void setIsRead(int isRead) {
		this.isRead = isRead;
	}

	public String[] getUsername() {
		return username;
	}

	public String[] getUserId() {
		return userId;
	}

	public void setAcceptId(ArrayList<String> acceptId) {
		this.acceptId = acceptId;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setImage(ArrayList<String> image) {
		this.image = image;
	}

	public void setAudio(String audio) {
		this.audio = audio;
	}

	public void setAudioTime(int audioTime) {
		this.audioTime = audioTime;
	}
}
