/*
 * Serializable, read-only profile of a school: name, grade, district and duty name, principal and
 * secretary with their phone numbers, code, fax, address and intro, two supervisors (A and B) each
 * with a phone, and four counts. Every field has a getter and none a setter or constructor
 * argument, so instances are filled only by means that set fields directly, such as
 * deserialisation.
 */
package org.ixnozo.supervisor.android.model;

import java.io.Serializable;

public class DutySchool implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String grade;
	private String district;
	private String dutyName;
	private String principal;
	private String tel;
	private String officePhone;
	private String secretary;
	private String secPhone;
	private String secOfficePhone;
	private String code;
	private String fax;
	private String address;
	private String intro;
	/**
	 * Supervisors A and B each pair with their own Tel field.
	 */
	private String supervisorA;
	private String supervisorATel;
	private String supervisorB;
	private String supervisorBTel;
	/**
	 * The four counts are ints, so a count that was never set reads as 0.
	 */
	private int recordNum;
	private int suggestionNum;
	private int eventNum;
	private int reportNum;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getGrade() {
		return grade;
	}

	public String getDistrict() {
		return district;
	}

	public String getDutyName() {
		return dutyName;
	}

	public String getPrincipal() {
		return principal;
	}

	public String getTel() {
		return tel;
	}

	public String getOfficePhone() {
		return officePhone;
	}

	public String getSecretary() {
		return secretary;
	}

	public String getSecPhone() {
		return secPhone;
	}

	public String getSecOfficePhone() {
		return secOfficePhone;
	}

	public String getCode() {
		return code;
	}

	public String getFax() {
		return fax;
	}

	public String getAddress() {
		return address;
	}

	public String getIntro() {
		return intro;
	}

	public String getSupervisorA() {
		return supervisorA;
	}

	public String getSupervisorATel() {
		return supervisorATel;
	}

	public String getSupervisorB() {
		return supervisorB;
	}

	public String getSupervisorBTel() {
		return supervisorBTel;
	}

	public int getRecordNum() {
		return recordNum;
	}

	public int getSuggestionNum() {
		return suggestionNum;
	}

	public int getEventNum() {
		return eventNum;
	}

	public int getReportNum() {
		return reportNum;
	}
}
