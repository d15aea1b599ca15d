package org.ixnozo.supervisor.android.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 保存待重新编辑的数据（草稿）。每个key一个文件，对象序列化后存在应用的files目录下，
 * 应用重启后仍在；读出的是存入时的副本，修改读出的对象不会改变已保存的数据，需再次saveObject
 */
public class SavedDataUtils {

	private static final String TAG = "SavedDataUtils";

	private static final String DIR_NAME = "saved_data";

	/**
	 * 保存对象（需可序列化）；对象为null时删除该key的数据
	 */
	public static synchronized void saveObject(Context context, String key, Object object) {
		File file = getFile(context, key);
		if (object == null) {
			file.delete();
			return;
		}
		ObjectOutputStream out = null;
		try {
			out = new ObjectOutputStream(new FileOutputStream(file));
			out.writeObject(object);
		} catch (Exception e) {
			Log.e(TAG, "保存失败：" + key, e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					Log.e(TAG, "保存失败：" + key, e);
				}
			}
		}
	}

	/**
	 * 读取保存的对象，没有或无法读取时返回null
	 */
	public static synchronized Object getObject(Context context, String key) {
		File file = getFile(context, key);
		if (!file.exists()) {
			return null;
		}
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(new FileInputStream(file));
			return in.readObject();
		} catch (Exception e) {
			Log.e(TAG, "读取失败：" + key, e);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					// 已读完，忽略
				}
			}
		}
	}

	private static File getFile(Context context, String key) {
		File dir = new File(context.getFilesDir(), DIR_NAME);
		dir.mkdirs();
		return new File(dir, key);
	}
}
