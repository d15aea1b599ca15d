/*
 * Server answer holding a list of Statistics rows, paged through BaseResponse's pageSize.
 */
package org.ixnozo.supervisor.android.model.response;

import java.util.List;

import org.ixnozo.supervisor.android.model.Statistics;

public class StatisticsResponse extends BaseResponse {

	private List<Statistics> statisticsList;

	public List<Statistics> getStatisticsList() {
		return statisticsList;
	}
}
