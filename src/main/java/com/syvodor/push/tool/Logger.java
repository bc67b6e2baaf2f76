package com.syvodor.push.tool;

import android.util.Log;

/**
 * 日志输出
 */
public final class Logger {

	public static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void info(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void error(String tag, String msg) {
		Log.e(tag, msg);
	}

	/**
	 * 只在PushManager.setLogDisplay(true)时显示
	 */
	public static void debugIfShown(String tag, String msg) {
		if (Consts.IS_SHOW_LOG) {
			Log.d(tag, msg);
		}
	}
}
