/*
 * Process-wide mutable statics for session and screen state, plus record type codes and
 * zero-padded number arrays for time pickers built once at class load. The fields are plain
 * statics with no synchronization, so reads and writes from different threads are not coordinated.
 */
package org.ixnozo.supervisor.android.utils;

/**
 * 全局常量和运行时共享的状态
 */
public class ConstantUtils {
	/** 登录后服务器返回的令牌 */
	public static String token = "";
	/** 本地版本号(versionName) */
	public static String version = "";
	/** 环信用户名 */
	public static String hx_name;
	/** 筛选/标签类型：0 阅读统计，1 记录标签，2 报告标签 */
	public static int type;

	/** 记录类型 */
	public static final int RECORD = 1;
	public static final int SUGGESTION = 2;
	public static final int EVENT = 3;
	public static final int REPORT = 4;

	/** 是否为管理员 */
	public static boolean isAdmin;
	/** 图片预览时是否允许删除 */
	public static boolean IF_ENABLE_DELETE;
	/** 编辑时是否已有内容 */
	public static boolean IF_HAVE_DATA;
	/** 是否由推送打开 */
	public static boolean isPush;
	public static boolean getEventPush;
	public static boolean getMsgPush;
	/** 前台时是否也发送新消息通知 */
	public static boolean IF_SEND_NOTIFY;
	/** 有未读消息的群组 */
	public static String GroupNameWithUnreadMsg;
	public static boolean AUTO_LOGIN;
	/** 当前用户头像地址 */
	public static String userAvatarUrl;

	/** 时间选择器用的月、日、时、分（两位数字） */
	public static String[] monthArray = numbers(1, 12);
	public static String[] dateArray = numbers(1, 31);
	public static String[] hoursArray = numbers(0, 23);
	public static String[] minsArray = numbers(0, 59);

	/**
	 * Builds the inclusive range from..to and pads values under 10 with a zero; numbers(0, 23)
	 * gives 24 entries from 00 to 23.
	 */
	private static String[] numbers(int from, int to) {
		String[] array = new String[to - from + 1];
		for (int i = from; i <= to; i++) {
			array[i - from] = (i < 10 ? "0" : "") + i;
		}
		return array;
	}
}
