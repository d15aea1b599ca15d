package org.ixnozo.supervisor.android.model;

import java.util.ArrayList;

/**
 * Write-only reply to a topic: area and topic ids, title, content, image list and audio with its
 * int time, plus an isReply int; having no getters, it is read only by code that reads fields
 * directly.
 */
public class ReplyTopic {

	private int areaId;
	private int topicId;
	private String title;
	private String content;
	private ArrayList<String> image;
	private String audio;
	private int audioTime;
	private int isReply;

	public void setAreaId(int areaId) {
		this.areaId = areaId;
	}

	public void setTopicId(int topicId) {
		this.topicId = topicId;
	}

	public void setTitle(String title) {
		this.title = title;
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

	public void setIsReply(int isReply) {
		this.isReply = isReply;
	}
}
