/*
 * Extends BaseResponse with a list read from "school_list", an int read from "is_admin", and a
 * DutySchool. The list holds District entries, not DutySchool, so callers get the same element
 * type as AcceptsResponse.
 */
package org.ixnozo.supervisor.android.model.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.ixnozo.supervisor.android.model.District;
import org.ixnozo.supervisor.android.model.DutySchool;

public class SchoolResponse extends BaseResponse {

	@SerializedName("school_list")
	private List<District> schoolList;
	
	public List<District> getSchoolList() {
		return schoolList;
	}

	public void setSchoolList(List<District> schoolList) {
		this.schoolList = schoolList;
	}


	/**
	 * Kept as a plain int rather than a boolean, so it reads as 0 whenever it is never set.
	 */
	@SerializedName("is_admin")
	private int isAdmin;
	
	public int getIsAdmin() {
		return isAdmin;
	}

	public void setIsAdmin(int isAdmin) {
		this.isAdmin = isAdmin;
	}


	private DutySchool school;

	public DutySchool getSchool() {
		return school;
	}

	public void setSchool(DutySchool school) {
		this.school = school;
	}
	
}
