package com.syvodor.push.tool;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.syvodor.push.bean.SendBroastBean;

/**
 * 工具类
 */
public final class Tool {

	/**
	 * 是否有已连接的网络
	 */
	public static boolean NetworkDetector(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * 读取应用AndroidManifest.xml里的meta-data, 没有时返回null
	 */
	public static String getMetaDataByKey(Context context, String key) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			return ai.metaData == null ? null : ai.metaData.getString(key);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * 设备的唯一标识
	 */
	public static String getIMEI(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	/**
	 * 发送广播
	 */
	public static void sendBroast(SendBroastBean bean) {
		Intent intent = new Intent(bean.getAction());
		intent.putExtras(bean.getBundle());
		bean.getContext().sendBroadcast(intent);
	}
}
