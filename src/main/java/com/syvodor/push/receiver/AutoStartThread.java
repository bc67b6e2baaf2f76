package com.syvodor.push.receiver;

import android.content.Context;
import android.util.Log;

import com.syvodor.push.tool.Tool;

import java.util.Timer;

final class AutoStartThread extends Thread {
	private final Context context;
	final AutoStartBroadcast owner;

	AutoStartThread(AutoStartBroadcast autoStartBroadcast, Context context) {
		owner = autoStartBroadcast;
		this.context = context;
	}

	@Override
	public final void run() {
		// Polls every 2 seconds until network is detected, then schedules the start once and
		// exits. Interrupts are ignored.
		while (true) {
			if (Tool.NetworkDetector(this.context)) {
				// randomFactor is 1 to 10, so the start comes 1 to 10 seconds later. Example:
				// factor 4 gives 4000 ms.
				this.owner.randomFactor = (long) (1 + 10 * Math.random());
				Log.w("Log", "AutoStarBroadcast------------36-------随机数是--->"
						+ this.owner.randomFactor);
				// An existing timer on the receiver is reused.
				if (this.owner.timer == null) {
					this.owner.timer = new Timer();
				}
				this.owner.timer.schedule(new AutoStartTask(this, this.context),
						this.owner.baseDelay * this.owner.randomFactor,
						this.owner.baseDelay * this.owner.randomFactor);
				break;
			}
			try {
				Thread.sleep(2000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
