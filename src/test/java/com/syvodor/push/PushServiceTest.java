package com.syvodor.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import com.syvodor.push.receiver.AutoStartBroadcast;
import com.syvodor.push.service.PushService;
import com.syvodor.push.tool.ChannelCheck;
import com.syvodor.push.tool.Consts;
import com.syvodor.push.tool.PushManager;
import com.syvodor.push.tool.PushUtil;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class PushServiceTest extends PushTestBase {

	@Test
	public void connectLogsIn() {
		connect();
		assertEquals("test-appkey", PushUtil.getServiceValue(app, app.getPackageName()));
		assertTrue(PushUtil.isMainPushProcess(app));
	}

	@Test
	public void pushReachesTheAppUnlessPaused() throws Exception {
		connect();
		PushManager.getInstance().isShowNotificationMessage(true);
		say("hello 你好");
		await(() -> !appReceived.isEmpty());
		assertEquals("hello 你好", appReceived.get(0).getStringExtra("content"));
		assertEquals(Consts.MESSAGE_TYPE_NOTIFICATION, appReceived.get(0).getIntExtra("pushType", 0));
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		await(() -> shadowOf(nm).size() == 1);
		assertEquals("hello 你好", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText());

		PushManager.getInstance().isStopMessage(app, true);
		runStartedServices();
		serverLines.clear();
		say("while paused");
		awaitServer("PUSHED");
		new ChannelCheck().startCheck(); // the answer to its ping follows the push on the same connection
		PushManager.getInstance().isStopMessage(app, false);
		runStartedServices();
		say("resumed");
		await(() -> appReceived.size() == 2);
		assertEquals("resumed", appReceived.get(1).getStringExtra("content"));
	}

	@Test
	public void aliasIsRecordedAndPushedTo() throws Exception {
		connect();
		PushManager.getInstance().bindAlias(app, "张三");
		runStartedServices();
		awaitServer("ALIAS device=device-1 alias=张三");
		say("alias:张三 for you");
		await(() -> !appReceived.isEmpty());
		serverLines.clear();
		PushManager.getInstance().clearAlias(app);
		runStartedServices();
		awaitServer("ALIAS device=device-1 alias=");
		say("alias:张三 gone");
		awaitServer("to 0 device(s)");
	}

	@Test
	public void tagsAreRecorded() throws Exception {
		connect();
		PushManager.getInstance().setTags(app, Arrays.asList("news", "sport"));
		runStartedServices();
		awaitServer("TAGS device=device-1 tags=[news, sport]");
		say("tag:sport goal");
		await(() -> !appReceived.isEmpty());
		assertEquals("tag", appReceived.get(0).getStringExtra("type"));
	}

	@Test
	public void disconnectClosesTheConnection() {
		connect();
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, PushService.class);
		shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
		PushManager.getInstance().disconnect(app);
		runStartedServices();
		awaitServer("CLOSED device=device-1");
		assertEquals(new ComponentName(app, PushService.class), shadowOf(app).getNextStoppedService().getComponent());
	}

	/** A network change; mobile null is a device without a mobile network. */
	private void network(Boolean mobile, boolean wifi) {
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile == null ? null : networkInfo(ConnectivityManager.TYPE_MOBILE, mobile));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, networkInfo(ConnectivityManager.TYPE_WIFI, wifi));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static NetworkInfo networkInfo(int type, boolean connected) {
		return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, connected, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	@Test
	public void networkDropTellsTheAppAndItsReturnReconnects() {
		connect();
		network(true, true);
		network(false, false);
		await(() -> !appReceived.isEmpty());
		assertEquals(Consts.PUSH_CONNECTSTATE_DISCONNECT, appReceived.get(0).getIntExtra(Consts.MESSAGE_KEY_PUSHSTATECHANGED, 0));
		awaitServer("CLOSED device=device-1");
		serverLines.clear();
		network(false, true);
		awaitServer(LOGIN);
		serverLines.clear();
		network(true, false);
		awaitServer("CLOSED device=device-1");
		awaitServer(LOGIN);
	}

	@Test
	public void wifiOnlyDeviceDropsAndReconnects() {
		connect();
		network(null, false);
		await(() -> !appReceived.isEmpty());
		awaitServer("CLOSED device=device-1");
		serverLines.clear();
		network(null, true);
		awaitServer(LOGIN);
	}

	private void packageEvent(String action, String packageName) {
		app.sendBroadcast(new Intent(action, Uri.parse("package:" + packageName)));
	}

	@Test
	public void removedAppIsDroppedAndReported() {
		connect();
		PushUtil.putServiceValue(app, "com.other.app", "other-appkey");
		packageEvent(Intent.ACTION_PACKAGE_REMOVED, "com.other.app");
		await(() -> PushUtil.getServiceValue(app, "com.other.app") == null);
		assertEquals("test-appkey", PushUtil.getServiceValue(app, app.getPackageName()));
		awaitServer("UPLOAD /push/saveDataNoImage");
	}

	@Test
	public void addedAppReportsTheInstalledApps() {
		connect();
		packageEvent(Intent.ACTION_PACKAGE_ADDED, "com.other.app");
		awaitServer("UPLOAD /push/saveDataNoImage");
		String upload = serverLines.stream().filter(line -> line.startsWith("UPLOAD")).findFirst().get();
		assertTrue(upload, upload.contains("type=2") && upload.contains("appkey=test-appkey")
				&& upload.contains("deviceId=device-1") && upload.contains(app.getPackageName()));
	}

	@Test
	public void restartedPackageStartsThePushServiceUnlessRunning() {
		connect();
		packageEvent(Intent.ACTION_PACKAGE_RESTARTED, "com.other.app");
		await(() -> shadowOf(app).peekNextStartedService() != null);
		assertNull(shadowOf(app).getNextStartedService().getStringExtra("action"));
	}

	@Test
	public void bootStartsThePushServiceOnceANetworkIsUp() {
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		assertFalse(app.getPackageManager().queryBroadcastReceivers(boot, 0).isEmpty());
		new AutoStartBroadcast().onReceive(app, boot);
		await(() -> shadowOf(app).peekNextStartedService() != null);
		runStartedServices();
		awaitServer(LOGIN);
	}
}
