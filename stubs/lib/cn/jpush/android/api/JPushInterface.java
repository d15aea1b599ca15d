/*
 * Stand-in for the push notification SDK: keeps in the process whether push is started or stopped and the alias
 * the device is known by; it connects to no push service and sends nothing.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collections;
import java.util.Set;

public class JPushInterface {

	private static final String TAG = "JPushInterface";

	private static boolean initialized;
	private static boolean stopped;
	private static String alias;

	public static synchronized void init(Context context) {
		if (!initialized) {
			initialized = true;
			Log.d(TAG, "push started for " + context.getPackageName());
		}
	}

	public static synchronized void resumePush(Context context) {
		stopped = false;
	}

	public static synchronized void stopPush(Context context) {
		stopped = true;
	}

	public static synchronized boolean isPushStopped(Context context) {
		return stopped;
	}

	/** Sets the alias the device is known by and answers code 0 on the main thread. */
	public static void setAlias(Context context, final String newAlias, final TagAliasCallback callback) {
		synchronized (JPushInterface.class) {
			alias = newAlias;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (callback != null) {
					callback.gotResult(0, newAlias, Collections.<String>emptySet());
				}
			}
		});
	}

	/** The alias last set (a helper of the stand-in). */
	public static synchronized String getAlias(Context context) {
		return alias;
	}
}
