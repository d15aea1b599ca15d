package org.ixnozo.supervisor.android.model;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A draft kept by SavedDataUtils under a fixed key, so that a screen can be filled again with
 * what the user wrote before.
 * <p>
 * ifNeedToSave true means the entry is an unsent draft that a screen opened for a new item
 * restores; false means there is nothing to restore (the entry was cleared after a successful
 * send, or only holds a working copy).
 * <p>
 * The content blocks of a work record ("record", "experience", "problem") and of an event
 * ("cause", "deal", "remark") hold a ContentWithImageAudio: it is at the same time the working
 * copy that AddContentActivity edits and that the record screens read when they submit.
 * The header fields of a work record are kept under "edit_text" and those of an event under
 * "tab_time"; AddSuggestionActivity uses "suggestion", AddMessageActivity "message",
 * AddDiscussionActivity "discussion" and AddRecordActivity "record".
 * <p>
 * audioTime is the duration label as shown (for example 12"), not a number.
 */
public class SavedDataForReEdit implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean ifNeedToSave;
	private String title;
	private String content;
	private String contentHtml;
	private List<File> imageFileList;
	private File recordFile;
	private String audioTime;
	private int workType;
	private String tabName;
	private ArrayList<String> tabIdList;
	private ArrayList<String> tabNameList;
	private String time;
	private String receptionist;
	private String participant;
	private String remark;
	private RecordForm recordForm;
	private ContentWithImageAudio contentWithImageAudio;
	private ArrayList<String> acceptId;
	private ArrayList<String> acceptName;

	public boolean isIfNeedToSave() {
		return ifNeedToSave;
	}

	public void setIfNeedToSave(boolean ifNeedToSave) {
		this.ifNeedToSave = ifNeedToSave;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getContentHtml() {
		return contentHtml;
	}

	public void setContentHtml(String contentHtml) {
		this.contentHtml = contentHtml;
	}

	public List<File> getImageFileList() {
		return imageFileList;
	}

	public void setImageFileList(List<File> imageFileList) {
		this.imageFileList = imageFileList;
	}

	public File getRecordFile() {
		return recordFile;
	}

	public void setRecordFile(File recordFile) {
		this.recordFile = recordFile;
	}

	public String getAudioTime() {
		return audioTime;
	}

	public void setAudioTime(String audioTime) {
		this.audioTime = audioTime;
	}

	public int getWorkType() {
		return workType;
	}

	public void setWorkType(int workType) {
		this.workType = workType;
	}

	public String getTabName() {
		return tabName;
	}

	public void setTabName(String tabName) {
		this.tabName = tabName;
	}

	public ArrayList<String> getTabIdList() {
		return tabIdList;
	}

	public void setTabIdList(ArrayList<String> tabIdList) {
		this.tabIdList = tabIdList;
	}

	public ArrayList<String> getTabNameList() {
		return tabNameList;
	}

	public void setTabNameList(ArrayList<String> tabNameList) {
		this.tabNameList = tabNameList;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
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

	public RecordForm getRecordForm() {
		return recordForm;
	}

	public void setRecordForm(RecordForm recordForm) {
		this.recordForm = recordForm;
	}

	public ContentWithImageAudio getContentWithImageAudio() {
		return contentWithImageAudio;
	}

	public void setContentWithImageAudio(ContentWithImageAudio contentWithImageAudio) {
		this.contentWithImageAudio = contentWithImageAudio;
	}

	public ArrayList<String> getAcceptId() {
		return acceptId;
	}

	public void setAcceptId(ArrayList<String> acceptId) {
		this.acceptId = acceptId;
	}

	public ArrayList<String> getAcceptName() {
		return acceptName;
	}

	public void setAcceptName(ArrayList<String> acceptName) {
		this.acceptName = acceptName;
	}
}
