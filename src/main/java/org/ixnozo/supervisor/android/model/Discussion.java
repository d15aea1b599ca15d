package org.ixnozo.supervisor.android.model;

/**
 * Discussion group entry with a type, an int id with no setter, a name, a groupId, a creater that
 * is write-only here and a memberCount.
 */
public class Discussion {

	private String type;
	private int id;
	private String name;
	private String groupId;
	private String creater;
	private int memberCount;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public void setCreater(String creater) {
		this.creater = creater;
	}

	public int getMemberCount() {
		return memberCount;
	}

	public void setMemberCount(int memberCount) {
		this.memberCount = memberCount;
	}
}
