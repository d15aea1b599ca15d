/*
 * Uploads local files with one blocking multipart POST each and turns the JSON replies into stored
 * file names. getImageUrls and getAudioUrls both go through getName, which returns non-file paths
 * as text and sends real files to upload. upload streams the file, then parses the reply.
 */
package org.ixnozo.supervisor.android.network;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 上传图片和录音到服务器（阻塞，须在后台线程调用）。
 * 每个文件一次 multipart/form-data 请求，文件部分名为 file，
 * 服务器返回 {"code":1,"msg":"...","name":"保存的文件名"}。
 */
public class UploadImage {
	private static final String TAG = "UploadImage";
	private static final String UPLOAD_URL = "https://api.service.example/Api-Index-upload.html";

	/**
	 * 依次上传图片，返回服务器保存的文件名（顺序同输入）。
	 * 已在服务器上的图片（不是本地文件，如文件名或网址）原样返回；上传失败的不返回。
	 */
	public static ArrayList<String> getImageUrls(List<File> files) {
		ArrayList<String> names = new ArrayList<String>();
		if (files == null) {
			return names;
		}
		for (File file : files) {
			String name = getName(file);
			// Empty names mark a null entry or a failed upload and are dropped, so the result can
			// be shorter than the input; three files whose second upload fails give two names.
			if (name.length() > 0) {
				names.add(name);
			}
		}
		return names;
	}

	/**
	 * 上传录音，返回服务器保存的文件名；没有录音或上传失败时为""
	 */
	public static String getAudioUrls(File audio) {
		return getName(audio);
	}

	private static String getName(File file) {
		if (file == null) {
			return "";
		}
		if (!file.isFile()) {
			// 服务器上已有的文件，File会把 http:// 规整成 http:/
			return file.getPath().replaceFirst("^(https?):/(?!/)", "$1://");
		}
		String name = upload(file);
		return name == null ? "" : name;
	}

	private static String upload(File file) {
		// The millisecond timestamp makes it unlikely that the boundary text also occurs inside
		// the file bytes, which would split the part early.
		String boundary = "----upload" + System.currentTimeMillis();
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(UPLOAD_URL).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(60000);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			// Guessed from the file name's extension; unknown extensions fall back to a generic
			// binary type.
			String type = URLConnection.guessContentTypeFromName(file.getName());
			if (type == null) {
				type = "application/octet-stream";
			}
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			out.write(("--" + boundary + "\r\n"
					+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n"
					+ "Content-Type: " + type + "\r\n\r\n").getBytes("UTF-8"));
			InputStream in = new FileInputStream(file);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			// A leading CRLF ends the file bytes, and the boundary with a trailing -- closes the
			// only part.
			out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
			out.flush();
			out.close();

			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.e(TAG, file + " -> " + conn.getResponseCode());
				return null;
			}
			InputStream response = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			while ((len = response.read(buffer)) != -1) {
				body.write(buffer, 0, len);
			}
			response.close();
			JSONObject json = new JSONObject(body.toString("UTF-8"));
			// Success needs both a positive code and a non-empty name; a reply with code 1 and an
			// empty name still counts as failure and returns null.
			if (json.optInt("code") > 0 && json.optString("name").length() > 0) {
				return json.optString("name");
			}
			Log.e(TAG, file + " -> " + json.optString("msg"));
			return null;
		} catch (Exception e) {
			Log.e(TAG, "upload " + file, e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
