/*
 * Extends BaseResponse with two SlidingModule values, one for a city and one for a district, read
 * from the keys "city_show" and "area_show". The Java names do not match those keys, so the
 * annotations must stay when fields are renamed.
 */
package org.ixnozo.supervisor.android.model.response;

import com.google.gson.annotations.SerializedName;

import org.ixnozo.supervisor.android.model.SlidingModule;

public class LabelMultiResponse extends BaseResponse {

	@SerializedName("city_show")
	private SlidingModule cityLabel;
	@SerializedName("area_show")
	private SlidingModule districtLabel;
	public SlidingModule getCityLabel() {
		return cityLabel;
	}
	public void setCityLabel(SlidingModule cityLabel) {
		this.cityLabel = cityLabel;
	}
	public SlidingModule getDistrictLabel() {
		return districtLabel;
	}
	public void setDistrictLabel(SlidingModule districtLabel) {
		this.districtLabel = districtLabel;
	}

}
