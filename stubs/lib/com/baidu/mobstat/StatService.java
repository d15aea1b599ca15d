/*
 * Stand-in for the analytics SDK: keeps the session settings and the page being viewed, logs page visits when
 * debugging is on, and records and sends nothing.
 */
package com.baidu.mobstat;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

public class StatService {

	private static final String TAG = "StatService";

	private static int sessionTimeOut;
	private static boolean debugOn;
	private static String page;
	private static long pageStart;

	public static synchronized void setSessionTimeOut(int seconds) {
		sessionTimeOut = seconds;
	}

	public static synchronized void setDebugOn(boolean on) {
		debugOn = on;
	}

	public static synchronized void onResume(Context context) {
		page = context.getClass().getName();
		pageStart = SystemClock.elapsedRealtime();
	}

	public static synchronized void onPause(Context context) {
		if (debugOn && context.getClass().getName().equals(page)) {
			Log.d(TAG, page + " viewed for " + (SystemClock.elapsedRealtime() - pageStart) + " ms (session time-out "
					+ sessionTimeOut + " s)");
		}
		page = null;
	}
}
