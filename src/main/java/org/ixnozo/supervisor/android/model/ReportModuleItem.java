package org.ixnozo.supervisor.android.model;

/**
 * Report entry with id, title and url, read-only.
 */
public class ReportModuleItem {

	private int id;
	private String title;
	private String url;

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}
}
