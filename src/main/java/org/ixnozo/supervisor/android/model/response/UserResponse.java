/*
 * Server answer bundling a session token and a User profile with edition, url and description
 * text, all read-only on top of BaseResponse's status fields.
 */
package org.ixnozo.supervisor.android.model.response;

import org.ixnozo.supervisor.android.model.User;

public class UserResponse extends BaseResponse {

	private String token;
	private User user;
	private String edition;
	private String url;
	private String description;

	public String getToken() {
		return token;
	}

	public User getUser() {
		return user;
	}

	public String getEdition() {
		return edition;
	}

	public String getUrl() {
		return url;
	}

	public String getDescription() {
		return description;
	}
}
