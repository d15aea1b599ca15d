/*
 * Null-tolerant string checks, plus helpers that normalize server whitespace, format audio
 * durations and color part of a TextView's text.
 */
package org.ixnozo.supervisor.android.utils;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

/**
 * 字符串工具类（均可传入null）
 */
public class StringUtils {

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	/**
	 * null、空串或只含空白字符
	 */
	public static boolean isBlank(String str) {
		// trim removes only characters up to U+0020, so a string made only of full-width U+3000
		// spaces is not blank.
		return str == null || str.trim().length() == 0;
	}

	public static boolean isNotBlank(String str) {
		return !isBlank(str);
	}

	/**
	 * 录音时长的显示文字，例如 12"。
	 * 保存的草稿会把这个文字去掉 ' 和 " 后解析回秒数，所以只用秒数加 " 的格式。
	 */
	public static String formatAudioDuration(int seconds) {
		return seconds + "\"";
	}

	/**
	 * 把服务器文字中的 &amp;nbsp;、换行、制表符等空白统一成一个空格
	 */
	public static String replaceSpacing(String str) {
		if (str == null) {
			return "";
		}
		return str.replace("&nbsp;", " ").replace('\u3000', ' ').replaceAll("\\s+", " ");
	}

	/**
	 * 把text中[start,end)的文字设为color颜色后显示在tv上
	 */
	public static void changeTextColor(TextView tv, String text, int color, int start, int end) {
		if (text == null) {
			text = "";
		}
		SpannableString spannable = new SpannableString(text);
		// For "abc" with start 1 and end 10, end becomes 3 and "bc" is colored. A start of 3
		// colors nothing, but the text is still shown.
		end = Math.min(end, text.length());
		if (start >= 0 && start < end) {
			spannable.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		tv.setText(spannable);
	}
}
