/*
 * Downloads a file over HTTP into the app's "update" directory, drives a horizontal ProgressDialog
 * as bytes arrive, and returns the saved file. The call blocks, so the caller runs it off the main
 * thread. The dialog's maximum comes from the response's declared length, and its progress is the
 * running count of bytes written.
 */
package org.ixnozo.supervisor.android.utils;

import android.app.ProgressDialog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载文件（新版本安装包），在调用者的后台线程中执行
 */
public class DownLoadManager {

	/**
	 * 下载文件，同时更新进度条
	 * @param path 文件地址
	 * @param pd 水平样式的进度对话框
	 * @return 下载到的文件
	 */
	public static File getFileFromServer(String path, ProgressDialog pd) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
		conn.setConnectTimeout(5000);
		try {
			// Any status other than 200 ends the download with an IOException carrying that code,
			// before any file is created.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("下载失败：" + conn.getResponseCode());
			}
			// 获取文件的大小
			pd.setMax(conn.getContentLength());
			// The saved name is the text after the last '/' with ".apk" appended, so "x/y/app"
			// becomes "app.apk". A file already at that path is overwritten.
			String name = path.substring(path.lastIndexOf('/') + 1);
			File file = new File(FileUtils.createRecordResourceFile("update"), name + ".apk");
			InputStream is = new BufferedInputStream(conn.getInputStream());
			FileOutputStream fos = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[4096];
				int len;
				int total = 0;
				while ((len = is.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
					total += len;
					// 获取当前下载量
					pd.setProgress(total);
				}
			} finally {
				// Both streams are closed on success or on exception, before the outer finally
				// disconnects.
				fos.close();
				is.close();
			}
			return file;
		} finally {
			conn.disconnect();
		}
	}
}
