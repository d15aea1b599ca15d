package org.ixnozo.supervisor.android.model;

/**
 * Read-only resource with id, title, content, creator and publishTime as a long; study, isStudied
 * and haveEvaluate are ints, each 0 unless set.
 */
public class Resource {

	private int id;
	private String title;
	private String content;
	private String creator;
	private long publishTime;
	private int study;
	private int isStudied;
	private int haveEvaluate;

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getCreator() {
		return creator;
	}

	public long getPublishTime() {
		return publishTime;
	}

	public int getStudy() {
		return study;
	}

	public int getIsStudied() {
		return isStudied;
	}

	public int getHaveEvaluate() {
		return haveEvaluate;
	}
}
