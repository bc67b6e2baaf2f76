package com.syvodor.push.receiver;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.syvodor.push.tool.ChannelCheck;
import com.syvodor.push.tool.ConnectCheckManager;
import com.syvodor.push.tool.Consts;
import com.syvodor.push.tool.FileContentReader;
import com.syvodor.push.tool.Logger;
import com.syvodor.push.tool.PushClient;
import com.syvodor.push.tool.Tool;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One heartbeat tick. It tracks time for the two-way check, adjusts the check interval, and on a
 * lost connection notifies apps and reconnects.
 */
final class ConnectCheckThread extends Thread {
	final CheckConnectRecevier receiver;

	ConnectCheckThread(CheckConnectRecevier checkConnectRecevier) {
		receiver = checkConnectRecevier;
	}

	// 线程的执行体，就是在规定的时间内要执行的代码
	@Override
	public final void run() {
		try {
		boolean connected = receiver.serviceManager.isConnected();
		boolean available = CheckConnectRecevier.isNetworkAvailable(receiver.serviceManager.getService());
		Logger.info("Log",available + "<--------心跳检测----------------------->" + connected);
		Logger.info("Log", "当前心跳频率----------------------->" + ConnectCheckManager.intervalMillis);
		if (connected) {
			Logger.info("Log", "CheckConnectRecevier-----------longTime的值-------->" + ChannelCheck.getElapsedMillis());
			// Each connected tick adds intervalMillis until the total exceeds 600000 ms. Example:
			// at 30000 ms the two-way check runs on the 22nd connected tick.
			if (ChannelCheck.getElapsedMillis() > 600000) {// 10分钟一次双向心跳
				Logger.info("Log", "CheckConnectRecevier-----------开始双向心跳----------->");
				boolean canCheckConnect = ChannelCheck.isEnabled();
				Logger.info("Log", "GPRSControler--------------53------双向心跳----> 是否可以检测连接------------>" + canCheckConnect);
				if (canCheckConnect) {
					Logger.info("Log", "GPRSControler--------------53------执行双向心跳检测------------>");
					new ChannelCheck().startCheck();
				}
				// The count restarts whether or not the check was allowed to run.
				ChannelCheck.setElapsedMillis(0);
			} else {
				ChannelCheck.setElapsedMillis(ChannelCheck.getElapsedMillis() + ConnectCheckManager.intervalMillis);
			}
		} else {
			// A lost connection restarts the ten-minute count.
			ChannelCheck.setElapsedMillis(0);
		}
		if (ConnectCheckManager.running) {
			// While running, heartCount counts up from 1. When it reaches a multiple of 11, the
			// interval grows by 30000 ms and monitoring restarts. Example: 30000 becomes 60000
			// after ten ticks. Once the interval reaches 120000, reset is called instead.
			if (ConnectCheckManager.heartCount % 11 < 11 && ConnectCheckManager.heartCount % 11 > 0) {
				ConnectCheckManager.heartCount = ConnectCheckManager.heartCount + 1;
				Logger.info("Log", "当前heartCount的值----------------------->" + ConnectCheckManager.heartCount);
			} else {
				if (ConnectCheckManager.intervalMillis < 120000L) {
					ConnectCheckManager.heartCount = 1;
					ConnectCheckManager.intervalMillis += 30000L;
					PushClient.getNetworkMonitor().stop(receiver.serviceManager.getService(), false);
					receiver.serviceManager.startMonitoring();
				} else {
					ConnectCheckManager.reset();// 重置
				}
			}
		}
		// A connected client needs nothing more; the rest handles a lost connection.
		if (connected) {
			return;
		}
		Logger.error("Log", "CheckConnectReceive----------64----是否告诉前台了---->" + Consts.IS_SEND_PUSH);
		// The notice goes out once per drop, until the flag is cleared.
		if (!Consts.IS_SEND_PUSH) {
			Consts.IS_SEND_PUSH = true;
			Logger.debugIfShown("Service", "[PushService] 推送服务已经断开....");
			try {
				if (Consts.PNBean != null) {
					// The host app's own key is added to the keys from PNBean, so the host app is
					// notified too.
					HashMap<String, String> set = Consts.PNBean.getAppKeys();
					set.put(receiver.serviceManager.getService()
							.getPackageName(), Tool.getMetaDataByKey(
							receiver.serviceManager.getService(), "appkey"));
					for (String packageName : set.keySet()) {
						String appkey = set.get(packageName);
						Logger.error("Log", "CheckConnectReceive------socket断开，向前台发送---------89------------->" + appkey);
						receiver.serviceManager.notifyDisconnected(appkey);
					}
				} else {
					FileContentReader fcr = new FileContentReader(receiver.serviceManager.getService(), "serviceData.temp");
					String serviceData = fcr.readContent();
					try {
						// Without PNBean, the appkey of every package in serviceData.temp is
						// notified (all entries but "ismain"), and then the host app's own key.
						if (serviceData != null && serviceData.length() > 0) {
							JSONObject jobj = new JSONObject(serviceData);
							for (Iterator<String> iterator = jobj.keys(); iterator.hasNext();) {
								String key = iterator.next();
								if (!key.equals("ismain")) {
									receiver.serviceManager.notifyDisconnected(jobj.getString(key));
								}
							}
							receiver.serviceManager.notifyDisconnected(Tool.getMetaDataByKey(receiver.serviceManager.getService(),
									"appkey"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Once the counter, raised on each 2G attempt below, reaches 2, an interval above 30000 ms
		// drops by 30000 ms and the counter restarts.
		if (ConnectCheckManager.intervalMillis > 30000L && (ConnectCheckManager.counter >= 2)) {
			// reset
			ConnectCheckManager.intervalMillis -= 30000L;
			ConnectCheckManager.counter = 0;
		}
		ConnectivityManager connectivity = (ConnectivityManager) receiver.serviceManager.getService().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		boolean isNetwork2G = false;
		// Only the mobile subtypes GPRS, EDGE, CDMA, 1xRTT and iDEN count as 2G; wifi never does.
		if (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE) {
			switch (info.getSubtype()) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_CDMA: // 电信2G
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_IDEN:
				isNetwork2G = true;
				break;
			default:
				isNetwork2G = false;
				break;
			}
		}
		// On 2G the backoff restarts at heartCount 1 and is switched on, and the monitor is stopped
		// before reconnecting.
		if (CheckConnectRecevier.isNetworkAvailable(receiver.serviceManager.getService()) && isNetwork2G) {
			Logger.info("Log", "是否是2G网络---->" + isNetwork2G);
			ConnectCheckManager.heartCount = 1;
			ConnectCheckManager.running = true;
			ConnectCheckManager.counter++;
			PushClient.getNetworkMonitor().stop(receiver.serviceManager.getService(), false);
		}
		// Runs on every disconnected tick, whether or not a network is available.
		receiver.serviceManager.reconnect(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
