/*
 * Extends BaseResponse with one list of Resource entries. The field and the setter parameter
 * differ only in the case of their first letter, so the setter can assign without this.
 */
package org.ixnozo.supervisor.android.model.response;

import java.util.List;

import org.ixnozo.supervisor.android.model.Resource;

public class ResourceResponse extends BaseResponse {

	private List<Resource> ResourceArea;

	public List<Resource> getResourceArea() {
		return ResourceArea;
	}

	public void setResourceArea(List<Resource> resourceArea) {
		ResourceArea = resourceArea;
	}

}
