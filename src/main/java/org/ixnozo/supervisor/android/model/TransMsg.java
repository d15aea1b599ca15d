/*
 * Write-only payload of a token, an id and a list of user ids, the list kept by reference.
 */
package org.ixnozo.supervisor.android.model;

import java.util.ArrayList;

public class TransMsg {

	private String token;
	private int id;
	private ArrayList<String> userId;

	public void setToken(String token) {
		this.token = token;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setUserId(ArrayList<String> userId) {
		this.userId = userId;
	}
}
