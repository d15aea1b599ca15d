/*
 * Holds a token and a ReplyTopic. With Gson the topic maps to the JSON key "Topic", while token
 * has no annotation and keeps its own field name.
 */
package org.ixnozo.supervisor.android.model.request;

import com.google.gson.annotations.SerializedName;

import org.ixnozo.supervisor.android.model.ReplyTopic;

public class AddTopicRequest {

	private String token;
	/**
	 * The capitalised key is fixed by this annotation, so renaming the Java field does not change
	 * the JSON key.
	 */
	@SerializedName("Topic")
	private ReplyTopic topic;
	
	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public ReplyTopic getTopic() {
		return topic;
	}

	public void setTopic(ReplyTopic topic) {
		this.topic = topic;
	}

	public AddTopicRequest() {
		super();
	}
	
}
