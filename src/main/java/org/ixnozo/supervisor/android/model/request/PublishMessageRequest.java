/*
 * Write-only pairing of a token with a Message, which is held by reference, not copied.
 */
package org.ixnozo.supervisor.android.model.request;

import org.ixnozo.supervisor.android.model.Message;

public class PublishMessageRequest {

	private String token;
	private Message message;

	public void setToken(String token) {
		this.token = token;
	}

	public void setMessage(Message message) {
		this.message = message;
	}
}
