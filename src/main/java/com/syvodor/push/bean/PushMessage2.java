package com.syvodor.push.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one received push; extras is kept parsed as a JSONObject, not as text.
 */
public final class PushMessage2 {
	private String type;
	private String pushId;
	private String title;
	private String content;
	private JSONObject extras;

	private int pushType;
	private int badgeCount;

	public final String getTitle() {
		return title;
	}

	public final void setPushType(int pushType) {
		this.pushType = pushType;
	}

	public final void setTitle(String title) {
		this.title = title;
	}

	public final String getContent() {
		return content;
	}

	public final void setBadgeCount(int badgeCount) {
		this.badgeCount = badgeCount;
	}

	public final void setContent(String content) {
		this.content = content;
	}

	public final String getType() {
		return type;
	}

	public final void setType(String type) {
		this.type = type;
	}

	public final String getPushId() {
		return pushId;
	}

	public final void setPushId(String pushId) {
		this.pushId = pushId;
	}

	public final int getPushType() {
		return pushType;
	}

	/**
	 * Null or empty text clears extras to null. Text that fails to parse as JSON leaves the
	 * previous extras value unchanged.
	 */
	public final void setExtras(final String extras) {
		if (null == extras || extras.length() <= 0) {
			this.extras = null;
			return;
		}
		try {
			this.extras = new JSONObject(extras);
		} catch (JSONException e) {
		}
	}

	public final int getBadgeCount() {
		return badgeCount;
	}

	public final JSONObject getExtras() {
		return extras;
	}
}
