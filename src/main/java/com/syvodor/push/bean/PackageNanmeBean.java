package com.syvodor.push.bean;

import java.util.HashMap;

/**
 * 共用推送连接的应用: 包名到appkey, 以及本进程是否持有连接
 */
public final class PackageNanmeBean {
	private boolean main;
	private final HashMap<String, String> appKeys = new HashMap<String, String>();

	public final boolean isMain() {
		return main;
	}

	public final HashMap<String, String> getAppKeys() {
		return appKeys;
	}
}
