/*
 * Runs one HTTP GET on a background thread and hands the body, or null on any failure, to
 * getResult on the main thread. onPreExecute may show a cancelable progress dialog. doInBackground
 * reads the whole response into memory as text. onPostExecute closes the dialog, toasts
 * network_error when the result is null, and then calls getResult, so subclasses must handle null.
 */
package org.ixnozo.supervisor.android.network;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ixnozo.supervisor.android.R;

/**
 * 后台GET请求urls[0]，请求期间显示带loadingText的进度框，
 * 完成后在主线程调用getResult(响应内容)；失败时提示网络错误，结果为null。
 */
public abstract class GetRequestAsyncJob extends AsyncTask<String, Void, String> {
	private static final String TAG = "GetRequestAsyncJob";
	private Context mContext;
	private String mLoadingText;
	private ProgressDialog mProgressDialog;

	public GetRequestAsyncJob(Context context, String loadingText) {
		mContext = context;
		mLoadingText = loadingText;
	}

	/**
	 * 请求完成后在主线程调用
	 */
	public abstract void getResult(String result);

	@Override
	protected void onPreExecute() {
		// A dialog needs the window of a running Activity, so it is shown only for non-empty text
		// with a non-finishing Activity context; otherwise the job runs without one.
		if (mLoadingText != null && mLoadingText.length() > 0 && mContext instanceof Activity
				&& !((Activity) mContext).isFinishing()) {
			mProgressDialog = ProgressDialog.show(mContext, null, mLoadingText, true, true);
		}
	}

	@Override
	protected String doInBackground(String... urls) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(urls[0]).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setRequestMethod("GET");
			// Any status other than 200, such as 204 or 404, is logged and yields null, which
			// leads to the network_error toast.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.e(TAG, urls[0] + " -> " + conn.getResponseCode());
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			// Decoded as UTF-8 whatever charset the response declares.
			return out.toString("UTF-8");
		} catch (Exception e) {
			Log.e(TAG, urls[0], e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(String result) {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		if (result == null && mContext != null) {
			Toast.makeText(mContext.getApplicationContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
		}
		getResult(result);
	}
}
