package org.ixnozo.supervisor.android.model;

import java.util.List;

/**
 * Named group of ReportModuleItem entries, read-only with no setters.
 */
public class ReportModule {

	private String name;
	private List<ReportModuleItem> reportList;

	public String getName() {
		return name;
	}

	public List<ReportModuleItem> getReportList() {
		return reportList;
	}
}
