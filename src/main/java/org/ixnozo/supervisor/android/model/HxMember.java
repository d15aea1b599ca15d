package org.ixnozo.supervisor.android.model;

/**
 * Chat member with an HXName, real name and portrait, readable but with no setters.
 */
public class HxMember {

	private String HXName;
	private String realName;
	private String portrait;

	public String getHXName() {
		return HXName;
	}

	public String getRealName() {
		return realName;
	}

	public String getPortrait() {
		return portrait;
	}
}
