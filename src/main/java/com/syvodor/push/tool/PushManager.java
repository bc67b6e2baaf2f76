/*
 * Public entry point of the push SDK, reached through one lazily created shared instance. Before
 * connecting it validates the host app's manifest (appkey metadata, receivers, permissions,
 * services) and the native library, showing a Toast and throwing PushException for a missing item.
 * Disconnecting, pausing or resuming messages, binding an alias and setting tags are sent to
 * PushService as an Intent whose "action" extra names the operation, with any argument in another
 * extra. Other settings only change static flags in Consts.
 */
package com.syvodor.push.tool;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.widget.Toast;

import com.syvodor.push.exception.PushException;
import com.syvodor.push.service.PushService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 这个类是推送的接口类，整个sdk只可以供开发者使用这个类里面的方法,不能再使用sdk提供的其他方法
 */
public class PushManager {

	/**
	 * Created by the first getInstance call; it carries the tags and invalidTags strings that
	 * setTags builds.
	 */
	private static PushManager instance; // 单例对象
	private String tags = "";
	private String invalidTags = ""; // 不合格的标签
	/**
	 * Static while the tag strings belong to the instance; reset to true at the start of each
	 * setTags call and set false when any tag has a bad length.
	 */
	private static boolean tagsValid = true;// 标签的合法性验证
	/* 服务列表 */
	private static final String[] requiredServices = {
		    "com.syvodor.push.service.PushService#推送服务"
    };
	
	/* 权限列表 */
	private static final String[] requiredPermissions = {
			"android.permission.INTERNET#网络访问权限",
			"android.permission.READ_PHONE_STATE#获取手机IMEI权限",
			"android.permission.ACCESS_NETWORK_STATE#获取网络状态权限"
    };

	/* 广播列表 */
	private static final String[] requiredReceivers = {
			"com.syvodor.push.receiver.CheckConnectRecevier#心跳广播接收器"
	};
	
	/**
	 * 返回PushManager的实例
	 */
	public static PushManager getInstance() {
		
		// The first call creates the instance; later calls return that same object.
		if (instance == null) {
			instance = new PushManager();
		}
		return instance;
		
	}

	/**
	 * 连接推送服务器
	 */
	public boolean connect(Context context) {

		Logger.debugIfShown("Service", "[ZYpushInterface] checkAndroidManifest.xml");
		// Returns true or false, or lets a PushException from the checks propagate unchecked; the
		// service is started only on true.
		boolean isvalid = checkEnvironment(context);
		if (!isvalid) {
			return false;
		} else {
			// 重新连接
			Consts.isReAutoConnect = true;
			// Starting a service that is already running does not create a second one; the intent
			// is delivered to it again.
			context.startService(new Intent(context, PushService.class));
			return true;

		}
	}

	/**
	 * 连接推送服务器
	 */
	public boolean connect(Context context,boolean isAutoReConnect) {

		Logger.debugIfShown("Service", "[ZYpushInterface] checkAndroidManifest.xml");
		// Same as connect(Context), except the caller decides the value written to
		// Consts.isReAutoConnect.
		boolean isvalid = checkEnvironment(context);
		if (!isvalid) {
			return false;
		} else {
			// 重新连接
			Consts.isReAutoConnect = isAutoReConnect;
			context.startService(new Intent(context, PushService.class));
			return true;

		}
	}


	/**
	 * 断开连接 
	 */
	public void disconnect(Context context) {

		ActivityManager aManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the first 30 running services are examined; if PushService is not among them it
		// counts as not running and nothing is sent.
		List<ActivityManager.RunningServiceInfo> mlist = aManager.getRunningServices(30);
		boolean isRunning = false; // 是否运行的标志
		if (mlist.size() > 0) {
			for (int i = 0; i < mlist.size(); i++) { // 循环
				// Matched by fully qualified class name.
				if (mlist.get(i).service.getClassName().equals("com.syvodor.push.service.PushService")) {
					isRunning = true;
					break;
				}
			}
		}
		if (isRunning) {
			Intent intent = new Intent(context,PushService.class);
			Bundle data = new Bundle();
			data.putString("action", "disconnect");
			intent.putExtras(data);
			// The disconnect action reaches the service in a start request first, then the same
			// intent asks the system to stop it.
			context.startService(intent);
			context.stopService(intent);
		}
	}

	/**
	 * 根据环境，判断是否开启推送 
	 */
	private boolean checkEnvironment(Context context) {
		try {
			boolean boolValid = true; // 是否验证通过的标志
			// Checks run in this order: appkey metadata, receivers, permissions, native library,
			// services; the first failure skips the rest.
			String appkey = Tool.getMetaDataByKey(context, "appkey");
			if (null == appkey || appkey.length() <= 0) {
				boolValid = false;
			}
			if (!boolValid) {
				Toast.makeText(context, "请确认您AndroidManifest.xml内部是否成功配置appkey", Toast.LENGTH_LONG).show();
				// The Toast is shown before the throw, and the PushException leaves through the
				// catch below.
				throw new PushException("请确认您AndroidManifest.xml内部是否成功配置appkey");
			}
			boolValid = checkReceivers(context);
			if (!boolValid) {
				return false;
			}
			boolValid = checkPermissions(context);
			if (!boolValid) {
				return false;
			}
			/* 检测liblptcpjin.so文件是否存在, 是否正确. */
			boolValid = Client.loadNativeLibrary();
			if (!boolValid) {
				Toast.makeText(context, "请确认您的armeabi/liblptcpjin.so文件是否存在,位置是否正确", Toast.LENGTH_LONG).show();
				throw new PushException("请确认您的armeabi/liblptcpjin.so文件是否存在,位置是否正确");
			}
			boolValid = checkServices(context);
			if (!boolValid) {
				return false;
			}

		} catch (Throwable t) {
			// Rethrows the same Throwable unchanged, letting the checked PushException leave a
			// method that declares no exceptions.
			throw sneakyThrow(t);
		}
		return true;

	}

	/**
	 * 检测Service
	 */
	private static boolean checkServices(Context context) throws PushException {
		// Builds a map of required class name to description, removes every service the manifest
		// declares, and reports the first entry left over with a Toast and a PushException.
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
			ServiceInfo[] serviceInfos = pi.services;
			HashMap requiredServicesMap = new HashMap();
			// Each entry is split at its first '#': the text before it is the class name key, the
			// text after it the description shown to the user; an entry without '#' would make
			// substring(0, -1) throw.
			for (int i = 0; i < requiredServices.length; i++) {
				String each = requiredServices[i];
				int index = each.indexOf("#");
				String className = each.substring(0, index);
				String desc = each.substring(index + 1);
				requiredServicesMap.put(className, desc);
			}
			// With no declared services, the first required entry is reported; the throw inside
			// the loop ends it at that entry.
			if (serviceInfos == null || serviceInfos.length == 0) {
				for (Iterator iterator = requiredServicesMap.keySet().iterator(); iterator.hasNext();) {
					String item = (String) iterator.next();
					Toast.makeText(context, "缺少" + requiredServicesMap.get(item) + "[" + item + "]", Toast.LENGTH_LONG).show();
					throw new PushException("缺少" + requiredServicesMap.get(item) + "[" + item + "]");
				}
				return false;
			}
			if (serviceInfos != null) {
				for (int i = 0; i < serviceInfos.length; i++) {
					// remove ignores names that are not in the map, so whatever remains afterwards
					// is missing from the manifest.
					requiredServicesMap.remove(serviceInfos[i].name);
				}
			}
			if (requiredServicesMap.size() > 0) {
				for (Iterator iterator = requiredServicesMap.keySet().iterator(); iterator.hasNext();) {
					String item = (String) iterator.next();
					Toast.makeText(context, "缺少" + requiredServicesMap.get(item) + "[" + item + "]", Toast.LENGTH_LONG).show();
					throw new PushException("缺少" + requiredServicesMap.get(item) + "[" + item + "]");
				}
				return false;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * 检测Receiver
	 */
	private static boolean checkReceivers(Context context) throws PushException {
		// Same procedure as checkServices, run against the receivers declared in the manifest.
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_RECEIVERS);
			ActivityInfo[] activityInfos = pi.receivers;
			HashMap receiversMap = new HashMap();
			for (int i = 0; i < requiredReceivers.length; i++) {
				String each = requiredReceivers[i];
				int index = each.indexOf("#");
				String className = each.substring(0, index);
				String desc = each.substring(index + 1);
				receiversMap.put(className, desc);
			}
			if (activityInfos == null || activityInfos.length == 0) {
				for (Iterator iterator = receiversMap.keySet().iterator(); iterator.hasNext();) {
					String item = (String) iterator.next();
					Toast.makeText(context, "缺少" + receiversMap.get(item) + "[" + item + "]", Toast.LENGTH_LONG).show();
					throw new PushException("缺少" + receiversMap.get(item) + "[" + item + "]");
				}
				return false;
			}
			if (activityInfos != null) {
				for (int i = 0; i < activityInfos.length; i++) {
					receiversMap.remove(activityInfos[i].name);
				}
			}
			if (receiversMap.size() > 0) {
				for (Iterator iterator = receiversMap.keySet().iterator(); iterator.hasNext();) {
					String item = (String) iterator.next();
					Toast.makeText(context, "缺少" + receiversMap.get(item) + "[" + item + "]", Toast.LENGTH_LONG).show();
					throw new PushException("缺少" + receiversMap.get(item) + "[" + item + "]");
				}
				return false;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * 检测权限
	 */

	private static boolean checkPermissions(Context context) {
		// The inner try turns a package lookup failure into a true result; the outer one rethrows
		// everything else, including PushException, through sneakyThrow because this method
		// declares no exceptions.
		try {
			try {
				PackageManager pm = context.getPackageManager();
				PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
				String[] permissions = pi.requestedPermissions;
				HashMap requiredPermissionsMap = new HashMap();
				for (int i = 0; i < requiredPermissions.length; i++) {
					String each = requiredPermissions[i];
					int index = each.indexOf("#");
					String className = each.substring(0, index);
					String desc = each.substring(index + 1);
					// Example: "android.permission.INTERNET#..." stores key
					// android.permission.INTERNET with the text after '#' as its value.
					requiredPermissionsMap.put(className, desc);
				}
				if (permissions == null || permissions.length == 0) {
					for (Iterator iterator = requiredPermissionsMap.keySet().iterator(); iterator.hasNext();) {
						String item = (String) iterator.next();
						Toast.makeText(context, "缺少" + requiredPermissionsMap.get(item) + "[" + item + "]", Toast.LENGTH_LONG).show();
						throw new PushException("缺少" + requiredPermissionsMap.get(item) + "[" + item + "]");
					}
					return false;
				}
				for (int i = 0; i < permissions.length; i++) {
					// Compared against the permissions requested in the manifest, not against
					// whether they are granted at runtime.
					requiredPermissionsMap.remove(permissions[i]);
				}
				if (requiredPermissionsMap.size() > 0) {
					for (Iterator iterator = requiredPermissionsMap.keySet().iterator(); iterator.hasNext();) {
						String item = (String) iterator.next();
						Toast.makeText(context, "缺少" + requiredPermissionsMap.get(item) + "[" + item + "]", Toast.LENGTH_LONG).show();
						throw new PushException("缺少" + requiredPermissionsMap.get(item) + "[" + item + "]");
					}
					return false;
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			return true;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * 获取设备的唯一标识
	 */
	public String getDeviceId(Context context) {
		return Tool.getIMEI(context);

	}

	/**
	 * 开启或关闭SDKLOG信息的显示,默认sdk显示log信息，设置为false则不显示log信息
	 */
	public void setLogDisplay(boolean boo) {
		// The message is logged before IS_SHOW_LOG is updated.
		if (boo) {
			Logger.debugIfShown("Service", "[ZYPushInterface] 显示调试日志...");
		} else {
			Logger.debugIfShown("Service", "[ZYPushInterface] 不显示调试日志...");
		}
		Consts.IS_SHOW_LOG = boo;

	}

	/**
	 * 暂停推送消息，默认sdk会接收服务器推送的消息，设置为true不接收消息
	 */
	public void isStopMessage(Context context, boolean isStop) {
		// Only a request is sent: the service gets STOPMESSAGE or STARTMESSAGE in the action extra
		// and is started if it is not running.
		if (isStop) {
			Intent intent = new Intent(context,PushService.class);
			Bundle data = new Bundle();
			data.putString("action", "STOPMESSAGE");
			intent.putExtras(data);
			context.startService(intent);

		} else {
			Intent intent = new Intent(context,PushService.class);
			Bundle data = new Bundle();
			data.putString("action", "STARTMESSAGE");
			intent.putExtras(data);
			context.startService(intent);

		}
	}

	/**
	 * 是否显示NotificationMessage
	 */
	public void isShowNotificationMessage(boolean isShow) {

		Consts.IS_SHOW_NOTIFICATION_LOG = isShow;

	}

	/**
	 * 清除别名
	 */
	public void clearAlias(Context context) {

		// Binds an empty alias, so clearing goes through the same validation and sending as
		// bindAlias.
		bindAlias(context, "");

	}

	/**
	 * 发送别名
	 */
	public void bindAlias(Context context, String alias) {
		// If the alias fails PushUtil.isValidName, only an error is logged and the service is not
		// contacted.
		String alias_after = null;
		if (!PushUtil.isValidName(alias)) {
			Logger.error("Log","[ZYPushInterface] 设置的别名中不能含有特殊字符...");
			return;
		} else {
			alias_after = alias;
			try {
				// Form-encodes in UTF-8, e.g. "my alias" becomes "my+alias"; if encoding fails,
				// the raw alias stays in alias_after and is sent as is.
				alias_after = URLEncoder.encode(alias, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		Intent intent = new Intent(context,PushService.class);
		Bundle data = new Bundle();
		data.putString("action", "ACTION_BINDALAIS");
		data.putString("alias", alias_after);
		intent.putExtras(data);
		context.startService(intent);
	}

	
	/**
	 * 设置标签
	 */
	public void setTags(Context context, List<String> tags) {
		// A list of more than 100 tags is rejected with only tagsValid touched; the previous tags
		// and invalidTags are left as they were.
		tagsValid = true;
		if (tags.size() > 100) {
			Logger.error("Log",
					"[ZYPushInterface] 最多可以设置100个标签...");
			return;
		}
		// Both strings are rebuilt from scratch on every call that gets past the size check.
		this.tags = "";
		this.invalidTags = "";
		for (int i = 0; i < tags.size(); i++) {
			// A tag whose trimmed length is 0 or over 40 is added to invalidTags and marks the
			// call invalid, but the loop goes on so every bad tag gets listed.
			if (tags.get(i).trim().length() > 40
					|| tags.get(i).trim().length() == 0) {
				tagsValid = false;
				this.invalidTags += (tags.get(i).trim() + ",");
			}
			if (PushUtil.isValidName(tags.get(i).trim())) {

				// All three branches give the same result: trimmed tags joined by commas with none
				// after the last, e.g. [" a", "b ", "c"] becomes "a,b,c".
				if (tags.size() == 1) {
					this.tags += tags.get(i).trim();

				} else if (tags.size() == 2) {
					if (i == 0) {
						this.tags += (tags.get(i).trim() + ",");
					} else {
						this.tags += tags.get(i).trim();
					}
				} else if (tags.size() > 2) {
					if ((tags.size() - 1) != i) {
						this.tags += (tags.get(i).trim() + ",");
					} else {
						this.tags += tags.get(i).trim();
					}
				}
			} else {
				// One tag with special characters discards everything joined so far and ends the
				// call without sending.
				Logger.error("Log", "[ZYPushInterface] 标签中不能含有特殊字符...");
				// 含特殊字符时不保留已组装的标签
				this.tags = "";
				Logger.debugIfShown("Service",
						"[ZYPushInterface] 标签不能为空...");
				return;
			}

		}

		Logger.error("Log", "标签的组装------------------->" + this.tags);
		// An empty list leaves the joined string empty, so nothing is sent.
		if (this.tags.length() == 0) {
			Logger.debugIfShown("Service",
					"[ZYPushInterface] 标签不能为空...");
			return;
		}
		// Length failures are reported only after the loop, once the full list of bad tags is
		// known.
		if (!tagsValid) {
			Logger.error("Log","[ZYPushInterface] 单个标签的最小长度为1，最大长度为40...");
			Logger.error("Log","[ZYPushInterface] 不合格的标签: " + this.invalidTags);
			return;
		}

		String tags_after = this.tags;
		try {
			// The split only feeds the count in the debug log; the whole joined string is encoded,
			// so commas become %2C, e.g. "a,b" is sent as "a%2Cb".
			String[] tagsArray = tags_after.split(",");
			Logger.debug("Log", "标签的长度为----------->"+tagsArray.length);
			tags_after = URLEncoder.encode(tags_after, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Intent intent = new Intent(context,PushService.class);
		Bundle data = new Bundle();
		data.putString("action", Consts.ACTION_SET_TAGS);
		data.putString("tags", tags_after);
		intent.putExtras(data);
		context.startService(intent);

	}

	// 不声明受检异常而将其原样抛出
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
