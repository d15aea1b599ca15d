/*
 * Server answer holding a list of Sign records alongside BaseResponse's status fields.
 */
package org.ixnozo.supervisor.android.model.response;

import java.util.List;

import org.ixnozo.supervisor.android.model.Sign;

public class SignListResponse extends BaseResponse {

	private List<Sign> signList;

	public List<Sign> getSignList() {
		return signList;
	}
}
