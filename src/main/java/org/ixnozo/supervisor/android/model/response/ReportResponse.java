/*
 * Extends BaseResponse with city and district ReportModule values under the keys "show_city" and
 * "show_area". The word order is the reverse of LabelMultiResponse's "city_show" and "area_show",
 * so the two classes are not interchangeable.
 */
package org.ixnozo.supervisor.android.model.response;

import com.google.gson.annotations.SerializedName;

import org.ixnozo.supervisor.android.model.ReportModule;

public class ReportResponse extends BaseResponse {

	@SerializedName("show_city")
	private ReportModule cityLabel;
	@SerializedName("show_area")
	private ReportModule districtLabel;
	
	public ReportModule getCityLabel() {
		return cityLabel;
	}

	public void setCityLabel(ReportModule cityLabel) {
		this.cityLabel = cityLabel;
	}

	public ReportModule getDistrictLabel() {
		return districtLabel;
	}

	public void setDistrictLabel(ReportModule districtLabel) {
		this.districtLabel = districtLabel;
	}

}
