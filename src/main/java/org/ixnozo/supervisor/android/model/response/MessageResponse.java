/*
 * Server answer holding an ArrayList of Message items alongside BaseResponse's code, msg and
 * pageSize.
 */
package org.ixnozo.supervisor.android.model.response;

import java.util.ArrayList;

import org.ixnozo.supervisor.android.model.Message;

public class MessageResponse extends BaseResponse {

	private ArrayList<Message> messageList;

	public ArrayList<Message> getMessageList() {
		return messageList;
	}
}
