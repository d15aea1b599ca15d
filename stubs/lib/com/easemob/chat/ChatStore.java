/*
 * Stand-in for the chat SDK's cloud service (sign-in and group chat): the one store of the process that the
 * service would keep. It holds the signed-in user, the groups (owner, members, name), each group's message log and
 * each user's read position in every log, so groups and messages made by one user are seen by another who signs
 * in later in the same process. All state is guarded by the store itself: blocking calls may come from any thread.
 */
package com.easemob.chat;

import com.easemob.exceptions.EaseMobException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ChatStore {

	private static final ChatStore INSTANCE = new ChatStore();

	private String currentUser;
	private final Map<String, EMGroup> groups = new LinkedHashMap<String, EMGroup>();
	private final Map<String, List<EMMessage>> logs = new HashMap<String, List<EMMessage>>();
	// user -> (group id -> number of messages of that group's log the user has read)
	private final Map<String, Map<String, Integer>> readPositions = new HashMap<String, Map<String, Integer>>();
	private final Map<String, EMConversation> conversations = new HashMap<String, EMConversation>();
	private long lastGroupId = System.currentTimeMillis();

	static ChatStore get() {
		return INSTANCE;
	}

	/** Starts the service empty: nobody signed in, no group, no message. */
	synchronized void reset() {
		currentUser = null;
		groups.clear();
		logs.clear();
		readPositions.clear();
		conversations.clear();
	}

	synchronized String getCurrentUser() {
		return currentUser;
	}

	synchronized void signIn(String user) {
		currentUser = user;
	}

	synchronized void signOut() {
		currentUser = null;
	}

	private String requireUser() throws EaseMobException {
		if (currentUser == null) {
			throw new EaseMobException("not signed in");
		}
		return currentUser;
	}

	private EMGroup requireGroup(String groupId) throws EaseMobException {
		EMGroup group = groups.get(groupId);
		if (group == null) {
			throw new EaseMobException("group " + groupId + " does not exist");
		}
		return group;
	}

	private EMGroup requireMembership(String groupId) throws EaseMobException {
		String user = requireUser();
		EMGroup group = requireGroup(groupId);
		if (!group.members.contains(user)) {
			throw new EaseMobException(user + " is not a member of group " + groupId);
		}
		return group;
	}

	// A user who joins a group has read nothing new: earlier messages are history, not unread.
	private void join(EMGroup group, String user) {
		group.members.add(user);
		setReadPosition(user, group.groupId, logs.get(group.groupId).size());
	}

	private void setReadPosition(String user, String groupId, int position) {
		Map<String, Integer> positions = readPositions.get(user);
		if (positions == null) {
			positions = new HashMap<String, Integer>();
			readPositions.put(user, positions);
		}
		positions.put(groupId, position);
	}

	synchronized EMGroup createGroup(String name, String description, String[] members, boolean allowInvites)
			throws EaseMobException {
		String owner = requireUser();
		EMGroup group = new EMGroup(String.valueOf(++lastGroupId), name, description, owner, allowInvites);
		groups.put(group.groupId, group);
		logs.put(group.groupId, new ArrayList<EMMessage>());
		join(group, owner);
		if (members != null) {
			for (String member : members) {
				if (member != null && !group.members.contains(member)) {
					join(group, member);
				}
			}
		}
		return group;
	}

	/** The group if the signed-in user belongs to it, else null. */
	synchronized EMGroup getJoinedGroup(String groupId) {
		EMGroup group = groups.get(groupId);
		if (group == null || currentUser == null || !group.members.contains(currentUser)) {
			return null;
		}
		return group;
	}

	synchronized EMGroup getGroup(String groupId) throws EaseMobException {
		requireUser();
		return requireGroup(groupId);
	}

	synchronized List<EMGroup> getJoinedGroups() throws EaseMobException {
		String user = requireUser();
		List<EMGroup> joined = new ArrayList<EMGroup>();
		for (EMGroup group : groups.values()) {
			if (group.members.contains(user)) {
				joined.add(group);
			}
		}
		return joined;
	}

	synchronized void rename(String groupId, String name) throws EaseMobException {
		requireMembership(groupId).groupName = name;
	}

	synchronized void addMembers(String groupId, String[] users) throws EaseMobException {
		EMGroup group = requireMembership(groupId);
		if (!group.allowInvites && !group.owner.equals(currentUser)) {
			throw new EaseMobException("only the owner may add members to group " + groupId);
		}
		for (String user : users) {
			if (user != null && !group.members.contains(user)) {
				join(group, user);
			}
		}
	}

	synchronized void leave(String groupId) throws EaseMobException {
		EMGroup group = requireMembership(groupId);
		if (group.owner.equals(currentUser)) {
			throw new EaseMobException("the owner cannot leave group " + groupId + ", only dissolve it");
		}
		group.members.remove(currentUser);
	}

	synchronized void dissolve(String groupId) throws EaseMobException {
		EMGroup group = requireMembership(groupId);
		if (!group.owner.equals(currentUser)) {
			throw new EaseMobException("only the owner may dissolve group " + groupId);
		}
		groups.remove(groupId);
		logs.remove(groupId);
		conversations.remove(groupId);
		for (Map<String, Integer> positions : readPositions.values()) {
			positions.remove(groupId);
		}
	}

	synchronized EMConversation getConversation(String id) {
		EMConversation conversation = conversations.get(id);
		if (conversation == null) {
			conversation = new EMConversation(id);
			conversations.put(id, conversation);
		}
		return conversation;
	}

	synchronized List<EMMessage> getMessages(String groupId) {
		List<EMMessage> log = logs.get(groupId);
		return log == null ? new ArrayList<EMMessage>() : new ArrayList<EMMessage>(log);
	}

	/** Messages from others after the signed-in user's read position, in a group the user belongs to. */
	synchronized int getUnreadCount(String groupId) {
		EMGroup group = groups.get(groupId);
		if (group == null || currentUser == null || !group.members.contains(currentUser)) {
			return 0;
		}
		List<EMMessage> log = logs.get(groupId);
		Integer position = readPositions.get(currentUser).get(groupId);
		int unread = 0;
		for (int i = position == null ? 0 : position; i < log.size(); i++) {
			if (!currentUser.equals(log.get(i).from)) {
				unread++;
			}
		}
		return unread;
	}

	synchronized int getTotalUnreadCount() {
		int unread = 0;
		for (String groupId : groups.keySet()) {
			unread += getUnreadCount(groupId);
		}
		return unread;
	}

	synchronized void markAllAsRead(String groupId) {
		List<EMMessage> log = logs.get(groupId);
		if (currentUser != null && log != null) {
			setReadPosition(currentUser, groupId, log.size());
		}
	}

	/**
	 * Appends a message to its group's log. Returns true when it reaches the signed-in user from someone else,
	 * i.e. when it is a new message to tell the user's event listeners about.
	 */
	synchronized boolean append(EMMessage message) throws EaseMobException {
		requireUser();
		if (message.chatType != EMMessage.ChatType.GroupChat) {
			throw new EaseMobException("only group chat messages can be sent");
		}
		if (message.body == null) {
			throw new EaseMobException("the message has no body");
		}
		if (message.from == null) {
			message.from = currentUser;
		}
		EMGroup group = requireGroup(message.to);
		if (!group.members.contains(message.from)) {
			throw new EaseMobException(message.from + " is not a member of group " + message.to);
		}
		message.msgTime = System.currentTimeMillis();
		logs.get(message.to).add(message);
		return !message.from.equals(currentUser) && group.members.contains(currentUser);
	}
}
