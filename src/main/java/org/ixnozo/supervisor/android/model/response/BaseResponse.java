package org.ixnozo.supervisor.android.model.response;

import java.io.Serializable;

/**
 * Common part of every server answer: code greater than 0 means success, msg is the text shown
 * to the user, and pageSize -1 on a list page means that no further page exists.
 */
public class BaseResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	private int code;
	private String msg;
	private Integer pageSize;

	// Boxed because some callers call intValue() on it.
	public Integer getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}

	public Integer getPageSize() {
		return pageSize;
	}
}
