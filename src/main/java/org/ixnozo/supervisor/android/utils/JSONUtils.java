/*
 * Serializes any object to JSON with a new default Gson on each call.
 */
package org.ixnozo.supervisor.android.utils;

import com.google.gson.Gson;

/**
 * JSON工具类
 */
public class JSONUtils {

	/**
	 * 把对象转成JSON字符串（字段名或@SerializedName作为键）
	 */
	public static String getStringFromObject(Object bean) {
		return new Gson().toJson(bean);
	}
}
