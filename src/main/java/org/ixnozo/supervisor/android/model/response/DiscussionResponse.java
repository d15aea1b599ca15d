/*
 * Server answer holding a list of Discussion items on top of BaseResponse's code, msg and
 * pageSize.
 */
package org.ixnozo.supervisor.android.model.response;

import java.util.List;

import org.ixnozo.supervisor.android.model.Discussion;

public class DiscussionResponse extends BaseResponse {

	private List<Discussion> discussionList;

	public List<Discussion> getDiscussionList() {
		return discussionList;
	}
}
