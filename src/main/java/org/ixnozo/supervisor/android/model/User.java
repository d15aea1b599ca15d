/*
 * Account profile: login name and password, portrait, real name, sex, birthday, card, phone,
 * email, unit, code, address, supervisor, job, district, major, qualification and education
 * details, and the HXName value. Only userName and password have setters; every other field is
 * read-only. It does not implement Serializable, so it cannot be passed to ACache.put.
 */
package org.ixnozo.supervisor.android.model;

public class User {

	private int id;
	private String userName;
	private String password;
	private String HXName;
	private String portrait;
	private String realName;
	private String sex;
	private String birthday;
	private String card;
	private String phoneNumber;
	private String email;
	private String unit;
	private String code;
	private String address;
	private String supervisorType;
	private String fullTime;
	private String jobTitle;
	private String district;
	private String majorType;
	private String qualificationNo;
	private String education;

	public int getId() {
		return id;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * No getter exists for password, so Java code can write it but never read it back; only
	 * reflection or serialization reads it.
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	public String getHXName() {
		return HXName;
	}

	public String getPortrait() {
		return portrait;
	}

	public String getRealName() {
		return realName;
	}

	public String getSex() {
		return sex;
	}

	public String getBirthday() {
		return birthday;
	}

	public String getCard() {
		return card;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getEmail() {
		return email;
	}

	public String getUnit() {
		return unit;
	}

	public String getCode() {
		return code;
	}

	public String getAddress() {
		return address;
	}

	public String getSupervisorType() {
		return supervisorType;
	}

	public String getFullTime() {
		return fullTime;
	}

	public String getJobTitle() {
		return jobTitle;
	}

	public String getDistrict() {
		return district;
	}

	public String getMajorType() {
		return majorType;
	}

	public String getQualificationNo() {
		return qualificationNo;
	}

	public String getEducation() {
		return education;
	}
}
