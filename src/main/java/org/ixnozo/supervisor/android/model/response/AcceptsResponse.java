/*
 * Extends BaseResponse with a single list of District entries, which the setter stores and the
 * getter returns as given, without copying or null checks.
 */
package org.ixnozo.supervisor.android.model.response;

import java.util.List;

import org.ixnozo.supervisor.android.model.District;

public class AcceptsResponse extends BaseResponse {

	private List<District> acceptList;

	public List<District> getAcceptList() {
		return acceptList;
	}

	public void setAcceptList(List<District> acceptList) {
		this.acceptList = acceptList;
	}
}
