/*
 * Serializable district with an id and name, its schools in schoolList2 and its users as Accepts
 * entries; all four are read-only here.
 */
package org.ixnozo.supervisor.android.model;

import java.io.Serializable;
import java.util.List;

public class District implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private List<DutySchool> schoolList2;
	private List<Accepts> userList;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public List<DutySchool> getSchoolList2() {
		return schoolList2;
	}

	public List<Accepts> getUserList() {
		return userList;
	}
}
