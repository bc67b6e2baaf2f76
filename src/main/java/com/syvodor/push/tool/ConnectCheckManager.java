package com.syvodor.push.tool;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.syvodor.push.receiver.CheckConnectRecevier;

/**
 * 心跳: 间隔与退避状态, 以及向CheckConnectRecevier发送"repeating"的闹钟
 */
public final class ConnectCheckManager {
	public static long intervalMillis = 30000L;// 心跳间隔
	public static boolean running = false;// 是否在退避
	public static int heartCount = 1;// 退避计数
	public static int counter = 0;// 2G下的重连次数

	/**
	 * 回到初始状态: 30秒, 不退避
	 */
	public static void reset() {
		intervalMillis = 30000L;
		running = false;
		heartCount = 1;
		counter = 0;
	}

	private static PendingIntent repeating(Context context) {
		Intent intent = new Intent(context, CheckConnectRecevier.class);
		intent.setAction("repeating");
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * 每intervalMillis发送一次心跳广播
	 */
	public void start(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + intervalMillis,
				intervalMillis, repeating(context));
	}

	/**
	 * 取消心跳, reset为true时也回到初始状态
	 */
	public void stop(Context context, boolean reset) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(repeating(context));
		if (reset) {
			reset();
		}
	}
}
