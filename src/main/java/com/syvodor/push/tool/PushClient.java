package com.syvodor.push.tool;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.syvodor.push.bean.PushMessage2;
import com.syvodor.push.bean.SendBroastBean;
import com.syvodor.push.receiver.NetworkReceiver;
import com.syvodor.push.receiver.PackageActionsReceiver;
import com.syvodor.push.service.PushService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推送连接: 通过Client的native方法连接推送服务器, 接收推送并交给应用.
 * 连接、发送与断开都在一个工作线程里依次执行, 本进程只有这一个连接.
 */
public class PushClient {
	private static final ConnectCheckManager networkMonitor = new ConnectCheckManager();
	private final PushService service;
	private static final ExecutorService worker = Executors.newSingleThreadExecutor();
	private volatile Client client = null;// 当前连接, null为没有连接
	private Thread receiveThread;
	private NetworkReceiver networkReceiver;
	private PackageActionsReceiver packageReceiver;
	private volatile boolean messageStopped = false;// 暂停推送消息

	public PushClient(PushService service) {
		this.service = service;
	}

	public static ConnectCheckManager getNetworkMonitor() {
		return networkMonitor;
	}

	public PushService getService() {
		return service;
	}

	public boolean isConnected() {
		return client != null;
	}

	public void setMessageStopped(boolean stopped) {
		messageStopped = stopped;
	}

	/**
	 * 连接推送服务器并开始监听网络、软件包和心跳
	 */
	public void connect() {
		startMonitoring();
		worker.execute(new Runnable() {
			public void run() {
				open();
			}
		});
	}

	public void disconnect() {
		worker.execute(new Runnable() {
			public void run() {
				close(client);
			}
		});
	}

	/**
	 * 重新连接. force为true时(网络恢复)总是重连; 为false时(连接断开后的自动重连)只在Consts.isReAutoConnect时重连
	 */
	public void reconnect(boolean force) {
		if (!force && !Consts.isReAutoConnect) {
			Logger.debugIfShown("Service", "[PushService] 不自动重连...");
			return;
		}
		disconnect();
		connect();
	}

	/**
	 * 发送一行到服务器, isPing为1时是双向心跳的ping
	 */
	public void send(final String msg, final int isPing) {
		worker.execute(new Runnable() {
			public void run() {
				if (client != null) {
					client.LPTcpSend(msg, isPing);
				}
			}
		});
	}

	/**
	 * 断开连接, 取消心跳, 不再监听网络和软件包
	 */
	public void stop() {
		disconnect();
		networkMonitor.stop(service, true);
		if (networkReceiver != null) {
			service.unregisterReceiver(networkReceiver);
			service.unregisterReceiver(packageReceiver);
			networkReceiver = null;
		}
	}

	/**
	 * 告诉appkey对应的应用推送已断开
	 */
	public void notifyDisconnected(String appkey) {
		Bundle bundle = new Bundle();
		bundle.putInt(Consts.MESSAGE_KEY_PUSHSTATECHANGED, Consts.PUSH_CONNECTSTATE_DISCONNECT);
		Tool.sendBroast(new SendBroastBean(service, bundle, "com.syvodor.push.message." + appkey));
	}

	/**
	 * 注册网络和软件包的监听(只注册一次), 开始心跳
	 */
	public void startMonitoring() {
		if (networkReceiver == null) {
			networkReceiver = new NetworkReceiver(this);
			service.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			packageReceiver = new PackageActionsReceiver(this);
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_PACKAGE_RESTARTED);
			filter.addAction(Intent.ACTION_PACKAGE_ADDED);
			filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
			filter.addDataScheme("package");
			service.registerReceiver(packageReceiver, filter);
		}
		networkMonitor.start(service);
	}

	// 在工作线程里执行
	private void open() {
		if (client != null) {
			return;
		}
		if (!Client.loadNativeLibrary()) {
			Logger.error("Log", "PushClient--------liblptcpjin没有加载------>");
			return;
		}
		final Client c = new Client();
		String server = c.LPTcpConnect(Consts.getConnectServer());
		if (server == null) {
			Logger.debugIfShown("Service", "[PushService] 连接推送服务器失败...");
			return;
		}
		Logger.debugIfShown("Service", "[PushService] 已连接推送服务器 " + server);
		c.LPTcpSend("LOGIN " + Tool.getMetaDataByKey(service, "appkey") + " " + Tool.getIMEI(service), 0);
		client = c;
		Consts.IS_SEND_PUSH = false;
		receiveThread = new Thread() {
			@Override
			public void run() {
				receive(c);
			}
		};
		receiveThread.setDaemon(true);
		receiveThread.start();
	}

	// 在工作线程里执行
	private void close(Client c) {
		if (c == null || c != client) {
			return;
		}
		client = null;
		c.LPTcpCloseConnect();
		try {
			receiveThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void receive(final Client c) {
		while (c == client) {
			int ready = c.LPTcpSelect();
			if (ready < 0) {
				break;
			}
			if (ready == 0) {
				continue;
			}
			String line = c.LPTcpRecv();
			if (line == null) {
				break;
			}
			handle(line);
		}
		// 服务器断开了连接
		if (c == client) {
			Logger.debugIfShown("Service", "[PushService] 与推送服务器的连接断开了...");
			worker.execute(new Runnable() {
				public void run() {
					close(c);
				}
			});
		}
	}

	private void handle(String line) {
		if (line.equals("PONG")) {
			ChannelCheck.answeredAt = System.currentTimeMillis();
			return;
		}
		if (messageStopped) {
			return;
		}
		try {
			JSONObject json = new JSONObject(line);
			PushMessage2 message = new PushMessage2();
			message.setPushId(json.optString("pushId"));
			message.setType(json.optString("type"));
			message.setTitle(json.optString("title"));
			message.setContent(json.optString("content"));
			message.setPushType(json.optInt("pushType"));
			message.setBadgeCount(json.optInt("badgeCount"));
			message.setExtras(json.optString("extras"));
			Bundle bundle = new Bundle();
			bundle.putString("pushId", message.getPushId());
			bundle.putString("type", message.getType());
			bundle.putString("title", message.getTitle());
			bundle.putString("content", message.getContent());
			bundle.putInt("pushType", message.getPushType());
			bundle.putInt("badgeCount", message.getBadgeCount());
			if (message.getExtras() != null) {
				bundle.putString("extras", message.getExtras().toString());
			}
			Tool.sendBroast(new SendBroastBean(service, bundle, Consts.getACTION_RECEIVER_KEY(service)));
			if (message.getPushType() == Consts.MESSAGE_TYPE_NOTIFICATION && Consts.IS_SHOW_NOTIFICATION_LOG) {
				Notification notification = new Notification.Builder(service)
						.setSmallIcon(android.R.drawable.stat_notify_chat)
						.setContentTitle(message.getTitle())
						.setContentText(message.getContent())
						.build();
				NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
				nm.notify(message.getPushId().hashCode(), notification);
			}
		} catch (JSONException e) {
			Logger.error("Log", "PushClient--------不能解析的推送------>" + line);
		}
	}
}
