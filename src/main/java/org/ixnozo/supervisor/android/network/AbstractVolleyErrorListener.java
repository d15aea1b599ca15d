/*
 * Volley error callback that runs the subclass's onError first and then, when a context was given,
 * toasts one of two messages chosen by the error's class.
 */
package org.ixnozo.supervisor.android.network;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.NetworkError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import org.ixnozo.supervisor.android.R;

/**
 * Volley请求出错时的监听：先调用onError()（调用者关闭对话框等），再提示用户
 */
public abstract class AbstractVolleyErrorListener implements Response.ErrorListener {
	private Context mContext;

	public AbstractVolleyErrorListener(Context context) {
		mContext = context;
	}

	public abstract void onError();

	@Override
	public void onErrorResponse(VolleyError error) {
		// Runs even when mContext is null, so cleanup never depends on having a context.
		onError();
		if (mContext != null) {
			// NoConnectionError 是 NetworkError 的子类
			int msg = error instanceof NetworkError || error instanceof TimeoutError
					? R.string.network_error : R.string.network_server_error;
			// A ParseError, such as the one VolleyJavaBeanRequest returns for bad JSON, falls
			// through to network_server_error.
			Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
		}
	}
}
