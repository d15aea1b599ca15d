/*
 * Extends BaseResponse with two lists of Topic, one for topics and one for replies, plus a single
 * Topic. Replies use the same Topic type as listed topics, so both lists share the same fields.
 */
package org.ixnozo.supervisor.android.model.response;

import java.util.List;

import org.ixnozo.supervisor.android.model.Topic;

public class TopicResponse extends BaseResponse{

	private List<Topic> topicList;
	private List<Topic> topicReply;
	private Topic topic;
	
	public List<Topic> getTopicList() {
		return topicList;
	}

	public void setTopicList(List<Topic> topicList) {
		this.topicList = topicList;
	}

	public List<Topic> getTopicReply() {
		return topicReply;
	}

	public void setTopicReply(List<Topic> topicReply) {
		this.topicReply = topicReply;
	}

	public Topic getTopic() {
		return topic;
	}

	public void setTopic(Topic topic) {
		this.topic = topic;
	}

	
}
