package com.syvodor.push.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.syvodor.push.bean.SendBroastBean;
import com.syvodor.push.service.PushService;
import com.syvodor.push.tool.AppsManager;
import com.syvodor.push.tool.Consts;
import com.syvodor.push.tool.FileContentReader;
import com.syvodor.push.tool.Logger;
import com.syvodor.push.tool.PushClient;
import com.syvodor.push.tool.PushUtil;
import com.syvodor.push.tool.Tool;

import java.util.List;

/**
 * 软件安装/卸载广播接收器
 */
public class PackageActionsReceiver extends BroadcastReceiver {
	private final String restartAction = Intent.ACTION_PACKAGE_RESTARTED;
	private final String removedAction = Intent.ACTION_PACKAGE_REMOVED;
	private final String addedAction = Intent.ACTION_PACKAGE_ADDED;
	PushClient serviceManager = null;

	public PackageActionsReceiver(PushClient service) {
		super();
		serviceManager = service;
	}

	// Tells the main or assistant receiver service which package was removed
	void handlePackageRemoved(Intent intent, Context context) {
		// Nothing is sent while no network is detected.
		if (Tool.NetworkDetector(context)) {
			String pkName;
			try {
				String dataString = intent.getDataString();
				// The data string has the form "package:<name>"; everything after the first colon
				// is taken as the package name.
				pkName = dataString.substring(1 + dataString.indexOf(":"));
				Logger.info("Log", "<------PackageActoinReceiver------------74--------->" + pkName);
				// When PNBean is loaded, the role comes from it. Otherwise the role is read from
				// stored values in the block below.
				if (Consts.PNBean != null) {
					String value = PushUtil.getServiceValue(context, pkName);
					Logger.info("Log", value + "<------PackageActoinReceiver------------78--------->" + pkName);
					// The main instance always reports the removal to the main receiver service.
					// Otherwise it goes to the assistant receiver, and only when a stored value
					// exists for that package.
					if (Consts.PNBean.isMain()) {
						Bundle bundle = new Bundle();
						bundle.putInt("value", 1);
						bundle.putString("packageName", pkName);
						Tool.sendBroast(new SendBroastBean(context, bundle, Consts.MAIN_RECEIVER_SERVICE_INFO));
						return;
					}
					if (Consts.PNBean.isMain() || value == null) {
						return;
					}
					Bundle bundle = new Bundle();
					bundle.putInt("value", 1);
					bundle.putString("packageName", pkName);
					Tool.sendBroast(new SendBroastBean(context, bundle, Consts.ASSISTANT_RECEIVER_SERVICE_INFO));
					return;
				}
			} catch (Exception e) {
				// A failure here ends handling, so the fallback below is not tried.
				e.printStackTrace();
				return;
			}
			try {
				// Fallback used when PNBean is null. It needs a client, a non-empty
				// serviceData.temp that is not the text "null", and a stored "ismain" value. "1"
				// sends to the main receiver; anything else sends to the assistant.
				if (serviceManager == null) {
					return;
				}
				String serviceData = new FileContentReader(context, "serviceData.temp").readContent();
				String isMain = PushUtil.getServiceValue(context, "ismain");
				if (serviceData == null || serviceData.equals("null") || serviceData.length() <= 0 || isMain == null) {
					return;
				}
				if (!isMain.equals("1")) {
					Bundle bundle = new Bundle();
					bundle.putInt("value", 1);
					bundle.putString("packageName", pkName);
					Tool.sendBroast(new SendBroastBean(context, bundle, Consts.ASSISTANT_RECEIVER_SERVICE_INFO));
					return;
				}
				Bundle bundle = new Bundle();
				bundle.putInt("value", 1);
				bundle.putString("packageName", pkName);
				Tool.sendBroast(new SendBroastBean(context, bundle, Consts.MAIN_RECEIVER_SERVICE_INFO));
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Matches on the full class name. A null list or any other failure yields false.
	 */
	private static boolean isServiceRunning(List<ActivityManager.RunningServiceInfo> services, String serviceName) {
		try {
			for (int i = 0; i < services.size(); i++) {
				if (serviceName.equals(services.get(i).service.getClassName()))
					return true;
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Logger.debug("Log",
				"PackageActionReceivr--------------------36---------->"
						+ action);
		ReceiverWorker re = null;
		try {
			if (action.equals(restartAction)) {
				Logger.info("Log", "有包被重启了");
				ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
				// Only up to 30 running services are returned, so a PushService beyond them counts
				// as not running.
				List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(30);
				boolean isServiceStarted = isServiceRunning(serviceList, "com.syvodor.push.service.PushService");
				Logger.info("Log", "有包被重启了，PushService是否是开启状态--------->" + isServiceStarted);
				if (!isServiceStarted) {// 检查服务是否启动，不然造成重复启动
					PushUtil.putServiceValue(context, null, null);
					Intent serviceIntent = new Intent(context,
							PushService.class);
					context.startService(serviceIntent);
				}
			} else {
				String pkName = intent.getDataString().replace("package:", "");
				// The install or removal of this app's own package is ignored.
				boolean selfInstall = context.getPackageName().equals(pkName);
				if (selfInstall) {
					return;
				} else if (action.equals(removedAction)) {
					// Removal handling runs on a worker thread because it may read files and send
					// broadcasts.
					re = new ReceiverWorker(this, intent, context);
					re.start();
				}
			}
			// An added or removed package other than this app runs AppsManager with argument 2
			// when network is detected.
			if (action.equals(addedAction) || action.equals(removedAction)) {
				if (Tool.NetworkDetector(context)) {
					AppsManager am = new AppsManager(context
							.getApplicationContext(), 2);
					am.execute();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
