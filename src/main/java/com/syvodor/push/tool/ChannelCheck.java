package com.syvodor.push.tool;

import com.syvodor.push.service.PushService;

/**
 * 双向心跳: 发一个ping, 服务器须在限定时间内回答, 否则重新连接
 */
public final class ChannelCheck {
	static final long ANSWER_MILLIS = 10000L;// 等待回答的时间
	private static long elapsedMillis = 0;// 距上次双向心跳的时间
	private static boolean checking = false;
	static volatile long answeredAt = 0;// 服务器最后一次回答ping的时间

	public static long getElapsedMillis() {
		return elapsedMillis;
	}

	public static void setElapsedMillis(long millis) {
		elapsedMillis = millis;
	}

	/**
	 * 没有正在进行的双向心跳时才可以开始
	 */
	public static boolean isEnabled() {
		return !checking;
	}

	public void startCheck() {
		PushClient pushClient = PushService.client;
		if (pushClient == null) {
			return;
		}
		checking = true;
		try {
			long sentAt = System.currentTimeMillis();
			pushClient.send("", 1);
			while (answeredAt < sentAt && System.currentTimeMillis() - sentAt < ANSWER_MILLIS) {
				Thread.sleep(100L);
			}
			if (answeredAt < sentAt) {
				Logger.error("Log", "ChannelCheck--------双向心跳没有回答, 重新连接------>");
				pushClient.reconnect(false);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			checking = false;
		}
	}
}
