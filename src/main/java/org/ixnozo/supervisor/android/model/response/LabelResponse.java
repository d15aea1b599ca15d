/*
 * Server answer holding a list of Label items alongside BaseResponse's status fields.
 */
package org.ixnozo.supervisor.android.model.response;

import java.util.List;

import org.ixnozo.supervisor.android.model.Label;

public class LabelResponse extends BaseResponse {

	private List<Label> label;

	public List<Label> getLabel() {
		return label;
	}
}
