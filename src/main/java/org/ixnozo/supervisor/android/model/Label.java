package org.ixnozo.supervisor.android.model;

/**
 * Label with id and name; ifChoose is the only mutable field, set to mark whether it is chosen.
 */
public class Label {

	private int id;
	private String name;
	private boolean ifChoose;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isIfChoose() {
		return ifChoose;
	}

	public void setIfChoose(boolean ifChoose) {
		this.ifChoose = ifChoose;
	}
}
