package com.syvodor.push.tool;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;

import java.util.HashMap;
import java.util.List;

/**
 * 把设备上安装的应用上报到Consts.UPLOAD_URL
 */
public class AppsManager extends AsyncTask<Void, Void, String> {
	private final Context context;
	private final int type;

	public AppsManager(Context context, int type) {
		this.context = context;
		this.type = type;
	}

	@Override
	protected String doInBackground(Void... params) {
		StringBuilder apps = new StringBuilder();
		List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
		for (PackageInfo info : packages) {
			if (apps.length() > 0) {
				apps.append(",");
			}
			apps.append(info.packageName);
		}
		HashMap<String, String> form = new HashMap<String, String>();
		form.put("appkey", Tool.getMetaDataByKey(context, "appkey"));
		form.put("deviceId", Tool.getIMEI(context));
		form.put("type", String.valueOf(type));
		form.put("apps", apps.toString());
		String result = HttpUtil.postForm(Consts.UPLOAD_URL, form);
		Logger.info("Log", "AppsManager--------上报应用列表------>" + result);
		return result;
	}
}
