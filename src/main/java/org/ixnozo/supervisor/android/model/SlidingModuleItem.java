/*
 * Option carrying an id and a name; choose is its only field with a setter, so it is the only
 * state Java code can change.
 */
package org.ixnozo.supervisor.android.model;

public class SlidingModuleItem {

	private String id;
	private String name;
	private boolean choose;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isChoose() {
		return choose;
	}

	public void setChoose(boolean choose) {
		this.choose = choose;
	}
}
