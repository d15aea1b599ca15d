/*
 * Registers the given alias with the push service for this device and only logs the outcome. The
 * result arrives later in the callback, where code 0 counts as success and any other code is
 * logged as an error.
 */
package org.ixnozo.supervisor.android.jpush;

import android.content.Context;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import java.util.Set;

/**
 * 设置极光推送别名（用户id），服务器按别名推送
 */
public class AliasSetting {
	private static final String TAG = "AliasSetting";

	public void setAlias(Context context, String alias) {
		JPushInterface.setAlias(context.getApplicationContext(), alias, new TagAliasCallback() {
			@Override
			public void gotResult(int code, String alias, Set<String> tags) {
				if (code == 0) {
					Log.i(TAG, "alias set: " + alias);
				} else {
					Log.e(TAG, "alias not set: " + alias + ", code " + code);
				}
			}
		});
	}
}
