package org.ixnozo.supervisor.android.model;

import java.io.Serializable;

/**
 * Serializable recipient entry holding an id, a real name and an HXName, all read-only here.
 */
public class Accepts implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String realName;
	private String HXName;

	public String getId() {
		return id;
	}

	public String getRealName() {
		return realName;
	}

	public String getHXName() {
		return HXName;
	}
}
