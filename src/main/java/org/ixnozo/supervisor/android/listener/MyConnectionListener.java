/*
 * Reacts only to the chat connection being lost with the removed-user or connection-conflict
 * error: it shows a long toast and opens the login screen. Other errors and onConnected do
 * nothing, and the Activity is used only to run this work on the UI thread.
 */
package org.ixnozo.supervisor.android.listener;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.easemob.EMConnectionListener;
import com.easemob.EMError;

import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.activity.LoginActivity;

/**
 * 环信连接监听：帐号被删除或在别处登录时提示并回到登录页面
 */
public class MyConnectionListener implements EMConnectionListener {
	private Context mContext;
	private Activity mActivity;

	public MyConnectionListener(Context context, Activity activity) {
		mContext = context.getApplicationContext();
		mActivity = activity;
	}

	@Override
	public void onConnected() {
	}

	@Override
	public void onDisconnected(final int error) {
		if (error != EMError.USER_REMOVED && error != EMError.CONNECTION_CONFLICT) {
			return;
		}
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mContext, error == EMError.USER_REMOVED
						? R.string.hx_user_removed : R.string.hx_connection_conflict, Toast.LENGTH_LONG).show();
				Intent intent = new Intent(mContext, LoginActivity.class);
				// NEW_TASK is needed because the start goes through the application context;
				// CLEAR_TASK removes the existing task so that Back does not return to it.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				mContext.startActivity(intent);
			}
		});
	}
}
