package com.syvodor.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.syvodor.push.receiver.CheckConnectRecevier;
import com.syvodor.push.service.PushService;
import com.syvodor.push.tool.ChannelCheck;
import com.syvodor.push.tool.ConnectCheckManager;
import com.syvodor.push.tool.Consts;
import com.syvodor.push.tool.PushManager;
import com.syvodor.push.tool.PushUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

public class HeartbeatTest extends PushTestBase {

	/** The "repeating" alarm that PushClient.startMonitoring set goes off once. */
	private ShadowAlarmManager.ScheduledAlarm tick() {
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertNotNull("no heartbeat alarm", alarm);
		alarms.fireAlarm(alarm);
		return alarm;
	}

	@Test
	public void withoutClientTheTickStartsThePushService() {
		app.sendBroadcast(new Intent("repeating").setClass(app, CheckConnectRecevier.class));
		await(() -> shadowOf(app).peekNextStartedService() != null);
		assertEquals(PushService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void connectedTickCountsTowardTheTwoWayCheck() {
		connect();
		ChannelCheck.setElapsedMillis(0);
		tick();
		await(() -> ChannelCheck.getElapsedMillis() == 30000L);
	}

	@Test
	public void lostConnectionTellsTheAppsAndReconnects() {
		connect();
		PushUtil.putServiceValue(app, "com.other.app", "other-appkey");
		final int[] otherTold = {0};
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				otherTold[0] = intent.getIntExtra(Consts.MESSAGE_KEY_PUSHSTATECHANGED, 0);
			}
		}, new IntentFilter("com.syvodor.push.message.other-appkey"));
		PushService.client.disconnect();
		await(() -> !PushService.client.isConnected());
		serverLines.clear();
		tick();
		await(() -> !appReceived.isEmpty() && otherTold[0] != 0);
		assertEquals(Consts.PUSH_CONNECTSTATE_DISCONNECT, appReceived.get(0).getIntExtra(Consts.MESSAGE_KEY_PUSHSTATECHANGED, 0));
		assertEquals(Consts.PUSH_CONNECTSTATE_DISCONNECT, otherTold[0]);
		awaitServer(LOGIN);
	}

	@Test
	public void intervalBacksOffThenResets() {
		connect();
		ConnectCheckManager.running = true;
		ConnectCheckManager.heartCount = 10;
		tick();
		await(() -> ConnectCheckManager.heartCount == 11);
		assertEquals(30000L, ConnectCheckManager.intervalMillis);
		tick();
		await(() -> ConnectCheckManager.intervalMillis == 60000L);
		assertEquals(1, ConnectCheckManager.heartCount);
		await(() -> shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().interval == 60000L);

		ConnectCheckManager.intervalMillis = 120000L;
		ConnectCheckManager.heartCount = 11;
		tick();
		await(() -> !ConnectCheckManager.running);
		assertEquals(30000L, ConnectCheckManager.intervalMillis);
	}

	@Test
	public void tenMinutesOnTheTwoWayCheckPingsTheServer() {
		connect();
		ChannelCheck.setElapsedMillis(600001L);
		tick();
		awaitServer("PING device=device-1");
		await(() -> ChannelCheck.getElapsedMillis() == 0 && ChannelCheck.isEnabled());

		// no answer within its time: the client reconnects
		PushService.client.disconnect();
		await(() -> !PushService.client.isConnected());
		serverLines.clear();
		new ChannelCheck().startCheck();
		awaitServer(LOGIN);
	}

	@Test
	public void withoutAutoReconnectALostConnectionStaysLost() {
		PushManager.getInstance().connect(app, false);
		runStartedServices();
		awaitServer(LOGIN);
		await(() -> PushService.client.isConnected());
		PushService.client.disconnect();
		await(() -> !PushService.client.isConnected());
		tick();
		await(() -> ShadowLog.getLogsForTag("Service").stream().anyMatch(log -> log.msg.contains("不自动重连")));
		assertFalse(PushService.client.isConnected());
		Consts.isReAutoConnect = true;
	}
}
