/*
 * Saves and reads draft objects by key through an ACache rooted at files/saved_data, built anew on
 * every call. Both methods lock the class, so a save and a read never overlap.
 */
package org.ixnozo.supervisor.android.utils;

import android.content.Context;

import java.io.File;
import java.io.Serializable;

import org.ixnozo.supervisor.android.simplecache.ACache;

/**
 * 保存待重新编辑的数据（草稿）。每个key一个文件，对象序列化后存在应用的files目录下，
 * 与ACache.get()的缓存目录分开，登录时不被清空，应用重启后仍在；读出的是存入时的副本，修改读出的对象不会改变已保存的数据，需再次saveObject
 */
public class SavedDataUtils {

	private static final String DIR_NAME = "saved_data";

	/**
	 * 保存对象（需可序列化）
	 */
	public static synchronized void saveObject(Context context, String key, Object object) {
		// The object must implement Serializable; otherwise this cast throws ClassCastException.
		drafts(context).put(key, (Serializable) object);
	}

	/**
	 * 读取保存的对象，没有或无法读取时返回null
	 */
	public static synchronized Object getObject(Context context, String key) {
		return drafts(context).getAsObject(key);
	}

	private static ACache drafts(Context context) {
		return new ACache(new File(context.getFilesDir(), DIR_NAME));
	}
}
