package com.syvodor.push.bean;

import android.content.Context;

/**
 * Holds the push settings. No setter checks its argument, so any string field stays null until
 * set, and enabled is false until set.
 */
public final class PushConfig {
	private String channel;
	private boolean enabled;
	private String appKey;
	private String appId;
	private String userId;
	private String sessionId;
	private String serverUrl;
	private Context context;

	public final Context getContext() {
		return context;
	}

	/**
	 * The Context is stored as given, so this object keeps whichever context the caller passes
	 * reachable for as long as it lives.
	 */
	public final void setContext(Context context) {
		this.context = context;
	}

	public final void setAppId(String appId) {
		this.appId = appId;
	}

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public final String getAppId() {
		return appId;
	}

	public final void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public final String getAppKey() {
		return appKey;
	}

	public final void setUserId(String userId) {
		this.userId = userId;
	}

	public final String getUserId() {
		return userId;
	}

	public final void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public final String getSessionId() {
		return sessionId;
	}

	public final void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public final String getServerUrl() {
		return serverUrl;
	}

	public final void setChannel(String channel) {
		this.channel = channel;
	}

	public final boolean isEnabled() {
		return enabled;
	}

	public final String getChannel() {
		return channel;
	}
}
