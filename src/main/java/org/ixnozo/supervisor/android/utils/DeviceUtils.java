/*
 * Keyboard, connectivity, telephony and screen-size helpers, each reading a system service or
 * display metrics from the given context or view.
 */
package org.ixnozo.supervisor.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import org.ixnozo.supervisor.android.R;

/**
 * 设备相关工具类
 */
public class DeviceUtils {

	/**
	 * 隐藏v所在窗口的软键盘
	 */
	public static void hideInputMethodManager(InputMethodManager imm, View v) {
		if (imm != null && v != null) {
			// Flag 0 hides the keyboard however it was shown.
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	/**
	 * 隐藏软键盘
	 */
	public static void hideKeyBoard(Context context, View v) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		hideInputMethodManager(imm, v);
	}

	/**
	 * 为当前获得焦点的输入框弹出软键盘
	 */
	public static void showKeyBoard(View v) {
		InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Searches the whole window for focus, not just v, so the keyboard opens for the focused
		// field; with nothing focused it falls back to a forced toggle.
		View focus = v.getRootView().findFocus();
		if (focus != null) {
			imm.showSoftInput(focus, InputMethodManager.SHOW_IMPLICIT);
		} else {
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}
	}

	/**
	 * 网络是否可用，不可用时提示用户
	 */
	public static boolean ifAvailable(Context context) {
		// Uses the application context so the posted toast does not keep the caller's Activity
		// alive.
		final Context appContext = context.getApplicationContext();
		ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info != null && info.isConnected()) {
			return true;
		}
		// Posting to the main looper lets callers on a background thread show the toast, since
		// Toast needs a Looper thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(appContext, R.string.network_not_available, Toast.LENGTH_SHORT).show();
			}
		});
		return false;
	}

	/**
	 * 设备能否打电话
	 */
	public static boolean isPhoneTypeExists(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// A device with no telephony service, or with PHONE_TYPE_NONE, counts as unable to call.
		return tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * 屏幕宽度(px)
	 */
	public static int getWindowWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * 屏幕高度(px)
	 */
	public static int getWindowHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public static int dp2px(Context context, float dp) {
		// Adds 0.5 before truncating to round to the nearest pixel; 3 dp at density 1.5 gives 4.5
		// + 0.5 = 5.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
