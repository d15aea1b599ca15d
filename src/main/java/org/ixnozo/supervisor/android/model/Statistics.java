/*
 * Read-only pair of a name and an integer isRead value.
 */
package org.ixnozo.supervisor.android.model;

public class Statistics {

	private String name;
	private int isRead;

	public String getName() {
		return name;
	}

	public int getIsRead() {
		return isRead;
	}
}
