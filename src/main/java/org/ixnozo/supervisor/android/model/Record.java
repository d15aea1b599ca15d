/*
 * A work record carrying both the fields the app sends and those it reads back. Identity and type
 * (id, token, schoolId, workType, send, status, judge), title, url and times, the label, people
 * and remark fields, five int counts matching RecordForm, plain and HTML content, supervisor
 * content blocks and media. Fields with only a setter (token, schoolId, tabIdList, contentHtml,
 * image, imagegg, version) are written here and never read back; fields with only a getter
 * (status, judge, title, url, times, label fields, supervisor, images) are never set by the app.
 */
package org.ixnozo.supervisor.android.model;

import java.util.ArrayList;
import java.util.List;

public class Record {

	private int id;
	/**
	 * Write-only here; there is no getter.
	 */
	private String token;
	private int schoolId;
	private int workType;
	private int send;
	private int status;
	private int judge;
	private String title;
	private String url;
	/**
	 * createTime is a String while lastModifyTime and happenTime are longs, so the two kinds of
	 * time are not interchangeable.
	 */
	private String createTime;
	private long lastModifyTime;
	private long happenTime;
	/**
	 * labelId, labelName and labelInfo are read-only, whereas the chosen labels go out as string
	 * ids through tabIdList.
	 */
	private int labelId;
	private String labelName;
	private List<SlidingModuleItem> labelInfo;
	private ArrayList<String> tabIdList;
	private String receptionist;
	private String participant;
	private String remark;
	/**
	 * The same five int fields as RecordForm with the same names; moving values between the two is
	 * done field by field.
	 */
	private int patrolCampus;
	private int lookUpData;
	private int lessons;
	private int interview;
	private int questionnaire;
	private String content;
	private String contentHtml;
	/**
	 * Each entry is one ContentWithImageAudio block with its own text, audio and images.
	 */
	private ArrayList<ContentWithImageAudio> supervisor;
	/**
	 * Images arrive as MediaFile entries, while outgoing images go through image (one String) and
	 * imagegg (a list of Strings).
	 */
	private List<MediaFile> images;
	private String image;
	private ArrayList<String> imagegg;
	/**
	 * Audio length exists twice: audioDuration as a String and audioTime as an int, each with its
	 * own setter, so both must be kept in step.
	 */
	private String audio;
	private String audioDuration;
	private int audioTime;
	/**
	 * Write-only version string.
	 */
	private String version;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setSchoolId(int schoolId) {
		this.schoolId = schoolId;
	}

	public int getWorkType() {
		return workType;
	}

	public void setWorkType(int workType) {
		this.workType = workType;
	}

	public int getSend() {
		return send;
	}

	public void setSend(int send) {
		this.send = send;
	}

	public int getStatus() {
		return status;
	}

	public int getJudge() {
		return judge;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	public String getCreateTime() {
		return createTime;
	}

	public long getLastModifyTime() {
		return lastModifyTime;
	}

	public long getHappenTime() {
		return happenTime;
	}

	public void setHappenTime(long happenTime) {
		this.happenTime = happenTime;
	}

	public int getLabelId() {
		return labelId;
	}

	public String getLabelName() {
		return labelName;
	}

	public List<SlidingModuleItem> getLabelInfo() {
		return labelInfo;
	}

	public void setTabIdList(ArrayList<String> tabIdList) {
		this.tabIdList = tabIdList;
	}

	public String getReceptionist() {
		return receptionist;
	}

	public void setReceptionist(String receptionist) {
		this.receptionist = receptionist;
	}

	public String getParticipant() {
		return participant;
	}

	public void setParticipant(String participant) {
		this.participant = participant;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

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

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setContentHtml(String contentHtml) {
		this.contentHtml = contentHtml;
	}

	public ArrayList<ContentWithImageAudio> getSupervisor() {
		return supervisor;
	}

	public List<MediaFile> getImages() {
		return images;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public void setImagegg(ArrayList<String> imagegg) {
		this.imagegg = imagegg;
	}

	public String getAudio() {
		return audio;
	}

	public void setAudio(String audio) {
		this.audio = audio;
	}

	public String getAudioDuration() {
		return audioDuration;
	}

	public void setAudioDuration(String audioDuration) {
		this.audioDuration = audioDuration;
	}

	public int getAudioTime() {
		return audioTime;
	}

	public void setAudioTime(int audioTime) {
		this.audioTime = audioTime;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
