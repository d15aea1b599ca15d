/*
 * Read-only holder of a name and a list of SlidingModuleItem options; no field has a setter.
 */
package org.ixnozo.supervisor.android.model;

import java.util.List;

public class SlidingModule {

	private String name;
	private List<SlidingModuleItem> typeList;

	public String getName() {
		return name;
	}

	public List<SlidingModuleItem> getTypeList() {
		return typeList;
	}
}
