/*
 * Write-only query for one message's statistics page: token, message id, page size, current page,
 * an isRead filter and a list of district ids. The isRead filter is text here, while each
 * Statistics row reports isRead as an int.
 */
package org.ixnozo.supervisor.android.model.request;

import java.util.List;

public class StatisticsRequest {

	private String token;
	private int msgId;
	private int pageSize;
	private int currentPage;
	private String isRead;
	private List<String> districtId;

	public void setToken(String token) {
		this.token = token;
	}

	public void setMsgId(int msgId) {
		this.msgId = msgId;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	public void setIsRead(String isRead) {
		this.isRead = isRead;
	}

	public void setDistrictId(List<String> districtId) {
		this.districtId = districtId;
	}
}
