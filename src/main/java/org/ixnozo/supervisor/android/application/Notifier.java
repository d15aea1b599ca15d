/*
 * Shows one status-bar notification for incoming chat messages and counts them until reset()
 * clears both the count and the notification. onNewMsg and onNewMesg add to the shared count and
 * then call notify, which rebuilds the notification under one fixed id so that each post replaces
 * the previous one. All three public methods are synchronized on the instance, so the count and
 * the posted notification change together.
 */
package org.ixnozo.supervisor.android.application;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

import java.util.List;

import org.ixnozo.supervisor.android.R;

/**
 * 收到环信新消息时在通知栏提示，reset()清除
 */
public class Notifier {
	/**
	 * Used by both notify and cancel; posting under this id again replaces the shown notification
	 * instead of adding a second one.
	 */
	private static final int NOTIFY_ID = 0x1001;

	private Context mContext;
	private NotificationManager mManager;
	/** 上次reset后收到的消息数 */
	private int mCount;

	public Notifier(Context context) {
		mContext = context.getApplicationContext();
		mManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * 一条新消息
	 */
	public synchronized void onNewMsg(EMMessage message) {
		if (message == null) {
			return;
		}
		mCount++;
		String text;
		// mCount has already been incremented, so this is the first message since reset; only
		// then, and only for a text body, is the message text shown. A second message gives mCount
		// 2 and the counted string.
		if (mCount == 1 && message.getBody() instanceof TextMessageBody) {
			text = ((TextMessageBody) message.getBody()).getMessage();
		} else {
			text = mContext.getString(R.string.notify_new_messages, mCount);
		}
		notify(text);
	}

	/**
	 * 一批（离线）新消息
	 */
	public synchronized void onNewMesg(List<EMMessage> messages) {
		if (messages == null || messages.isEmpty()) {
			return;
		}
		// A batch adds its size, for example 2 earlier messages plus 3 offline ones shows a count
		// of 5.
		mCount += messages.size();
		notify(mContext.getString(R.string.notify_new_messages, mCount));
	}

	/**
	 * 清除通知
	 */
	public synchronized void reset() {
		mCount = 0;
		mManager.cancel(NOTIFY_ID);
	}

	private void notify(String text) {
		Notification.Builder builder = new Notification.Builder(mContext);
		// 点击通知回到应用
		Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
		if (intent != null) {
			// With request code 0 and FLAG_UPDATE_CURRENT the same PendingIntent is reused and
			// updated; without a launch intent the notification has no tap action.
			builder.setContentIntent(PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		builder.setSmallIcon(R.mipmap.ic_launcher)
				.setContentTitle(mContext.getString(R.string.app_name))
				.setContentText(text)
				.setTicker(text)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
		mManager.notify(NOTIFY_ID, builder.getNotification());
	}
}
