package com.syvodor.push.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.syvodor.push.service.PushService;
import com.syvodor.push.tool.ConnectCheckManager;
import com.syvodor.push.tool.Consts;
import com.syvodor.push.tool.Logger;
import com.syvodor.push.tool.PushClient;
import com.syvodor.push.tool.PushUtil;
import com.syvodor.push.tool.Tool;

public class NetworkReceiver extends BroadcastReceiver {
	
	/**
	 * Last seen states, shared by all instances. Index 0 is mobile connected and index 1 is wifi
	 * connected. lastPadStates holds only wifi, for devices with no mobile network.
	 */
	private static boolean[] lastConnectedStates=null;
	private static boolean[] lastPadStates=null;
	private PushClient serviceManager = null;
	private int connectAttempts = 0;
	
	public NetworkReceiver(PushClient svcMgr){
		this.serviceManager = svcMgr;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager conn = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null mobile NetworkInfo selects the wifi-only branch below.
		NetworkInfo gprs = conn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		Logger.debug("Log", "NetRecevier----------43-------->");
		try {
			if (gprs != null) {
				Logger.debug("Log",
						"NetworkReceiver------------43----手机版网络监听---->");
				boolean gprsConnected = gprs.getState() == NetworkInfo.State.CONNECTED;
				boolean wifiConnected = wifi.getState() == NetworkInfo.State.CONNECTED;
				// The first broadcast only records the current states and returns, so nothing is
				// disconnected or reconnected until a later change.
				if (lastConnectedStates == null) {
					lastConnectedStates = new boolean[] { gprsConnected,
							wifiConnected };
					return;
				}
				// This counts as a drop when wifi is down and either mobile is down too or wifi
				// was up before. Example: last wifi true, now wifi false and mobile true gives a
				// drop.
				boolean statusChanged = !wifiConnected
						&& (!gprsConnected || wifiConnected != lastConnectedStates[1]);
				if (statusChanged) {
					Logger.error("Log", "网络断开--------------------------->");
					Logger.debugIfShown("Service",
							"[PushService] 网络异常，请检查网络状态...");
					// The flag makes the disconnect notice go out once, until the flag is cleared.
					if (!Consts.IS_SEND_PUSH) {
						Consts.IS_SEND_PUSH = true;
						serviceManager.notifyDisconnected(Tool
								.getMetaDataByKey(serviceManager.getService(),
										"appkey"));
					}
					ConnectCheckManager.reset();
					// Mobile is stored as down with the dropped connection, so a mobile network
					// that is still up reconnects below.
					lastConnectedStates = new boolean[] { false,
							wifiConnected };
					serviceManager.disconnect();
				}
				statusChanged = gprsConnected || wifiConnected;
				if (statusChanged) {
					boolean wifiChanged = wifiConnected ^ lastConnectedStates[1];
					boolean gprsChanged = gprsConnected ^ lastConnectedStates[0];
					// Only one index is updated per broadcast, and wifi is checked first. If both
					// flipped, the mobile change is recorded on a later broadcast.
					if (wifiChanged) {
						lastConnectedStates[1] = wifiConnected;
					} else if (gprsChanged) {
						lastConnectedStates[0] = gprsConnected;
					} else {
						statusChanged = false;
					}
				}
				if (statusChanged && serviceManager != null) {
					Logger.debugIfShown("Service", "[PushService] 网络连接了...");
					Logger.error("Log", "网络连接------------------>");
					PushUtil.putServiceValue(context, null, null);
					serviceManager.reconnect(true);
				} else if (serviceManager == null) {
					Logger.error("Log",
							"网络监听中出现连接对象为null，重新连接服务----------------->");
					Intent serviceIntent = new Intent(context
							.getApplicationContext(), PushService.class);
					Bundle bundle = new Bundle();
					bundle.putString("action", "ACTION_RESTART");
					serviceIntent.putExtras(bundle);
					context.getApplicationContext().startService(serviceIntent);
				}
			}else{//pad版网络监听
				Logger.debug("Log",
						"NetworkReceiver------------77----pad版网络监听---->");
				boolean state_wifi = wifi.getState() == NetworkInfo.State.CONNECTED ;
				// The first broadcast records the wifi state but, unlike the mobile branch, does
				// not return.
				if(lastPadStates==null){
					lastPadStates=new boolean[]{state_wifi};
				}
				boolean state_changed = false;
				// Here any broadcast with wifi down counts as a drop, even if wifi was already
				// down.
				if(!state_wifi){
					Logger.error("Log", "网络断开--------------------------->");
					Logger.debugIfShown("Service",
							"[PushService] 网络异常，请检查网络状态...");
					if (!Consts.IS_SEND_PUSH) {
						Consts.IS_SEND_PUSH = true;
						serviceManager.notifyDisconnected(Tool
								.getMetaDataByKey(serviceManager.getService(),
										"appkey"));
					}
					ConnectCheckManager.reset();
					lastPadStates=new boolean[]{false};
					serviceManager.disconnect();
				}
				// A reconnect happens only when wifi is up and was recorded as down.
				state_changed = state_wifi ;
				if(state_changed){
					state_changed = state_wifi^lastPadStates[0];
					if (state_changed) {
						lastPadStates[0] = state_wifi;
					}
				}
				if(state_changed){
					Logger.debugIfShown("Service", "[PushService] 网络连接了...");
					Logger.error("Log", "网络连接------------------>");
					PushUtil.putServiceValue(context, null, null);
					serviceManager.reconnect(true);
				}else if (serviceManager == null) {
					Logger.error("Log",
							"网络监听中出现连接对象为null，重新连接服务----------------->");
					Intent serviceIntent = new Intent(context
							.getApplicationContext(), PushService.class);
					Bundle bundle = new Bundle();
					bundle.putString("action", "ACTION_RESTART");
					serviceIntent.putExtras(bundle);
					context.getApplicationContext().startService(serviceIntent);
				}
			}
		} catch (Exception ex) {
			// The stored states stay as far as they had been updated.
			ex.printStackTrace();
		}
	}
	
}
