/*
 * Server answer holding a real name and a portrait alongside BaseResponse's status fields.
 */
package org.ixnozo.supervisor.android.model.response;

public class HXAvartarResponse extends BaseResponse {

	private String realName;
	private String portrait;

	public String getRealName() {
		return realName;
	}

	public String getPortrait() {
		return portrait;
	}
}
