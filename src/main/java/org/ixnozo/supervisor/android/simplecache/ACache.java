/*
 * Disk cache of Serializable objects, one file per key under a directory, with one shared instance
 * under the app cache directory returned by get. put writes an object with Java serialization,
 * getAsObject reads it back, and clear deletes the directory's files. All three synchronize on the
 * instance.
 */
package org.ixnozo.supervisor.android.simplecache;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * 保存在应用缓存目录中的简单磁盘缓存，每个键一个文件
 */
public class ACache {
	private static final String TAG = "ACache";
	private static ACache sInstance;
	private final File mCacheDir;

	/**
	 * 存放在给定目录中的缓存（get()用的是应用缓存目录中的那个）
	 */
	public ACache(File cacheDir) {
		mCacheDir = cacheDir;
	}

	public static synchronized ACache get(Context context) {
		if (sInstance == null) {
			sInstance = new ACache(new File(context.getApplicationContext().getCacheDir(), "ACache"));
		}
		return sInstance;
	}

	private File fileOf(String key) {
		// The file name is the decimal key.hashCode(), so keys with equal hash codes map to the
		// same file, and a null key throws.
		return new File(mCacheDir, String.valueOf(key.hashCode()));
	}

	/**
	 * 保存对象
	 */
	public synchronized void put(String key, Serializable value) {
		if (!mCacheDir.exists() && !mCacheDir.mkdirs()) {
			Log.e(TAG, "cannot create " + mCacheDir);
			return;
		}
		ObjectOutputStream out = null;
		try {
			out = new ObjectOutputStream(new FileOutputStream(fileOf(key)));
			out.writeObject(value);
		} catch (Exception e) {
			Log.e(TAG, "put " + key, e);
			// Deletes a partly written file so a later read does not find a truncated object.
			fileOf(key).delete();
		} finally {
			try {
				if (out != null) out.close();
			} catch (Exception e) {
				// ignore
			}
		}
	}

	/**
	 * 读取对象，没有或读取失败时返回null
	 */
	public synchronized Object getAsObject(String key) {
		File file = fileOf(key);
		if (!file.exists()) {
			return null;
		}
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(new FileInputStream(file));
			// The caller must cast; a stored class whose serialVersionUID no longer matches throws
			// here and yields null.
			return in.readObject();
		} catch (Exception e) {
			Log.e(TAG, "get " + key, e);
			return null;
		} finally {
			try {
				if (in != null) in.close();
			} catch (Exception e) {
				// ignore
			}
		}
	}

	/**
	 * 清空缓存
	 */
	public synchronized void clear() {
		File[] files = mCacheDir.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}
}
