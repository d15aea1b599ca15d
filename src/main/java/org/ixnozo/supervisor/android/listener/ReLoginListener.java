/*
 * Logs in again with the user name and password stored in the "userInfo" preferences and, on
 * success, stores the returned token in ConstantUtils.token and under "TOKEN". Every outcome calls
 * the callback once with NET_TAG and a boolean. The callback field is read only when the result
 * arrives, so setReCallInterfaceBack must have been called by then or the call fails on null.
 */
package org.ixnozo.supervisor.android.listener;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.ixnozo.supervisor.android.model.User;
import org.ixnozo.supervisor.android.model.response.UserResponse;
import org.ixnozo.supervisor.android.netservice.NetService;
import org.ixnozo.supervisor.android.network.AbstractVolleyErrorListener;
import org.ixnozo.supervisor.android.utils.CallBack;
import org.ixnozo.supervisor.android.utils.ConstantUtils;
import org.ixnozo.supervisor.android.utils.JSONUtils;
import org.ixnozo.supervisor.android.utils.StringUtils;

/**
 * 登录失效时用保存的用户名和密码重新登录，成功后更新token。
 * 结果在主线程通过setReCallInterfaceBack设置的回调返回一次（调用者先reLogin()再设置回调）。
 */
public class ReLoginListener {
	private static final String NET_TAG = "ReLogin";
	private Context mContext;
	private CallBack<String, Boolean> mCallBack;

	public ReLoginListener(Context context) {
		mContext = context;
	}

	public void setReCallInterfaceBack(CallBack<String, Boolean> callBack) {
		mCallBack = callBack;
	}

	public void reLogin() {
		final SharedPreferences sp = mContext.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		String userName = sp.getString("USER_NAME", "");
		String password = sp.getString("PASSWORD", "");
		// Blank credentials fail at once, but the result is posted to the main looper rather than
		// delivered directly, so a caller that sets the callback right after reLogin() still
		// receives it.
		if (StringUtils.isBlank(userName) || StringUtils.isBlank(password)) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					mCallBack.execute(NET_TAG, false);
				}
			});
			return;
		}

		User user = new User();
		user.setUserName(userName);
		user.setPassword(password);
		Map<String, String> params = new HashMap<String, String>();
		// The whole user object goes to the server as one JSON string under the "key" parameter.
		params.put("key", JSONUtils.getStringFromObject(user));

		// 重新登录不提示网络错误，由调用者根据结果提示
		AbstractVolleyErrorListener errorListener = new AbstractVolleyErrorListener(mContext) {
			@Override
			public void onError() {
				mCallBack.execute(NET_TAG, false);
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e(NET_TAG, "reLogin", error);
				onError();
			}
		};
		new NetService(NET_TAG, errorListener).login(new Response.Listener<UserResponse>() {
			@Override
			public void onResponse(UserResponse response) {
				// Success needs a non-null, positive code; a null response, a null code or a code
				// of 0 all report false.
				if (response != null && response.getCode() != null && response.getCode() > 0) {
					ConstantUtils.token = response.getToken();
					// The in-memory token is set before the asynchronous apply(), so requests made
					// right after the callback already use it.
					sp.edit().putString("TOKEN", ConstantUtils.token).apply();
					mCallBack.execute(NET_TAG, true);
				} else {
					Log.e(NET_TAG, response == null ? "no response" : response.getMsg());
					mCallBack.execute(NET_TAG, false);
				}
			}
		}, params);
	}
}
