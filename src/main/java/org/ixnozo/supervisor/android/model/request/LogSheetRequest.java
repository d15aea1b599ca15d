/*
 * Write-only query for a page of log records: token, school id, type, page size, current page,
 * version text and a list of label ids. With no getters and the label list kept by reference, its
 * state can be read only through reflection.
 */
package org.ixnozo.supervisor.android.model.request;

import java.util.List;

public class LogSheetRequest {

	private String token;
	private int schoolId;
	private int type;
	private int pageSize;
	private int currentPage;
	private String version;
	private List<String> labelIds;

	public void setToken(String token) {
		this.token = token;
	}

	public void setSchoolId(int schoolId) {
		this.schoolId = schoolId;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setLabelIds(List<String> labelIds) {
		this.labelIds = labelIds;
	}
}
