package org.ixnozo.supervisor.android.model;

import java.util.ArrayList;

/**
 * Write-only request body: a type, school id, a list of label strings and the token, set through
 * setters with no getters.
 */
public class ReportJs {

	private int type;
	private int schoolId;
	private ArrayList<String> label;
	private String token;

	public void setType(int type) {
		this.type = type;
	}

	public void setSchoolId(int schoolId) {
		this.schoolId = schoolId;
	}

	public void setLabel(ArrayList<String> label) {
		this.label = label;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
