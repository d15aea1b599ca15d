/*
 * Process-wide application object. onCreate initialises the Easemob chat library, JPush and the
 * global ImageLoader with memory and disk caching, and stores itself for static access. It creates
 * and shares one Volley request queue on first use, keeps a list of the activities registered
 * through pushActivity and popActivity, and creates a single Notifier on first request.
 */
package org.ixnozo.supervisor.android.application;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.easemob.chat.EMChat;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用的Application：初始化环信、极光推送和图片加载器，
 * 持有Volley请求队列、前台Activity列表和新消息通知
 */
public class ApplicationController extends Application {
	private static final String TAG = "ApplicationController";
	/**
	 * Set in onCreate; getInstance returns null before that.
	 */
	private static ApplicationController sInstance;

	private RequestQueue mRequestQueue;
	private List<Activity> activityList = new ArrayList<Activity>();
	private Notifier notifier;

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
		// 环信聊天
		EMChat.getInstance().init(this);
		// 极光推送
		JPushInterface.init(this);
		// 图片加载
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true).build();
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
				.defaultDisplayImageOptions(options).build());
	}

	public static synchronized ApplicationController getInstance() {
		return sInstance;
	}

	public RequestQueue getRequestQueue() {
		if (mRequestQueue == null) {
			// Built with the application context, so the queue is not tied to any one activity.
			mRequestQueue = Volley.newRequestQueue(getApplicationContext());
		}
		return mRequestQueue;
	}

	/**
	 * 设置tag后加入请求队列
	 */
	public <T> void addToRequestQueue(Request<T> req, String tag) {
		// A null or empty tag falls back to TAG, so every request carries a tag that Volley's
		// cancelAll can match.
		req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
		getRequestQueue().add(req);
	}

	/**
	 * 在前台的Activity
	 */
	public List<Activity> getActivityList() {
		return activityList;
	}

	public void pushActivity(Activity activity) {
		// Registering the same activity twice keeps a single entry, which popActivity then
		// removes.
		if (!activityList.contains(activity)) {
			activityList.add(activity);
		}
	}

	public void popActivity(Activity activity) {
		activityList.remove(activity);
	}

	public synchronized Notifier getNotifier() {
		if (notifier == null) {
			// Created once and reused for every later call.
			notifier = new Notifier(this);
		}
		return notifier;
	}
}
