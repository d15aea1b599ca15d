/*
 * Stand-in for the chat SDK (sign-in and group chat service): the signed-in user's chat groups, over the
 * process-wide ChatStore. The blocking calls may run on any thread; a call made with nobody signed in fails.
 */
package com.easemob.chat;

import com.easemob.EMValueCallBack;
import com.easemob.exceptions.EaseMobException;

import java.util.List;

public class EMGroupManager {

	private static final int ERROR = -1;

	private static final EMGroupManager instance = new EMGroupManager();

	private EMGroupManager() {
	}

	public static EMGroupManager getInstance() {
		return instance;
	}

	/**
	 * The groups live in the process-wide store and are read from it at each call: there is nothing to load
	 * into memory.
	 */
	public void loadAllGroups() {
	}

	/** One of the signed-in user's groups; null when the user does not belong to it. */
	public EMGroup getGroup(String groupId) {
		return ChatStore.get().getJoinedGroup(groupId);
	}

	/** Any group of the service, with its owner and full member list. */
	public EMGroup getGroupFromServer(String groupId) throws EaseMobException {
		return ChatStore.get().getGroup(groupId);
	}

	/** The groups the signed-in user owns or belongs to, delivered from a worker thread. */
	public void asyncGetGroupsFromServer(final EMValueCallBack<List<EMGroup>> callBack) {
		new Thread(new Runnable() {
			public void run() {
				List<EMGroup> groups;
				try {
					groups = ChatStore.get().getJoinedGroups();
				} catch (EaseMobException e) {
					callBack.onError(ERROR, e.getMessage());
					return;
				}
				callBack.onSuccess(groups);
			}
		}).start();
	}

	/** Creates a group owned by the signed-in user, with these members (none when null). */
	public EMGroup createPrivateGroup(String groupName, String desc, String[] members, boolean allowInvites)
			throws EaseMobException {
		return ChatStore.get().createGroup(groupName, desc, members, allowInvites);
	}

	public void changeGroupName(String groupId, String changedGroupName) throws EaseMobException {
		ChatStore.get().rename(groupId, changedGroupName);
	}

	/** Adds these users to the group; users already members are ignored. */
	public void addUsersToGroup(String groupId, String[] newMembers) throws EaseMobException {
		ChatStore.get().addMembers(groupId, newMembers);
	}

	/** The signed-in user leaves the group; its owner can only dissolve it. */
	public void exitFromGroup(String groupId) throws EaseMobException {
		ChatStore.get().leave(groupId);
	}

	/** The owner dissolves the group: it and its messages are gone for every member. */
	public void exitAndDeleteGroup(String groupId) throws EaseMobException {
		ChatStore.get().dissolve(groupId);
	}
}
