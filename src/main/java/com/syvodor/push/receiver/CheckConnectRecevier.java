package com.syvodor.push.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.syvodor.push.service.PushService;
import com.syvodor.push.tool.Logger;
import com.syvodor.push.tool.PushClient;

/**
 * 检测tcp连接状态广播
 */
public class CheckConnectRecevier extends BroadcastReceiver {
	PushClient serviceManager;

	/**
	 * Returns false for a null context or when there is no active network. Otherwise it reports
	 * whether the active network is available.
	 */
	public static boolean isNetworkAvailable(Context context) {
		if (context != null) {
			ConnectivityManager manager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = manager.getActiveNetworkInfo();
			if (activeNetworkInfo != null) {
				return activeNetworkInfo.isAvailable();
			}
		}
		return false;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A null PushService.client means no client exists yet, so the service is started instead
		// of checking the connection.
		serviceManager = PushService.client;
		Logger.debug("Log", "CheckConnectReceiver--------------46--------->");
		if (serviceManager == null) {
			Logger.error("Log", "CheckConnectReceiver------41--------->");
			Context ctx = context.getApplicationContext();
			Intent startService = new Intent(ctx, PushService.class);
			ctx.startService(startService);
		} else {
			String action = intent.getAction();
			// Only the "repeating" action triggers a check once the client exists; other actions
			// do nothing.
			if ("repeating".equals(action)) {
				Context ctx = context.getApplicationContext();
				if (serviceManager == null) {
					Intent startService = new Intent(
							ctx.getApplicationContext(), PushService.class);
					ctx.startService(startService);
					return;
				}
				// The check runs off the broadcast thread because it may reconnect.
				new ConnectCheckThread(this).start();
			}
		}
	}
}
