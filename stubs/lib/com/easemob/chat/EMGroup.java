/*
 * Stand-in for the chat SDK (sign-in and group chat service): a chat group as the service's store keeps it.
 * Its state is guarded by that store, so a name change is seen by every holder of the group.
 */
package com.easemob.chat;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class EMGroup {

	final String groupId;
	String groupName;
	final String description;
	final String owner;
	final boolean allowInvites;
	// The owner first, then the members in the order they joined.
	final Set<String> members = new LinkedHashSet<String>();

	EMGroup(String groupId, String groupName, String description, String owner, boolean allowInvites) {
		this.groupId = groupId;
		this.groupName = groupName;
		this.description = description;
		this.owner = owner;
		this.allowInvites = allowInvites;
	}

	public String getGroupId() {
		return groupId;
	}

	public String getGroupName() {
		synchronized (ChatStore.get()) {
			return groupName;
		}
	}

	/** A copy of the member list, the owner included. */
	public List<String> getMembers() {
		synchronized (ChatStore.get()) {
			return new ArrayList<String>(members);
		}
	}

	public String getOwner() {
		return owner;
	}
}
