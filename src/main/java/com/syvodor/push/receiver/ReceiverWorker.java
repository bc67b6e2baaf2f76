package com.syvodor.push.receiver;

import android.content.Context;
import android.content.Intent;

/**
 * 在线程里处理软件卸载
 */
final class ReceiverWorker extends Thread {
	private final PackageActionsReceiver receiver;
	private final Intent intent;
	private final Context context;

	ReceiverWorker(PackageActionsReceiver receiver, Intent intent, Context context) {
		this.receiver = receiver;
		this.intent = intent;
		this.context = context;
	}

	@Override
	public final void run() {
		receiver.handlePackageRemoved(intent, context);
	}
}
