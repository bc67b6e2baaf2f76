package com.syvodor.push.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.syvodor.push.service.PushService;
import com.syvodor.push.tool.Consts;
import com.syvodor.push.tool.PushManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The start: an app that embeds the SDK, with Robolectric as its Android. It needs the push-server
 * stand-in running (see the README), connects, binds the alias "example" and the tag "news", and
 * prints each push it gets for -Dseconds (120 by default). Not one of the tests that mvn test runs.
 */
@RunWith(RobolectricTestRunner.class)
public class PushExample {

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// the embedding app's part: its appkey meta-data and its device id
		Bundle meta = new Bundle();
		meta.putString("appkey", "example-appkey");
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("example-device");
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.hasExtra(Consts.MESSAGE_KEY_PUSHSTATECHANGED)) {
					System.out.println("push state: " + intent.getIntExtra(Consts.MESSAGE_KEY_PUSHSTATECHANGED, 0));
				} else {
					System.out.println("push " + intent.getStringExtra("pushId") + " to " + intent.getStringExtra("type") + ": "
							+ intent.getStringExtra("title") + " / " + intent.getStringExtra("content"));
				}
			}
		}, new IntentFilter(Consts.getACTION_RECEIVER_KEY(app)));

		PushManager push = PushManager.getInstance();
		push.isShowNotificationMessage(true);
		push.connect(app);
		push.bindAlias(app, "example");
		push.setTags(app, Arrays.asList("news"));

		// Android's part: run what startService records through PushService and deliver broadcasts
		ServiceController<PushService> service = null;
		long end = System.currentTimeMillis() + Long.getLong("seconds", 120L) * 1000;
		System.out.println("example: connected as example-device, alias example, tag news; waiting for pushes");
		while (System.currentTimeMillis() < end) {
			for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
				if (service == null) {
					service = Robolectric.buildService(PushService.class, intent).create();
				}
				service.withIntent(intent).startCommand(0, 1);
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		service.destroy();
	}
}
