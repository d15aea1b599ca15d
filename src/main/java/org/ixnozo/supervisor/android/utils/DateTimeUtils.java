/*
 * Converts between second-based timestamps and the app's date text, using SimpleDateFormat with
 * the device's default time zone and locale. Parsing tries each pattern strictly in the given
 * order and returns 0 when none fits.
 */
package org.ixnozo.supervisor.android.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 时间工具类。服务器与界面之间的时间戳均以秒为单位
 */
public class DateTimeUtils {

	/** 时间选择器（PublicTimerSelectorView）与界面显示的格式 */
	private static final String DATE_TIME_PATTERN = "yyyy年MM月dd日 HH:mm";

	private static final String DATE_PATTERN = "yyyy年MM月dd日";

	/** 服务器返回的时间文字的格式 */
	private static final String SERVER_PATTERN = "yyyy-MM-dd HH:mm:ss";

	/**
	 * 秒 转 “yyyy年MM月dd日 HH:mm”
	 */
	public static String getDateToString(long time) {
		// Multiplies by 1000 because Date takes milliseconds.
		return new SimpleDateFormat(DATE_TIME_PATTERN).format(new Date(time * 1000));
	}

	/**
	 * “yyyy年MM月dd日 HH:mm”（或只有日期的“yyyy年MM月dd日”）转 秒；无法解析时返回0
	 */
	public static long getStringToDate(String time) {
		// The full pattern is tried first because parse(String) ignores trailing text, so the
		// date-only pattern would also accept a full value and drop its time.
		return parse(time, DATE_TIME_PATTERN, DATE_PATTERN);
	}

	/**
	 * “yyyy年MM月dd日” 转 秒（当天零点）；无法解析时返回0
	 */
	public static long getDayStringToDate(String time) {
		return parse(time, DATE_PATTERN);
	}

	/**
	 * 服务器返回的时间文字（如“2016-05-20 14:30:00”）转 秒；无法解析时返回0
	 */
	public static long getServerStringToDate(String time) {
		return parse(time, SERVER_PATTERN);
	}

	/**
	 * 发布时间相对当前时间的描述，如“5分钟前”
	 * @param time 发布时间（秒）
	 * @param now 当前时间（毫秒）
	 */
	public static String formatTime(long time, long now) {
		// now is in milliseconds and time in seconds. For example, time 1000 and now 4600000 give
		// a diff of 3600, which yields 1小时前; a future time gives a negative diff and 刚刚.
		long diff = now / 1000 - time;
		if (diff < 60) {
			return "刚刚";
		} else if (diff < 3600) {
			return diff / 60 + "分钟前";
		} else if (diff < 24 * 3600) {
			return diff / 3600 + "小时前";
		} else if (diff < 7 * 24 * 3600) {
			return diff / (24 * 3600) + "天前";
		}
		return new SimpleDateFormat(DATE_PATTERN).format(new Date(time * 1000));
	}

	private static long parse(String time, String... patterns) {
		if (time == null) {
			return 0;
		}
		for (String pattern : patterns) {
			SimpleDateFormat format = new SimpleDateFormat(pattern);
			// Non-lenient parsing rejects values such as month 13 instead of rolling them over
			// into the next year.
			format.setLenient(false);
			try {
				return format.parse(time.trim()).getTime() / 1000;
			} catch (ParseException e) {
				// 尝试下一种格式
			}
		}
		return 0;
	}
}
