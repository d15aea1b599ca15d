/*
 * Extends BaseResponse with two SlidingModule values, area and read, the same module type
 * LabelMultiResponse uses. Neither field has a SerializedName annotation.
 */
package org.ixnozo.supervisor.android.model.response;

import org.ixnozo.supervisor.android.model.SlidingModule;

public class ScreenResponse extends BaseResponse {

	private SlidingModule area;
	private SlidingModule read;
	
	public SlidingModule getArea() {
		return area;
	}

	public void setArea(SlidingModule area) {
		this.area = area;
	}

	public SlidingModule getRead() {
		return read;
	}

	public void setRead(SlidingModule read) {
		this.read = read;
	}

}
