package com.syvodor.push.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Timer;

public class AutoStartBroadcast extends BroadcastReceiver {
	long baseDelay = 1 * 1000;
	long randomFactor = 1;
	Timer timer;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Runs on a new thread because it may wait for network before scheduling.
		new AutoStartThread(this, context).start();
	}
}
