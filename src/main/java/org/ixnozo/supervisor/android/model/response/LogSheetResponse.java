/*
 * One page of Record items, with BaseResponse's pageSize telling whether more pages follow.
 */
package org.ixnozo.supervisor.android.model.response;

import java.util.List;

import org.ixnozo.supervisor.android.model.Record;

public class LogSheetResponse extends BaseResponse {

	private List<Record> recordList;

	public List<Record> getRecordList() {
		return recordList;
	}
}
