/*
 * Volley request that decodes the body with the charset from the response headers, defaulting to
 * UTF-8, and maps it with Gson onto the class passed in. The constructor with params sends a POST
 * form with a 15-second timeout and no retries. The other sends a GET with Volley's default retry
 * policy.
 */
package org.ixnozo.supervisor.android.network;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * 返回JSON并用Gson转成javabean的Volley请求。
 * 带参数时以表单POST发送参数，不带参数时为GET。结果在主线程回调。
 */
public class VolleyJavaBeanRequest<T> extends Request<T> {
	private final Response.Listener<T> mListener;
	private final Map<String, String> mParams;
	private final Class<T> mClass;

	public VolleyJavaBeanRequest(String url, Map<String, String> params, Response.Listener<T> listener,
			Response.ErrorListener errorListener, Class<T> cls) {
		super(Method.POST, url, errorListener);
		mListener = listener;
		mParams = params;
		mClass = cls;
		// 表单提交不自动重发，避免服务器收到两次
		setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
	}

	public VolleyJavaBeanRequest(String url, Response.Listener<T> listener,
			Response.ErrorListener errorListener, Class<T> cls) {
		super(Method.GET, url, errorListener);
		mListener = listener;
		mParams = null;
		mClass = cls;
	}

	@Override
	protected Map<String, String> getParams() {
		// Null for the GET constructor; Volley then sends no form body.
		return mParams;
	}

	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		try {
			// The charset comes from the Content-Type header, so a server that declares another
			// charset is decoded with that one.
			String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
			// Gson returns null for an empty body rather than throwing, so mListener can receive
			// null.
			T bean = new Gson().fromJson(json, mClass);
			return Response.success(bean, HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			// Either failure becomes a ParseError, which goes to the error listener instead of
			// mListener.
			return Response.error(new ParseError(e));
		} catch (JsonSyntaxException e) {
			return Response.error(new ParseError(e));
		}
	}

	@Override
	protected void deliverResponse(T response) {
		if (mListener != null) {
			mListener.onResponse(response);
		}
	}
}
