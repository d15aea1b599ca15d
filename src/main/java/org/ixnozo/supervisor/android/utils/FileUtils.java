/*
 * Works with files under "<external storage>/supervisor/<subdir>" and creates those directories on
 * demand. It gives new camera images names that do not clash, saves bitmaps as JPEG, and resolves
 * a gallery content URI to a file path through MediaStore. DownLoadManager uses the same directory
 * helper for its "update" subdirectory.
 */
package org.ixnozo.supervisor.android.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 文件工具类。应用的图片、录音等文件存放在外部存储的应用目录下，相机等其他应用也能写入
 */
public class FileUtils {

	private static final String APP_DIR_NAME = "supervisor";

	/**
	 * 生成拍照用的新图片文件（不创建文件本身，目录已存在）
	 */
	public static File generateCaptureImageFile() {
		File dir = new File(createRecordResourceFile("image"));
		// The name carries the time down to milliseconds. If that file already exists, "_1", "_2"
		// and so on are appended until an unused name is found.
		String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date());
		File file = new File(dir, name + ".jpg");
		for (int i = 1; file.exists(); i++) {
			file = new File(dir, name + "_" + i + ".jpg");
		}
		return file;
	}

	/**
	 * 创建（如不存在）应用目录下的子目录，返回其路径
	 */
	public static String createRecordResourceFile(String dirName) {
		// For example, "image" gives <external storage>/supervisor/image.
		File dir = new File(new File(Environment.getExternalStorageDirectory(), APP_DIR_NAME), dirName);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}

	/**
	 * 把图片以JPEG格式保存到文件
	 * @return 保存的文件，失败时返回null
	 */
	public static File saveImageFile(Bitmap bitmap, File file) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// 100 is the highest JPEG quality.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			return file;
		} catch (IOException e) {
			e.printStackTrace();
			// Reached when opening, writing or flushing the file throws an IOException.
			return null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 根据相册的MediaStore Uri取得图片的文件路径
	 */
	public static String getPath(Context context, Uri uri) {
		Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
		try {
			// Only the first row's DATA column is read. A null cursor or an empty result gives
			// null.
			return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
