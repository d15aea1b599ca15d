/*
 * Serializable set of five int fields with the same names as the counts in Record, kept by a draft
 * as recordForm. Each reads 0 until set, and all have getters and setters, so the form can be
 * filled from a draft and copied back.
 */
package org.ixnozo.supervisor.android.model;

import java.io.Serializable;

public class RecordForm implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Plain ints, so 0 cannot be told apart from never set.
	 */
	private int patrolCampus;
	private int lookUpData;
	private int lessons;
	private int interview;
	private int questionnaire;

	public int getPatrolCampus() {
		return patrolCampus;
	}

	public void setPatrolCampus(int patrolCampus) {
		this.patrolCampus = patrolCampus;
	}

	public int getLookUpData() {
		return lookUpData;
	}

	public void setLookUpData(int lookUpData) {
		this.lookUpData = lookUpData;
	}

	public int getLessons() {
		return lessons;
	}

	public void setLessons(int lessons) {
		this.lessons = lessons;
	}

	public int getInterview() {
		return interview;
	}

	public void setInterview(int interview) {
		this.interview = interview;
	}

	public int getQuestionnaire() {
		return questionnaire;
	}

	public void setQuestionnaire(int questionnaire) {
		this.questionnaire = questionnaire;
	}
}
