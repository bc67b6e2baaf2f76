package com.syvodor.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.syvodor.push.exception.PushException;
import com.syvodor.push.receiver.CheckConnectRecevier;
import com.syvodor.push.service.PushService;
import com.syvodor.push.tool.Consts;
import com.syvodor.push.tool.PushManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PushManagerTest {
	private Application app;
	private final PushManager manager = PushManager.getInstance();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	/** What reached PushService for one call: the extra, or null when nothing was started. */
	private String sent(String extra) {
		Intent intent = shadowOf(app).getNextStartedService();
		assertNull("one intent a call", shadowOf(app).getNextStartedService());
		return intent == null ? null : intent.getStringExtra(extra);
	}

	private void connectFailsWithout(String missing) {
		try {
			manager.connect(app);
			fail("connect went on without " + missing);
		} catch (Exception e) {
			assertTrue(e instanceof PushException);
			assertTrue(e.getMessage().contains(missing));
		}
		assertTrue(ShadowToast.getTextOfLatestToast().contains(missing));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void connectWithoutAppkeyShowsToastAndThrows() {
		connectFailsWithout("appkey");
	}

	@Test
	public void connectWithoutTheHeartbeatReceiverOrTheServiceThrows() {
		PushTestBase.setAppkey(app);
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		ComponentName receiver = new ComponentName(app, CheckConnectRecevier.class);
		pm.removeReceiver(receiver);
		connectFailsWithout(receiver.getClassName());
		pm.addReceiverIfNotPresent(receiver);
		pm.removeService(new ComponentName(app, PushService.class));
		connectFailsWithout(PushService.class.getName());
	}

	@Test
	public void tagRules() {
		manager.setTags(app, Arrays.asList(" a ", "标签", "c_d-1"));
		assertEquals("a%2C%E6%A0%87%E7%AD%BE%2Cc_d-1", sent("tags"));
		manager.setTags(app, Arrays.asList("one"));
		assertEquals("one", sent("tags"));
		manager.setTags(app, Arrays.asList("a", "b!"));
		assertNull("special character", sent("tags"));
		manager.setTags(app, Arrays.asList("a", "   "));
		assertNull("empty tag", sent("tags"));
		char[] longTag = new char[41];
		Arrays.fill(longTag, 'x');
		manager.setTags(app, Arrays.asList("a", new String(longTag)));
		assertNull("tag over 40 characters", sent("tags"));
		manager.setTags(app, Collections.<String>emptyList());
		assertNull("no tags", sent("tags"));
		List<String> many = new ArrayList<String>();
		for (int i = 0; i <= 100; i++) {
			many.add("t" + i);
		}
		manager.setTags(app, many);
		assertNull("more than 100 tags", sent("tags"));
		manager.setTags(app, many.subList(0, 100));
		assertEquals(Consts.ACTION_SET_TAGS, shadowOf(app).getNextStartedService().getStringExtra("action"));
	}

	@Test
	public void aliasRules() {
		manager.bindAlias(app, "张三_1");
		assertEquals("%E5%BC%A0%E4%B8%89_1", sent("alias"));
		manager.bindAlias(app, "a b");
		assertNull("special character", sent("alias"));
		manager.clearAlias(app);
		assertEquals("", sent("alias"));
	}

	@Test
	public void logSwitch() {
		manager.setLogDisplay(false);
		ShadowLog.clear();
		manager.setLogDisplay(true);
		assertTrue("nothing is shown while the log is off", ShadowLog.getLogsForTag("Service").isEmpty());
		manager.setLogDisplay(false);
		assertEquals(1, ShadowLog.getLogsForTag("Service").size());
		manager.setLogDisplay(true);
	}

	@Test
	public void deviceId() {
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("imei-42");
		assertEquals("imei-42", manager.getDeviceId(app));
	}
}
