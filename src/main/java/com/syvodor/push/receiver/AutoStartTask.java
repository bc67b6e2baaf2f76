package com.syvodor.push.receiver;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.syvodor.push.service.PushService;
import com.syvodor.push.tool.PushUtil;

import java.util.TimerTask;

/**
 * Starts PushService on the timer thread.
 */
final class AutoStartTask extends TimerTask {
	final AutoStartThread startThread;
	private final Context context;

	AutoStartTask(AutoStartThread autoStartThread, Context context) {
		this.startThread = autoStartThread;
		this.context = context;
	}

	@Override
	public final void run() {
		Log.w("Log", "AutoStarBroadcast-----------45-------启动service-->");
		PushUtil.putServiceValue(context, null, null);
		Intent serviceIntent = new Intent(this.context, PushService.class);
		this.context.startService(serviceIntent);
		// Cancelling on the first run makes the repeating schedule fire only once. Clearing the
		// field lets a later thread create a new timer.
		this.startThread.owner.timer.cancel();
		this.startThread.owner.timer = null;
	}
}
