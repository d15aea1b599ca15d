/*
 * Extends BaseResponse with both a list of Record entries and a single Record, so one class can
 * carry either a list result or a single-record result. Whichever field the payload lacks stays
 * null.
 */
package org.ixnozo.supervisor.android.model.response;

import java.util.List;

import org.ixnozo.supervisor.android.model.Record;

public class RecordResponse extends BaseResponse {

    private List<Record> supervisorRecord;
    private Record supervisorRecordInfo;

    public List<Record> getSupervisorRecord() {
        return supervisorRecord;
    }

    public void setSupervisorRecord(List<Record> supervisorRecord) {
        this.supervisorRecord = supervisorRecord;
    }

	public Record getSupervisorRecordInfo() {
		return supervisorRecordInfo;
	}

	public void setSupervisorRecordInfo(Record supervisorRecordInfo) {
		this.supervisorRecordInfo = supervisorRecordInfo;
	}

}
