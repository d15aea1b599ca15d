/*
 * Its constructor ignores the context, and the class holds no state or behavior.
 */
package org.ixnozo.supervisor.android.network;

import android.content.Context;

/**
 * 网络图片加载器；调用者只创建它
 */
public class VolleyLoadPicture {

	public VolleyLoadPicture(Context context) {
	}
}
