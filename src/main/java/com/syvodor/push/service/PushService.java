package com.syvodor.push.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.syvodor.push.tool.Consts;
import com.syvodor.push.tool.Logger;
import com.syvodor.push.tool.PushClient;
import com.syvodor.push.tool.PushUtil;
import com.syvodor.push.tool.Tool;

/**
 * 推送服务: 持有与推送服务器的连接, 执行PushManager发来的动作
 */
public class PushService extends Service {
	public static PushClient client;

	/* 其它应用被卸载后, 从serviceData.temp里去掉它 */
	private final BroadcastReceiver removedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getIntExtra("value", 0) == 1) {
				PushUtil.putServiceValue(context, intent.getStringExtra("packageName"), null);
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter(Consts.MAIN_RECEIVER_SERVICE_INFO);
		filter.addAction(Consts.ASSISTANT_RECEIVER_SERVICE_INFO);
		registerReceiver(removedReceiver, filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent == null ? null : intent.getStringExtra("action");
		Logger.debug("Log", "PushService-------action------>" + action);
		if (action == null || "ACTION_RESTART".equals(action)) {
			if (client == null) {
				client = new PushClient(this);
			}
			PushUtil.putServiceValue(this, getPackageName(), Tool.getMetaDataByKey(this, "appkey"));
			PushUtil.putServiceValue(this, "ismain", "1");
			client.connect();
		} else if (client == null) {
			Logger.error("Log", "PushService-------还没有连接------>" + action);
		} else if ("disconnect".equals(action)) {
			client.disconnect();
		} else if ("STOPMESSAGE".equals(action)) {
			client.setMessageStopped(true);
		} else if ("STARTMESSAGE".equals(action)) {
			client.setMessageStopped(false);
		} else if ("ACTION_BINDALAIS".equals(action)) {
			client.send("ALIAS " + intent.getStringExtra("alias"), 0);
		} else if (Consts.ACTION_SET_TAGS.equals(action)) {
			client.send("TAGS " + intent.getStringExtra("tags"), 0);
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(removedReceiver);
		if (client != null) {
			client.stop();
			client = null;
		}
		super.onDestroy();
	}
}
